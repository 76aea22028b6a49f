/*
 * Keeps a radio's volume in step with requested values by running a tick-driven state machine over
 * the radio controller module. Events from that controller feed shared state: acknowledgements go
 * into a queue, volume-info frames update the current volume, and the init and alive events gate
 * when the machine may act. On each tick runStateMachine reads the volume while it is unknown, or
 * sends a set command when a target from setStatus or setActive differs from the current volume,
 * then waits for the matching acknowledgement or a five-second deadline. onStart must run before
 * any of this, since the controller is looked up there.
 */
package app.jalnevia;

import app.accessory.RadioKap4Controller;
import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.config3.ConfigStore;
import app.log.LogListener.LogLevel;
import app.telephony.PhonyHandler;
import app.text.CommonUtils;
import directory.Contact;
import directory.Folder;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JalneviaVolumeManager extends PhonyHandler {
    /**
     * States of the volume machine; runStateMachine keeps advancing through them within one tick
     * until a pass leaves the state unchanged.
     */
    private enum VolumeState {
        REPOS,
        /**
         * Cmd qui dérive vers lecture du volume dans la radio
         */
        INIT,
        ASK_VOLUME,
        ATTENTE_ACK_VOLUME,

        ASK_CHANGE_VOLUME,
        ASK_CHANGE_VOLUME_UP,
        ASK_CHANGE_VOLUME_DOWN,
        ATTENTE_ACK_CHANGE_VOLUME,
        ASK_CHANGE_VOLUME_SET,
        ATTENTE_ACK_CHANGE_VOLUME_SET,

        SEND_SDS,
        ATTENTE_ACK_SEND_SDS,

        ATTENTE_ACK_CMD_SEND_SDS
    }

    /**
     * One acknowledgement from the controller: the id of the queued message it answers and its
     * outcome; a null outcome comes back from takeAck exactly like a missing ack, so it is treated
     * as no answer yet.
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

    /**
     * Acknowledgement wait in milliseconds, checked against the wall clock through
     * currentTimeMillisPlus and isTimeoutElapsed.
     */
    private final int ackTimeoutMs = 5000;
    /**
     * Spacing between INIT attempts while initPending stays set; unlike ackTimeoutMs it goes
     * through the nanosecond helpers.
     */
    private final int retryDelayMs = 2000;

    /**
     * Upper clamp for setStatus, replaced by the value the radio announces in a max-volume frame.
     */
    public int maxVolume = 14;
    private boolean volumeEnabled;

    /**
     * Set by the controller's init event and cleared only in INIT once the volume is known or
     * volume control is off, so REPOS keeps retrying the read every retryDelayMs.
     */
    private boolean initPending = false;
    private VolumeState state = VolumeState.REPOS;
    private VolumeState previousState = state;

    /**
     * Non-null while a change is pending; REPOS only moves to ASK_CHANGE_VOLUME when it is set, so
     * the equals call there never sees null.
     */
    private Integer targetVolume = null;      // volume demandé
    private Integer currentVolume = null;     // volume courant

    protected RadioKap4Controller gestionKap4;
    private int minVolume;

    private long reposDeadline = 0;
    private long ackDeadline = 0;
    /**
     * Filled by onEvent and emptied by takeAck on every pass, so an acknowledgement only survives
     * until the next pass of the machine.
     */
    private final List<AckObject> ackQueue = new LinkedList<>();
    /**
     * Id returned by the last enqueue call; both waiting states match acknowledgements against it.
     */
    private short pendingDataId;
    private Folder radioInfo = null;
    /**
     * Last value from the controller's alive event; while false, REPOS starts no work.
     */
    private boolean aliveState = false;

    public JalneviaVolumeManager() {
        super();
        // Volume control defaults to on when the setting is absent or not readable as a boolean.
        volumeEnabled = CommonUtils.toBoolean(ConfigStore.getString("jalnevia_cmd_volume", "oui"),true);
        minVolume = ConfigStore.getInt("jalnevia_volume_min", 0);
    }

    private void onPosteInit() {
        // Forgetting the volume makes INIT issue a fresh read on the next attempt.
        initPending = true;
        currentVolume = null;
    }

    private void sendVolumeSet(Integer volume) {
        pendingDataId = gestionKap4.enqueueWithParams(RadioMessages.volumeSet, RadioMessages.volumeAck, RadioMessages.volume, volume.toString());
    }

    /**
     * Runs transitions back to back: after each pass, if the state changed it loops again, so
     * REPOS, INIT, ASK_VOLUME and ATTENTE_ACK_VOLUME can all happen in one call, which then stops
     * in a waiting state or back in REPOS.
     */
    private void runStateMachine() {

        while (true) {
            VolumeState before = state;
            switch (state) {

                case REPOS:
                    if (aliveState) {
                        // attendre l'échéance avant INIT
                        if (initPending) {
                            // Example: after an init event with the volume unknown, INIT at time t
                            // sends a read and sets the next attempt to t plus 2 s; if no volume
                            // frame has arrived by then, the next REPOS pass after that runs INIT
                            // again.
                            if (CommonUtils.isTimeoutElapsedNanos(reposDeadline)) {
                                state = VolumeState.INIT;
                                reposDeadline = CommonUtils.nanoTimePlus(retryDelayMs);
                            }
                        } else if (targetVolume != null) {
                            state = VolumeState.ASK_CHANGE_VOLUME;
                        }
                    }
                    // Drops every queued acknowledgement so a stale one cannot match a later wait.
                    takeAck((short) -1); // vide la queue
                    break;

                case INIT:
                    // volume gestion ON  ? A t on le volume deja ?
                    if (volumeEnabled && currentVolume == null) {
                        state = VolumeState.ASK_VOLUME;
                    } else {
                        initPending = false;
                        state = VolumeState.REPOS;
                    }
                    break;

                case ASK_VOLUME:
                    sendVolumeAsk();
                    state = VolumeState.ATTENTE_ACK_VOLUME;
                    ackDeadline = CommonUtils.currentTimeMillisPlus(ackTimeoutMs);
                    break;

                case ATTENTE_ACK_VOLUME: {
                    // A refused or timed-out read returns to REPOS without clearing initPending,
                    // so the read is retried after retryDelayMs.
                    Boolean v = takeAck(pendingDataId);
                    if (v != null) {
                        if (v) {
                            state = VolumeState.REPOS;
                            sendVolumeInfo();
                        } else {
                            state = VolumeState.REPOS;
                        }
                    } else if (CommonUtils.isTimeoutElapsed(ackDeadline)) {
                        state = VolumeState.REPOS;
                    }
                }
                break;

                case ASK_CHANGE_VOLUME:
                    // currentVolume only changes when a volume-info frame arrives, so this
                    // comparison is what decides that the set has taken effect.
                    if (!targetVolume.equals(currentVolume)) {
                        state = VolumeState.ASK_CHANGE_VOLUME_SET;
                    } else {
                        state = VolumeState.REPOS; //volume deja bon
                        targetVolume = null;
                    }
                    break;

                case ASK_CHANGE_VOLUME_SET:
                    sendVolumeSet(targetVolume);
                    state = VolumeState.ATTENTE_ACK_CHANGE_VOLUME;
                    ackDeadline = CommonUtils.currentTimeMillisPlus(ackTimeoutMs);
                    break;

                case ATTENTE_ACK_CHANGE_VOLUME: {
                    Boolean v = takeAck(pendingDataId);
                    if (v != null) {
                        if (v) {
                            // A positive ack re-checks rather than finishing: if no volume-info
                            // frame has yet brought currentVolume to the target, the set is sent
                            // again within this same tick.
                            state = VolumeState.ASK_CHANGE_VOLUME;
                        } else {
                            state = VolumeState.REPOS;
                            // A refusal, or the timeout below, abandons the request by clearing
                            // the target.
                            targetVolume = null;
                        }
                    } else if (CommonUtils.isTimeoutElapsed(ackDeadline)) {
                        state = VolumeState.REPOS;
                        targetVolume = null;
                    }
                }
                break;
            }

            // log changement
            if (previousState != state) {
                logState(state);
            }
            previousState = state;

            // Stopping once a pass leaves the state as it was is how a waiting state ends the
            // tick.
            if (before == state) {
                break;
            }
        }

    }

    /**
     * Returns the outcome of the first queued ack carrying the given id, or null if there is none;
     * entries before it are dropped while searching and the rest are cleared afterwards, so the
     * queue is always empty on return.
     */
    private Boolean takeAck(short dataId) {
        Boolean ack = null;
        while (!ackQueue.isEmpty()) {
            AckObject val = ackQueue.remove(0);
            if (val.dataId == dataId) {
                ack = val.ackValue;
                break;
            }
        }
        ackQueue.clear();
        return ack;
    }

    private void sendVolumeAsk() {
        pendingDataId = gestionKap4.enqueueWithTimeout(RadioMessages.volumeQuery, RadioMessages.volumeAck, 10, 3);
    }

    /**
     * Each case yields the constant's own name, the same text the default branch would produce.
     */
    private void logState(VolumeState state) {
        String txt = "";
        switch (state) {
            case REPOS:
                txt = "REPOS";
                break;
            case INIT:
                txt = "INIT";
                break;
            case ASK_VOLUME:
                txt = "ASK_VOLUME";
                break;
            case ATTENTE_ACK_VOLUME:
                txt = "ATTENTE_ACK_VOLUME";
                break;
            case ASK_CHANGE_VOLUME:
                txt = "ASK_CHANGE_VOLUME";
                break;
            case ASK_CHANGE_VOLUME_SET:
                txt = "ASK_CHANGE_VOLUME_SET";
                break;
            case ATTENTE_ACK_CHANGE_VOLUME:
                txt = "ATTENTE_ACK_CHANGE_VOLUME";
                break;
            case ASK_CHANGE_VOLUME_DOWN:
                txt = "ASK_CHANGE_VOLUME_DOWN";
                break;
            case ASK_CHANGE_VOLUME_UP:
                txt = "ASK_CHANGE_VOLUME_UP";
                break;
            case ATTENTE_ACK_CMD_SEND_SDS:
                txt = "ATTENTE_ACK_CMD_SEND_SDS";
                break;
            case ATTENTE_ACK_SEND_SDS:
                txt = "ATTENTE_ACK_SEND_SDS";
                break;
            case SEND_SDS:
                txt = "SEND_SDS";
                break;
            case ATTENTE_ACK_CHANGE_VOLUME_SET:
                txt = "ATTENTE_ACK_CHANGE_VOLUME_SET";
                break;
            default:
                txt = "" + state;
                break;
        }
        GlobalLogger.logWithCode(LogLevel.debug, "[JALNEVIA KAP4]\t" + txt, 14);
    }

    private void onRadioInfo(String id, String zone) {
        // Only the zone is kept, wrapped as a Folder, and it is published straight away.
        radioInfo = new Folder(zone, "");
        sendFolderInfo();
    }

    private void sendFolderInfo() {
        notifyEvent("GPH_FOLDER_INFO", "GPH_FOLDER_INFO_VALUE", radioInfo);
    }

    private void sendVolumeInfo() {
        // Publishes both the radio's volume and the requested one; either may be null.
        notifyEvent("GPH_VOLUME_INFO", "GPH_VOLUME_INFO_PARAM_VALUE", currentVolume, "EVT_GPH_VOLUME_INFO_PARAM_VALUE_ASKED", targetVolume);
    }

    private void onNewData(RadioFrame rsp) {

        if (rsp.getCommand().equals(RadioMessages.volumeInfo)) {
            if (volumeEnabled) {
                // A missing parameter gives null, meaning unknown; an unparseable one gives -1.
                currentVolume = rsp.hasParam(RadioMessages.volume) ? CommonUtils.parseIntOrDefault(rsp.getParam(RadioMessages.volume), -1) : null;
                GlobalLogger.logWithCode(LogLevel.info, "Volume: " + currentVolume, logCode);
                sendVolumeInfo();
            } else {
                GlobalLogger.logWithCode(LogLevel.debug, "Gestion du volume non active", logCode);
            }
        } else if (rsp.getCommand().equals(RadioMessages.maxVolume)) {
            // Max volume, borne haute du volume accepté
            setVolume(CommonUtils.parseIntOrDefault(rsp.getParam(RadioMessages.volume), 14));
        }
    }

    /**
     * Acknowledges the radio's max-volume frame and stores its value as the new clamp for
     * setStatus; an unparseable value arrives here as 14.
     */
    private void setVolume(int maxVolume) {
        gestionKap4.enqueueSimple(RadioMessages.maxVolumeAck, "");
        this.maxVolume = maxVolume;
    }

    @Override
    public void onEvent(Object object, String key, Map<String, Object> data) {
        // Events from any other source are ignored.
        if (object == gestionKap4) {
            if ("EVT_GK_INIT_POSTE".equals(key)) {
                onPosteInit();
            } else if ("ACK_INFO".equals(key)) {
                AckObject ack = new AckObject();
                ack.ackValue = (Boolean) data.get("ACK_INFO_PARAM_VALUE");
                ack.dataId = (Short) data.get("EVT_ACK_INFO_PARAM_DATA_ID");
                ackQueue.add(ack);
            } else if ("NEW_DATA_KAP4".equals(key)) {
                onNewData((RadioFrame) data.get("EVT_PARAM_NEW_DATA_KAP4_OBJECT"));
            } else if ("EVT_GK_ALIVE_CHANGE".equals(key)) {
                aliveState = (Boolean) data.get("GT_ALIVE_CHANGE_PARAM_STATE");
            }else if ("EVT_GK_INFO_ID_RADIO".equals(key)) {
                onRadioInfo((String) data.get("EVT_GK_INFO_ID_RADIO_PARAM_ID_RADIO"), (String) data.get("EVT_GK_INFO_ID_RADIO_PARAM_ZONE"));
            }
        }
    }

    @Override
    protected void onTick() {
        // All machine progress happens here; the event handlers only record data for the next
        // tick.
        runStateMachine();
    }

    @Override
    protected void onCommand(Command object) {
    }

    @Override
    public void setCall(Contact contact) {

    }

    @Override
    public void setStatus(int status) {
        Integer val;
        // Clamps into minVolume to maxVolume: with the defaults 0 and 14, 20 becomes 14, -3
        // becomes 0 and 9 stays 9.
        if (status <= maxVolume) {
            if (status >= minVolume) {
                val = status;
            } else {
                val = minVolume;
            }
        } else {
            val = maxVolume;
        }
        // The machine picks the target up on a later tick, once REPOS sees the radio alive and no
        // init pending.
        targetVolume = val;
        sendVolumeInfo();
    }

    @Override
    public void setActive(boolean active) {
        // Steps one unit from the pending target, or else from the known volume: with no target
        // and a current volume of 7, true requests 8 and false requests 6, then setStatus clamps
        // it. Nothing happens while both are unknown.
        if (volumeEnabled) {
            Integer val = null;
            if (targetVolume != null) {
                val = targetVolume;
            } else if (currentVolume != null) {
                val = currentVolume;
            }
            if (val != null) {
                val = active ? val + 1 : val - 1;
                setStatus(val);
            }
        }
    }

    @Override
    public String getStatus() {
        return "";
    }

    @Override
    public void setMuted(boolean status) {

    }

    @Override
    public void resetState() {

    }

    @Override
    public Contact findCall(String number) {
        return null;
    }

    @Override
    public void selectCall(String number) {

    }

    @Override
    public void holdCall() {
        // Republishes the volume only once one has been read.
        if (currentVolume != null) {
            sendVolumeInfo();
        }
    }

    @Override
    public boolean isHeld() {
        return aliveState;
    }

    @Override
    public void setRecording(boolean active) {

    }

    @Override
    public void notifyEvent(int event, int status, Object data) {

    }

    @Override
    public void onChanged(String arg0) {

    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected boolean onStart() {
        boolean res = super.onStart();
        // The send helpers and setVolume all call through this reference, and the listener added
        // next is what delivers the controller's events.
        gestionKap4 = (RadioKap4Controller) getModule("gestion_kap4");
        gestionKap4.addListener(this);
        gestionKap4.registerClient(this);
        return res;
    }
}
