/*
 * Runs a radio modem as a module. onStart picks a command set, response checker and decoder by
 * mode and opens a TetraDialogue with them; onTick advances that dialogue and, while connected,
 * sends a periodic MCH alive command. Raw lines come back through onObjectUpdated, which
 * rebroadcasts them, decodes them and builds SDS messages from a header line followed by a payload
 * line; acks, errors and connection changes from the dialogue become module events. setMode and
 * setCallType must be called before onStart, because initProtocol reads them there.
 */
package app.calc;

import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.callback.Keyed;
import app.module.Module;
import app.log.LogListener;
import app.modem.protocol.ReplyBuffer;
import app.serial.SerialReader;
import app.text.CommonUtils;
import app.tracker.AtResponseChecker;
import app.tracker.BasicAtProtocol;
import app.tracker.BitFieldDecoder;
import app.tracker.CommandSender;
import app.tracker.CrAtProtocol;
import app.tracker.GpsAtProtocol;
import app.tracker.ModemProtocol;
import app.tracker.ResponseChecker;
import app.tracker.SmsSendChecker;
import app.tracker.TetraDialogue;
import app.callback.ResultHandler;
import device.protocol.ParsedResponse;
import device.protocol.ResponseHandler;
import device.protocol.SignalMeasure;
import device.protocol.Transceiver;
import java.util.ArrayList;
import java.util.Map;
import modem.response.TetraAtModem;
import response.AtCommandSender;
import response.SdsReport;

