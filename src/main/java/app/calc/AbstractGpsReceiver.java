/*
 * Polls a radio module for GPS positions on a timer and publishes each one as a "GPS_NEW_POSITION"
 * event. onTick drives a state machine: each locationTimer seconds it leaves rest, then either
 * asks the radio's decoder for an RMC sentence and waits for that request's ack, or, in ggaMode,
 * sends GGA then GTV commands and waits for the matching NMEA lines. Sentences arrive through
 * onEvent ("NEW_DATA_TETRA") and through send, which judges reply lines for a request tagged with
 * an RmcRequest; acks arrive as "ACK_INFO" events queued in ackObjectList. onStart must run before
 * the first tick, since it binds radio and fills ackParams.
 */
package app.calc;

import app.cache2.Command;
import app.cache2.ConfigAccessor;
import app.cache2.GlobalLogger;
import app.module.Module;
import app.log.LogListener;
import app.text.CommonUtils;
import app.tracker.CommandSender;
import app.tracker.GgaParser;
import app.tracker.ModemProtocol;
import app.tracker.RmcParser;
import app.tracker.VtgParser;
import device.protocol.ParsedResponse;
import device.protocol.Transceiver;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import response.CallReleaseCause;
import response.GpsReport;

public abstract class AbstractGpsReceiver extends Module implements CommandSender {
	public static final int locationTimer = ConfigAccessor.getInteger("LOCATION_TIMER", 5);
	/**
	 * Seconds to nanoseconds: the default 5 gives 5 * 1000 * 1000 * 1000 = 5,000,000,000 ns
	 * between position requests.
	 */
	public static final long locationTimerNanos = locationTimer * 1000 * 1000 * 1000L;
	private final Map<String, Object> ackParams;
	private long gpsTimeout;
	private long lastNanoTime;
	private long replyDeadline;
	private short ackDataId;
	private TetraRadioDevice radio;
	private boolean enabled;
	private long firstFixTime = 0;
	/**
	 * Deadline 120000 ms, two minutes after construction, used only to decide whether the first
	 * fix came late enough to restart the radio.
	 */
	private final long fixTimeout = CommonUtils.nanoTimePlus(120000);
	/**
	 * Acks not yet matched to a request, filled by onEvent and drained by takeAckValue.
	 */
	private final List<AckObject> ackObjectList;
	private final String[] errorPrefixes;
	private static int portNumber;
	private VtgParser vtgSentence;
	private RmcParser rmcSentence;
	protected boolean ggaMode;
	private boolean radioRestartNeeded;

	/**
	 * One ack reported by the radio: the id of the data it answers and whether it succeeded.
	 */
	private class AckObject {
		short dataId;
		Boolean ackValue;

		@Override
		public String toString() {
			return "AckObject{" +
					"dataId=" + dataId +
					", ackValue=" + ackValue +
					'}';
		}
	}

