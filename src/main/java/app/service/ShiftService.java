/*
 * Tracks an on-duty or off-duty state that a queued command toggles, notifies listeners of each
 * change and sends a timestamped state frame through the data router. When a stationing timeout is
 * configured, going on duty arms a deadline. Each move of more than 25 metres pushes that deadline
 * back, and the periodic tick switches the state off once it passes. onStart must run first, since
 * it looks up the two modules that events and frames rely on.
 */
package app.service;

import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.calc.IssiDataRouter;
import app.calc.PositionTracker;
import app.config3.ConfigStore;
import app.log.LogListener.LogLevel;
import app.module.Module;
import app.text.BitWriter;
import app.text.CommonUtils;
import app.tracker.GeolocData;
import message.MessageType;

import java.util.Calendar;
import java.util.Map;

public class ShiftService extends Module {

    private int stationTimeoutMs; 
    private final String switchStateCommand= "CMD_SWITCH_STATE";
    private final int distanceThresholdMeters = 25;
    private int state = 0;
    private IssiDataRouter datacontainer = null;
    private PositionTracker gpsdatacontainer = null;
    private double lastLatitude = -1;
    private double lastLongitude = -1;
    private long stationStartTime = 0;

	@Override
	protected boolean onStart() {
		logCode = 30;
		// The stored setting is in seconds, default 7200, and is turned into milliseconds; zero or
		// less disables both the stationing timer and the position subscription.
		stationTimeoutMs = ConfigStore.getStoredInt("param_priservice_tempo_stationnement", 7200)*1000;
        if (stationTimeoutMs > 0) {
        	gpsdatacontainer=(PositionTracker)getModule("gestionpk");
        	gpsdatacontainer.addListener(this);
        }
		datacontainer=(IssiDataRouter)getModule("gestiondata");
		datacontainer.addListener(this);
        return false;
	}
    
	private void toggleState() {
		setState(state==0?1:0, false);
	}
	
	/**
	 * Going on duty arms the deadline and clears the last position, so the next fix becomes the
	 * reference; going off duty sets the deadline to 0, which onTick and onEvent read as disarmed.
	 */
	private void setState(int state, boolean sendToServer) {
		this.state = state;
		GlobalLogger.logWithCode(LogLevel.info, "Changement de l'etat de prise de service: "+ (this.state == 0 ? "Hors service" : "En service"), logCode);
		notifyEvent("EVT_GPS_STATE_NOTIFICATION", "EVT_GPS_STATE_NOTIFICATION_PARAM_STATE", this.state);
        sendStateFrame(sendToServer);
        if (state==1) {
        	stationStartTime = stationTimeoutMs > 0 ? CommonUtils.nanoTimePlus(stationTimeoutMs) : 0;
        	this.lastLatitude=-1;
			this.lastLongitude=-1;
        } else {
        	stationStartTime = 0;
        }
	}
	
    private void sendStateFrame(boolean sendToServer) {
        Calendar calendar = Calendar.getInstance();
        long time = System.currentTimeMillis();
        calendar.setTimeInMillis(CommonUtils.toUtcMillis(time));

        BitWriter writer = new BitWriter(5);
        // The first byte holds flags: 2 when the change is reported to the server, plus 1 when on
        // duty. An automatic stop sends 2, and a manual switch to on sends 1. With the date fields
        // the frame is 40 bits, the five bytes given to the writer.
        writer.writeBits(8, (short) ((sendToServer?2:0)+(state == 1 ? 1 : 0)));
        writer.writeBits(6, calendar.get(Calendar.YEAR) - 2020);
        // Calendar months run from 0 to 11, which fits in four bits.
        writer.writeBits(4, calendar.get(Calendar.MONTH));
        writer.writeBits(5, calendar.get(Calendar.DAY_OF_MONTH));
        writer.writeBits(5, calendar.get(Calendar.HOUR_OF_DAY));
        writer.writeBits(6, calendar.get(Calendar.MINUTE));
        writer.writeBits(6, calendar.get(Calendar.SECOND));
        datacontainer.sendOrQueue(null, MessageType.PRISE_SERVICE, writer.toShortArray());
    }

    // Restarts the stationing timer once the position has moved beyond the distance threshold.
    private void onPositionUpdate(GeolocData geoloc) {
		if (geoloc.isGpsOk()) {
			// -1 marks that no reference position exists yet, so the first good fix is only
			// stored.
			if (this.lastLatitude==-1) {
				this.lastLatitude=geoloc.getLatitude();
				this.lastLongitude=geoloc.getLongitude();
				return;
			}
			double dist = CommonUtils.distanceMeters(this.lastLatitude, this.lastLongitude, geoloc.getLatitude(), geoloc.getLongitude());
			if (dist > distanceThresholdMeters) {
				this.stationStartTime = CommonUtils.nanoTimePlus(stationTimeoutMs);
				this.lastLatitude=geoloc.getLatitude();
				this.lastLongitude=geoloc.getLongitude();
			}
		}
	}
    
	@Override
	public void onEvent(Object sender, String action, Map<String, Object> parameters) {
		if (sender == gpsdatacontainer) {
			if ("GPK_NEW_POSITION".equalsIgnoreCase(action)) {
				if (this.stationTimeoutMs > 0) {
					// Positions are used only while the deadline is armed, that is, on duty with
					// the timer enabled.
					if (stationStartTime>0) {
						GeolocData dgps = gpsdatacontainer.getGeolocation();
						this.onPositionUpdate(dgps);
					}
				}
			}		
		} else if (sender == datacontainer) {
			if ("CALCUL_INIT".equalsIgnoreCase(action)) {
				// Resends the current state without the server flag.
				sendStateFrame(false);
			}
		}
	}

	@Override
	protected void onTick() {
		if (stationStartTime>0) {
			if (CommonUtils.isTimeoutElapsedNanos(stationStartTime)) {
				GlobalLogger.logWithCode(LogLevel.info, "Arret automatique de la prise de service: depassement du delai de stationnement", logCode);
				setState(0, true);
			}
		}
	}
	
	@Override
	protected void onCommand(Command command) {
        // Commands posted by sendSwitchCommand arrive here and flip the state without the server
        // flag.
        if (command.matchesAction(switchStateCommand)) {
            toggleState();
        }
	}

	public void sendSwitchCommand() {
		postCommand(new Command(switchStateCommand));
	}
	
	@Override
	protected void onStop() {
	}
}
