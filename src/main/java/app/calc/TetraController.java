package app.calc;

import android.content.ContextWrapper;

import app.accessory.RadioDevice;
import app.cache2.Config;
import app.cache2.GlobalLogger;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.log.LogListener;
import app.text.CommonUtils;
import app.tracker.SignalNotifier;
import app.module.Module;
import fr.evvolia.king.R;
import java.util.HashMap;
import java.util.Map;
import protocol.Frame;

public class TetraController extends BluetoothModule implements RadioDevice {

	/** Module de calcul de supervision */
	private SupervisionService supervision;

	/** Notification de connexion */
	private SignalNotifier notifier;

	/** État des liens RS232 et avec le matériel terminal */
	private final boolean[] connexionStates = { false, false };

	/** Si vrai et le module actif, le message de connexion n'est pas affiché */
	boolean klaxonRepeat = false;

	/** Délai avant signalement de la perte de connexion, en ms */
	private int connexionLostDelayMs = 0;

	/** Échéance de signalement de la perte de connexion */
	private long connexionLostDeadline = 0;

	/** Indique si l'information de lost connexion a déjà été envoyée */
	private boolean lostNotified = false;

	@Override
	protected Map<String, Object> getCommandParams() {
		Map<String, Object> params = super.getCommandParams();
		params.put("CONNECT_ORDER", 5);
		params.put("TIMEOUT_CONNECT", 30);
		return params;
	}

	private String getTetraName() {
		// The same name is used to add and remove the module from supervision, so it must stay
		// stable. Integer.MIN_VALUE means no id is set.
		return (getConfig() != null) && (getId() != Integer.MIN_VALUE) ? "TETRA_" + getId() : "TETRA";
	}

	private int getTetraIdOrZero() {
		// Maps a missing id to 0, so the notification label is left out.
		return getId() != Integer.MIN_VALUE ? getId() : 0;
	}

	@Override
	protected void onAliveChanged(boolean alive) {
		super.onAliveChanged(alive);

		// Notifie le changement de statut
		setTerminalLink(alive);
		// Met à jour la notification
		refreshNotification();

		// onAliveChanged tracks the terminal link (index 1); onConnectionChanged tracks the RS232
		// link (index 0).
		updateTetraState(alive);
	}

	@Override
	protected void onConnectionChanged(boolean connected) {
		super.onConnectionChanged(connected);

		// Notifie le module de supervision de l'état de connexion
		supervision.onModuleConnectionChanged(getTetraName(), connected);

		// Notifie le changement de statut
		setRs232Link(connected);

		// Met à jour la notification
		refreshNotification();

		// Déclenche une alerte au bout d'un certain temps
		if (connected) {
			// Reconnection cancels any pending alert. The recovery event is only sent if a loss
			// was reported, and its name must stay exactly as written to match listeners.
			connexionLostDeadline = 0;
			if (lostNotified) {
				lostNotified = false;
				notifyEvent("GRAD_CONNEXON_LOST_SATE", "PARAM_EVT_GRAD_CONNEXON_LOST_STATE", true);
			}
		} else if (connexionLostDelayMs > 0) {
			// A deadline of 0 means no alert is pending; a delay of 0 disables the alert.
			connexionLostDeadline = CommonUtils.nanoTimePlus(connexionLostDelayMs);
		}
		notifyCommStatus(this.bluetoothOnline);
	}

	@Override
	protected void onTick() {
		super.onTick();

		// Fires once: the deadline is reset to 0, and lostNotified arranges for the recovery event
		// on reconnection.
		if ((connexionLostDeadline > 0) && (CommonUtils.isTimeoutElapsedNanos(connexionLostDeadline))) {
			connexionLostDeadline = 0;
			lostNotified = true;
			notifyEvent("GRAD_CONNEXON_LOST_SATE", "PARAM_EVT_GRAD_CONNEXON_LOST_STATE", false);
		}
	}

	@Override
	protected void onRssi(int rssi) {
		if ((notifier != null) && bluetoothReady) {
			notifier.onSignalLevel(rssi);
		}
	}

	private void setTerminalLink(Boolean isConnected) {
		// Logs and broadcasts only on a change; a null Boolean throws on unboxing.
		if (connexionStates[1] != isConnected) {
			GlobalLogger.log(LogListener.LogLevel.debug,
					"Lien avec l'infra. Connexion terminal: " + (isConnected.booleanValue() ? "connect\u00e9" : "d\u00e9connect\u00e9"));

			setConnexionState(1, isConnected);
		}
	}

	private void setRs232Link(Boolean isConnected) {
		if (connexionStates[0] != isConnected) {
			GlobalLogger.log(LogListener.LogLevel.debug,
					"Lien avec l'infra. Connexion RS232: " + (isConnected.booleanValue() ? "connect\u00e9" : "d\u00e9connect\u00e9"));
			setConnexionState(0, isConnected);
		}
	}

	private void setConnexionState(int index, boolean state) {
		this.connexionStates[index] = state;
		// Broadcasts the state of both links together, tagged with the raw id, which may be
		// Integer.MIN_VALUE.
		broadcast("fr.evvolia.permission.KING", "BROADCAST_CONNEXION_DATA_RADIO_STATE", "BROADCAST_CONNEXION_DATA_STATE_PARAM_ID_CONNEXION",
				Module.getConnectionId(index), "BROADCAST_CONNEXION_DATA_STATE_PARAM_STATE_LIST", Module.getConnectionStates(connexionStates),
				"BROADCAST_CONNEXION_DATA_STATE_PARAM_TAG_ID", "" + getId());
	}