	public abstract String getRadioComponentName();
	/**
	 * Compares case-insensitively, because the reply is upper-cased and the prefixes are upper
	 * case.
	 */
	private boolean isErrorReply(String string) {
		for (String errorString : errorPrefixes) {
			if (string.toUpperCase().startsWith(errorString)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Per-request token placed under "tag" in the RMC request params; send reads valid from it to
	 * decide how to answer a later "OK" line.
	 */
	private class RmcRequest {
		boolean valid;
		Transceiver.SentenceType tag;

		private RmcRequest(Transceiver.SentenceType tag) {
			valid = false;
			this.tag = tag;
		}
	}
	private GgaParser ggaSentence;
	public boolean isEnabled() {
		return enabled;
	}
	private enum GpsState {
		AGS_REPOS(), AGS_DEMANDE_POSITION(), AGS_DEMANDE_GTV(), AGS_ATTENTE_GTV(), AGS_DEMANDE_GGA(), AGS_ATTENTE_GGA(),
		AGS_NOTIFY_DATA(), AGS_DEMANDE_RMC(), AGS_ATTENTE_RMC();
	}
	private GpsState gpsState;
	public AbstractGpsReceiver() {
		ggaSentence = null;
		vtgSentence = null;
		rmcSentence = null;
		radioRestartNeeded = false;
		enabled = true;
		gpsState = GpsState.AGS_REPOS;
		ggaMode = false;
		errorPrefixes = new String[]{"ERROR", "+CME ERROR"};
		ackParams = new HashMap<>();
		gpsTimeout = 0;
		ackObjectList = new LinkedList<>();
	}
	/**
	 * Returns null when no queued ack matches, which keeps AGS_ATTENTE_RMC waiting; every ack
	 * taken before and after a match is discarded, so stale acks of older requests never match a
	 * later one.
	 */
	private Boolean takeAckValue(short reference) {
		Boolean result = null;
		// data id -10 is treated as acknowledged
		if(ackDataId == -10) {
			result = Boolean.TRUE;
		} else {
			while(!ackObjectList.isEmpty()) {
				AckObject obj = ackObjectList.remove(0);
				if(obj.dataId == reference) {
					result = obj.ackValue;
					break;
				}
			}
			ackObjectList.clear();
		}
		return result;
	}
	/**
	 * Acts only on the first fix since firstFixTime starts at 0; later fixes do nothing. The radio
	 * is reset only when that fix came after fixTimeout and radioRestartNeeded is set.
	 */
	private void onFixAcquired() {
		if (firstFixTime==0) {
			GlobalLogger.logWithCode(LogListener.LogLevel.info,"Premier fix GPS", logCode);
			firstFixTime = System.currentTimeMillis();
			if (CommonUtils.isTimeoutElapsedNanos(fixTimeout) && radioRestartNeeded) {
				GlobalLogger.logWithCode(LogListener.LogLevel.info,"Redemarrage du mobile radio pour sauvegarde du fix GPS",  logCode);
				radio.resetProtocol();
			}
		}
	}
	/**
	 * gpsTimeout is pushed forward by each positive ack or GGA reply; if it lapses, it is re-armed
	 * before the reset, so the radio is reset at most once per 600000 ms window.
	 */
	private void checkFixTimeout() {
		if(gpsTimeout > 0 && CommonUtils.isTimeoutElapsedNanos(gpsTimeout)) {
			armGpsTimer();
			radio.resetProtocol();
		}
	}
	/**
	 * Only a resting machine is moved on, so a request still waiting for its reply is never
	 * restarted by the timer.
	 */
	private void requestPosition() {
		if(gpsState == GpsState.AGS_REPOS) {
			gpsState = GpsState.AGS_DEMANDE_POSITION;
		}
	}
	private void enableGpsReceiver() {
		radio.sendAtCommand("AT+CXGPSC=1", "OK");
	}
	public static void setPortNumber(int value) {
		portNumber = value;
	}
	/**
	 * 600000 ms, ten minutes without a position before checkFixTimeout resets the radio.
	 */
	private void armGpsTimer() {
		gpsTimeout = CommonUtils.nanoTimePlus(600000);
	}
	private void parseNmeaSentence(String nmeaLine) {
		if(nmeaLine.contains("GPGGA")) {
			try {
				ggaSentence = new GgaParser();
				ggaSentence.parse(nmeaLine);
				// A GGA parse failure leaves ggaSentence null, so AGS_ATTENTE_GGA keeps waiting
				// until its deadline.
				onFixAcquired();
			} catch (ParseException e) {
				ggaSentence = null;
				GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, this.getClass().getName(), e,"Probleme lors de la décompression des données GPS", logCode);
			}
		} else if(nmeaLine.contains("GPVTG")) {
			vtgSentence = new VtgParser();
			vtgSentence.parse(nmeaLine);
		} else if(nmeaLine.contains("GPRMC")) {
			try {
				// On a parse failure the new, unparsed RmcParser stays in rmcSentence, and
				// AGS_ATTENTE_RMC rejects it through isParsed.
				rmcSentence = new RmcParser();
				rmcSentence.parse(nmeaLine);
				onFixAcquired();
			} catch(ParseException e) {
				GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, this.getClass().getName(), e,"Probleme lors de la décompression des données GPS (RMC)", logCode);
			}
		}
	}
	@Override
	public void onEvent(Object emitter, String eventType, Map<String, Object> param) {
		if ("NEW_DATA_TETRA".equals(eventType)) {
			parseNmeaSentence((String)param.get("PARAM_NEW_DATA_TETRA_RAW_DATA"));
		} else if ("ACK_INFO".equals(eventType)) {
			String id= (String)param.get("EVT_ACK_INFO_PARAM_REASON");
			AckObject obj = new AckObject();
			obj.ackValue = (Boolean)param.get("ACK_INFO_PARAM_VALUE");
			// The data id must arrive as a Short; it is what takeAckValue compares with ackDataId.
			obj.dataId = ((Short)param.get("EVT_ACK_INFO_PARAM_DATA_ID")).shortValue();
			ackObjectList.add(obj);
		} else if (radio==emitter && (eventType.equals("CALCUL_INIT") || eventType.equals("EVT_GT_INIT_POSTE"))) {
			enableGpsReceiver();
		}
	}
	@Override
	protected void onTick() {
		// The machine runs before the timer check, so a request made on this tick is first handled
		// on the next one.
		runStateMachine();
		long currentNanoTime = System.nanoTime();
		if(enabled) {
			// Differences of System.nanoTime stay correct across its wrap-around, unlike comparing
			// absolute values.
			if(currentNanoTime - lastNanoTime > locationTimerNanos) {
				lastNanoTime = currentNanoTime;
				requestPosition();
			}
		}
	}
	@Override
	protected void onCommand(Command m) {
		//NOOP
	}
	/**
	 * Re-runs itself while the state changes, so one call goes through every step that does not
	 * wait. Example: AGS_DEMANDE_POSITION to AGS_DEMANDE_RMC, the request is sent, AGS_ATTENTE_RMC
	 * finds no ack yet and the calls stop.
	 */
	protected void runStateMachine() {
		GpsState startState = gpsState;
		switch(gpsState)
		{
			case AGS_DEMANDE_POSITION:
				if(ggaMode) {
					this.ggaSentence = null;
					this.vtgSentence = null;
					gpsState = GpsState.AGS_DEMANDE_GGA;
				} else {
					rmcSentence = null;
					gpsState = GpsState.AGS_DEMANDE_RMC;
				}
				break;
			case AGS_DEMANDE_RMC:
				// A copy, so the per-request tag never lands in the shared ackParams.
				Map<String, Object> params = new HashMap<>(this.ackParams);
				Transceiver.SentenceType type = Transceiver.SentenceType.RMC;
				Object token = new RmcRequest(type);
				params.put("tag", token);
				ackDataId = radio.getDecoder().sendSentence(type, params);
				// RMC replies get 120000 ms; the GGA and GTV steps below get only 2000 ms.
				replyDeadline = CommonUtils.nanoTimePlus(120000);
				gpsState = GpsState.AGS_ATTENTE_RMC;
				break;
			case AGS_ATTENTE_RMC:
				Boolean rmcAckResponse = takeAckValue(ackDataId);
				if(rmcAckResponse != null) {
					// A positive ack alone is not enough: without a parsed RMC sentence the
					// machine goes back to rest and publishes nothing.
					if(!rmcAckResponse.booleanValue() || rmcSentence == null || !rmcSentence.isParsed()) {
						gpsState = GpsState.AGS_REPOS;
					} else {
						gpsState = GpsState.AGS_NOTIFY_DATA;
					}
					// Any positive ack shows the radio is answering and pushes the watchdog back;
					// a negative one lets it fire.
					if (rmcAckResponse) {
						armGpsTimer();
					} else {
						checkFixTimeout();
					}
				}
				else if(CommonUtils.isTimeoutElapsedNanos(replyDeadline)) {
					gpsState = GpsState.AGS_REPOS;
					GlobalLogger.logWithCode(LogListener.LogLevel.debug,"Demande RMC timeout",logCode);
					checkFixTimeout();
				}
				break;
			case AGS_DEMANDE_GGA:
				// Priority 21 and ttl locationTimer, the same values onStart puts in ackParams for
				// RMC requests.
				radio.sendCommand(ModemProtocol.CommandType.GGA, 21, locationTimer);
				replyDeadline = CommonUtils.nanoTimePlus(2000);
				gpsState = GpsState.AGS_ATTENTE_GGA;
				break;
			case AGS_ATTENTE_GGA:
				if(ggaSentence != null) {
					gpsState = GpsState.AGS_DEMANDE_GTV;
					armGpsTimer();
				} else if(CommonUtils.isTimeoutElapsedNanos(replyDeadline)) {
					gpsState = GpsState.AGS_REPOS;
					GlobalLogger.logWithCode(LogListener.LogLevel.debug,"Demande GGA timeout", logCode);
					checkFixTimeout();
				}
				break;
			case AGS_DEMANDE_GTV:
				radio.sendCommand(ModemProtocol.CommandType.GTV, 21, locationTimer);
				replyDeadline = CommonUtils.nanoTimePlus(2000);
				gpsState = GpsState.AGS_ATTENTE_GTV;
				break;
			case AGS_ATTENTE_GTV:
				if(vtgSentence != null) {
					gpsState = GpsState.AGS_NOTIFY_DATA;
				} else if(CommonUtils.isTimeoutElapsedNanos(replyDeadline)) {
					gpsState =GpsState.AGS_REPOS;
					GlobalLogger.logWithCode(LogListener.LogLevel.debug,"Demande GTV timeout", logCode);
				}
				break;
			// In ggaMode this is reached only after AGS_ATTENTE_GTV saw a VTG sentence following a
			// parsed GGA one, so neither is null here.
			case AGS_NOTIFY_DATA:
				Map<String, Object> params2;
				if (ggaMode) {
					params2 = ggaSentence.toParams();
					params2.putAll(vtgSentence.toParams());
				} else {
					params2 = rmcSentence.toParams();
				}
				// Wall-clock milliseconds of publication, added to the parsed fields.
				params2.put("GPS_PARAM_REF_INTERNE",System.currentTimeMillis());
				notifyEvent("GPS_NEW_POSITION", params2);
				gpsState = GpsState.AGS_REPOS;
				break;
		}
		if(startState != gpsState) {
			runStateMachine();
		}
	}
	/**
	 * Disabling only stops new requests; one already under way still runs to completion.
	 */
	public void toggleEnabled() {
		enabled = !enabled;
		notifyEvent("GPS_VALIDATION_CHANGE","GPS_VALIDATED", enabled);
	}
	@Override
	public int send(Object token, String response1) {
		int returnCode = 1;
		RmcRequest request1 = (RmcRequest)token;
		int response2 = response1.toUpperCase().indexOf("OK");
		// indexOf of 0 means the upper-cased reply starts with "OK".
		if(response2 == 0) {
			if(request1.valid) {
				return 2;
			}
			// An empty parser that was never parsed makes AGS_ATTENTE_RMC go back to rest instead
			// of publishing.
			rmcSentence = new RmcParser();
		} else if(response1.toUpperCase().indexOf("$GPRMC") == 0) {
			try {
				rmcSentence = new RmcParser();
				rmcSentence.parse(response1);
				onFixAcquired();
			} catch (ParseException e) {
				GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, this.getClass().getName(), e,"Probleme lors de la décompression des données GPS", logCode);
			}
		} else if(isErrorReply(response1)) {
			return returnCode;
		} else {
			ParsedResponse decoded = radio.getDecoder().getSession(response1);
			if(decoded instanceof GpsReport) {
				GpsReport report = (GpsReport)decoded;
				// Valid only when the sentence is not codeSix, the rate is codeFour and the mode
				// is codeFive.
				request1.valid = !(report.getSentence() == CallReleaseCause.codeSix || report.getRate() != CallReleaseCause.codeFour || report.getMode() != CallReleaseCause.codeFive);
				return 2;
			}
			return 3;
		}
		return 0;

	}
	@Override
	protected void onStop() {
	}
	@Override
	protected boolean onStart() {
		// Reads the static port number, so setPortNumber has to be called before the module
		// starts.
		logCode = portNumber;
		ackParams.put("ack_callback", this);
		ackParams.put("priority", 21);
		ackParams.put("ttl", locationTimer);
		// The module named by the subclass has to be a TetraRadioDevice, or the cast fails and
		// start aborts.
		radio = (TetraRadioDevice)getModule(getRadioComponentName());
		radio.addListener(this);
		radio.registerClient(this);
		// Starting the clock here puts the first position request one full interval after start.
		lastNanoTime = System.nanoTime();
		armGpsTimer();
		return true;
	}
}