public abstract class TetraRadioDevice extends Module implements ResultHandler, ResponseHandler {
	public interface ProcessIdProvider extends Keyed {
		int getProcessId();
	}
	/**
	 * Incoming SDS: sender, minimum payload length (header size divided by 8) and, once set, the
	 * payload line.
	 */
	public static class SdsMessage {
		private BitFieldDecoder parsedGps;
		String peer;
		private String payload;
		int minLength;
		public SdsMessage(String peer, int minLength) {
			this.peer = peer;
			this.minLength = minLength;
		}
		private void setPayload(String s) {
			payload = s;
			// Payloads of 8 characters or fewer get no decoder, so getGps returns null for them.
			if(payload.length() > 8) {
				parsedGps = new BitFieldDecoder(s);
			} else {
				parsedGps = null;
			}
		}
		public String getPeer() {
			return peer;
		}
		public String getPayload() {
			return payload;
		}
		public BitFieldDecoder getGps() {
			return parsedGps;
		}
		public int getMinLength() {
			return minLength;
		}
	}
	protected static int defaultPriority;
	private TetraDialogue protocolEngine;
	private Class<? extends SerialReader> getEngineClass() {
		return ReplyBuffer.class;
	}
	private ModemProtocol commandSet;
	private Transceiver decoder;
	/**
	 * Ack timeout in milliseconds handed to the dialogue in onStart.
	 */
	private final int defaultTimeout = 4000;
	private ResponseChecker dataSink;
	/**
	 * Alive period in seconds; 0 leaves aliveDeadline at 0 and switches the MCH sends off.
	 */
	private int aliveIntervalSec = 0;
	private SdsMessage pendingSds = null;
	private boolean connected = false;
	private int mode = 0;
	private int callType = 0;
	boolean autoResetEnabled = true;
	private long aliveDeadline = 0;
	private int maxErrors = 0;
	private int errorCount = 0;
	/**
	 * Modes 2 and 3 use the basic AT set, 4 the CR set, and 1 or any other value the GPS set; this
	 * device is then registered on the new decoder for callType.
	 */
	private void initProtocol() {
		switch(mode) {
			case 2:
			case 3:
				commandSet = new BasicAtProtocol();
				dataSink = new SmsSendChecker() {};
				decoder = new TetraAtModem();
				break;
			case 4:
				commandSet = new CrAtProtocol();
				dataSink = new AtResponseChecker() {};
				decoder = new AtCommandSender();
				break;
			case 1:
			default:
				commandSet = new GpsAtProtocol();
				dataSink = new AtResponseChecker() {};
				decoder = new AtCommandSender();
		}
		decoder.registerHandler(callType, this);
	}
	public static void setDefaultPriority(int priority) {
		defaultPriority = priority;
	}
	/**
	 * Returns true whenever the line is the SDS header type of the current mode, even if its size
	 * is 0 and no message is started. Example: a size of 96 gives a minLength of 12, so the
	 * payload line needs 24 characters.
	 */
	private boolean tryParseSds(ParsedResponse parsedResponse) {
		boolean parsed = false;
		switch(mode) {
			case 1:
				case 4:
				if (parsedResponse instanceof SdsReport) {
					parsed = true;
					SdsReport report = (SdsReport) parsedResponse;
					int sdsSize = report.getReportStatus();
					if (sdsSize > 0) {
						pendingSds = new SdsMessage(report.getReportText(), sdsSize / 8);
					}
					break;
				}
			break;
			case 2:
			case 3:
				if (parsedResponse instanceof modem.response.SdsMessage) {
					parsed = true;
					modem.response.SdsMessage message = (modem.response.SdsMessage) parsedResponse;
					int sdsSize = message.getStatus();
					if (sdsSize > 0) {
						pendingSds = new SdsMessage(message.getSender(), sdsSize / 8);
					}
					break;
				}
			break;
		}
		return parsed;
	}
	/**
	 * Depends only on the mode: true for 1, 2 and 4, false for 3 and any other value, not on the
	 * connection.
	 */
	public boolean isAlive() {
		switch(mode) {
			case 2:
			case 1:
				case 4:
				return true;
		}
		return false;
	}
	/**
	 * Takes seconds: 30 sets a deadline 30 * 1000 ms ahead. onStart calls super.setPeriod for the
	 * 50 ms tick, as this method only drives the alive timer.
	 */
	public void setPeriod(int timerValue) {
		aliveIntervalSec = timerValue;
		if (timerValue==0) {
			aliveDeadline = 0;
		} else {
			aliveDeadline = CommonUtils.nanoTimePlus(timerValue*1000);
		}
	}
	@Override
	public void onObjectCreated(Object id, Map<String, Object> params) {
		// Alive changes are reported on every message, whereas connection events below are sent
		// only when the state really changes.
		if ("alive".equals(params.get("param_action"))) {
			boolean isAlive = (Boolean) params.get("isAlive");
			onAliveChanged(isAlive);
			notifyEvent("EVT_GT_ALIVE_CHANGE", "GT_ALIVE_CHANGE_PARAM_STATE", Boolean.valueOf(isAlive));
		}
		if ("action_connexion".equals(params.get("param_action"))) {
			boolean newState = ((String)params.get("etat_connexion")).equals("etat_connected");
			if (connected!=newState) {
				connected = newState;
				onConnectionChanged(newState);
				notifyEvent("EVT_CONNEXION_CHANGE", "GT_CONNEXION_CHANGE_PARAM_STATE",  Boolean.valueOf(connected));
			}
		} else if ("init".equals(params.get("param_action"))) {
			notifyEvent("EVT_GT_INIT_POSTE");
		}
	}
	@Override
	public void onEvent(Object id, String eventType, Map<String, Object> params) {
	}
	@Override
	protected void onTick() {
		protocolEngine.tick();
		if (connected && aliveDeadline >0) {
			boolean rc = CommonUtils.isTimeoutElapsedNanos(aliveDeadline);
			if (rc) {
				// Re-armed before sending, so one MCH goes out per interval; a deadline that
				// lapsed while disconnected makes the first tick after reconnecting send at once.
				aliveDeadline = CommonUtils.nanoTimePlus(aliveIntervalSec * 1000);
				sendCommand(ModemProtocol.CommandType.MCH, 20, aliveIntervalSec);
			}
		}
	}
	@Override
	protected void onCommand(Command m) { }
	protected abstract Map<String, Object> getCommandParams();

