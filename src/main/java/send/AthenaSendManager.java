/*
 * Sends messages over a TETRA radio module on transport channel 2 and keeps a registration with
 * the remote server. onStart reads settings and binds the radio and update modules before the
 * superclass start runs. The overridden store factories choose the queues, and onStoresReady
 * builds the channel that frames data through the radio decoder. onEvent turns radio events into
 * three link-state bits, passes acknowledgements to the channel, or forwards the events under
 * other names. onTick drives registration through two deadlines: a retry every 60 s while radioId
 * is empty, and a delayed re-registration after a setting change or station init.
 */
package send;

import app.messaging.AbstractSender;
import app.messaging.TimedFrameSender;
import app.messaging.SqlMessageQueue;

import app.frame.StatusFrameEncoder;

import app.calc.TetraRadioDevice;

import app.config.AppConfig;

import app.cache2.GlobalLogger;

import app.log.LogListener.LogLevel;

import status.InscriptionState;
import status.SaveMode;

import messaging.MessageStore;
import messaging.TransmitMessage;
import messaging.TransmitManager;

import app.config3.ConfigStore;
import app.config3.ConfigListener;

import app.text.CommonUtils;

import app.flu.table.UpdateManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AthenaSendManager extends TransmitManager implements ConfigListener {
    private TetraRadioDevice radioManager;
    private AbstractSender athenaChannel;
    private String destinationIssi;
    private String vehicleCode;
    private String vehicleDescription;
    private boolean volatileUnsecured;
    private int messageValiditySeconds;
    /**
     * Each setting change or station init pushes the re-registration deadline to now plus this
     * delay, so a burst of changes sends one registration: changes at t=0 s and t=3 s register at
     * t=8 s.
     */
    private final int registrationDelayMs = 5000;
    /**
     * While radioId is empty, registration is resent at most once per this interval, because each
     * send pushes registrationRetryDeadline this far ahead.
     */
    private final int registrationRetryMs = 60000;
    /**
     * Message type given to the TransmitMessage for the Y registration; the Z registration uses
     * the next constant.
     */
    private final int registrationYMessageType = 15;
    private final int registrationZMessageType = 14;
    /**
     * Separate objects give each registration frame its own acknowledgement key in setAck.
     */
    private final Object registrationYKey = new Object();
    private final Object registrationZKey = new Object();
    private final int startupDelayMs = 300000;
    private UpdateManager updateManager = null;
    private long startupDeadline = 0L;
    /**
     * Handed to sendLegacy for every frame the channel builds; onStart puts ttl=5 in it.
     */
    Map<String, Object> sdsOptions = new HashMap<>();
    /**
     * Turns a parameter map into the char payload stored under PM_PARAM_DATA; sendRegistration and
     * sendRaw share it.
     */
    private final StatusFrameEncoder encoder = new StatusFrameEncoder(10);
    /**
     * 0 means no re-registration pending; any other value is the time at which onTick clears
     * radioId and registers again.
     */
    private long reRegistrationDeadline = 0L;
    private long registrationRetryDeadline = 0L;
    /**
     * An empty string means no confirmed registration; only a type-32 confirmation frame fills it.
     */
    private String radioId = "";

    // A registration confirmation (frame type 32) carries the radio ISSI at offset 12.
    private void handleSds(TetraRadioDevice.SdsMessage sdsInfo) {
        try {
            // Payloads of 8 characters or fewer are ignored. Any exception while reading the
            // frame, such as a too-short array, is only logged at debug level.
            if (sdsInfo.getPayload().length() > 8) {
                short[] frame = sdsInfo.getGps().getPayload();
                short frameType = frame[0];
                short frameSubType = frame[1];
                if (frameType == 32) {
                    // A confirmation cancels any pending re-registration, and the non-empty
                    // radioId stops the retry branch in onTick.
                    reRegistrationDeadline = 0L;
                    radioId = "" + StatusFrameEncoder.readInt(frame, 12);
                    GlobalLogger.logWithCode(LogLevel.debug, "Confirmation de l'inscription re\u00e7ue. ISSI=" + radioId, logCode);
                    publishRadioId();
                    updateTetraLinkState(Boolean.TRUE);
                }
            }
        } catch (Exception e) {
            GlobalLogger.logWithCode(LogLevel.debug, "Erreur a l'interpretation de la trame retour (" + sdsInfo.getPayload() + ")", logCode);
        }
    }

    /**
     * An empty radioId marks the tetra link down, so calling this right after clearing radioId
     * announces the loss of registration.
     */
    private void publishRadioId() {
        updateTetraLinkState(!radioId.equals(""));
        broadcast("fr.evvolia.permission.KING", "BROADCAST_NOTIFICATION_ID_RADIO",
                "BROADCAST_NOTIFICATION_ID_RADIO_PARAM_VALUE", radioId);
        notifyEvent("EVT_GEN_INSCRIPTION_SERVEUR", "EVT_GEN_INSCRIPTION_SERVEUR_PARAM_ID_RADIO", radioId);
    }

    // Sends the registration twice, once as a Y frame and once as a Z frame.
    private void sendRegistration() {
        // Set before sending, so if no confirmation arrives within 60 s, onTick sends both frames
        // again.
        registrationRetryDeadline = CommonUtils.currentTimeMillisPlus(registrationRetryMs);
        // One map serves both frames; only the data type and the encoded payload change between
        // the Y and Z sends.
        Map<String, Object> map = new HashMap<>();
        map.put("DF_PARAM_TYPE_ENVOI", SaveMode.DIFFERE);
        map.put("DF_PARAM_TYPE_DATA", InscriptionState.INSCRIPTION_TETRA_ATHENA_Y);
        map.put("TERMINAL_PARAM_IDENTIFIANT", vehicleCode);
        map.put("INSCRIPTION_PARAM_NOM_VEHICULE", vehicleDescription);
        map.put("INSCRIPTION_PARAM_NOM_LOGICIEL", "Wayking_V1.7.5.0");
        // updateManager is assigned in onStart, so this method must not run before onStart.
        map.put("INSCRIPTION_PARAM_NOM_TABLE_PK", updateManager.getPreference("table_pr"));
        map.put("INSCRIPTION_PARAM_NOM_TABLE_AUTOROUTE", updateManager.getPreference("table_auto"));
        map.put("INSCRIPTION_PARAM_NUM_SERIE", (short) 0);
        // Encoded only after every field is in the map, because the payload is built from the
        // map's current contents.
        map.put("PM_PARAM_DATA", encoder.encode(map));
        TransmitMessage registrationY = new TransmitMessage(map, registrationYMessageType, new int[]{2});
        registrationY.setSilent(true);
        registrationY.setAck(registrationYKey, true);
        sendMessage(registrationY, true);
        map.put("DF_PARAM_TYPE_DATA", InscriptionState.INSCRIPTION_TETRA_ATHENA_Z);
        // Re-encoded after the type change; otherwise the Z frame would carry the Y payload.
        map.put("PM_PARAM_DATA", encoder.encode(map));
        TransmitMessage registrationZ = new TransmitMessage(map, registrationZMessageType, new int[]{2});
        registrationZ.setSilent(true);
        registrationZ.setAck(registrationZKey, true);
        sendMessage(registrationZ, true);
        GlobalLogger.logWithCode(LogLevel.debug, "Envoi de l'inscription", logCode);
    }

    // Link state bits of channel 2: 0 connection, 1 alive, 2 tetra link.
    private void updateAliveState(Boolean state) {
        // setTransportState is called only on a real change, so repeated identical events cause no
        // extra updates.
        if (isTransportActive(2, 1) != state.booleanValue()) {
            setTransportState(2, 1, state);
        }
    }

    /**
     * Bit 0 of channel 2 uses the same change-only update as the alive bit.
     */
    private void updateConnectionState(Boolean state) {
        if (isTransportActive(2, 0) != state.booleanValue()) {
            setTransportState(2, 0, state);
        }
    }

    /**
     * The link change is logged only when the bit actually flips.
     */
    private void updateTetraLinkState(Boolean state) {
        if (isTransportActive(2, 2) != state.booleanValue()) {
            GlobalLogger.log(LogLevel.debug,
                    new StringBuilder().append("Lien avec l'infra. Connexion tetra: ")
                    .append(state.booleanValue() ? "connect\u00e9" : "d\u00e9connect\u00e9").toString());
            setTransportState(2, 2, state);
        }
    }

    // A changed setting schedules a new registration.
    private String updateSetting(String oldValue, String newValue) {
        // oldValue is dereferenced, so it must be non-null. Equal values leave any pending
        // deadline untouched, and a change resets it to now plus 5 s.
        if (!oldValue.equals(newValue)) {
            reRegistrationDeadline = CommonUtils.currentTimeMillisPlus(registrationDelayMs);
        }
        return newValue;
    }

    @Override
    public void onEvent(Object source, String event, Map<String, Object> map) {
        // The superclass sees every event first; only events from the radio module are handled
        // here.
        super.onEvent(source, event, map);
        if (source == radioManager) {
            String forwardedEvent;
            if ("NEW_DATA_TETRA".equals(event)) {
                String rawData = (String) map.get("PARAM_NEW_DATA_TETRA_RAW_DATA");
                // The raw data goes to the channel as a pending acknowledgement, then is forwarded
                // unchanged under GET_NEW_DATA_RECEIVED.
                athenaChannel.addPendingAck(rawData);
                forwardedEvent = "GET_NEW_DATA_RECEIVED";
            } else if ("GT_NEW_SDS".equals(event)) {
                handleSds((TetraRadioDevice.SdsMessage) map.get("GT_NEW_SDS_PARAM_SDS_INFO"));
                forwardedEvent = "GET_NEW_SDS";
            } else {
                // Connection, alive, station-init and RSSI events are handled here and return
                // without forwarding the original map.
                if ("EVT_CONNEXION_CHANGE".equals(event)) {
                    updateConnectionState((Boolean) map.get("GT_CONNEXION_CHANGE_PARAM_STATE"));
                    return;
                }
                if ("EVT_GT_ALIVE_CHANGE".equals(event)) {
                    updateAliveState((Boolean) map.get("GT_ALIVE_CHANGE_PARAM_STATE"));
                    return;
                }
                if ("EVT_GT_INIT_POSTE".equals(event)) {
                    // After a station init, the channel is reset and a new registration is
                    // scheduled 5 s later.
                    athenaChannel.requestReset();
                    reRegistrationDeadline = CommonUtils.currentTimeMillisPlus(registrationDelayMs);
                    notifyEvent("GET_INIT_POSTE");
                    return;
                }
                if ("GT_RSSI_INFO".equals(event)) {
                    notifyEvent("GET_RSSI_INFO", "GET_RSSI_INFO_PARAM_RSSI",
                            ((Integer) map.get("GT_RSSI_INFO_PARAM_RSSI")).intValue());
                    return;
                }
                // Preset so a lost-connection event falls through and is forwarded under the same
                // name; any other event returns here, and only ACK_INFO hands the data id and
                // result to the channel.
                forwardedEvent = "GRAD_CONNEXON_LOST_SATE";
                if (!"GRAD_CONNEXON_LOST_SATE".equals(event)) {
                    if ("ACK_INFO".equals(event)) {
                        short dataId = (Short) map.get("EVT_ACK_INFO_PARAM_DATA_ID");
                        boolean acknowledged = (Boolean) map.get("ACK_INFO_PARAM_VALUE");
                        athenaChannel.notifyAck(dataId, acknowledged);
                    }
                    return;
                }
            }
            notifyEvent(forwardedEvent, map);
        }
    }

    @Override
    protected void onTick() {
        super.onTick();
        // Read once into a local so the check and the clearing act on the same value.
        long deadline = reRegistrationDeadline;
        if (deadline > 0L && CommonUtils.isTimeoutElapsed(deadline)) {
            reRegistrationDeadline = 0L;
            // Clearing radioId before sending marks the link down until the server confirms again.
            radioId = "";
            sendRegistration();
            publishRadioId();
        }
        // In a tick where the first branch already sent, sendRegistration has just pushed the
        // retry deadline 60 s ahead, so this branch does not send a second time.
        if ("".equals(radioId) && CommonUtils.isTimeoutElapsed(registrationRetryDeadline)) {
            sendRegistration();
        }
    }

    @Override
    protected MessageStore createSecuredStore() {
        return new SqlMessageQueue(logCode);
    }

    @Override
    protected MessageStore createUnsecuredStore() {
        TimedFrameSender queue;
        // When true, unsecured messages live only in memory. Otherwise they go to a stored queue
        // with the "_unsecured" suffix.
        if (volatileUnsecured) {
            queue = new TimedFrameSender();
        } else {
            queue = new SqlMessageQueue("_unsecured", logCode);
        }
        // Any value of -1 or lower keeps the queue's own timeout; the default of 7200 s is two
        // hours. The value is read in onStart before the superclass start.
        int validity = this.messageValiditySeconds;
        if (validity > -1) {
            queue.setTimeout(validity);
        }
        return queue;
    }

    @Override
    protected void onStoresReady() {
        // The channel delegates acknowledgement checks, reset and frame building to the radio
        // module, and passes sdsOptions with each frame.
        athenaChannel = new AbstractSender(logCode) {
            @Override
            protected Boolean resolveAck(List<String> list) {
                return AthenaSendManager.this.radioManager.getDataSink().checkResponse(list);
            }

            @Override
            protected void initialize() {
                AthenaSendManager.this.radioManager.getDecoder().reset();
            }

            @Override
            protected int buildFrame(String destination, String data, boolean flag, int count) {
                return AthenaSendManager.this.radioManager.getDecoder().sendLegacy(destination, data, flag, count, AthenaSendManager.this.sdsOptions);
            }
        };
        // Read fresh from configuration with a fallback of "97"; the else branch runs only if the
        // store returns null.
        String destination = ConfigStore.getString("ISSI_DESTINATAIRE", "97");
        if (destination != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("PARAM_DESTINATAIRE", destination);
            // Without a destination, nothing is registered as handler for channel 2.
            athenaChannel.accepts(2, map);
            registerHandler(2, athenaChannel);
        } else {
            GlobalLogger.log(LogLevel.warn,
                    "Aucun num\u00e9ro ISSI destinataire trouv\u00e9. Fonctionnalit\u00e9 non operationnelle");
        }
    }

    @Override
    public void onChanged(String key) {
        // Keys match case-insensitively, and each changed value schedules a re-registration
        // through updateSetting.
        if ("ISSI_DESTINATAIRE".equalsIgnoreCase(key)) {
            destinationIssi = updateSetting(destinationIssi, ConfigStore.getString("ISSI_DESTINATAIRE", ""));
        } else if ("CODE_VEHICULE".equalsIgnoreCase(key)) {
            vehicleCode = updateSetting(vehicleCode, ConfigStore.getString("CODE_VEHICULE", ""));
        } else if ("DESCRIPTION_VEHICULE".equalsIgnoreCase(key)) {
            vehicleDescription = updateSetting(vehicleDescription, ConfigStore.getString("DESCRIPTION_VEHICULE", " "));
        }
    }

    @Override
    public void refresh() {
        // Drops the registration, starts a 60 s retry window, resets the radio protocol, and
        // publishes the empty id so the link shows down.
        radioId = "";
        registrationRetryDeadline = CommonUtils.currentTimeMillisPlus(registrationRetryMs);
        radioManager.resetProtocol();
        publishRadioId();
    }

    @Override
    public void sendRaw(Map<String, Object> map, boolean secured) {
        // A null encoding means nothing is sent; otherwise the payload goes out as type 10 on
        // channel 2.
        char[] data = encoder.encode(map);
        if (data != null) {
            map.put("PM_PARAM_DATA", data);
            sendMessage(new TransmitMessage(map, 10, new int[]{2}), secured);
        }
    }

    @Override
    protected void onStop() {
        // The listener is removed before the superclass stop, so onChanged cannot schedule
        // registrations during shutdown.
        ConfigStore.unregisterListener(context, this);
        super.onStop();
    }

    @Override
    protected boolean onStart() {
        // logCode must be set before anything that uses it, including the queues and channel
        // created by the superclass start.
        logCode = 10;
        AppConfig.addChannel("gestionenvoiathena");
        ConfigStore.registerListener(this.context, this);
        (radioManager = (TetraRadioDevice) getModule("gestion_Radio")).addListener(this);
        radioManager.registerClient(this);
        updateManager = (UpdateManager) getModule("gestionmaj");
        destinationIssi = ConfigStore.getString("ISSI_DESTINATAIRE", "");
        vehicleCode = ConfigStore.getString("CODE_VEHICULE", "");
        vehicleDescription = ConfigStore.getString("DESCRIPTION_VEHICULE", " ");
        // Queue settings must be read before super.onStart, which creates the stores that use
        // them.
        volatileUnsecured = ConfigStore.getBoolean("VOLATILE_UNSECURED_MSG", true);
        messageValiditySeconds = ConfigStore.getInt("DUREE_VALIDITE_MESSAGE_TEMPS_REEL_S", 7200);
        startupDeadline = CommonUtils.currentTimeMillisPlus(startupDelayMs);
        // ttl=5 is applied to every frame built through sendLegacy.
        sdsOptions.put("ttl", 5);
        return super.onStart();
    }
}
