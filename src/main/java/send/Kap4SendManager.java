/*
 * Sends messages over a KAP4 radio module on transport channel 2. onStart binds to the radio
 * module and reads the queue settings, then the superclass start runs. The store factories use a
 * persistent secured queue and an unsecured queue kept in memory or persisted, and onStoresReady
 * builds a channel that passes data to the radio's enqueueSimple. onEvent forwards received data,
 * RSSI and station-init events, and turns radio-id reports into sending being enabled or disabled.
 */
package send;

import app.config.AppConfig;

import app.outbox.AbstractSender;
import app.outbox.TimedSender;
import app.outbox.PersistentOutbox;

import app.jalnevia.RadioFrame;

import format.RecordFormatter;

import app.accessory.RadioKap4Controller;

import app.cache2.GlobalLogger;

import app.log.LogListener.LogLevel;

import messaging.MessageStore;
import messaging.TransmitMessage;
import messaging.TransmitManager;

import app.config3.ConfigStore;
import app.config3.ConfigListener;

import java.util.HashMap;
import java.util.Map;

public class Kap4SendManager extends TransmitManager implements ConfigListener {
    private RadioKap4Controller kap4Manager;
    private AbstractSender kap4Channel;
    private boolean volatileUnsecured;
    private int messageValiditySeconds;
    /**
     * Encodes the parameter map for sendRaw.
     */
    private final RecordFormatter encoder = new RecordFormatter(22);

    /**
     * Sending on the channel is switched on or off, and it follows the radio-id events.
     */
    private void setRegistered(boolean registered) {
        kap4Channel.setSendEnabled(registered);
    }

    @Override
    public void onEvent(Object source, String event, Map<String, Object> map) {
        super.onEvent(source, event, map);
        if (source == kap4Manager) {
            if ("NEW_DATA_KAP4".equals(event)) {
                RadioFrame frame = (RadioFrame) map.get("EVT_PARAM_NEW_DATA_KAP4_OBJECT");
                // The raw frame is kept as a pending acknowledgement, then the event is forwarded
                // with its original map.
                kap4Channel.addPendingAck(frame.getRaw());
                notifyEvent("GET_NEW_DATA_RECEIVED", map);
            } else if ("GK_RSSI_INFO".equals(event)) {
                notifyEvent("GET_RSSI_INFO", "GET_RSSI_INFO_PARAM_RSSI",
                        ((Integer) map.get("GK_RSSI_INFO_PARAM_RSSI")).intValue());
            } else if ("EVT_GK_INIT_POSTE".equals(event)) {
                // A station init asks the channel to reinitialise before the event is forwarded.
                kap4Channel.requestInit();
                notifyEvent("GET_INIT_POSTE");
            } else if ("EVT_GK_INFO_ID_RADIO".equals(event)) {
                // A non-empty radio id means the radio is registered.
                setRegistered(!((String) map.get("EVT_GK_INFO_ID_RADIO_PARAM_ID_RADIO")).equals(""));
            }
        }
    }

    @Override
    protected void onTick() {
        // Timing is left entirely to the superclass.
        super.onTick();
    }

    @Override
    protected MessageStore createSecuredStore() {
        return new PersistentOutbox(logCode);
    }

    @Override
    protected MessageStore createUnsecuredStore() {
        TimedSender queue;
        // Defaults to true, so unsecured messages stay in memory unless configuration sets false.
        if (volatileUnsecured) {
            queue = new TimedSender();
        } else {
            queue = new PersistentOutbox("_unsecured", logCode);
        }
        int validity = messageValiditySeconds;
        // Any value of -1 or lower keeps the queue's own timeout.
        if (validity > -1) {
            queue.setTimeoutSeconds(validity);
        }
        return queue;
    }

    @Override
    protected void onStoresReady() {
        kap4Channel = new AbstractSender(logCode) {
            @Override
            protected void onInit() {}

            @Override
            protected void onSendData(String data, String ackName) {
                // Each send passes the data and its acknowledgement name to the radio module.
                Kap4SendManager.this.kap4Manager.enqueueSimple(data, ackName);
            }
        };
        // An empty map; no destination is given to the channel.
        HashMap<String, Object> map = new HashMap<>();
        kap4Channel.accepts(2, map);
        registerHandler(2, kap4Channel);
    }

    /**
     * Setting changes are ignored; the queue settings are read only in onStart.
     */
    @Override
    public void onChanged(String key) {}

    @Override
    public void refresh() {
        // Refresh only asks the radio module to reset.
        kap4Manager.requestReset();
    }

    @Override
    public void sendRaw(Map<String, Object> map, boolean secured) {
        // A null encoding means nothing is sent or logged.
        char[] data = encoder.encode(map);
        if (data != null) {
            // The encoded payload is logged at info level before it is queued as type 10 on
            // channel 2.
            GlobalLogger.log(LogLevel.info, new String(data));
            map.put("PM_PARAM_DATA", data);
            sendMessage(new TransmitMessage(map, 10, new int[]{2}), secured);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected boolean onStart() {
        // logCode must be set before the superclass start creates queues and channels.
        logCode = 22;
        AppConfig.addChannel("gestionenvoikap4");
        (kap4Manager = (RadioKap4Controller) getModule("gestion_kap4")).addListener(this);
        kap4Manager.registerClient(this);
        volatileUnsecured = ConfigStore.getBoolean("VOLATILE_UNSECURED_MSG", true);
        // Read before super.onStart, because the unsecured store uses it.
        messageValiditySeconds = ConfigStore.getInt("DUREE_VALIDITE_MESSAGE_TEMPS_REEL_S", 7200);
        return super.onStart();
    }
}
