/*
 * Keeps a secondary radio's talk group in step with the primary radio's group, and optionally
 * mutes the secondary while the local PTT speaker talks. onEvent tracks groups and volumes
 * reported by the two "gestion_jalnevia" handlers and the call handler; a needed switch is stored
 * as pendingGroup with switchDeadline, and onTick later performs it and retries until the
 * secondary reports that group. A secondary group change this class did not request posts a
 * group-mode command, and applyGroupMode then turns the following on or off.
 */
package zenvorix;

import app.config.AppConfig;
import directory.Contact;
import directory.Folder;
import app.log.LogListener.LogLevel;
import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.module.Module;
import app.config3.ConfigStore;
import app.calc.TetraRadioDevice;
import services.ServiceLocator;
import app.telephony.CallHandler;
import app.telephony.CallObject;
import app.telephony.PhonyHandler;
import app.text.CommonUtils;

import java.util.Map;

/**
 * Gere les PTT, les groupes, la radio secondaire  
 */
public class ZenvoRixManager extends Module {
    /**
     * Options with key 2 and process id 28, used to obtain a second "gestion_jalnevia" handler for
     * the secondary radio.
     */
    public static TetraRadioDevice.ProcessIdProvider DEFAULT_OPTIONS = new TetraRadioDevice.ProcessIdProvider() {
        @Override
        public int getKey() {
            return 2;
        }

        @Override
        public int getProcessId() {
            return 28;
        }
    };
    /**
     * 0 means no switch is timed; otherwise a deadline built by CommonUtils.nanoTimePlus and
     * checked by onTick.
     */
    private long switchDeadline = 0;
    /**
     * Group the secondary should move to; cleared once the secondary reports it or onTick finds it
     * already set.
     */
    private Contact pendingGroup = null;

    /**
     * Choisit le groupe a ecouter sur la radio secondaire
     */
    private void switchSecondaryGroup(Contact new_group) {
        // Looks up the secondary device's own Contact for the ISSI; the switch happens only while
        // isHeld() is true, and secondaryGroup is updated at once so the next tick sees it done.
        Contact device_group = secondaryJalnevia.findCall(new_group.getIssi());
        if (device_group != null) {
            if (secondaryJalnevia.isHeld()) {
                GlobalLogger.logWithCode(LogLevel.info, "Changement du groupe secondaire en " + device_group.getName(), logCode);
                secondaryJalnevia.setCall(device_group);
                secondaryGroup = device_group;
            }
        } else {
            // With no match, only a warning is logged; pendingGroup stays set, so onTick tries
            // again after its longer delay.
            GlobalLogger.logWithCode(LogLevel.warn, "Le groupe " + new_group.getName() + " n'a pas de correspondance sur la radio secondaire", logCode);
        }
    }
    private PhonyHandler primaryJalnevia;
    private PhonyHandler secondaryJalnevia;

    @SuppressWarnings("unchecked")
    @Override
    protected boolean onStart() {
        logCode = 27;

        // Canal pour commande
        AppConfig.addChannel("gestionradiosecondaire");

        // Changement de groupe automatique ?
        autoSwitch = AppConfig.isAllowedName("jalnevia")
                && ConfigStore.getBoolean("param_rs_chgt_groupe_auto", false);

        // MUTE ?
        muteOnAlternate = AppConfig.isAllowedName("jalnevia")
                && ConfigStore.getBoolean("param_rs_mute_on_alternat", false);

        // The radio handlers are wired only when at least one feature is enabled; otherwise both
        // stay null.
        if (autoSwitch || muteOnAlternate) {
            primaryJalnevia = (PhonyHandler) getModule("gestion_jalnevia");
            primaryJalnevia.addListener(this);
            primaryJalnevia.registerClient(this);

            secondaryJalnevia = (PhonyHandler) ServiceLocator.getInstance().getModule("gestion_jalnevia", DEFAULT_OPTIONS);
            secondaryJalnevia.addListener(this);
            secondaryJalnevia.registerClient(this);
        }

        // On s'inscrit aux modules
        if (muteOnAlternate) {
            // The call handler is needed only for muting on alternate.
            callGestion = (CallHandler) getModule("gestion_appel");
            callGestion.addListener(this);
            callGestion.registerClient(this);
        }

        return false;
    }

    @Override
    protected void onStop() {
    }