	public ResponseChecker getDataSink() {
		return dataSink;
	}
	/**
	 * Judges one send from the radio's reply lines through the data sink: 0 sent, 1 refused, 2
	 * undecided yet.
	 */
	protected CommandSender newSendChecker() {
		// Replies build up across calls, so each verdict is over all lines seen so far; a checker
		// should serve only one send.
		final java.util.List<String> replies = new ArrayList<>();
		return (tag, reply) -> {
			replies.add(reply);
			Boolean sent = getDataSink().checkResponse(replies);
			return sent == null ? 2 : (sent ? 0 : 1);
		};
	}
	@Override
	public void onObjectUpdated(Object id, Map<String, Object> params) {
		// Every raw line is rebroadcast first, before any decoding.
		notifyEvent("NEW_DATA_TETRA",
				"PARAM_NEW_DATA_TETRA_CMD_TYPE", (ModemProtocol.CommandType) params.get("commande"),
				"PARAM_NEW_DATA_TETRA_RAW_DATA", params.get("raw_data"));
		ParsedResponse r = decoder.getSession((String)params.get("raw_data"));
		boolean sdsParsed = tryParseSds(r);
		if (!sdsParsed) {
			// The line after an SDS header is taken as its payload only if it has at least two
			// characters per byte of minLength; the pending message is dropped either way, so a
			// short line loses the SDS.
			if (pendingSds!=null) {
				if (((String)params.get("raw_data")).length()>=2*pendingSds.minLength) {
					pendingSds.setPayload((String)params.get("raw_data"));
					// With callType 2, a "FEFD" payload is reported as an incoming call from the
					// sender instead of as an SDS.
					if (callType==2 && pendingSds.payload.equalsIgnoreCase("FEFD")) {
						notifyEvent("GT_AIG_ENTRANT", "GT_AIG_ENTRANT_PARAM_APPELANT", pendingSds.peer);
					} else {
						notifyEvent("GT_NEW_SDS", "GT_NEW_SDS_PARAM_SDS_INFO", pendingSds);
					}
				}
				pendingSds = null;
			} else {
				// Signal levels are reported only when no SDS payload is pending.
				if (r!=null && r instanceof SignalMeasure) {
				int rssi = ((SignalMeasure)r).getLevel();
					notifyEvent("GT_RSSI_INFO", "GT_RSSI_INFO_PARAM_RSSI", rssi);
					onRssi(rssi);
				}
			}
		}
		if (r!=null) {
			notifyEvent("NEW_DATA_TETRA_OBJECT", "EVT_PARAM_NEW_DATA_TETRA_OBJECT", r);
		}
	}

	public Transceiver getDecoder() {
		return decoder;
	}
	public void resetProtocol() {
		protocolEngine.requestReset();
	}
	protected void onAliveChanged(boolean isAlive) {
	}
	protected void onConnectionChanged(boolean isConnected) {
	}
	@Override
	public void onAck(Object id, Map<String, Object> params) {
		// A maxErrors of 0 turns counting off. A success zeroes the count and a failure whose
		// reason is not "ttl" adds one; with maxErrors 3 the fourth counted failure in a row
		// triggers the reset.
		if (maxErrors>0) {
			if (((Boolean) params.get("ack_info")).booleanValue()) {
				errorCount=0;
			} else {
				if (!((String)params.get("ACK_INFO_REASON")).equals("ttl")) {
					errorCount++;
				}
			}
			if (errorCount > maxErrors) {
				GlobalLogger.logWithCode(LogListener.LogLevel.info,
						String.format("Reset du poste radio suite a un nombre d'erreur trop important (>%d). Option "+(autoResetEnabled ? "activée" : "désactivée"), maxErrors), logCode);
				if (autoResetEnabled) {
					protocolEngine.requestReset();
				}
				// Zeroed even when auto reset is off, so the log line repeats every maxErrors + 1
				// failures.
				errorCount = 0;
			}
		}
		// Always sent, with the keys AbstractGpsReceiver reads to queue acks.
		notifyEvent("ACK_INFO", "EVT_ACK_INFO_PARAM_DATA_ID", params.get("DATA_ID"), "EVT_ACK_INFO_PARAM_REASON", params.get("ACK_INFO_REASON"), "ACK_INFO_PARAM_VALUE", params.get("ack_info"));
	}
	protected void onRssi(int rssi) {
	}
	public short sendAtCommand(String cmd, String expect) {
		return protocolEngine.send(cmd, expect);
	}
	@Override
	public short onResponse(ArrayList<String[]> frames, int priority, int ttl, boolean sendWithoutCrlf, Object ackTarget, CommandSender ackChecker) {
		return protocolEngine.sendFrames(frames, priority, ttl, sendWithoutCrlf, ackTarget, ackChecker);
	}
	public short sendCommand(ModemProtocol.CommandType type, int priority, int ttl) {
		return protocolEngine.sendCommandType(type, priority, ttl);
	}

