/*
 * Turns frames from the KAP4 manager module into call-handler events and sends radio commands back
 * through that manager. onStart looks up the "gestion_kap4" module and subscribes to it. onEvent
 * then stores this radio's id and zone from the id event and hands each new-data frame to
 * dispatchFrame, which picks a handler by command name. Calls are classified as incoming, outgoing
 * or between other radios by comparing their ids with the stored radioId, so the id event has to
 * arrive before call frames. Outgoing commands are queued on the manager together with the
 * acknowledgement they expect.
 */
package app.jalnevia;

import java.util.Map;

import app.accessory.RadioKap4Controller;
import app.config3.ConfigStore;
import app.telephony.CallHandler;
import app.telephony.CallObject;

/**
 * Contrôleur d'appels radio s'appuyant sur le gestionnaire KAP4 (composant
 * « gestion_kap4 ») : traduit les trames reçues en événements d'appel et
 * envoie les commandes correspondantes à la radio.
 */
public class RadioController extends CallHandler {
    protected RadioKap4Controller kap4Manager; // gestionnaire de la KAP4
    /**
     * Passed as the first argument to every base-class call handler invoked here.
     */
    private int retryLimit = 10;
    private boolean ready = false;
    /**
     * Stays empty until EVT_GK_INFO_ID_RADIO arrives, so call classification depends on that event
     * coming first.
     */
    private String radioId = ""; // id radio kap4
    private String currentZone = "";

    // Complète le code radio par des zéros à gauche jusqu'au nombre de chiffres configuré
    public static String padRadioCode(String radioCode) {
        // Pads on the left only. With the default of 7, "123" becomes "0000123"; a code already 7
        // characters or longer is returned unchanged, not truncated.
        int digitCount = ConfigStore.getStoredInt("nbDigitsCodesRadio", 7);
        String code = radioCode;
        while (code.length() < digitCount) {
            code = "0" + code;
        }
        return code;
    }

    private int resolveMode(String callType) {
        // AIG maps to duplex, ALV to simplex, and any other type to the default communication
        // type.
        int comType = CallObject.DEFAULT_COMM_TYPE;
        if (callType.equals(RadioMessages.aig)) {
            comType = CallObject.COMM_TYPE_DUPLEX;
        } else if (callType.equals(RadioMessages.alive)) {
            comType = CallObject.COMM_TYPE_SIMPLEX;
        }
        return comType;
    }

    private void handleAck(String sourceId, String destId, String callType,
                           String ack, String res) {
        // Acknowledgements are ignored when no call is in progress.
        if (currentCall == null) {
            return;
        }

        // An OK ack sets direction C with the ack info; any other value sets direction B without
        // info. In both cases the call is then marked connected.
        if (ack.equals(RadioMessages.ok)) {
            handleAck(retryLimit, CallObject.COMM_SENS_C, res);
        } else {
            handleAck(retryLimit, CallObject.COMM_SENS_B, null);
        }

        handleCallConnected(retryLimit, false);
    }

    /**
     * Commands are matched with case-sensitive equals; anything unmatched goes to
     * handleUnknownFrame, which does nothing here and can be overridden.
     */
    private void dispatchFrame(RadioFrame frame) {
        // Traitement de la trame
        if (frame.getCommand().equals(RadioMessages.callStart)) {
            handleCall(frame.getParam(RadioMessages.sourceId),
                    frame.getParam(RadioMessages.destId),
                    frame.getParam(RadioMessages.type));
        } else if (frame.getCommand().equals(RadioMessages.callAck)) {
            handleAck(frame.getParam(RadioMessages.sourceId),
                    frame.getParam(RadioMessages.destId),
                    frame.getParam(RadioMessages.type),
                    frame.getParam(RadioMessages.ackValue),
                    frame.getParam(RadioMessages.ackInfo));
        } else if (frame.getCommand().equals(RadioMessages.speakerOn)) {
            String originatorId = frame.getParam(RadioMessages.speaker);
            // A null originator tells the base class that this radio holds the floor.
            if (radioId.equals(originatorId)) {
                originatorId = null; // le locuteur est cette radio
            }
            startAlternateSpeech(retryLimit, originatorId);
        } else if (frame.getCommand().equals(RadioMessages.speakerOff)) {
            stopAlternateSpeech(retryLimit);
        } else if (frame.getCommand().equals(RadioMessages.endOfCom)) {
            // The end-of-communication frame always ends the call with status 0, labelled "Fin de
            // com".
            endCall(retryLimit, 0, RadioMessages.describeStatus(0));
        } else if (frame.getCommand().equals(RadioMessages.klaxonInfo)) {
            // The klaxon counts as active only when the Etat value equals "Actif" exactly.
            handleKlaxonState(frame.getParam(RadioMessages.state).equals(RadioMessages.active));
        } else {
            handleUnknownFrame(frame);
        }
    }

