/*
 * Bridges the OBD manager to local broadcasts and the module command queue. Events from the OBD
 * manager are turned into broadcasts for speed, RPM, connection state, protocol and version. The
 * last connection state, protocol and version are kept in fields so that a SEND_PARAM command can
 * re-send all of them together with the calibration coefficient. Events from any other source are
 * posted as commands, which come back through onCommand. onStart must create the notifier before
 * the manager listener is added, because every handled event sends through it.
 */
package app.calc;

import android.content.ContextWrapper;

import app.cache2.Command;
import app.config.AppConfig;
import app.config3.ConfigListener;
import app.config3.ConfigStore;
import app.event.ActionReceiver;
import app.event.LocalBroadcastHelper;
import app.event.ReceiverListener;
import app.module.Module;
import services.ServiceLocator;
import app.text.CommonUtils;
import obd.ObdManager;
import params.value.ParamValue;

import java.util.Map;

public class ObdModule extends Module implements ReceiverListener, ConfigListener {

    private ObdManager obdManager;
    private LocalBroadcastHelper notifier;
    /**
     * Action name shared by requestSendParam and onCommand, so both sides stay matched.
     */
    private final String sendParam = "SEND_PARAM";
    private boolean connected = false;
    private String protocol = "";
    private String version = "";

    @Override
    public void onEvent(Object source, String event, Map<String, Object> params) {
        if (source == obdManager) {
            if (event.equals("OBD_DATA_RECEIVED")) {
                ParamValue p = (ParamValue) params.get("PARAM_EVT_OBD_DATA_RECEIVED_PID_OBJ");
                // The digits value selects the channel: 0 is broadcast as speed and 1 as RPM, the
                // two items whose period onStart sets; any other value or a null item is ignored.
                if (p != null && p.getDigits() == 0) {
                    int vitesse = (int) p.getValue();
                    notifier.send("BROADCAST_OBD_NEW_VITESSE", "PARAM_OBD_INFO_VALUE", vitesse);
                } else if (p != null && p.getDigits() == 1) {
                    notifier.send("BROADCAST_OBD_NEW_RPM", "PARAM_OBD_INFO_VALUE", (int) p.getValue());
                }
            } else if (event.equals("OBD_BT_CONNEXION_STATE_CHANGE")) {
                Object state = params.get("PARAM_EVT_OBD_CONNEXION_STATE_CHANGE_VALUE");
                // Any state other than exactly "CONNECTED" counts as disconnected.
                connected = state.equals("CONNECTED");
                broadcastConnection();
            } else if (event.equals("OBD_DIALOGUE_INIT")) {
                protocol = (String) params.get("PARAM_OBD_DIALOGUE_PROTOCOLE");
                broadcastProtocol();
                // envoi de la commande version si connecté
                if (connected) obdManager.requestVersion();
            } else if (event.equals("OBD_VERSION_RECEIVED")) {
                version = (String) params.get("PARAM_EVT_OBD_VERSION_RECEIVED_VERSION");
                broadcastVersion();
            }

        } else {
            // The event name becomes the command action and its parameters become extras, to be
            // handled later in onCommand.
            postCommand(new Command(event).putExtras(params));
        }
    }

    private void broadcastConnection() {
        notifier.send("BROADCAST_OBD_CONNECTED", "PARAM_OBD_CONNEXION_STATE", connected);
    }

    private void broadcastProtocol() {
        notifier.send("BROADCAST_OBD_PROTOCOLE", "PARAM_OBD_PROTOCOLE_NAME", protocol);
    }

    private void broadcastVersion() {
        notifier.send("BROADCAST_OBD_VERSION", "PARAM_OBD_VERSION_NAME", version);
    }

    @Override
    protected void onTick() {

    }

    @Override
    protected void onCommand(Command command) {
        // Re-sends every cached value, so a late subscriber can get the current state without
        // waiting for new OBD events.
        if (command.matchesAction(sendParam)) {
            broadcastConnection();
            broadcastProtocol();
            broadcastVersion();
            broadcastCoeffCalibration();
        }
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected boolean onStart() {
        AppConfig.addChannel("calculobd");
        // Registering for config changes makes onChanged re-broadcast the coefficient whenever
        // "coeff_calibration" changes.
        ConfigStore.registerListener((ContextWrapper) context, this);
        notifier = new LocalBroadcastHelper(getClass(), (ContextWrapper) context, this);
        obdManager = (ObdManager) ServiceLocator.getInstance().getModule("gestionobd");
        obdManager.addListener(this);
        obdManager.registerClient(this);
        // Items 0 and 1 are polled with period 500, matching the speed and RPM channels in
        // onEvent.
        obdManager.setPidPeriod(0, 500);
        obdManager.setPidPeriod(1, 500);
        return true;
    }

    @Override
    public void onAction(ActionReceiver actionReceiver) {

    }

    /**
     * Posts the command instead of broadcasting here, so the replay runs on the module's own
     * command path and not on the caller's thread.
     */
    public void requestSendParam() {
        Command cmd = new Command(sendParam);
        postCommand(cmd);
    }

    private void broadcastCoeffCalibration() {
        // A missing key falls back to "-1", and text that cannot be parsed also yields -1.0, so
        // listeners get -1.0 whenever no usable coefficient exists.
        double coeffCalibration = CommonUtils.parseDoubleOrDefault(ConfigStore.getString("coeff_calibration", "-1"), -1.0);
        notifyEvent("EVT_CA_OBD_COEF_CALIBRATION", "PARAM_EVT_CA_OBD_COEF_CALIBRATION", coeffCalibration);
    }

    @Override
    public void onChanged(String key) {
        if ("coeff_calibration".equalsIgnoreCase(key)) {
            broadcastCoeffCalibration();
        }
    }
}