	@Override
	public int rb4Off() {
		return sendCommand("RB4_OFF");
	}

	@Override
	public int rb4On() {
		return sendCommand("RB4_ON");
	}

	@Override
	public boolean isReady() {
		return bluetoothOnline;
	}

	@Override
	public int sendData(String name, short[] params, boolean bSort) {
		// Zero retries; the send result is judged from the radio's replies by the data sink.
		Map<String, Object> options = new HashMap<>();
		options.put("ack_callback", newSendChecker());
		return getDecoder().sendRaw(name, params, bSort, 0, options);
	}

	@Override
	public int klaxonOff() {
		return sendCommand("KLAXON_OFF");
	}

	private void refreshNotification() {
		if (notifier != null) {
			// Affiche le message de connexion si besoin
			if (!bluetoothOnline) {
				// A disconnect hides the notification. When connected, it is shown unless the
				// module is active and klaxonRepeat is set.
				notifier.cancel2();
			} else if (!bluetoothReady || !klaxonRepeat) {
				String sLabel = getTetraIdOrZero() > 0 ? " " + getTetraIdOrZero() : "";
				notifier.show(R.drawable.icone_connexion_rs232, context.getString(R.string.tetra_connecte),
						context.getString(R.string.tetra_connecte_desc) + sLabel);
			}
		}
	}

	@Override
	public int klaxonOn(Map<String, Object> params) {
		// Each millisecond value is divided by 100 with truncation, e.g. 1550 ms gives 15. A
		// missing key throws.
		int firstPulse10ms = ((Integer) params.get("KLAXON_FIRST_PULSE_DELAY_MS")).intValue() / 100;
		int nextPulse10ms = ((Integer) params.get("KLAXON_NEXT_PULSE_DELAY_MS")).intValue() / 100;
		int restDelay10ms = ((Integer) params.get("KLAXON_REST_DELAY_MS")).intValue() / 100;
		int nbPulse = ((Integer) params.get("KLAXON_NB_PULSE")).intValue();

		// The order is first, rest, next, count, unlike the declarations above. Example: first
		// 500, rest 2000, next 300, count 3 give "KLAXON_ON:05,20,03,03"; values of 100 or more
		// print three digits.
		return sendCommand(String.format("KLAXON_ON:%02d,%02d,%02d,%02d", firstPulse10ms, restDelay10ms, nextPulse10ms, nbPulse));
	}

	public static Frame buildTetraConfig(TetraRadioDevice.SdsMessage msg) {
		return new Frame(msg.getPeer(), msg.getGps().getPayload());
	}

	@Override
	public void showSignalNotification(boolean bDisplay, int destId, boolean repeat) {
		if (getId() != Integer.MIN_VALUE) {
			// Offsets the notification id by radio id, e.g. id 2 and destId 5 give 20005.
			destId += getId() * 10000;
		}

		// Crée la notification ou la supprime
		if (bDisplay) {
			notifier = new SignalNotifier((ContextWrapper) context, destId, getTetraIdOrZero());
		} else {
			if (notifier != null) {
				notifier.cancel2();
			}
			notifier = null;
		}
		klaxonRepeat = repeat;
	}

	private void updateTetraState(boolean b) {
		int svcCode;
		if (b) {
			// The code depends on whether an id is configured; 1237/1238 are for no id and
			// 1241/1242 for a configured id.
			svcCode = ((getConfig() == null) || (getId() == Integer.MIN_VALUE) ? 1237
					: 1241);
		} else {
			svcCode = ((getConfig() == null) || (getId() == Integer.MIN_VALUE) ? 1238
					: 1242);
		}

		// Log pour le dashboard
		supervision.sendActivityCode(svcCode);
	}

	private void notifyCommStatus(boolean b) {
		int svcCode;
		if (b) {
			svcCode = ((getConfig() == null) || (getId() == Integer.MIN_VALUE) ? 1227
					: 1240);
		} else {
			svcCode = ((getConfig() == null) || (getId() == Integer.MIN_VALUE) ? 1226
					: 1239);
		}

		// Log pour le dashboard
		supervision.sendActivityCode(svcCode);
	}

	private short sendCommand(String cmd) {
		// Appends CRLF to each command.
		return sendSdsMessage(cmd + "\r\n", "", 10, -1, true);
	}

	@Override
	protected void onStarted() {
		super.onStarted();
		// Demande au gestionnaire de configuration d'être averti en cas de MAJ
		AppConfig.subscribe("gestionradio", getConfig());
		this.supervision = (SupervisionService) getModule("calcul_supervision");

		// Demande à la supervision d'ajouter le module radio
		String peerName = Config.getRawValueOrDefault(Config.translate("TETRA_MODULE_BT", getConfig()), "");
		String pairPin = Config.getRawValueOrDefault(Config.translate("PARAM_CONFIG_RADIO_MODULE_BT_PIN", getConfig()), null);

		// Si aucun module n'est configuré, le retire de la supervision
		if ("NC".equals(peerName)) {
			supervision.removeBluetoothModule(getTetraName());
		} else {
			supervision.addBluetoothModule(getTetraName(), true, peerName, pairPin);
		}

		// Lit le délai avant alerte de perte de connexion
		connexionLostDelayMs = ConfigStore.getInt("radio_tempo_connexion_lost", 0, getConfig()) * 1000;
		if (connexionLostDelayMs > 0) {
			connexionLostDeadline = CommonUtils.nanoTimePlus(connexionLostDelayMs);
		}

		setMaxErrors(10);
	}

}
