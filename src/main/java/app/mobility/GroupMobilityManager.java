/*
 * Keeps the radio talk group in line with the mobility zone the vehicle is in. Zones and their
 * group numbers come from two database tables, reloaded when the update module reports a new
 * version of either. Position events pick a zone by num_auto and position marker, and a zone
 * change announces the zone's group through a change event, deferred while the tracked call holds
 * the push-to-talk speaker. onTick retries deferred requests and, after a switch back to auto
 * mode, resends the group to the radio every 30 seconds until the radio reports it.
 */
package app.mobility;

import android.content.ContextWrapper;

import app.config.AppConfig;
import app.log.LogListener.LogLevel;
import app.cache2.Command;
import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.flu.table.UpdateManager;
import app.calc.PositionTracker;
import app.tracker.GeolocData;
import app.text.CommonUtils;
import app.config3.ConfigListener;
import app.config3.ConfigStore;
import app.telephony.CallHandler;
import app.telephony.CallObject;
import app.telephony.PhonyHandler;
import directory.Contact;
import app.module.Module;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("Convert2Diamond")
public class GroupMobilityManager
        extends Module
        implements ConfigListener {
    private final int minDelay = 0;
    /**
     * Interval in milliseconds between repeated setCall attempts while a group chosen on return to
     * auto mode is still pending.
     */
    private final int autoChangeDelayMs = 30000;
    private UpdateManager updateModule = null;
    private PositionTracker positionModule = null;
    private PhonyHandler radioModule;
    private CallHandler callModule;
    /**
     * Keyed by zone id; a TreeMap, so findZonesAt returns zones in ascending id order, which sets
     * pickPreferredZone's fallback.
     */
    private Map<Integer, MobilityZone> zones = new TreeMap<Integer, MobilityZone>();
    private Contact currentGroup = null;
    private MobilityZone currentZone = null;
    private boolean autoMode = true;
    /**
     * Group waiting to be confirmed by a GPH_GROUPE_INFO event from the radio; null when no change
     * is pending.
     */
    private Contact pendingGroup = null;
    private CallObject currentCall = null;
    /**
     * True while the tracked call's intervenant is CallObject.SPEAKER_PTT; group changes are then
     * deferred.
     */
    private boolean waitingForCallEnd;
    /**
     * Wall-clock deadline in milliseconds for retrying a deferred change; 0 means none.
     */
    private long delayedChangeDeadline;
    /**
     * Nano-time deadline for resending pendingGroup to the radio, a different clock from
     * delayedChangeDeadline; 0 disables the resend.
     */
    private long autoChangeDeadline;
    /**
     * Group preferred when several zones match; 0 or less disables the preference. Read from the
     * stored key groupe_preferentiel.
     */
    private int preferredGroup;

    public GroupMobilityManager() {
        currentZone = null;
        autoMode = true;
        pendingGroup = null;
        currentCall = null;
        waitingForCallEnd = false;
        delayedChangeDeadline = 0;
        autoChangeDeadline = 0;
    }

    /**
     * Either sends the change event at once or, while waiting for a call to end, schedules a retry
     * one second later for onTick; either way the newest request replaces pendingGroup.
     */
    private void requestGroupChange(Contact group) {
        pendingGroup = group;
        if (!waitingForCallEnd) {
            delayedChangeDeadline = 0;
            sendGroupChange();
        } else {
            delayedChangeDeadline = CommonUtils.currentTimeMillisPlus(1000);
            GlobalLogger.logWithCode(LogLevel.debug, "Demande de changement de groupe temporisée, communication en cours", logCode);
        }
    }

    /**
     * Does nothing when both groups share a numeric id or the same group is already pending, so
     * repeated position events do not resend it. The target must be known to the radio module's
     * findCall, otherwise only an error is logged.
     */
    private void switchGroupIfDifferent(String oldgroup, String newgroup) {
        if (!AppConfig.haveSameNumericId(oldgroup, newgroup)) {
            if ((pendingGroup == null) || (!AppConfig.haveSameNumericId(pendingGroup.getIssi(), newgroup))) {
                Contact g = radioModule.findCall(newgroup);
                if (g != null) {
                    GlobalLogger.logWithCode(LogLevel.info, "Demande de changement automatique du groupe radio -> " + g.getName() + " (" + g.getIssi() + ")", logCode);
                    requestGroupChange(g);
                } else {
                    GlobalLogger.logWithCode(LogLevel.info, "Erreur a la demande de changement automatique du groupe radio. Le groupe " + newgroup + " n'a pas été trouvé", logCode);
                }
            }
        }
    }

    /**
     * Only a change of group number between zones triggers a switch, and only once the radio has
     * reported a current group.
     */
    private void updateGroupForZone(MobilityZone oldzone, MobilityZone newzone) {
        if (newzone != null) {
            if ((oldzone == null) || (oldzone.getGroup() != newzone.getGroup())) {
                if (currentGroup != null) {
                    switchGroupIfDifferent(currentGroup.getIssi(), "" + newzone.getGroup());
                }
            }
        }
    }

    private void onPositionChanged(GeolocData geoloc) {
        // No match keeps the current zone, one match is taken as is, and several matches go
        // through pickPreferredZone; a switch follows only when the chosen zone differs by id from
        // the current one.
        List<MobilityZone> zonesList = findZonesAt(geoloc.getNumAuto(), geoloc.getPrPair());
        MobilityZone newzone = null;

        if (zonesList.size() == 1) {
            newzone = zonesList.get(0);
        } else if (zonesList.size() > 1) newzone = pickPreferredZone(zonesList);

        if ((newzone != null) && (!newzone.equals(currentZone))) {
            MobilityZone oldzone = currentZone;
            currentZone = newzone;
            GlobalLogger.logWithCode(LogLevel.info, "Changement de zone -> " + describeZone(currentZone) + " (" + currentZone.getGroup() + ")", logCode);
            notifyEvent("EVT_GMO_CHANGEMENT_ZONE", "EVT_GMO_CHANGEMENT_GROUPE_PARAM_GROUPE", currentZone);
            updateGroupForZone(oldzone, currentZone);
        }
    }

    /**
     * Formats label, auto number and start and end markers through AppConfig.formatIntPair for log
     * messages.
     */
    public static String describeZone(MobilityZone z) {
        return String.format("%s %s pr %s à %s", z.getLabel(), z.getAutoNumber(), AppConfig.formatIntPair(z.getStartMarker()), AppConfig.formatIntPair(z.getEndMarker()));
    }

    /**
     * Matches on the auto number and on isInZone, which uses the recovery markers, so two zones
     * whose recovery ranges meet can both match.
     */
    private List<MobilityZone> findZonesAt(int numAuto, Integer[] prAbs) {
        List<MobilityZone> result = new ArrayList<MobilityZone>();
        for (MobilityZone z : zones.values()) {
            if ((z.getAutoNumber() == numAuto) && (z.isInZone(prAbs))) result.add(z);
        }
        return result;
    }

    /**
     * Zones must load first, because loadGroupNumbers only fills groups for ids already in the
     * map.
     */
    private void loadTables() {
        loadZones();
        loadGroupNumbers();
    }

    /**
     * Rows for unknown zone ids are skipped and zones with no row keep group -1; an exception is
     * logged and leaves the rows read so far applied.
     */
    private void loadGroupNumbers() {
        ResultSet res = null;
        try {
            res = Database.query("select * from evvolia$locale_table_definition_mobilite");
            if (res != null) {
                while (res.next()) {
                    int idzone = res.getInt("idzone");
                    int numgroup = res.getInt("numgroup");
                    if (zones.containsKey(idzone)) {
                        zones.get(idzone).setGroup(numgroup);
                    }
                }
                res.close();
            }
        } catch (Exception e) {
            GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), e, "", logCode);
        }
    }

    /**
     * The map is cleared before querying, so a failed or empty query leaves no zones, and every
     * group number is back to -1 until loadGroupNumbers runs.
     */
    private void loadZones() {
        ResultSet res = null;
        try {
            zones.clear();
            res = Database.query("select * from evvolia$locale_table_zone_mobilite");
            if (res != null) {
                while (res.next()) {
                    MobilityZone zone = new MobilityZone(res.getInt("idzone"));
                    zone.setLabel(res.getString("lblzone"));
                    zone.setAutoNumber(res.getInt("num_auto"));
                    zone.setStartMarker(res.getInt("pr_debut_km"), res.getInt("pr_debut_m"));
                    zone.setEndMarker(res.getInt("pr_fin_km"), res.getInt("pr_fin_m"));
                    zone.setRecoverStartMarker(res.getInt("pr_debut_km_recouvr"), res.getInt("pr_debut_m_recouvr"));
                    zone.setRecoverEndMarker(res.getInt("pr_fin_km_recouvr"), res.getInt("pr_fin_m_recouvr"));
                    zones.put(zone.getId(), zone);
                }
                res.close();
            }
        } catch (Exception e) {
            GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), e, "", logCode);
        }
    }

    /**
     * pendingGroup stays set after sending; it is cleared only when the radio reports that group
     * or when auto mode is switched off.
     */
    private void sendGroupChange() {
        notifyEvent("EVT_GMO_CHANGEMENT_GROUPE", "EVT_GMO_CHANGEMENT_GROUPE_PARAM_GROUPE", pendingGroup, "EVT_GMO_CHANGEMENT_GROUPE_PARAM_MODE", autoMode);
    }

    /**
     * Priority: the first zone whose group equals preferredGroup, else the current zone if it is
     * in the list, else the first zone. E.g. zones 3 (group 10) and 7 (group 20): preferredGroup
     * 20 gives zone 7; preferredGroup 0 with current zone 7 also gives 7; with no current zone it
     * gives 3.
     */
    private MobilityZone pickPreferredZone(List<MobilityZone> zones) {
        MobilityZone firstcurrent = null;
        MobilityZone firstpref = null;

        for (MobilityZone z : zones) {
            if ((preferredGroup > 0) && (z.getGroup() == preferredGroup)) {
                firstpref = z;
                break;
            } else if ((currentZone != null) && (z.equals(currentZone))) {
                firstcurrent = currentZone;
            }
        }

        GlobalLogger.logWithCode(LogLevel.info, "Recherche de la zone preferentielle (groupe pref=" + preferredGroup + ") -> " + (firstpref == null ? "Pas de zone trouvée" : ("Zone trouvée (" + firstpref.getLabel() + ")")), logCode);

        if (firstpref != null) return firstpref;
        else if (firstcurrent != null) return firstcurrent;
        else return zones.get(0);
    }

    @Override
    public void onEvent(Object sender, String eventId, Map<String, Object> params) {
        // Events are routed by comparing the sender with the modules fetched in onStart.
        if (sender == updateModule) {
            if (eventId.equals("GMAJ_VERSION_RECEIVED")) {
                String idconf = (String) params.get("PARAM_ID_CONFIG");
                // A new mobility definition table changes only group numbers, so the current zone
                // is rechecked against the radio's group; a new zone table reloads both tables and
                // leaves zone selection to the next position event.
                if ("table_def_mobilite".equalsIgnoreCase(idconf)) {
                    loadGroupNumbers();
                    if ((currentGroup != null) && (currentZone != null))
                        switchGroupIfDifferent(currentGroup.getIssi(), "" + currentZone.getGroup());
                } else if ("table_zone_mobilite".equalsIgnoreCase(idconf)) {
                    loadZones();
                    loadGroupNumbers();
                }
            }
        } else if (sender == radioModule) {
            if (eventId.equals("GPH_GROUPE_INFO")) {
                Contact g = (Contact) params.get("GPH_GROUPE_INFO_VALUE");
                // First report with a known zone aligns the radio with the zone. While a change is
                // pending, a report of that group confirms it and stops the resend. Otherwise auto
                // mode is turned off when the reported group differs from the zone's group and
                // back on when it matches.
                if ((currentGroup == null) && (currentZone != null)) {
                    if (g != null) switchGroupIfDifferent(g.getIssi(), "" + currentZone.getGroup());
                } else if (pendingGroup != null) {
                    if (AppConfig.haveSameNumericId(g.getIssi(), pendingGroup.getIssi())) {
                        pendingGroup = null;
                        autoChangeDeadline = 0;
                    }
                } else if (currentZone != null) { // pas de changement de groupe en cours
                    setAutoMode(AppConfig.haveSameNumericId(g.getIssi(), "" + currentZone.getGroup()));
                }
                // Recorded after the checks above, which relied on the previous value being null
                // or not.
                currentGroup = g;
            }
        } else if (sender == positionModule) {
            if ("GPK_NEW_POSITION".equalsIgnoreCase(eventId)) {
                onPositionChanged(positionModule.getGeolocation());
            }
        } else if (sender == callModule) {
            if (eventId.equalsIgnoreCase("GAP_APPEL_ETABLIE") || eventId.equalsIgnoreCase("GAP_APPEL_ENTRANT") ||
                    eventId.equalsIgnoreCase("GAP_APPEL_SORTANT") || eventId.equalsIgnoreCase("GAP_LOCUTEUR_ON") ||
                    eventId.equalsIgnoreCase("GAP_LOCUTEUR_OFF") || eventId.equalsIgnoreCase("GAP_FIN_COM")) {
                CallObject co = (CallObject) params.get("GPH_CALL_OBJECT");
                // Ringing calls start tracking and active ones end it; other states keep the
                // previous call, whose intervenant is rechecked on each call event.
                if (co.getCallState() == CallObject.CALL_STATE_RINGING) {
                    currentCall = co;
                    waitingForCallEnd = false;
                } else if (co.getCallState() == CallObject.CALL_STATE_ACTIVE) {
                    currentCall = null;
                    waitingForCallEnd = false;
                }
                if (currentCall != null) {
                    // The |= keeps an earlier true for the same call; it is reset only by a
                    // ringing or active state.
                    waitingForCallEnd |= (currentCall.getIntervenantId().equals(CallObject.SPEAKER_PTT));
                }
            }
        }
    }

    @Override
    protected void onTick() {
        // A deferred change is retried once its one-second deadline passes, and pushed out another
        // second while the call continues.
        if ((delayedChangeDeadline > 0) && (CommonUtils.isTimeoutElapsed(delayedChangeDeadline))) {
            if (!waitingForCallEnd) {
                GlobalLogger.logWithCode(LogLevel.debug, "Demande de changement de groupe suite à une mise en attente de fin de com", logCode);
                sendGroupChange();
                delayedChangeDeadline = 0;
            } else {
                delayedChangeDeadline = CommonUtils.currentTimeMillisPlus(1000);
            }
        }
        // Resends to the radio every autoChangeDelayMs until the GPH_GROUPE_INFO handler confirms
        // the group and zeroes the deadline.
        if ((pendingGroup != null) && (autoChangeDeadline > 0) && (CommonUtils.isTimeoutElapsedNanos(autoChangeDeadline))) {
            autoChangeDeadline = CommonUtils.nanoTimePlus(autoChangeDelayMs);
            radioModule.setCall(pendingGroup);
        }
    }

    @Override
    protected void onCommand(Command c) {

    }

    public MobilityZone getCurrentZone() {
        return currentZone;
    }

    public boolean isAutoMode() {
        return autoMode;
    }

    @Override
    public void onChanged(String key) {
        if (key.equals("groupe_preferentiel")) {
            // Default 0 disables the preference in pickPreferredZone.
            preferredGroup = ConfigStore.getStoredInt("groupe_preferentiel", 0);
        }
    }

    /**
     * Notifies listeners on every call, even when the mode is unchanged, so each radio group
     * report outside a pending change emits a mode event.
     */
    public void setAutoMode(boolean auto) {
        autoMode = auto;
        GlobalLogger.logWithCode(LogLevel.info, "Mobilité: Passage en mode " + (auto ? "automatique" : "manuel"), logCode);
        notifyEvent("EVT_GMO_CHANGEMENT_MODE", "EVT_GMO_CHANGEMENT_GROUPE_PARAM_MODE", auto);
    }

    /**
     * Switching to auto pushes pendingGroup to the radio at once and arms the 30-second resend;
     * switching to manual drops the pending change, which also stops the resend in onTick.
     */
    public void setAutoModeAndGroup(boolean auto) {
        if (auto) {
            setAutoMode(true);
            radioModule.setCall(pendingGroup);
            autoChangeDeadline = CommonUtils.nanoTimePlus(autoChangeDelayMs);
        } else {
            setAutoMode(false);
            pendingGroup = null;
        }
    }

    @Override
    protected void onStop() {
        ConfigStore.unregisterListener((ContextWrapper) context, this);
    }

    @Override
    protected boolean onStart() {
        // Code attached to every log entry written by this module.
        logCode = 29;

        AppConfig.addChannel("gestionmobilite");

        updateModule = (UpdateManager) getModule("gestionmaj");
        updateModule.addListener(this);

        positionModule = (PositionTracker) getModule("gestionpk");
        positionModule.addListener(this);

        // Otherwise radioModule and callModule stay null and only a warning is logged.
        if (AppConfig.isAllowedName("jalnevia")) {
            radioModule = (PhonyHandler) getModule("gestion_jalnevia");
            radioModule.addListener(this);
            radioModule.setMobilityManager(this);

            callModule = (CallHandler) getModule("gestion_appel");
            callModule.addListener(this);
        } else {
            GlobalLogger.logWithCode(LogLevel.warn, "!!! Le module mobilité necessite le module Jalnevia pour fonctionner. Verifier la configuration de la licence.", logCode);
        }

        // Registered before reading the value, so later changes to groupe_preferentiel reach
        // onChanged.
        ConfigStore.registerListener((ContextWrapper) context, this);
        preferredGroup = ConfigStore.getStoredInt("groupe_preferentiel", 0);

        // Tables load synchronously at start; later reloads come from GMAJ_VERSION_RECEIVED
        // events.
        loadTables();
        return true;
    }
}
