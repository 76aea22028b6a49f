package app.accessory;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.NotificationCompat;

import app.callback.ResultHandler;
import app.config.AppConfig;
import app.cache2.Command;
import app.cache2.GlobalLogger;
import fr.evvolia.king.R;
import app.log.LogListener;
import app.module.Module;
import app.config3.ConfigStore;
import app.calc.SupervisionService;
import app.text.CommonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Module for the accessory link. It forwards the link's connection and alive state as events and
 * as a notification. When a link-loss delay is configured, it reports a lasting loss once and
 * reports the return once.
 */
public class AccessoryController extends Module implements ResultHandler {

	// ===[ Variable d'instance ]===================

    private boolean connected;

	private boolean alive;

	private AccessoryDialogue service;

	private SupervisionService supervisionCalc;

	private int accessoryType;  // 0: BT RS232 / 1: USB RS232

     /** Délai (ms) sans connexion après la dernière perte avant de signaler la perte de liaison. 0 = jamais. */
     private int lostTimeoutMs = 0;
     /** Date limite ; signalement de perte dès que dépassée tant qu'aucune reconnexion n'a eu lieu. */
     private long lostDeadline = 0;
     /** La perte de liaison a été signalée ; le retour de la connexion reste à signaler. */
     private boolean lostPending = false;

	// ===[ Méthodes ]============================
 	/**
 	 * Connexion etablie ou terminee :
 	 * 	Notification de variation par evenement
 	 */
 	private void onConnectionChanged(boolean isConnected) {
 		// The supervision service and the event see the new state before the field changes, so
 		// listeners get the change even if it repeats the current value.
 		supervisionCalc.onModuleConnectionChanged("ACCESSOIRE", isConnected);
 		this.notifyEvent("GACC_BT_CONNEXION_STATE_CHANGE", "PARAM_EVT_GACC_CONNEXION_STATE_CHANGE_VALUE", isConnected ? "CONNECTED" : "DISCONNECTED");
	    connected = isConnected;
   	    // updateNotification reads connected, so it must run after the assignment above.
   	    updateNotification();

        /* Suivi de perte de liaison : toute connexion annule le délai de perte ; une perte arme
         * le délai, et le signale si aucune connexion n'intervient avant son expiration. */
        if (isConnected) {
            // Any connection cancels a pending loss report, so a drop followed by a reconnect
            // within the delay reports nothing.
            lostDeadline = 0;
            // The recovery event (TRUE) is posted only after a loss event (FALSE) was posted. Each
            // loss report is therefore paired with at most one recovery report.
            if (lostPending) {
                lostPending = false;
                this.notifyEvent("GACC_CONNEXON_LOST_SATE", "PARAM_EVT_GACC_CONNEXON_LOST_STATE", Boolean.TRUE);
            }
        } else if (lostTimeoutMs > 0) {
            // Every disconnection re-arms the deadline from now, so repeated drops push the report
            // back. With a delay of 0, nothing is armed.
            lostDeadline = CommonUtils.nanoTimePlus(lostTimeoutMs);
        }
   	}

	/** Nom du type de connexion, pour les logs. */
	private String getConnectionLabel() {
		// Any type other than 1 is logged as Bluetooth.
		return accessoryType == 1 ? "USB RS232" : "Bluetooth RS232";
	}

