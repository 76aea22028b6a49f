/*
 * Reads temperature frames from a CmdAtProtocol link that uses TemperatureTask as its serial
 * reader. The connection callback only queues each received line in orderPending. processPending,
 * called from the owner's tick, drains the queue, checks each frame's CRC-8, parses four readings
 * and hands them to listeners through onObjectUpdated. Connection actions and alive/lost changes
 * go to listeners through onObjectCreated. timeoutReceptionMs tracks whether frames are arriving.
 */
package temperature;

import calcul.classes.CRCCalculator;

import app.cache2.GlobalLogger;
import app.callback.ObjectListener;
import app.connection.Connection;
import app.log.LogListener.LogLevel;
import app.modem.protocol.CmdAtProtocol;
import app.tags.NullTag;
import app.text.CommonUtils;
import app.text.ListenerRegistry;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TemperatureReader {

	/**
	 * Sentinel returned by parseTemperature when a field cannot be parsed.
	 */
	public static int NO_VALUE =-1000;
	private Connection dialog;
	private int channelId;
	/**
	 * Filled by the connection callback and emptied by processPending, each under a lock on this
	 * list.
	 */
	private final List<String> orderPending = new LinkedList<String>();
	private final ListenerRegistry listeners = new ListenerRegistry();
	private int timeoutConnexionMs=5000;
	/**
	 * Zero means no dialogue is active; otherwise it holds the deadline by which the next frame
	 * must arrive.
	 */
	private long timeoutReceptionMs=0;

	// Valeur hexadécimale en dixièmes, décalée de -100
	private double parseTemperature(String value) {
		// For example, "0500" is 1280 tenths, so 128.0 − 100 = 28.0, and "0000" gives −100.0; an
		// unparsable field hits the −1000 default and yields NO_VALUE.
		int number = CommonUtils.parseHexIntOrDefault(value, -1000);
		if (number>-1000) {
			return (double)number*0.1 - 100;
		} else {
			return NO_VALUE;
		}
	}

	private boolean checkCrc(String cmd, int crc) {
		return CRCCalculator.crc8(cmd) == crc;
	}

	private void sendAlive(boolean alive) {
		Map<String, Object> msg = new HashMap<String, Object>();
		msg.put("param_action", "alive");
		msg.put("isAlive", alive);
		notifyActions(msg);
	}

	/**
	 * Expects "$f0;v1;v2;v3;v4*crc": cmds[0] holds "$f0" and is not used, and the CRC covers the
	 * text between '$' and '*'.
	 */
	private void processFrame(String value) {
		if (value.startsWith("$")) {
			int beginCrc = value.indexOf('*');
			if (beginCrc > 0) {
				String[] cmds = value.substring(0, beginCrc).split(";");
				int crcVal = CommonUtils.parseHexIntOrDefault(value.substring(beginCrc + 1), 0xFFFF);

				if (checkCrc(value.substring(1, beginCrc), crcVal)) {
					double tempSol = parseTemperature(cmds[1]);
					double tempAir = parseTemperature(cmds[2]);
					double humAir = parseTemperature(cmds[3]);
					double ptRosee = parseTemperature(cmds[4]);
					TemperatureValues res = new TemperatureValues( tempSol, tempAir, humAir, ptRosee );
					GlobalLogger.logWithCode(LogLevel.debug, "Nouvelle temperature reçue: "+res, channelId);
					Map<String, Object> msg = new HashMap<String, Object>();
					msg.put("DATA_ID", "DATA_ID_TEMPERATURE");
					msg.put("TEMPERATURE_VALUE", res);
					notifyData(msg);

				} else {
					GlobalLogger.logWithCode(LogLevel.debug, "Erreur de CRC: "+value, channelId);
				}
			}

		}
	}

	public class TemperatureValues {
		final double tempSol;
		final double tempAir;
		final double humAir;
		final double ptRosee;

		public TemperatureValues(double tempSol, double tempAir, double humAir,double ptRosee) {
			this.tempSol = tempSol;
			this.tempAir = tempAir;
			this.humAir = humAir;
			this.ptRosee = ptRosee;
		}


		public double getHumAir() {
			return humAir;
		}
		public double getPtRosee() {
			return ptRosee;
		}
		public double getTempAir() {
			return tempAir;
		}
		public double getTempSol() {
			return tempSol;
		}

		@Override
		public String toString() {
			return "DataTemperature{"
					+ "tempSolValue="+ String.format("%1$01.1f", tempSol)
					+ ", tempAir="+ String.format("%1$01.1f", tempAir)
					+ ", humAir="+String.format("%1$01.1f", humAir)+
					", ptRosee="+String.format("%1$01.1f", ptRosee)+
					'}';
		}
	}

	public void addListener(ObjectListener listener) {
		listeners.add( ObjectListener.class, listener);
	}

	public void stop() {
		if (dialog!=null) {
			dialog.close();
		}
	}

	protected ObjectListener[] getListeners() {
		return listeners.getListeners( ObjectListener.class );
	}


	public boolean start(Map<String, Object> instructions, int pTemperature) {
		this.channelId=pTemperature;
		dialog = new CmdAtProtocol(pTemperature);
		// Puts the reader class and an empty "crlf" value into the caller's map before init reads
		// it.
		instructions.put("SERIAL_CLASS_NAME", TemperatureTask.class.getName());
		instructions.put("crlf", "");

		dialog.init(instructions);

		// On connecte l'objet permettant de géré l'état de connexion du dialogue
		dialog.addListener(new NullTag() {
			@Override
			public void onObjectUpdated(Object parent, Map<String, Object> donnees) {
				// Parsing is deferred to processPending, so this callback does no work beyond
				// queueing.
				String serialdata = ((String) donnees.get("data"));
				synchronized(orderPending){
					orderPending.add(serialdata);
				}
			}

			@Override
			public void onObjectCreated(Object parent, Map<String, Object> donnees) {

				if ("action_connexion".equals(donnees.get("param_action"))) {
					// A disconnect clears the reception deadline, so the next frame after
					// reconnection reports the dialogue as alive again.
					if(!(donnees.get("etat_connexion").equals("etat_connected"))) {
						timeoutReceptionMs=0;
					}
				}

				// Every action map, including connection changes, is passed on to the owner
				// unchanged.
				notifyActions(donnees);
			}

		});
		return true;
	}

	protected void notifyActions( Map<String, Object> donnees ) {
		ObjectListener[] listeners = getListeners();
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].onObjectCreated( this, donnees );
		}
	}

	protected void notifyData( Map<String, Object> donnees ) {
		ObjectListener[] listeners = getListeners();
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].onObjectUpdated( this, donnees );
		}
	}

	public void processPending() {
		String cmd;
		while (!orderPending.isEmpty()) {
			// The first frame after an idle period announces that the dialogue is alive, before it
			// is parsed.
			if (timeoutReceptionMs==0) {
				sendAlive(true);
			}
			// Each frame pushes the deadline 5000 ms past the current time.
			timeoutReceptionMs=CommonUtils.nanoTimePlus(timeoutConnexionMs);
			synchronized (orderPending) {
				cmd = orderPending.remove(0);
			}
			processFrame(cmd);
		}
		// After 5 s with no frame, reports the dialogue as lost once; resetting to zero keeps this
		// from repeating on later ticks.
		if ((timeoutReceptionMs>0)&&(CommonUtils.isTimeoutElapsedNanos(timeoutReceptionMs))) {
			timeoutReceptionMs=0;
			GlobalLogger.logWithCode(LogLevel.info, "Dialogue Temperature -> Plus de reception", channelId);
			sendAlive(false);
		}
	}

}
