/*
 * Tracks the single activity that may be running, driven by events from the main-courante
 * fragment, and reports each start and end to the geolocation module when that feature is allowed.
 * A start stores the activity, agent code and start date in ConfigStore. An end resets only the
 * stored activity code to -1, so onStart can resume a running activity after a restart. The list
 * of known activity codes comes from the calculking module through CKA_CODES_ACTIVITE, to which
 * onStart subscribes. Consumers ask for the state with FRAG_MAINCOUR_GET_STATE and receive
 * CMAINCOUR_* events.
 */
package app.activity2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.calc.CalculKing;
import app.calc.GeolocReporter;
import app.callback.ContentListener;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.log.LogListener.LogLevel;
import app.module.Module;
import app.shortcut.SortedEntry;
import app.text.CommonUtils;
import zennodor.ui.ModuleTilesFragment;

public class ActivityTracker extends Module {
    /**
     * Replaced as a whole each time CKA_CODES_ACTIVITE arrives, then sorted in place.
     */
    private List<SortedEntry> activityCodes = new ArrayList<>();
    private boolean activityRunning = false;
    private SortedEntry currentActivity;
    private Date startDate;
    /**
     * Agent code given at start; -1 when restored without a stored value.
     */
    private int agentCode;
    /**
     * Stays null unless the "suivigeo" name is allowed at start, and both send methods do nothing
     * while it is null.
     */
    private GeolocReporter geolocService;

    private void clearCurrentActivityCode() {
        // Only the activity code is reset; agent code, start date and the last_* keys stay stored,
        // but restoreCurrentActivity treats -1 as no running activity.
        ConfigStore.setValueSilently("act_en_cours_code_act", "-1");
    }

    private void sendGeolocActivity(int activityCode,int agentCode) {
        if (geolocService != null) {
            // Sends two codes, each cut to 13 bits: the activity code with no flag, then the agent
            // code with flag 0x2000. Activity 5 and agent 12 give 5 then 8204 (0x200C), while
            // agent 16385 would also lose its high bits and be sent as 8193, the same as agent 1.
            geolocService.sendActivityCode(activityCode & 0x1fff);
            geolocService.sendActivityCode((agentCode & 0x1fff) | 0x2000);
        }
    }

    private void sendGeolocEnd(int activityCode,String value) {
        if (geolocService != null) {
            // The end code carries flag 0x4000, and an optional numeric value follows with flag
            // 0x6000. For example, activity 5 with value "7" sends 16389, then 24583.
            geolocService
                    .sendActivityCode((activityCode & 0x1fff) | 0x4000);
            if (value != null) {
                // A value that is not an integer parses to the Integer.MIN_VALUE sentinel and is
                // not sent; the end code has already gone out either way.
                int valueTerm = CommonUtils.parseIntOrDefault(value,Integer.MIN_VALUE);
                if (valueTerm != Integer.MIN_VALUE) {
                    geolocService.sendActivityCode((valueTerm & 0x1fff) | 0x6000);
                }
            }
        }
    }

    private SortedEntry findActivity(int activityCode) {
        // -1 is the marker written by clearCurrentActivityCode, so it yields null and nothing is
        // restored.
        if (activityCode==-1) { return null; }
        for(SortedEntry se:activityCodes)
            if (se.getKey()==activityCode)
                return se;
        // A code missing from the list still yields an entry labelled with the unknown-activity
        // text, so a stored activity is restored even when its code is not listed.
        return new SortedEntry(activityCode,MainCouranteFragment.unknownActivityLabel);
    }

    private void restoreCurrentActivity() {
        // A missing key defaults to -1, which findActivity maps to null.
        int activityCode = ConfigStore.getInt("act_en_cours_code_act", -1);
        SortedEntry a = findActivity(activityCode);
        if (a != null) {
            long date = 0;
            try {
                date = Long
                        .parseLong(ConfigStore.getString("act_en_cours_date_debut", "0"));
            } catch (NumberFormatException e) {
            }
            currentActivity = a;
            // An unparsable stored date leaves 0, so the start date becomes the epoch.
            startDate = new Date(date);
            agentCode = ConfigStore.getInt("act_en_cours_code_agent", -1);
            activityRunning = true;
            // Only the start event is sent again; geolocation is not informed and nothing is
            // written back.
            notifyEvent("CMAINCOUR_DEBUT_ACTIVITE",
                    "CMAINCOUR_DEBUT_ACTIVITE_PARAM_CODE_ACTIVITE",
                    activityCode);
        }
    }

    private void saveCurrentActivity(SortedEntry activity,int agentCode,
            Date date) {
        // The last_* keys keep the most recent activity and agent after an end, while the
        // act_en_cours_* keys describe the running one; the date is stored as epoch milliseconds.
        ConfigStore.setValueSilently("last_code_act", "" + activity.getKey());
        ConfigStore.setValueSilently("last_code_agent", "" + agentCode);
        ConfigStore.setValueSilently("act_en_cours_code_act",
                "" + activity.getKey());
        ConfigStore.setValueSilently("act_en_cours_code_agent", "" + agentCode);
        ConfigStore.setValueSilently("act_en_cours_date_debut",
                "" + date.getTime());
    }

