package app.calc;

import android.content.ContextWrapper;

import app.accessory.RadioDevice;
import app.accessory.RadioKap4Controller;
import app.cache2.Config;
import app.cache2.GlobalLogger;
import app.config.AppConfig;
import app.log.LogListener.LogLevel;
import app.module.Module;
import app.tracker.SignalNotifier;

import fr.evvolia.king.R;

import java.util.Map;

/**
 * KAP4 radio module.
 * <p>Tracks the RS232 and terminal link states, broadcasts them to the rest of
 * the application, reports activity codes to the supervision service and shows
 * the connection notification.</p>
 */
public class Kap4RadioModule extends RadioKap4Controller implements RadioDevice {

    /** Notifier showing the KAP4 signal level in the status bar. */
    private SignalNotifier indicator;

    /** Reference to the calculation supervision service. */
    private SupervisionService supervisor;

    /** Connection state per link: index 0 is RS232, index 1 is the terminal. */
    private final boolean[] connexions = new boolean[]{false, false};

    boolean rb4Active = false;
    boolean rs232Active = false;
    boolean kap4Active = false;

    /**
     * Subclasses call this with empty strings when the radio disconnects, so the broadcast then
     * carries an empty number.
     */
    @Override
    protected void setRadioIdentity(String identifiant, String zone) {
        super.setRadioIdentity(identifiant, zone);

        // Notify the rest of the app so displays can show the current radio number
        broadcast("fr.evvolia.permission.KING", "BROADCAST_NOTIFICATION_ID_RADIO",
                "BROADCAST_NOTIFICATION_ID_RADIO_PARAM_VALUE", identifiant);
    }

    /**
     * Maps the current KAP4 connection status to an activity code and forwards it
     * to the {@link SupervisionService}.
     */
    private void getConnectionState(boolean connecte) {
        // Four codes come from two conditions: the connection flag, and whether the module runs
        // for a numbered radio configuration (an id other than Integer.MIN_VALUE).
        int codeActivite;
        if (connecte)
            codeActivite = getConfig() != null && getId() != Integer.MIN_VALUE ?
                    1240 :
                    1227;
        else
            codeActivite = getConfig() != null && getId() != Integer.MIN_VALUE ?
                    1239 :
                    1226;

        supervisor.sendActivityCode(codeActivite);
    }

    @Override
    protected void onAliveChanged(boolean alive) {
        super.onAliveChanged(alive);

        // rs232Active must be set before show(), which reads it.
        rs232Active = alive;
        // The alive state is reported as the terminal link (index 1). onConnectionChanged reports
        // the RS232 link (index 0).
        getConnectionStateTerminal(alive);
        show();
        sendEventRB4(alive);
    }

    private void getConnectionStateRS232(boolean connecte) {
        // Only a real change is logged and broadcast, so repeated callbacks with the same state
        // stay silent.
        if (connexions[0] != connecte) {
            GlobalLogger.log(LogLevel.debug, "Lien avec l'infra. Connexion RS232: " +
                    (connecte ? "connecté" : "déconnecté"));
            setConnexion(0, connecte);
        }
    }

    private void getConnectionStateTerminal(boolean connecte) {
        if (connexions[1] != connecte) {
            GlobalLogger.log(LogLevel.debug, "Lien avec l'infra. Connexion terminal: " +
                    (connecte ? "connecté" : "déconnecté"));
            setConnexion(1, connecte);
        }
    }

    /**
     * Stores the new connection state and broadcasts it to the rest of the application.
     */
    private void setConnexion(int id, boolean connecte) {
        // The array is updated before the broadcast because the whole connexions array is sent as
        // the state list.
        connexions[id] = connecte;
        // Broadcast connection state
        broadcast("fr.evvolia.permission.KING", "BROADCAST_CONNEXION_DATA_RADIO_STATE",
                "BROADCAST_CONNEXION_DATA_STATE_PARAM_ID_CONNEXION", Module.getConnectionId(id),
                "BROADCAST_CONNEXION_DATA_STATE_PARAM_STATE_LIST", Module.getConnectionStates(connexions));
    }