    private void handleCall(String sourceId, String destId, String callType) {
        int commType = resolveMode(callType);
        // Any call already in progress is dropped before the new one is routed. The destination is
        // tested first, so a call whose source and destination are both this radio is treated as
        // incoming.
        currentCall = null;
        if (destId.equals(radioId)) {
            // incoming call
            handleIncomingCall(retryLimit, sourceId, CallObject.SPEAKER_PTT, commType);
        } else if (sourceId.equals(radioId)) {
            // outgoing call
            handleOutgoingCall(retryLimit, destId, 0, commType);
        } else {
            // call between two other radios
            handleCallStart(retryLimit, sourceId, destId, commType);
        }
    }

    private void handleKlaxonState(boolean state) {
        setKlaxonState(state);
        // Stores the klaxon state and then publishes it as a boolean event parameter.
        notifyEvent("EVT_GAP_KLAXON_INFO", "EVT_GAP_KLAXON_INFO_STATE", state);
    }

    /**
     * @brief
     * Process received message
     * @param from <b>IN</b>
     * @param evt <b>IN</b>
     * @param param <b>IN</b>
     */
    @Override
    public void onEvent(Object from, String evt, Map<String, Object> param) {
        // Events from any sender other than the KAP4 manager are ignored.
        if (from == kap4Manager) {
            if ("EVT_GK_INFO_ID_RADIO".equals(evt)) {
                radioId = (String) param.get("EVT_GK_INFO_ID_RADIO_PARAM_ID_RADIO");
                currentZone = (String) param.get("EVT_GK_INFO_ID_RADIO_PARAM_ZONE");
                setGroupLabel(currentZone, "");
            } else if ("NEW_DATA_KAP4".equals(evt)) {
                RadioFrame frame = (RadioFrame) param.get("EVT_PARAM_NEW_DATA_KAP4_OBJECT");
                dispatchFrame(frame);
            }
        }
    }

    public void sendAigAbsenceAck() {
        // The acknowledgement is sent only while at least one absence call is recorded.
        if (absenceCalls.size() > 0) {
            kap4Manager.enqueueSimple(RadioMessages.aigAbsenceAckCmd,
                    RadioMessages.aigAbsenceAckOk);
        }
    }

    protected void handleUnknownFrame(RadioFrame frame) {
    }

    @Override
    protected String describeCallType(int callType) {
        return "";
    }

    @Override
    protected String translateName(String id) {
        // Every id translates to the current group label, whatever its value.
        return currentGroup;
    }

    @Override
    protected Map<String, CallObject> createCallMap() {
        return null;
    }

    @Override
    protected void onAsgStart(String targetId) {
        // Only the destination is padded; the source is this radio's id exactly as it was
        // received.
        String pw = padRadioCode(targetId);
        kap4Manager.enqueueWithParams(RadioMessages.callRequest,
                RadioMessages.callRequestAck, RadioMessages.type,
                RadioMessages.aig, RadioMessages.sourceId, radioId,
                RadioMessages.destId, pw);
    }

    @Override
    protected void onIndividualCallStart(String targetId) {

    }

    @Override
    protected void onAsgEnd() {

    }

    @Override
    protected void onCallAcknowledged(String sourceId, int statusCode) {

    }

    @Override
    protected void onIndividualCallEnd() {
        // Ending an individual call sends a call reject and expects its acknowledgement.
        kap4Manager.enqueueSimple(RadioMessages.callReject,
                RadioMessages.callRejectAck);
    }

    /*------------------------------------------------------------------*\
	|*							Override Methods						*|
	\*------------------------------------------------------------------*/
    @Override
    public void setKlaxonActive(boolean flag) {
        // Both branches use the same manager and the same expected ack; only the enable or disable
        // command differs.
        super.setKlaxonActive(flag);
        RadioKap4Controller kc;
        String cmd;
        if (flag) {
            kc = kap4Manager;
            cmd = RadioMessages.enableKlaxon;
        } else {
            kc = kap4Manager;
            cmd = RadioMessages.disableKlaxon;
        }

        kc.enqueueSimple(cmd, RadioMessages.klaxonAck);
    }

    @Override
    protected boolean onStart() {
        boolean res = super.onStart();
        // Must run after super.onStart(). This registers the controller both as a listener and
        // as the manager's client, so KAP4 frames reach onEvent.
        kap4Manager = (RadioKap4Controller) getModule("gestion_kap4");
        kap4Manager.addListener(this);
        kap4Manager.registerClient(this);
        return res;
    }

    @Override
    protected boolean isSoundOutputAvailable() {
        // Reports that no sound output is available.
        return false;
    }
}