    /**
     * Comparaison des groupes
     */
    private boolean sameGroup(Contact a, Contact b) {
        return AppConfig.haveSameNumericId(a.getIssi(), b.getIssi());
    }
    private Contact principalGroup = null;
    private Contact secondaryGroup = null;

    /**
     * Arms a switch to 'to' with a 100 delay when group mode is on and the groups differ,
     * otherwise cancels any pending switch; 'from' is only compared.
     */
    private void scheduleGroupSwitch(Contact from, Contact to) {
        boolean schedule = groupModeOn && !sameGroup(from, to);

        if (schedule) {
            pendingGroup = to;
            switchDeadline = CommonUtils.nanoTimePlus(100L);
        } else {
            pendingGroup = null;
            switchDeadline = 0;
        }
    }

    private CallHandler callGestion;
    private boolean muteOnAlternate;
    private boolean speakerActive = true;
    private boolean autoSwitch = false;

    @Override
    @SuppressWarnings("unchecked")
    public void onEvent(Object sender, String action, Map<String, Object> extra) {
        if (sender == primaryJalnevia) {
            if (action.equals("GPH_FOLDER_INFO")) {
                primaryFolder = (Folder) extra.get("GPH_FOLDER_INFO_VALUE");
            } else if (action.equals("GPH_GROUPE_INFO")) {
                Contact new_group = (Contact) extra.get("GPH_GROUPE_INFO_VALUE");
                Contact old_group = (Contact) extra.get("EVT_GPH_GROUPE_INFO_VALUE_ASK");
                // With no principal yet, a known secondary is aligned to the new group; otherwise
                // a switch is scheduled only if the principal really changed. The new group is
                // then stored as principal and notified with the principal flag TRUE.
                if (principalGroup == null) {
                    // Si ce n'est pas dispo, on regarde si secondaire
                    if (secondaryGroup != null) {
                        scheduleGroupSwitch(secondaryGroup, new_group);
                    }
                } // il y a un precedent groupe, si le nouveau est différent, c'est bon
                else {
                    if (!sameGroup(new_group, principalGroup)) {
                        scheduleGroupSwitch(principalGroup, new_group);
                    }
                }
                // Sauvegarde du groupe principal
                principalGroup = new_group;
                // Notification
                notifyEvent("EVT_GRS_NOTIFIE_INFO_GROUPE", "GPH_GROUPE_INFO_VALUE", new_group,
                        "EVT_GRS_PARAM_GROUPE_PRINCIPAL", Boolean.TRUE);
            } else if (action.equals("GPH_VOLUME_INFO")) {
                primaryVolume = (Integer) extra.get("GPH_VOLUME_INFO_PARAM_VALUE");
                notifyEvent("EVT_GRS_NOTIFIE_VOLUME", "EVT_GRS_VOLUME_VALUE", primaryVolume,
                        "EVT_GRS_PARAM_GROUPE_PRINCIPAL", Boolean.TRUE);
            }
        } else if (sender == secondaryJalnevia) {
            if (action.equals("GPH_FOLDER_INFO")) {
                secondaryFolder = (Folder) extra.get("GPH_FOLDER_INFO_VALUE");
            } else if (action.equals("GPH_GROUPE_INFO")) {
                Contact new_group = (Contact) extra.get("GPH_GROUPE_INFO_VALUE");
                // On the first secondary report, the secondary is aligned to an already known
                // principal, comparing the reported group against it.
                if (secondaryGroup == null) {
                    // Synchro de la radio secondaire
                    if (principalGroup != null) {
                        scheduleGroupSwitch(new_group, principalGroup);
                    }
                } else {
                    // A report matching the pending target confirms the switch and stops the
                    // timer; a non-matching one leaves the retry running.
                    if (pendingGroup != null) {
                        if (sameGroup(pendingGroup, new_group)) {
                            pendingGroup = null;
                            switchDeadline = 0;
                        }
                    } else {
                        // On indique au superviseur si on est en groupe ou pas
                        // Si groupecontact devenu différent, on désactive
                        boolean groupmode = sameGroup(secondaryGroup, new_group);
                        // With no switch pending the change came from elsewhere: the same group
                        // posts group mode on, a different one posts it off; e.g. the secondary
                        // moved by hand from A to C stops following.
                        sendGroupMode(groupmode);
                    }
                }
                secondaryGroup = new_group;
                notifyEvent("EVT_GRS_NOTIFIE_INFO_GROUPE", "GPH_GROUPE_INFO_VALUE", new_group,
                        "EVT_GRS_PARAM_GROUPE_PRINCIPAL", Boolean.FALSE);

            } else if (action.equals("GPH_VOLUME_INFO")) {
                secondaryVolume = (Integer) extra.get("GPH_VOLUME_INFO_PARAM_VALUE");
                notifyEvent("EVT_GRS_NOTIFIE_VOLUME", "EVT_GRS_VOLUME_VALUE", secondaryVolume,
                        "EVT_GRS_PARAM_GROUPE_PRINCIPAL", Boolean.FALSE);
            }

        } else if (sender == callGestion) {
            if (action.equals("GAP_LOCUTEUR_ON")) {
                CallObject call = (CallObject) extra.get("GPH_CALL_OBJECT");
                // Only the local PTT speaker mutes the secondary, through setRecording(true).
                if (call.getIntervenantId().equals(CallObject.SPEAKER_PTT)) {
                    if (muteOnAlternate) {
                        secondaryJalnevia.setRecording(true);
                        speakerActive = true;
                    }
                }
            } else if (action.equals("GAP_LOCUTEUR_OFF") || action.equals("GAP_FIN_COM")) {
                // speakerActive starts true, so the first OFF or end-of-call event after start
                // also calls setRecording(false).
                if (muteOnAlternate && speakerActive) {
                    secondaryJalnevia.setRecording(false);
                }
                speakerActive = false;
            }
        }
    }