	public short sendSdsMessage(String data, String expectedReply, int priority, int ttl, boolean sendWithoutCrlf) {
		return protocolEngine.sendPlain(data, expectedReply, priority, ttl, sendWithoutCrlf);
	}
	/**
	 * Before start only the flag is stored; onStart applies it to the new dialogue.
	 */
	public void setAutoResetEnabled(boolean enableModemReset) {
		this.autoResetEnabled = enableModemReset;
		if (protocolEngine!=null) {
			protocolEngine.setLossResetEnabled(autoResetEnabled);
		}
	}
	@Override
	protected void onStop() {
		if(protocolEngine != null) {
			protocolEngine.close();
		}
	}
	public void setMaxErrors(int maxErrors) {
		this.maxErrors = maxErrors;
	}
	@Override
	protected boolean onStart() {
		int processId;
		// Without a ProcessIdProvider config the static default is used, so setDefaultPriority has
		// to come before start.
		if(getConfig() != null && getConfig() instanceof ProcessIdProvider) {
			processId = ((ProcessIdProvider)getConfig()).getProcessId();
		} else {
			processId = defaultPriority;
		}
		logCode = processId;
		// The dialogue takes one reply line per tick while it waits: a directory page (26 lines)
		// has to come in within AnnuaireSync's 10 s ack wait, so this module ticks every 50 ms.
		super.setPeriod(50);
		protocolEngine = new TetraDialogue();
		// Runs before open, which needs the command set it creates.
		initProtocol();
		protocolEngine.setAckTimeout(defaultTimeout);
		protocolEngine.addListener(this);
		protocolEngine.open(commandSet, getEngineClass(), getCommandParams(), logCode);
		protocolEngine.setLossResetEnabled(autoResetEnabled);
		int aliveInterval = app.cache2.ConfigAccessor.getIntegerFor("TEMPO_SEND_ALIVE_MS", 10000, getConfig());
		// Defaults: an alive send every 10000 ms and a connection loss after 4 * 10000 = 40000 ms.
		setAliveTimers(aliveInterval, app.cache2.ConfigAccessor.getIntegerFor("TEMPO_PERTE_CONNEXION_MS", 4*aliveInterval, getConfig()));
		return true;
	}
	public void setAliveTimers(int sendIntervalMs, int timeoutIntervalMs) {
		// Before onStart there is no dialogue and the call does nothing, so onStart's values
		// apply.
		if(protocolEngine != null) {
			protocolEngine.setAliveTiming(sendIntervalMs, timeoutIntervalMs);
		}
	}
	public void setCallType(int callType) {
		this.callType = callType;
	}
	@Override
	public void onResult(Object id, Map<String, Object> params) {
		// A failed send is passed on as "DATA_ERROR" with its data id and raw reply.
		notifyEvent("DATA_ERROR", "EVT_ACK_INFO_PARAM_DATA_ID", params.get("DATA_ID"), "PARAM_DATA_ERROR_RAW_DATA_ERROR", params.get("RAW_DATA_ERROR"));
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
}