    @Override
    public void onEvent(Object source,String eventName,Map<String,Object> params) {
        if (eventName.equalsIgnoreCase("FRAG_MAINCOUR_GET_STATE")) {
            // Without a running activity only the code list is sent, so listeners get no activity,
            // agent or date parameters.
            if (activityRunning) {
                notifyEvent("CMAINCOUR_STATE",
                        "CMAINCOUR_STATE_PARAM_CODES_ACTIVITE",
                        activityCodes,
                        "CMAINCOUR_STATE_PARAM_ACTIVITE_EN_COURS",
                        currentActivity,
                        "CMAINCOUR_STATE_PARAM_CODE_AGENT", agentCode,
                        "CMAINCOUR_STATE_PARAM_DATE_DEBUT", startDate);
            } else {
                notifyEvent("CMAINCOUR_STATE",
                        "CMAINCOUR_STATE_PARAM_CODES_ACTIVITE",
                        activityCodes);
            }
        } else if (eventName.equalsIgnoreCase("FRAG_MAINCOUR_DEBUT_ACTIVITE")) {
            // The activity entry is used as given in the parameters, not looked up in
            // activityCodes.
            currentActivity = (SortedEntry) params
                    .get("FRAG_MAINCOUR_DEBUT_ACTIVITE_PARAM_ACTIVITE");
            agentCode = (Integer) params
                    .get("FRAG_MAINCOUR_DEBUT_ACTIVITE_PARAM_CODE_AGENT");
            startDate = (Date) params
                    .get("FRAG_MAINCOUR_DEBUT_ACTIVITE_PARAM_DATE_DEBUT");
            GlobalLogger.logWithCode(LogLevel.info,
                    "Début de l'activité " + currentActivity.toString()
                            + ", code agent = " + agentCode,
                    logCode);
            // Geolocation and persistence happen before the running flag is set and the start
            // event goes out, so listeners react to a state already saved.
            sendGeolocActivity(currentActivity.getKey(), agentCode);
            saveCurrentActivity(currentActivity, agentCode, startDate);
            activityRunning = true;
            notifyEvent("CMAINCOUR_DEBUT_ACTIVITE",
                    "CMAINCOUR_DEBUT_ACTIVITE_PARAM_CODE_ACTIVITE",
                    currentActivity.getKey());
        } else if (eventName.equalsIgnoreCase("FRAG_MAINCOUR_FIN_ACTIVITE")) {
            Date end = (Date) params
                    .get("FRAG_MAINCOUR_FIN_ACTIVITE_PARAM_DATE_FIN");
            String value = null;
            // The end value is read only for activities with a description; otherwise it stays
            // null and sendGeolocEnd sends the end code alone.
            if (currentActivity.hasDescription()) {
                value = (String) params
                        .get("FRAG_MAINCOUR_FIN_ACTIVITE_PARAM_VALEUR");
                GlobalLogger.logWithCode(LogLevel.info,
                        "Fin de l'activité " + currentActivity.toString()
                                + ", code agent = " + agentCode
                                + ", valeur = " + value,
                        logCode);
            } else {
                GlobalLogger.logWithCode(LogLevel.info,
                        "Fin de l'activité " + currentActivity.toString()
                                + ", code agent = " + agentCode,
                        logCode);
            }
            sendGeolocEnd(currentActivity.getKey(), value);
            // currentActivity, agentCode and startDate keep their old values; activityRunning
            // alone marks the activity as ended.
            clearCurrentActivityCode();
            activityRunning = false;
            notifyEvent("CMAINCOUR_FIN_ACTIVITE");
        } else if (eventName.equalsIgnoreCase("CKA_CODES_ACTIVITE")) {
            // Sorted with SortedEntry's natural ordering, which is the order GET_STATE replies
            // carry.
            activityCodes = (List<SortedEntry>)params.get("CKA_CODES_ACTIVITE_PARAM_LIST");
            Collections.sort(activityCodes);
        }
    }

    @Override
    protected void onTick() {
    }

    @Override
    protected void onCommand(Command command) {
    }

    @Override
    public void addListener(ContentListener cl) {
        super.addListener(cl);
        // A tiles fragment that registers while an activity runs gets the start event again, so it
        // can show the running activity at once.
        if (cl instanceof ModuleTilesFragment) {
            if (activityRunning)
                notifyEvent("CMAINCOUR_DEBUT_ACTIVITE",
                    "CMAINCOUR_DEBUT_ACTIVITE_PARAM_CODE_ACTIVITE",
                    currentActivity.getKey());
        }
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected boolean onStart() {
        // Fixed code used to tag this module's log entries.
        logCode = 20;
        // Subscribing to calculking is what delivers CKA_CODES_ACTIVITE to onEvent.
        CalculKing king = (CalculKing)getModule("calculking");
        king.addListener(this);
        if (AppConfig.isAllowedName("suivigeo")) {
            geolocService = (GeolocReporter)getModule("gestiongeoloc");
        }
        // Resumes an activity left running, using the keys written by saveCurrentActivity.
        restoreCurrentActivity();
        return true;
    }
}