	/**
	 * Mise a jour de la notification dediee au module accessoire
	 */
	private void updateNotification()
	{
		// While connected, the notification shows one of two states, alive or waiting. On
		// disconnection it is removed.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (connected) {  // Decroche
   			NotificationCompat.Builder notificationBuilder;
			if (alive) {  // Accessoire decroche
				notificationBuilder = AppConfig.createNotificationBuilder((ContextWrapper) context)
			  		.setSmallIcon(R.drawable.icone_notification_accessoire_dialog)
			  		.setContentTitle(context.getString(R.string.accessoire_connecte));
			} else {  // Accessoire non decroche (en attente d'ouverture)
				notificationBuilder = AppConfig.createNotificationBuilder((ContextWrapper) context)
			  		.setSmallIcon(R.drawable.icone_notification_accessoire_connect)
			  		.setContentTitle(context.getString(R.string.accessoire_trouve));
			}

			notificationBuilder
    			.setWhen(0).setAutoCancel(false)
    			.setOngoing(true);

			// The same id is used for notify and cancel, so each update replaces the single
			// notification instead of adding another.
			notificationManager.notify(10, notificationBuilder.build());
		} else {  // Raccroche
			// Cancelling an id that is not shown has no effect, so repeated disconnections are
			// harmless.
			notificationManager.cancel(10);
		}
	}

	@Override
	public void onObjectCreated(Object sender, Map<String, Object> params) {
		// Dispatch is on "param_action". Unknown actions are only logged at debug level.
		if ("init".equals(params.get("param_action"))) {
			this.notifyEvent("EVT_GACC_INIT_CONNEXION");
		}
		else if ("action_connexion".equals(params.get("param_action"))) {
			// Any value other than "etat_connected" is treated as a disconnection.
			if (params.get("etat_connexion").toString().equals("etat_connected")) {
				GlobalLogger.logWithCode(LogListener.LogLevel.info, "Connexion " + getConnectionLabel() + " etablie", logCode);
				onConnectionChanged(true);
			}
			else {
				GlobalLogger.logWithCode(LogListener.LogLevel.info, "Connexion " + getConnectionLabel() + " terminée", logCode);
				onConnectionChanged(false);
			}
		}
		else if ("alive".equals(params.get("param_action"))) {
			boolean isAlive = (Boolean)params.get("isAlive");
   			// The event is posted before the field changes. The notification is refreshed after
   			// it, so it reflects the new value.
   			this.notifyEvent("GACC_BT_ALIVE_STATE_CHANGE", "PARAM_EVT_GACC_BT_ALIVE_STATE_CHANGE_VALUE", isAlive);
			alive = isAlive;
       		updateNotification();
		}
		else {
   			GlobalLogger.logWithCode(LogListener.LogLevel.debug,  "onObjectCreated: "+params, logCode);
		}
	}

	@Override
	public void onEvent(Object sender, String eventName, Map<String, Object> actionJar) {
	}

	/**
	 * Notification des modifications dans le dialogue Accessoire
	 */
	@Override
	public void onObjectUpdated(Object sender, Map<String, Object> params) {
	    // The dialogue's data map is forwarded unchanged to event listeners.
	    notifyEvent("EVT_GACC_NEW_DATA", "EVT_PAN_PARAM_STATE", params);
	}

	@Override
	public void onResult(Object sender, Map<String, Object> params) {
	}

	
	/**
	 * Envoi d'une commande sur l'accessoire, attend 'OK'
	 */
	public void sendOkCommand(String cmd) {
		// Requires onStart to have run, since the service is created there.
		service.sendCommand(cmd, "OK", 0, 1000, false);
	}

	@Override
	protected void onStop() {
		// service is still null if the module is stopped before it was started.
		if (service != null) {
			service.disconnect();
		}
	}

	@Override
	protected boolean onStart() {
      	AppConfig.addChannel("gestionaccessoire");
		logCode = 23;
		accessoryType = 0;

		// The listener is added and supervisionCalc fetched before connect(). Connection callbacks
		// call onConnectionChanged, which uses supervisionCalc.
		service = new AccessoryDialogue();
		service.setAckWaitMs(2000);
		service.addListener(this);
		supervisionCalc = (SupervisionService)getModule("calcul_supervision");
   		String moduleBt = ConfigStore.getString("PARAM_CONFIG_ACCESSOIRE_MODULE_BT", "NC");
   		String pinBt = ConfigStore.getString("PARAM_CONFIG_ACCESSOIRE_MODULE_BT_PIN", null);
   		// "NC" is the default, meaning no module is configured. The accessory is then removed from
   		// Bluetooth supervision.
   		if ("NC".equals(moduleBt)) {
   			supervisionCalc.removeBluetoothModule("ACCESSOIRE");
   		} else {
   			supervisionCalc.addBluetoothModule("ACCESSOIRE", true, moduleBt, pinBt);
   		}

   		Map<String, Object> arguments = new HashMap<String, Object>();
   		arguments.put("CONTEXT", context);
   		// The same key is read here with a default of "" instead of "NC", so an absent key passes
   		// an empty name.
   		arguments.put("MODULE_BLUETOOTH", ConfigStore.getString("PARAM_CONFIG_ACCESSOIRE_MODULE_BT", ""));
   		arguments.put("CONNECT_ORDER", 4);
   		arguments.put("TIMEOUT_CONNECT", 30);
   		service.connect(arguments, logCode);

        /* Délai avant signalement d'une perte de liaison. */
        lostTimeoutMs = ConfigStore.getInt("accessoire_tempo_connexion_lost", 0) * 1000;
        // Arming the deadline at start means a link that never connects is also reported. For
        // example, a setting of 30 gives 30000 ms.
        if (lostTimeoutMs > 0) lostDeadline = CommonUtils.nanoTimePlus(lostTimeoutMs);
		return true;
	}

	@Override
	protected void onTick() {
		// The dialogue runs first, so a connection it reports during this tick clears the deadline
		// before the check below.
		service.tick();

        /* Signalement différé de perte de liaison : émis une seule fois suite à une perte de
         * connexion et tant qu'aucune reconnexion n'a effacé le délai. */
        if (lostDeadline > 0 && CommonUtils.isTimeoutElapsedNanos(lostDeadline)) {
            // Clearing the deadline makes the loss report fire once per arming. lostPending lets
            // the next connection post the recovery.
            lostDeadline = 0;
            lostPending = true;
            this.notifyEvent("GACC_CONNEXON_LOST_SATE", "PARAM_EVT_GACC_CONNEXON_LOST_STATE", Boolean.FALSE);
        }
	}

	@Override
	protected void onCommand(Command command) { }
}
