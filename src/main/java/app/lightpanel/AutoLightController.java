package app.lightpanel;

import android.content.ContextWrapper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.accessory.AccessoryController;
import app.cache2.Command;
import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.calc.GeolocReporter;
import app.calc.PositionTracker;
import app.config.AppConfig;
import app.config3.ConfigListener;
import app.config3.ConfigStore;
import app.log.LogListener.LogLevel;
import app.module.Module;
import app.text.CommonUtils;
import app.tracker.GeolocData;
import obd.ObdManager;
import params.value.ParamValue;

/**
 * Drives penetration light output 0 from speed and exclusion zones when automatic lighting is
 * configured, and relays panel commands and state between the accessory link, the light controller
 * and the UI.
 */
public class AutoLightController extends Module implements LightController.Listener, ConfigListener {

	/** Récepteur des messages de la centrale de commande */
	private AccessoryController accessoryManager;

	/** Interface pour le controle des feux de pénétration */
	private LightController panel;

	/** Gestionnaire de géolocalisation */
	private GeolocReporter geolocManager = null;

	/** Gestionnaire de positions */
	private PositionTracker positionManager = null;

	/** Gestionnaire de OBD-II */
	private ObdManager obdManager = null;

	/** Activation de l'allumage automatique des feux de pénétration */
	private boolean autoEnabled = false;

	// **** Déclaration des variables utilisées pour l'allumage automatique des
	// feux de pénétration ****

	/** Vitesse d'allumage des feux de pénétration */
	private int lightOnSpeed;

	/** Vitesse minimale avec les feux de penetration allumés */
	private int minSpeed;

	/** Vitesse maximale avec les feux de penetration allumés */
	private int maxSpeed;

	/** Temporisation de maintien après chaque allumage des feux de pénétration en auto. En ms */
	private int holdDelayMs;

	/**
	 * Etat des feux de pénétration. true si allumés
	 */
	private boolean lightsOn = false;

	/**
	 * Date d'expiration de la temporisation de maintien des feux allumés
	 */
	private long holdStartTime = 0;

	/**
	 * Fixé dès que la vitesse actuelle dépasse la vitesse d'allumage
	 */
	private boolean aboveIgnitionSpeed = false;

	/** True si pilotage auto des feux de pénétration, false sinon. */
	private boolean autoMode = false;

	/**
	 * Utilisation de la vitesse OBD-II?
	 */
	private boolean obdSpeedEnabled = false;

	/**
	 * Zones d'exclusion par sens, puis par numéro d'axe
	 */
	@SuppressWarnings("unchecked")
	protected final Map<Integer, List<ExclusionZone>>[] exclusionZones = new LinkedHashMap[2];

	/**
	 * Dernière vitesse reçue de l'OBD-II
	 */
	private Integer obdSpeed = null;

	/**
	 * Etat du dialogue OBD-II
	 */
	private boolean obdConnected = false;

	/**
	 * Zone d'exclusion pour l'allumage automatique
	 */
	public class ExclusionZone implements Comparable<ExclusionZone> {

		/**
		 * Point kilométrique minimal
		 */
		Integer[] min;

		/**
		 * Point kilométrique maximal
		 */
		Integer[] max;

		/**
		 * Constructeur de zone d'exclusion
		 */
		public ExclusionZone(Integer[] min, Integer[] max) {
			this.min = min;
			this.max = max;
		}

		@Override
		public int compareTo(ExclusionZone o) {
			// Zones are ordered by their start point so that isInExclusionZone can stop at the
			// first zone that starts after the position.
			return AppConfig.compareIntPairs(this.min, o.min);
		}
	}

	/**
	 * Détection d'une zone d'exclusion
	 * 
	 * @param geoloc Géolocalisation
	 * @return True si le PK courant est dans une zone d'exclusion
	 */
	private boolean isInExclusionZone(GeolocData geoloc) {
		// Direction 1 or 2 maps to index 0 or 1, so callers must reject any other direction first,
		// as onPosition does.
		Map<Integer, List<ExclusionZone>> exclusionAxe = exclusionZones[geoloc.getSens() - 1];

		if (exclusionAxe.containsKey(geoloc.getNumAuto())) {
			for (ExclusionZone zone : exclusionAxe.get(geoloc.getNumAuto())) {
				// Both bounds are inclusive: a position equal to min or to max counts as excluded.
				if (AppConfig.compareIntPairs(geoloc.getPrPair(), zone.min) >= 0
						&& AppConfig.compareIntPairs(geoloc.getPrPair(), zone.max) <= 0) {
					return true; // Zone d'exclusion détectée
				}
				// Lists are sorted by min, so once the position lies before this zone's start,
				// every later zone also starts after it.
				if (AppConfig.compareIntPairs(geoloc.getPrPair(), zone.min) < 0) {
					return false;
				}
			}
		}

		return false;
	}