    /**
     * Updates the status-bar notification: cancelled when KAP4 is disconnected,
     * otherwise shown with the signal level unless both {@link #rs232Active}
     * and {@link #rb4Active} are set.
     */
    private void show() {
        if (indicator != null) {
            // A KAP4 disconnection cancels the notification whatever the other flags are. When
            // rs232Active and rb4Active are both set, the notification is left unchanged.
            if (!kap4Active) {
                indicator.cancel2();
            } else if (!rs232Active || !rb4Active) {
                // Append the signal level only when it is positive
                String signal = getRadioLevel() > 0 ? " " + getRadioLevel() : "";
                indicator.show(R.drawable.icone_connexion_rs232, context.getString(R.string.connecte),
                        context.getString(R.string.connecte_kap4) + signal);
            }
        }
    }

    /**
     * Maps the current alive state to an activity code and forwards it
     * to the {@link SupervisionService}.
     */
    private void sendEventRB4(boolean connecte) {
        int codeActivite;
        if (connecte)
            codeActivite = getConfig() != null && getId() != Integer.MIN_VALUE ?
                    1241 :
                    1237;
        else
            codeActivite = getConfig() != null && getId() != Integer.MIN_VALUE ?
                    1242 :
                    1238;

        supervisor.sendActivityCode(codeActivite);
    }

    /**
     * The radio configuration id, 0 when there is none (Integer.MIN_VALUE).
     */
    private int getRadioLevel() {
        return getId() != Integer.MIN_VALUE ? getId() : 0;
    }

    @Override
    protected void onRssiChanged(int rssi) {
        // Signal levels reach the notifier only while the alive link is up and a notifier exists.
        if (indicator != null && rs232Active) {
            indicator.onSignalLevel(rssi);
        }
    }

    @Override
    protected void onConnectionChanged(boolean connecte) {
        super.onConnectionChanged(connecte);
        supervisor.onModuleConnectionChanged("KAP4", connecte);

        // kap4Active must be set before show(), which reads it.
        kap4Active = connecte;
        getConnectionStateRS232(connecte);
        show();
        getConnectionState(connecte);
    }

    // -------------------------------------------------------------------------
    // Commandes
    // -------------------------------------------------------------------------

    @Override
    public void showSignalNotification(boolean affiche, int id, boolean signal) {

        // When shown, a new notifier replaces the field. When hidden, the old one is cancelled and
        // the field becomes null. show() and onRssiChanged then do nothing until the next sendAck
        // with affiche set.
        SignalNotifier notifier = null;

        if (affiche) {
            notifier = new SignalNotifier((ContextWrapper) context, id, getRadioLevel());
        } else {
            if (indicator != null) indicator.cancel2();
        }

        indicator = notifier;
        rb4Active = signal;
    }

    @Override
    public int sendData(String sens, short[] profilEtat, boolean ack) {
        GlobalLogger.logWithCode(LogLevel.warn, "sendData: non implémenté", logCode);
        return 0;
    }
    @Override
    public int klaxonOn(Map<String, Object> payload) {
        GlobalLogger.logWithCode(LogLevel.warn, "CommandeKlaxonOn: non implémenté", logCode);
        return 0;
    }

    @Override
    public int rb4On() {
        GlobalLogger.logWithCode(LogLevel.warn, "CommandeRB4On: non implémenté", logCode);
        return 0;
    }

    @Override
    public int klaxonOff() {
        GlobalLogger.logWithCode(LogLevel.warn, "CommandeKlaxonOff: non implémenté", logCode);
        return 0;
    }

    @Override
    public int rb4Off() {
        GlobalLogger.logWithCode(LogLevel.warn, "CommandeRB4Off: non implémenté", logCode);
        return 0;
    }

    @Override
    public boolean isReady() {
        // Reflects only the KAP4 connection flag.
        return kap4Active;
    }
    // -------------------------------------------------------------------------
    // Cycle de vie
    // -------------------------------------------------------------------------

    @Override
    protected boolean onStart() {
        AppConfig.addChannel("gestionradio");

        // Assigned before the parent opens the link: its connection and alive callbacks use it.
        supervisor = (SupervisionService) getModule("calcul_supervision");

        String btModule = Config.getRawValueOrDefault(Config.translate("TETRA_MODULE_BT", getConfig()), "");
        String btPin = Config.getRawValueOrDefault(Config.translate("PARAM_CONFIG_RADIO_MODULE_BT_PIN", getConfig()), null);
        // Only the exact value "NC" removes the module. Any other value, including the empty
        // default, registers it with the configured PIN, which may be null.
        if ("NC".equals(btModule)) {
            supervisor.removeBluetoothModule("KAP4");
        } else {
            supervisor.addBluetoothModule("KAP4", true, btModule, btPin);
        }
        return super.onStart();
    }
}
