/*
 * Relays GPS, position and incident events and tracks the mission state. On start it reads two
 * validity timeouts from ConfigStore and looks up the GPS, position and incident modules through
 * ServiceLocator, subscribing to the first two. onEvent dispatches first by source identity,
 * forwarding GPS and position changes under new event names, then by event name for every other
 * source. The last satellite counts and mission state are kept in fields so that GET_INFO_SAT and
 * GET_ID_MISSION can replay them on request.
 */
package app.calc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import app.cache2.Command;
import app.config3.ConfigStore;
import app.log.LogListener.LogLevel;
import app.module.Module;
import services.ServiceLocator;
import fr.evvolia.king.AppLogger;

public class MissionModule extends Module {

    private GpsManager gpsModule;
    private PositionTracker positionModule;
    private IncidentReporter incidentModule;
    private final String reportKey = "REP_GET_DATA";
    private final int positionValidityMs = 30000;
    private int validityTimeoutMs = 5000;
    /**
     * Holds either "Hors_Mission" or the timestamp at which a mission started; GET_ID_MISSION
     * reports it unchanged.
     */
    private String missionState = "Hors_Mission";
    private Integer nSatInFix = 0;
    private Integer nSatInView = 0;
    /**
     * The pattern gives year_month_day_hour_minute_second with underscores, so the mission id is a
     * start time to the second.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

    @Override
    public void onEvent(Object source, String event, Map<String, Object> params) {
        if (source == gpsModule) {
            if ("GPS_NEW_POSITION".equalsIgnoreCase(event)) {
            } else if ("GPS_STATE_CHANGE".equalsIgnoreCase(event)) {
                notifyEvent("GPS_STATE_CHANGE", "PAT_GPS_STATE_CHANGE_PARAM_GPS_ACTIVATED", (Boolean) params.get("GPS_ACTIVATED"));
            } else if ("GPS_SATELLITES_STATE_CHANGE".equalsIgnoreCase(event)) {
                // The counts are cached here so that a later GET_INFO_SAT can re-send them without
                // waiting for the next GPS change.
                nSatInView = (Integer) params.get("NB_SAT_IN_VUE");
                nSatInFix = (Integer) params.get("NB_SAT_IN_FIX");
                notifyEvent("GPS_SATELLITES_STATE_CHANGE", "NB_SAT_IN_VUE", nSatInView, "NB_SAT_IN_FIX", nSatInFix);
            }
        } else if (source == positionModule) {
            if ("GPK_NEW_POSITION".equalsIgnoreCase(event)) {
                notifyEvent("POSITION_NEW", "PAT_NEW_POSITION_PARAM_POSITION", positionModule.getGeolocation());
            }
        } else if ("SEND_INCIDENT".equalsIgnoreCase(event)) {
            incidentModule.triggerIncident();
        } else if ("CHANGE_MISSION".equalsIgnoreCase(event)) {
            this.onMissionChanged((Boolean) params.get("MISSION_PARAM_ETAT"));
        } else if ("GET_ID_MISSION".equalsIgnoreCase(event)) {
            notifyEvent("ETAT_MISSION", "PAT_ETAT_MISSION_PARAM_ID_MISSION", missionState);
        } else if ("GET_INFO_SAT".equalsIgnoreCase(event)) {
            notifyEvent("GPS_SATELLITES_STATE_CHANGE", "NB_SAT_IN_VUE", nSatInView, "NB_SAT_IN_FIX", nSatInFix);
        }
    }

    private String formatMissionDate(boolean test) {
        if (test)
            return dateFormat.format(new Date());
        else
            return "Hors_Mission";
    }

    private void onMissionChanged(Boolean newStateMission) {
        // A true state replaces the id with the current timestamp each time, so a second
        // CHANGE_MISSION with true starts a new id.
        missionState = newStateMission ? formatMissionDate(newStateMission) : "Hors_Mission";
        notifyEvent("ETAT_MISSION", "PAT_ETAT_MISSION_PARAM_ID_MISSION", missionState);
    }

    @Override
    protected void onTick() {

    }

    @Override
    protected void onCommand(Command command) {
    }

    @Override
    protected void onStop() {

    }

    @Override
    protected boolean onStart() {
        // logCode is set before the try so that any failure logged below carries it.
        logCode = 0;
        try {
            validityTimeoutMs = ConfigStore.getStoredInt("GPS_TEMPO_VALIDITE_GPS_MS", 6000);
            // The larger of the two stored timeouts plus a 500 ms margin is kept; for example 6000
            // and 8000 give 8500.
            validityTimeoutMs = Math.max(validityTimeoutMs, ConfigStore.getStoredInt("GPS_TEMPO_VALIDITE_POSITION_MS", 6000)) + 500;

            // If any lookup or cast fails, the exception is logged and the remaining module fields
            // stay null.
            gpsModule = (GpsManager) ServiceLocator.getInstance().getModule("gestiongps");
            gpsModule.addListener(this);
            positionModule = (PositionTracker) ServiceLocator.getInstance().getModule("gestionpk");
            positionModule.addListener(this);
            incidentModule = (IncidentReporter) ServiceLocator.getInstance().getModule("gestionincident");
        } catch (Exception e) {
            AppLogger.logExceptionInfoCode(LogLevel.erreur, getClass().getName(), e, "Calcul_Patrouilleur.init() init des modules", logCode);
        }
        return true;
    }

}