	/**
	 * Chargement des zones d'exclusion
	 */
	private void loadExclusionZones() {
		// Both maps are created before the query, so a failed or empty query still leaves empty
		// maps for isInExclusionZone to read.
		exclusionZones[0] = new LinkedHashMap<Integer, List<ExclusionZone>>();
		exclusionZones[1] = new LinkedHashMap<Integer, List<ExclusionZone>>();

		try {
			String sql = "select * from evvolia$locale_table_flu where type="
					+ Database.toSqlString("EXCLUSION_FEUX", 20) + " order by num_auto";
			ResultSet rs = Database.query(sql);
			if (rs != null) {
				while (rs.next()) {
					int num = rs.getInt("num_auto");
					byte sens = (byte) rs.getInt("sens");
					Integer[] min = {rs.getInt("pr_debut_km"), rs.getInt("pr_debut_m")};
					Integer[] max = {rs.getInt("pr_fin_km"), rs.getInt("pr_fin_m")};

					// Rows whose direction is not 1 or 2 are ignored.
					if (sens == 1 || sens == 2) {
						if (!exclusionZones[sens - 1].containsKey(num)) {
							exclusionZones[sens - 1].put(num, new ArrayList<ExclusionZone>());
						}
						exclusionZones[sens - 1].get(num).add(new ExclusionZone(min, max));
					}
				}

				// Sorting happens only after every row is read, which keeps the early exit in
				// isInExclusionZone valid.
				for (int i = 0; i < exclusionZones.length; i++) {
					for (List<ExclusionZone> l : exclusionZones[i].values()) {
						Collections.sort(l);
					}
				}
			}
		} catch (Exception e) {
			GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), e, "", logCode);
		}
	}

	/**
	 * Reports the auto or manual mode of an output to the UI, using the same output-id key as
	 * state notifications.
	 */
	private void sendPanelState(int outputIndex, boolean state) {
		notifyEvent("EVT_CCP_INFO_MODE_AUTOMATIQUE", "EVT_CCP_STATE_NOTIFICATION_PARAM_ID_SORTIE", outputIndex,
				"EVT_CCP_INFO_MODE_AUTOMATIQUE_STATE", state);
	}

	private void onObdData(Map<String, Object> data) {

		// A speed is kept only while the OBD dialogue is connected; on disconnection onEvent
		// clears it.
		if (obdConnected) {
			ParamValue pid = (ParamValue) data.get("PARAM_EVT_OBD_DATA_RECEIVED_PID_OBJ");
			if (pid != null) {
				// Only values whose getDigits() is 0 are taken as speed.
				if (pid.getDigits() == 0) {
					obdSpeed = (int) (Integer) pid.getValue();
				}
			}
		}
	}

	private void onDataId(String dataId) {
		panel.applyCommand(dataId);
	}

	private void onPosition(GeolocData geoloc) {
		panel.setEnabled((geoloc.getRouteIndex()) == PositionTracker.SOURCE_OBD);

		if (autoEnabled && autoMode) {

			// When OBD speed is enabled and a reading exists, it replaces the position speed.
			int curSpeed = geoloc.getSpeedValue();
			if (obdSpeedEnabled && obdSpeed != null) {
				curSpeed = obdSpeed;
			}

			// An unknown direction counts as excluded, and the short-circuit keeps
			// isInExclusionZone from indexing outside the array.
			boolean inExcluded = geoloc.getSens() != 1 && geoloc.getSens() != 2;
			inExcluded = inExcluded || isInExclusionZone(geoloc);

			// Si contexte non valable pour les feux allumés
			if (inExcluded) {
				if (lightsOn) {
					holdStartTime = 0;
					GlobalLogger.logWithCode(LogLevel.debug,
							"Extinction des feux: entrée dans une zone d'exclusion", logCode);
					// applyLightState toggles the output, so it is called only when the current
					// state differs from the wanted one.
					applyLightState(0, true);
				}
			} else {
				// With the defaults (min 30, switch-on 50, max 70): at 30 or below the lights come
				// on with no hold; above 70 they go off; from 31 to 50 they come on only if speed
				// went above 50 before, and then only for the hold delay.
				if (curSpeed <= minSpeed) {
					if (!lightsOn) {
						GlobalLogger.logWithCode(LogLevel.debug, "Allumage des feux: Vitesse<Vmin", logCode);
						applyLightState(0, true);
					}
					// Low speed clears any hold, so the lights stay on with no timeout.
					holdStartTime = 0;
				} else if (curSpeed > maxSpeed) {
					if (lightsOn) {
						holdStartTime = 0;
						GlobalLogger.logWithCode(LogLevel.debug, "Extinction des feux: Vitesse>Vmax", logCode);
						applyLightState(0, true);
					}
				} else if (curSpeed > minSpeed && curSpeed <= lightOnSpeed) {
					// Lights on with no hold running, for example lit at low speed, get a hold
					// started. Lights on with a hold already running keep their current expiry.
					if (!lightsOn || holdStartTime != 0) {
						if (!lightsOn && aboveIgnitionSpeed) {
							GlobalLogger.logWithCode(LogLevel.debug,
									"Allumage des feux: Vmin<Vitesse<Vallumage", logCode);
							applyLightState(0, true);
							// holdStartTime stores the expiry, not a start time. With the default
							// 20 s, it is set 20000 ms ahead.
							holdStartTime = CommonUtils.nanoTimePlus(holdDelayMs);
						}
					} else {
						holdStartTime = CommonUtils.nanoTimePlus(holdDelayMs);
					}
					// Each passage through this band uses up the flag, so the lights relight in
					// the band at most once per rise above the switch-on speed.
					aboveIgnitionSpeed = false;
				}

				// This check is separate from the chain above, so speeds above max also set the
				// flag.
				if (curSpeed > lightOnSpeed) {
					aboveIgnitionSpeed = true;
				}
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onEvent(Object eventSource, String eventname, Map<String, Object> eventData) {

		if (eventSource == accessoryManager) {

			// Réception de données
			if (eventname.equals("EVT_GACC_NEW_DATA")) {
				Map<String, Object> eventParamState = (Map<String, Object>) eventData.get("EVT_PAN_PARAM_STATE");
				onDataId((String) eventParamState.get("DATA_ID"));
			}

			// Initialisation de la (re)connexion
			else if (eventname.equals("EVT_GACC_INIT_CONNEXION")) {

				// Only the first connection after start with the penetration controller stops the
				// blinking and pushes the auto mode state.
				if (pendingInit) {
					// Suppression du clignotement
					panel.start();
					pendingInit = false;

					// Mise à jour de l'état en ihm
					sendPanelState(0, autoMode);
				}

				// Demande d'envoi de la liste des réglettes
				panel.requestStatus();
			}

			// Avec la connexion BT
			else {
				boolean enabled = false;
				if (eventname.equals("GACC_BT_CONNEXION_STATE_CHANGE")) {
				} else if (eventname.equals("GACC_BT_ALIVE_STATE_CHANGE")) {
					enabled = (Boolean) eventData.get("PARAM_EVT_GACC_BT_ALIVE_STATE_CHANGE_VALUE");
					GlobalLogger.logWithCode(LogLevel.info,
							(enabled ? "Retour " : "Perte ") + "du dialogue Commande, envoi d'un code d'activité",
							logCode);

					// Emission d'un code d'activité.
					if (geolocManager != null) {
						geolocManager.sendActivityCode(enabled ? 1235 : 1236);
					}
				} else if (eventname.equals("GACC_CONNEXON_LOST_SATE")) {
					enabled = (Boolean) eventData.get("PARAM_EVT_GACC_CONNEXON_LOST_STATE");
					GlobalLogger.logWithCode(LogLevel.info,
							(enabled ? "Retour " : "Perte ") + "de la connexion BT, envoi d'un code d'activité",
							logCode);

					// Emission d'un code d'activité.
					if (geolocManager != null) {
						geolocManager.sendActivityCode(enabled ? 1225 : 1224);
					}
				}
			}
		}

		if (eventSource == obdManager) {
			if (eventname.equals("OBD_DATA_RECEIVED")) {
				onObdData(eventData);
			} else if (eventname.equals("OBD_DIALOGUE_CONNEXION_STATE_CHANGE")) {
				Object newState = eventData.get("PARAM_EVT_OBD_CONNEXION_STATE_CHANGE_VALUE");
				// Any state other than CONNECTED drops the last OBD speed, so an old reading is
				// never used.
				obdConnected = newState.equals("CONNECTED");
				if (!obdConnected) {
					obdSpeed = null;
				}
			}
		}

		if (eventSource == positionManager) {
			if ("GPK_NEW_POSITION".equalsIgnoreCase(eventname)) {
				onPosition(positionManager.getGeolocation());
			}
		}

		else {
			String message = "";

			if (eventname.equals("EVT_PAN_RB_CHANGE")) {
				boolean enabled = (boolean) eventData.get("EVT_PAN_PARAM_STATE");
				int output = (int) eventData.get("EVT_PAN_PARAM_NUM_SORTIE");
				message = "RB" + output + (enabled ? "_ON" : "_OFF");
			} else if (eventname.equals("EVT_PAN_KLAXON_CHANGE")) {
				boolean enabled = (boolean) eventData.get("EVT_PAN_PARAM_STATE");

				if (enabled) {
					// These values give the command KLAXON_ON:30,30,10,02.
					int freq = 30;
					int dur = 30;
					int occurs = 10;
					int interval = 2;
					message = String.format("KLAXON_ON:%02d,%02d,%02d,%02d", freq, dur, occurs, interval);
					accessoryManager.sendOkCommand(message);
					return;
				} else {
					message = "KLAXON_OFF";
				}
			} else if (eventname.equals("EVT_PAN_GET_STATUS")) {
				message = "ETAT";
			} else {
				// Other events send nothing.
				return;
			}

			accessoryManager.sendOkCommand(message);
		}
	}

	@Override
	protected void onTick() {

		panel.tick();

		// Vérification et gestion des feux allumés si temporisation de maintien
		// active
		if (holdStartTime > 0 && CommonUtils.isTimeoutElapsedNanos(holdStartTime)) {
			holdStartTime = 0;
			if (lightsOn) {
				GlobalLogger.logWithCode(LogLevel.debug, "Extinction des feux: fin tempo maintien", logCode);
				applyLightState(0, true);
			}
		}
	}

	@Override
	public void sendText(String text) {
		accessoryManager.sendOkCommand(text);
	}

	@Override
	protected void onCommand(Command command) {
		if (command.matchesAction("DO_INIT_MODE_AUTO")) {
			enableAutoLights(0);
		}
	}

	//
	// Interface de contrôle
	//

	public void enableAutoLights(int id) {

		// Only output 0 has an auto mode, and only when automatic lighting is configured.
		if (autoEnabled && id == 0) {
			if (!autoMode) {
				GlobalLogger.logWithCode(LogLevel.debug, "Passage en allumage automatique des feux de penetration",
						logCode);
			}
			autoMode = true;
			sendPanelState(id, true);
		}
	}

	public void disableAutoLights(int id) {

		if (autoEnabled && id == 0) {
			if (autoMode) {
				GlobalLogger.logWithCode(LogLevel.debug, "Passage en allumage manuel des feux de penetration",
						logCode);
			}
			autoMode = false;
			// Clearing the hold stops a pending timeout from switching the lights off after the
			// change to manual.
			holdStartTime = 0;
			sendPanelState(id, false);
		}
	}

	/**
	 * Réception des événements de l'interface LightController, avec suivi de l'état des feux de pénétration avant
	 * leur diffusion
	 */
	@Override
	public void notifyEvent(String eventname, Object... eventData) {
		// Arguments alternate key and value; a trailing key with no value is dropped. For example,
		// ("A", 1, "B", 2) gives {A=1, B=2}.
		Map<String, Object> eventDataMap = new HashMap<String, Object>(eventData.length / 2);
		for (int i = 1; i < eventData.length; i += 2) {
			eventDataMap.put(eventData[i - 1].toString(), eventData[i]);
		}

		// lightsOn follows only the penetration controller's reports. A nonzero state means lit.
		if (panel instanceof PenetrationLightController && eventname.equals("EVT_CCP_STATE_NOTIFICATION")) {
			int id = (Integer) eventDataMap.get("EVT_CCP_STATE_NOTIFICATION_PARAM_ID_SORTIE");
			int state = (Integer) eventDataMap.get("EVT_CCP_STATE_NOTIFICATION_PARAM_STATE");
			if (id == 0) {
				lightsOn = (state != 0);
				if (geolocManager != null) {
					geolocManager.setInputState(lightsOn);
				}
				GlobalLogger.logWithCode(LogLevel.info,
						"Feux de pénétration " + (lightsOn ? "allumés" : "éteints"), logCode);
			}
		}

		// Every event is forwarded, whatever its source or output.
		notifyEvent(eventname, eventDataMap);
	}

	/**
	 * Changement de l'état des feux de pénétration manuellement
	 * 
	 * @param id Indice de la sortie. 0 pour la sortie principale
	 */
	public void setLights(int id) {

		// Désactivation des commandes automatiques
		if (autoEnabled && id == 0) {
			// A manual command on output 0 leaves auto mode first, so the next position update
			// does not override it.
			disableAutoLights(id);
		}

		// Changement de l'état des feux
		applyLightState(id, false);
	}

	/**
	 * Changement de l'état des feux de pénétration
	 * 
	 * @param id Indice de la sortie. 0 pour la sortie principale
	 * @param automatic true si le changement d'état vient du mode automatique, false si commande manuelle
	 */
	public void applyLightState(int id, boolean automatic) {
		// The requested state is the opposite of lightsOn. lightsOn itself changes only when the
		// panel reports back through notifyEvent.
		if (id == 0) {
			GlobalLogger.logWithCode(LogLevel.info,
					"Changement " + (automatic ? "automatique" : "manuel")
							+ " de l'état des feux de pénétration. Nouvel état demandé: "
							+ (!lightsOn ? "allumés" : "éteints"), logCode);

			int code;
			if (automatic) {
				code = !lightsOn ? 1231 : 1232;
			} else {
				code = !lightsOn ? 1233 : 1234;
			}

			// Emission d'un code d'activité.
			if (geolocManager != null) {
				geolocManager.sendActivityCode(code);
			}
		}

		panel.setLightState(id);
	}

	@Override
	public void onChanged(String name) {
		if ("PARAM_CMD_PANNEAU_USE_VITESSE_OBD".equalsIgnoreCase(name)) {
			// A runtime change only toggles use of the speed. Turning it off discards the last
			// reading.
			obdSpeedEnabled = AppConfig.isAllowedName("obd")
					&& ConfigStore.getStoredBoolean("PARAM_CMD_PANNEAU_USE_VITESSE_OBD", false);
			if (!obdSpeedEnabled) {
				obdSpeed = null;
			}
		}
	}

	@Override
	protected void onStarted() {
		panel.start();
	}

	@Override
	protected void onStop() {
		panel.stop();
	}

	/**
	 * Set for the penetration controller, so that the first EVT_GACC_INIT_CONNEXION stops blinking
	 * and sends the auto mode state.
	 */
	boolean pendingInit = false;

	@Override
	protected boolean onStart() {
		logCode = 26;
		ConfigStore.registerListener((ContextWrapper) context, this);

		// Gestionnaire des accessoires
		accessoryManager = (AccessoryController) getModule("gestionaccessoire");
		accessoryManager.addListener(this);

		// Configuration de la géolocalisation.
		if (AppConfig.isAllowedName("suivigeo")) {
			geolocManager = (GeolocReporter) getModule("gestiongeoloc");
		}

		// Le paramétrage de l'allumage automatique des feux de pénétration
		autoEnabled = ConfigStore.getBoolean("PARAM_CMD_PANNEAU_ALLUMAGE_AUTOMATIQUE_ACTIF", false);

		if (autoEnabled) {
			positionManager = (PositionTracker) getModule("gestionpk");
			positionManager.addListener(this);

			// The band logic in onPosition expects min < switch-on <= max. These values are not
			// checked here.
			lightOnSpeed = ConfigStore.getStoredInt("seuil_vitesse_allumage_feux", 50);
			minSpeed = ConfigStore.getStoredInt("seuil_vitesse_intermediaire_extinction_feux", 30);
			maxSpeed = ConfigStore.getStoredInt("seuil_vitesse_max_feux_allumes", 70);

			// The setting is in seconds. The default 20 gives 20000 ms.
			holdDelayMs = ConfigStore.getStoredInt("tempo_maintien_feux_allumes_s", 20) * 1000;

			loadExclusionZones();

			// L'initialisation du pilotage auto.
			postCommand(new Command("DO_INIT_MODE_AUTO", 2000));
		}

		// Interface d'envoi des commandes.
		if (ConfigStore.getStoredInt("cmd_panneau_type", 0) != 1) {
			panel = new RbLightController(this);
			panel.start();
		} else {
			panel = new PenetrationLightController((ContextWrapper) context, this);
			pendingInit = true;
		}

		obdSpeedEnabled = AppConfig.isAllowedName("obd")
				&& ConfigStore.getStoredBoolean("PARAM_CMD_PANNEAU_USE_VITESSE_OBD", false);
		if (obdSpeedEnabled) {
			obdManager = (ObdManager) getModule("gestionobd");
			obdManager.addListener(this);
			obdManager.setPidPeriod(0, 500);
		}

		return true;
	}
}