    @Override
    protected void onTick() {
        if (switchDeadline > 0) {
            // Délai du changement de groupe écoulé
            if (CommonUtils.isTimeoutElapsedNanos(switchDeadline)) {
                if (pendingGroup != null) {
                    // Rearms a 30000 retry before acting, so an unconfirmed switch is tried again.
                    // E.g. principal A to B: after 100 the secondary still on A is switched to B,
                    // and the next expiry finds B and clears the timer.
                    switchDeadline = CommonUtils.nanoTimePlus(30000L);
                    // Waits while the secondary group is still unknown.
                    if (secondaryGroup == null) {
                        return;
                    }
                    if (!sameGroup(pendingGroup, secondaryGroup)) {
                        switchSecondaryGroup(pendingGroup);
                        return;
                    }
                    pendingGroup = null;
                }
                // Target already reached or nothing pending: timing stops.
                switchDeadline = 0;
            }
        }
    }

    @Override
    protected void onCommand(Command message) {
        if (message.matchesAction("CMD_CHANGE_GROUPE_MODE")) {
            Boolean state = (Boolean) message.getExtra("PARAM_NEW_GROUPE_MODE");
            applyGroupMode(state);
        }

    }
    /**
     * Starts on, so the secondary follows from the first reports.
     */
    private boolean groupModeOn = true;
    private Folder secondaryFolder;
    private Folder primaryFolder;

    /**
     * Posts the same action onCommand handles instead of changing groupModeOn directly.
     */
    public void sendGroupMode(boolean b) {
        postCommand(new Command("CMD_CHANGE_GROUPE_MODE").putExtra("PARAM_NEW_GROUPE_MODE", b));
    }

    public Contact getPrincipalGroup() {
        return principalGroup;
    }

    public Contact getSecondaryGroup() {
        return secondaryGroup;
    }

    /**
     * true gives the primary volume, false the secondary; each is -1 until its first
     * GPH_VOLUME_INFO.
     */
    public int getVolume(boolean principalOrSecondary) {
        if (principalOrSecondary) {
            return primaryVolume;
        } else {
            return secondaryVolume;
        }
    }

    public boolean isGroupMode() {
        return groupModeOn;
    }

    /**
     * Stores and notifies the new mode; turning it on with both groups known and different
     * schedules the secondary onto the principal.
     */
    private void applyGroupMode(boolean b) {
        groupModeOn = b;
        notifyEvent("EVT_GRS_CHANGEMENT_STATE", "EVT_GRS_CHANGEMENT_STATE_PARAM_STATE", b);
        if (groupModeOn && principalGroup != null && secondaryGroup != null) {
            if (!sameGroup(principalGroup, secondaryGroup)) {
                scheduleGroupSwitch(secondaryGroup, principalGroup);
            }
        }
    }
    private int primaryVolume = -1;
    private int secondaryVolume = -1;
}
