package send;

import core.ModuleNames;

import kap4.Kap4Channel;
import kap4.Kap4MemoryQueue;
import kap4.Kap4StoredQueue;

import kap4data.Kap4Frame;

import kap4format.Kap4Encoder;

import kap4radio.Kap4Manager;

import app.cache2.GlobalLogger;

import app.log.LogListener.LogLevel;

import sending.MessageQueue;
import sending.OutgoingMessage;
import sending.SendManager;

import settings.Settings;
import settings.SettingsListener;

import java.util.HashMap;
import java.util.Map;

public class Kap4SendManager extends SendManager implements SettingsListener {
    private Kap4Manager kap4Manager;
    private Kap4Channel kap4Channel;
    private boolean volatileUnsecured;
    private int messageValiditySeconds;
    private final Kap4Encoder encoder = new Kap4Encoder(22);

    private void setRegistered(boolean registered) {
        kap4Channel.setRegistered(registered);
    }

    @Override
    public void onEvent(Object source, String event, Map<String, Object> map) {
        super.onEvent(source, event, map);
        // Events from any other source are passed only to the superclass.
        if (source == kap4Manager) {
            if ("NEW_DATA_KAP4".equals(event)) {
                Kap4Frame frame = (Kap4Frame) map.get("EVT_PARAM_NEW_DATA_KAP4_OBJECT");
                kap4Channel.onDataReceived(frame.getRawData());
                // Only received data is forwarded. RSSI is fired again under a new name, and the
                // other events are not forwarded.
                forwardEvent("GET_NEW_DATA_RECEIVED", map);
            } else if ("GK_RSSI_INFO".equals(event)) {
                fireEventWithParam("GET_RSSI_INFO", "GET_RSSI_INFO_PARAM_RSSI",
                        ((Integer) map.get("GK_RSSI_INFO_PARAM_RSSI")).intValue());
            } else if ("EVT_GK_INIT_POSTE".equals(event)) {
                // After a radio init the channel restarts empty, and no re-registration is
                // scheduled here.
                kap4Channel.reset();
                fireEvent("GET_INIT_POSTE");
            } else if ("EVT_GK_INFO_ID_RADIO".equals(event)) {
                // A non-empty radio id means the radio is registered.
                setRegistered(!((String) map.get("EVT_GK_INFO_ID_RADIO_PARAM_ID_RADIO")).equals(""));
            }
        }
    }

    @Override
    protected void onTick() {
        super.onTick();
    }

    @Override
    protected MessageQueue createPersistentQueue() {
        return new Kap4StoredQueue(moduleId);
    }

    @Override
    protected MessageQueue createVolatileQueue() {
        Kap4MemoryQueue queue;
        if (volatileUnsecured) {
            queue = new Kap4MemoryQueue();
        } else {
            queue = new Kap4StoredQueue("_unsecured", moduleId);
        }
        int validity = messageValiditySeconds;
        if (validity > -1) {
            queue.setValiditySeconds(validity);
        }
        return queue;
    }

    @Override
    protected void initChannels() {
        kap4Channel = new Kap4Channel(moduleId) {
            @Override
            protected void onReset() {}

            @Override
            protected void sendData(String destination, String data) {
                Kap4SendManager.this.kap4Manager.sendData(destination, data);
            }
        };
        // Kap4 channel 2 is configured with no parameters, unlike the Athena channel, which needs
        // a destination.
        HashMap<String, Object> map = new HashMap<>();
        kap4Channel.configure(2, map);
        registerChannel(2, kap4Channel);
    }

    @Override
    public void onSettingChanged(String key) {}

    @Override
    public void reinitialize() {
        kap4Manager.restart();
    }

    @Override
    public void sendMessage(Map<String, Object> map, boolean volatileMessage) {
        char[] data = encoder.encode(map);
        if (data != null) {
            // The whole encoded payload is written to the log at info level.
            GlobalLogger.log(LogLevel.info, new String(data));
            map.put("PM_PARAM_DATA", data);
            // When the encoder returns null, the message is dropped without being queued.
            enqueue(new OutgoingMessage(map, 10, new int[]{2}), volatileMessage);
        }
    }

    @Override
    protected void stop() {
        super.stop();
    }

    @Override
    protected boolean start() {
        // moduleId must be set before the superclass start creates queues and channels.
        moduleId = 22;
        ModuleNames.register("gestionenvoikap4");
        (kap4Manager = (Kap4Manager) getModule("gestion_kap4")).addListener(this);
        // The listener is added before the send manager is attached.
        kap4Manager.attachSendManager(this);
        volatileUnsecured = Settings.getBoolean("VOLATILE_UNSECURED_MSG", true);
        messageValiditySeconds = Settings.getInt("DUREE_VALIDITE_MESSAGE_TEMPS_REEL_S", 7200);
        return super.start();
    }
}
