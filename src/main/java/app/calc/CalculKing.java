/*
 * Coordinates the application's main calculation module. onStart binds the update, GPS, PK and
 * torlania modules, registers three broadcasts and reads the beep, KML and radio-number settings;
 * onListReceived then binds the optional modules named in the configured list. onEvent is the hub:
 * it first dispatches on which module sent the event, relaying it or reacting to it, and only for
 * other senders dispatches on the action name, which drives calls, shortcuts and module launches.
 * Shortcuts load in two steps: an update-manager event sets raccourcisPath, and the next onTick
 * parses that file and publishes tiles, keyboard keys and activity codes. PK positions are kept in
 * position, compared with the previous one to play a short tone, optionally appended to an open
 * KML file, and reused for zone filtering and temperature reports.
 */
package app.calc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;

import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.config.AppConfig;
import app.config3.ConfigListener;
import app.config3.ConfigStore;
import app.call.TextWrapper;
import app.flu.table.UpdateManager;
import app.lightpanel.AutoLightController;
import app.lightpanel.CmdPanel;
import app.mission.PkConverter;
import app.mobility.GroupMobilityManager;
import app.module.Module;
import app.jalnevia.RadioController;
import app.service.ShiftService;
import app.torlania.TorlaniaAutoController;
import app.text.CommonUtils;
import app.text.NumberComparator;
import app.telephony.CallHandler;
import app.telephony.PhonyHandler;
import app.telephony.Timeline;
import app.tiles.ModuleTile;
import app.tiles.TileFactory;
import app.shortcut.ActionShortcut;
import app.shortcut.ColoredKeyShortcut;
import app.shortcut.GroupShortcut;
import app.shortcut.ModuleShortcut;
import app.shortcut.JalneviaKeyItem;
import app.shortcut.SectionShortcut;
import app.shortcut.ShortcutConfig;
import app.shortcut.ShortcutItem;
import app.shortcut.ShortcutRow;
import app.shortcut.ShortcutXmlReader;
import app.shortcut.SimpleSortedEntry;
import app.shortcut.SortedEntry;
import app.shortcut.SynopticShortcut;
import app.tracker.GeolocData;
import app.log.LogListener.LogLevel;
import directory.Contact;
import message.MessageType;
import zenvorix.ZenvoRixManager;
import temperature.TemperatureModule;
import framework.affichage.desktop.EventLinearLayout;
import fr.evvolia.king.AppLogger;
import bravatro.CarnetDeBordManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Calcul principal de l'application
 *
 */
public class CalculKing extends Module implements ListResultListener {
	// Gestion des modules
	private IncidentReporter incidentManager;                // gestion incident
	
	private TemperatureModule temperatureManager;            // gestion temperature

    private CarnetDeBordManager carnetCalc;    // carnet de bord
	
	private GroupMobilityManager mobiliteManager;    // gestion mobilité
	
	private ShiftService priseServiceManager;        // gestion prise de service

    private TorlaniaAutoController torlaniaManager; // panneau torlania
    private PositionTracker pkManager;                // gestion des PK
    private PhonyHandler jalneviaManager;            // gestion jalnevia
    private CallHandler appelManager;            // gestion appels
    private GeolocController suiviGeoManager;        // suivi géographique
    private GeolocModule codeEventCalc;                // gestion des codes événements
    private IssiDataRouter dataManager;
    private ZenvoRixManager radioSecondaireManager;    // gestion radio secondaire
	
	/**
	 * Copy of the list given to onListReceived; names are matched case-insensitively in
	 * loadModules and names it does not know are ignored.
	 */
	private ArrayList<String> requestedModules;        // modules actif dans la config

    private GpsManager gpsManager;                // gestion GPS
    private AudioTrack mAudioTrack;
    
    /**
     * Set only by loadModules when "jalnevia" is listed; it gates every APRR action in onEvent and
     * is also required for notifGroupeEnabled.
     */
    private boolean jalneviaActive;
    
    private String radioNotifId; // id de la notification radio utilise dans la jalnevia
    private boolean radioActive; // état de la connexion data radio
    
    /**
     * Both counts start at 0 and are replaced on each GPS_SATELLITES_STATE_CHANGE event before
     * being relayed to the GUI.
     */
    private Integer satInVue; // nombre de sat en vues
    private Integer satInFix; // nombre de sat fixes

    // Suivi geo / code event
    private boolean suiviGeoActive;
    /**
     * These flags are set only by loadModules; resume re-sends radio info when any of the three is
     * true, and item selection needs suiviGeo or codeEvent.
     */
    private boolean codeEventActive;
    private boolean mainCouranteActive;

    /**
     * Replaced by the reader's shortcut list on each successful load in onTick and then published
     * as CKA_CODES_ACTIVITE.
     */
    private List<SortedEntry> codesActivite;


    //Clavier
    private final Map<String, EventLinearLayout> panelsTorlania;
    /**
     * indexExtraKeys only puts entries into this map, so a later file overwrites a row that has
     * the same key; the map object itself is what gets published.
     */
    private final Map<Integer, ShortcutRow> extraKeysByRaccourci;
    /**
     * Cleared and rebuilt by buildTuiles on each load, then sorted by key before being published.
     */
    private final List<ModuleTile> tuiles;
    /**
     * Null until the first successful load in onTick; getSortedItems and the index builders
     * iterate it directly.
     */
    private List<ShortcutRow> raccourcis;

    /**
     * A non-null value means a shortcut file is waiting to be parsed on the next tick; onTick
     * resets it to null after one attempt, whether or not parsing succeeded.
     */
    private String raccourcisPath;

    /**
     * True only when the stored config flag is set and jalnevia is active; it decides whether
     * unrequested group changes send a group notification.
     */
    private boolean notifGroupeEnabled;

    /**
     * Last position from the PK manager; the previous value is needed to detect sens and
     * sensor-mode changes, and isInZone and sendTemperature read it.
     */
    private GeolocData position;
    private short[] soundBuffer; // buffer du bip en mode technicien
    private int soundLength; // longeur du bip en mode techniciens
    private BipThread soundThread; // Thread de la tonalité
	/**
	 * Switches between TorlaniaAutoController.instanceCount, the start value set in onStart, and
	 * scrollModeCount each time the "roi" module shortcut is pressed.
	 */
	private int torlaniaMode;

    private boolean bipChangeSens, bipChangeVoie; // bip en mode technicien
    /**
     * True while a KML trace is being written; onStop and the config listener use it to decide
     * whether to open or close the file.
     */
    private boolean logKml;
    /**
     * Writer of the open KML file; it stays null until openKmlLog succeeds, and writeKmlPosition
     * and closeKmlLog write through it.
     */
    BufferedWriter bw = null;

	private int digitCount;    // Taille troncature des numéros des terminaux
	private UpdateManager majManager;        // gestion des MAJ
	/**
	 * Read at the end of onStart; truncateRadioNumber compares it with "tetra" to pick the number
	 * of digits kept.
	 */
	private String infraType;

	/**
	 * Module references start null and are filled by onStart or loadModules; fields that hold
	 * collections are created here so listeners can publish them before any file is loaded.
	 */
	public CalculKing() {
        tuiles = new ArrayList<>();
        extraKeysByRaccourci = new HashMap<>();
        position = null;
        satInFix = satInVue = 0;
        soundBuffer = null;
        codesActivite = new ArrayList<>();
        notifGroupeEnabled = false;
        gpsManager = null;
        pkManager = null;
        torlaniaManager = null;
        jalneviaManager = null;
        appelManager = null;
        suiviGeoManager = null;
        codeEventCalc = null;
        majManager = null;
        incidentManager = null;
        temperatureManager = null;
        carnetCalc = null;
        mobiliteManager = null;
        priseServiceManager = null;
        dataManager = null;
        radioSecondaireManager = null;
        radioNotifId = "";
        radioActive = false;
        jalneviaActive = false;
        suiviGeoActive = false;
        codeEventActive = false;
        mainCouranteActive = false;
        panelsTorlania = new HashMap<>();
        raccourcisPath = null;
    }

    /**
     * Runs on the update manager's CALCUL_INIT, after loadRaccourcisPath; the result of renameTo
     * is not checked, so a file that stays in place is tried again on the next CALCUL_INIT.
     */
    @Deprecated
    private void renameLegacyShortcuts() {
        // A shortcut file in the historical jalnevia location is moved into the update directory.
        File f = new File(AppConfig.jalneviaDirectory + "raccourcis.xml"); // renommage des raccourcis au format historique
        if (f.exists()) {
            f.renameTo(new File(AppConfig.updateDirectory + "fichier_raccourcis.xml"));
        }
    }

    /**
     * The list is copied before loading, so later changes to the caller's list do not alter
     * requestedModules; each call re-runs loadModules over the whole list.
     */
    @Override
    public void onListReceived(ArrayList<String> modules) {
        requestedModules = new ArrayList<>(modules);
        loadModules();
    }

    /**
     * Chargement des modules
     */
    private void loadModules() {
		// Each recognised name fetches its module by id, casts it to the expected type and
		// subscribes this object as listener; a module of another type would make the cast throw
		// ClassCastException.
		for (String mod : requestedModules) {
            if (mod.equalsIgnoreCase("suivigeo")) {
                suiviGeoActive = true;
                // Geographic tracking also registers this object as client, as do jalnevia and
                // call handling; the other modules only get a listener or no subscription at all.
                suiviGeoManager = (GeolocController) getModule("calculsuivigeo");
                suiviGeoManager.addListener(this);
                suiviGeoManager.registerClient(this);
                continue;
            } else if (mod.equalsIgnoreCase("codeevent")) {
                codeEventActive = true;
                codeEventCalc = (GeolocModule) getModule("calculcodeevt");
                codeEventCalc.addListener(this);
                continue;
            } else if (mod.equalsIgnoreCase("maincourante")) {
        		// Main-course handling binds no module; the flag only affects whether radio info
        		// is re-sent on GUI resume.
        		mainCouranteActive = true;
                continue;
            } else if (mod.equalsIgnoreCase("jalnevia")) {
                jalneviaActive = true;
                // The jalnevia entry binds two modules, jalnevia and call handling, so every later
                // use of appelManager depends on this name being in the list.
                jalneviaManager = (PhonyHandler) getModule("gestion_jalnevia");
                jalneviaManager.addListener(this);
                jalneviaManager.registerClient(this);
                appelManager = (CallHandler) getModule("gestion_appel");
                appelManager.addListener(this);
                appelManager.registerClient(this);
            	continue;
            } else if (mod.equalsIgnoreCase("radio_secondaire")) {
            	radioSecondaireManager = (ZenvoRixManager) getModule("gestionradiosecondaire");
            	radioSecondaireManager.addListener(this);
            	continue;
            } else if (mod.equalsIgnoreCase("incident")) {
            	incidentManager = (IncidentReporter) getModule("gestionincident");
            	incidentManager.addListener(this);
            	continue;
            } else if (mod.equalsIgnoreCase("temperature")) {
            	// Temperature, logbook and shift-service modules are fetched without subscribing,
            	// so their events never reach onEvent through this object.
            	temperatureManager = (TemperatureModule) getModule("gestiontemperature");
            	continue;
            } else if (mod.equalsIgnoreCase("carnetbord")) {
    			carnetCalc = (CarnetDeBordManager) getModule("calculcdb");
    			continue;	
            }else if (mod.equalsIgnoreCase("mobilite")) {
    			mobiliteManager = (GroupMobilityManager) getModule("gestionmobilite");
    			mobiliteManager.addListener(this);
    			continue;
            }else if (mod.equalsIgnoreCase("prise_service")) {
    			priseServiceManager = (ShiftService) getModule("gestionpriseservice");
    			continue;
            }
        }
		// Group-change notification requires both the config flag and an active jalnevia module. The
		// data module is fetched only in that case, and it is used only by playGroupBip.
		notifGroupeEnabled = ConfigStore.getStoredBoolean("config_notifie_chgt_groupe", false) && jalneviaActive;
		if(notifGroupeEnabled) {
            dataManager = (IssiDataRouter) getModule("gestiondata");
        }
    }

    /**
     * Maps the update manager's "fichier_raccourcis" preference to a cached XML file; for example
     * the preference "abc" gives cacheDirectory + "conf/racc/abc.xml". An empty preference leaves
     * raccourcisPath unchanged, so nothing new is loaded.
     */
    private void loadRaccourcisPath() {
        String cheminFichierRacc = majManager.getPreference("fichier_raccourcis");
        if (!cheminFichierRacc.equals("")) {
            raccourcisPath = AppConfig.cacheDirectory + "conf/racc/" + cheminFichierRacc + ".xml"; // création du nom
        }
    }

    /**
     * The tone lasts 441 * 1000 / 100 = 4410 samples, which at 44100 Hz is 0.1 s; the track buffer
     * of 2 * 4410 = 8820 bytes holds exactly that many 16-bit mono samples.
     */
    private void initSound() {
        soundLength = (int) (441 * 1000.f / (float) 100); // 0,1s
        soundBuffer = new short[soundLength];
        AppConfig.fillSineWave(soundBuffer, 1000.0F, 44100);

        // The track is created in streaming mode, so BipThread must call play and then write the
        // samples each time.
        try {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    2 * soundLength, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException ex) {
            GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), ex, "initSoundGenerator", logCode);
            ex.printStackTrace();
        }
        mAudioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
    }

    /**
     * Commands are accepted and ignored by this module.
     */
    @Override
    protected void onCommand(Command cmd) {
    }

    // Chargement des raccourcis en attente
    @Override
    protected void onTick() {
        // The field is read once into a local so that the load and the reset below act on the same
        // path.
        String path = raccourcisPath;
        if (path != null) {
            try {
                // The rows must be assigned before indexExtraKeys and buildTuiles, which both
                // iterate raccourcis.
                ShortcutXmlReader reader = new ShortcutXmlReader(path);
                raccourcis = reader.getRows();
                codesActivite = reader.getShortcuts();
                indexExtraKeys();
                buildTuiles();
                // The three collections themselves are published, not copies, and they are sent
                // only when parsing succeeded.
                notifyEvent("CKA_TUILES_EXTRAS", "CKA_TUILES_EXTRAS_PARAM_LIST", tuiles);
                notifyEvent("CKA_CLAVIER_EXTRAS_BTN", "CKA_CLAVIER_EXTRAS_BTN_PARAM_LIST", extraKeysByRaccourci);
                notifyEvent("CKA_CODES_ACTIVITE", "CKA_CODES_ACTIVITE_PARAM_LIST", codesActivite);
            } catch (SAXException | IOException ex) {
                GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), ex, "loadRaccourcis()", logCode);
            }
            // Cleared after success and after failure alike, so a malformed file is not parsed
            // again on every tick.
            raccourcisPath = null;
        }
    }


    @Override
    protected void onBroadcastReceived(String action, Bundle bundle) {
        if (action.equals("BROADCAST_NOTIFICATION_ID_RADIO")) { // réception d'un identifiant de notification Radio
            // The new id replaces the old one and is shown through sendRadioInfo, which truncates
            // it to the configured number of digits.
            radioNotifId = bundle.getString("BROADCAST_NOTIFICATION_ID_RADIO_PARAM_VALUE");
            sendRadioInfo();
        } else if (action.equals("BROADCAST_CONNEXION_DATA_RADIO_STATE")) { // réception d'un état du réseau de transport data "Radio"
            int typeConnexion = Module.parseIntValue(bundle.getString("BROADCAST_CONNEXION_DATA_STATE_PARAM_ID_CONNEXION"));
            boolean etatChange[] = Module.parseBooleanList(bundle.getString("BROADCAST_CONNEXION_DATA_STATE_PARAM_STATE_LIST"));

            int destinataire = Module.parseIntValue(bundle.getString("BROADCAST_CONNEXION_DATA_STATE_PARAM_TAG_ID"));
            // Only events whose tag parses to Integer.MIN_VALUE reach updateRadioState; other tags
            // are ignored.
            if (destinataire == Integer.MIN_VALUE) { // si nous somme destinataire
                updateRadioState(etatChange);
            }
        } else if (action.equals("BROADCAST_ASK_PERMISSION")) { // redirection des demandes de permission
            // Permission requests are forwarded to the GUI as the raw list string from the
            // broadcast.
            notifyEvent("EVT_CKA_SHOW_ASK_AUTORISATION", "EVT_CKA_SHOW_ASK_AUTORISATION_PARAM_LIST", bundle.getString("BROADCAST_ASK_PERMISSION_LIST"));
        }
    }

    /**
     * The connection counts as up only when the first two flags are both true, so the array needs
     * at least two entries. Example: [true, false] while active sets radioActive to false, clears
     * the id and notifies; [true, true] while already active changes nothing.
     */
    private void updateRadioState(boolean[] etatChange) {
        boolean nouvelEtat = etatChange[0] && etatChange[1];
        if (radioActive != nouvelEtat) {
            radioActive = nouvelEtat;
            if (!nouvelEtat) {
                radioNotifId = "";
            }
            sendRadioInfo(); // notification de l'IHM
        }
    }

    @Override
    public void onEvent(Object source, String action, Map<String, Object> map) {
        // Sender checks come first, so an action sent by one of these modules never reaches the
        // GUI action branches further down.
        if (source == majManager) {
			if (action.equals("CALCUL_INIT")) {
				// The path is recomputed before the legacy file is moved, so the move does not
				// change the path used by this load.
				loadRaccourcisPath();

				// sauvegarde des raccourcis historiques dans le nouveau chemin
                renameLegacyShortcuts();
			} else if ("GMAJ_VERSION_RECEIVED".equalsIgnoreCase(action)) {
				_OnVersionReceived(map);
			}
		} else if (source == gpsManager) {
            if ("GPS_STATE_CHANGE".equalsIgnoreCase(action)) {
            	notifyEvent("GPS_STATE_CHANGE", "PAT_GPS_STATE_CHANGE_PARAM_GPS_ACTIVATED", (Boolean) map.get("GPS_ACTIVATED"));
            } else if ("GPS_SATELLITES_STATE_CHANGE".equalsIgnoreCase(action)) {
                // Both counts are stored before the event is relayed, so the GUI gets the same
                // values that the fields now hold.
                satInVue = (Integer) map.get("NB_SAT_IN_VUE");
                satInFix = (Integer) map.get("NB_SAT_IN_FIX");
            	notifyEvent("GPS_SATELLITES_STATE_CHANGE", "NB_SAT_IN_VUE", satInVue, "NB_SAT_IN_FIX", satInFix);
            }
        } else if (source == pkManager) { // information en provenance de la gestion des PK
            if ("GPK_NEW_POSITION".equalsIgnoreCase(action)) {
            	// Notifier les changements de positions
                GeolocData pos = pkManager.getGeolocation();
                // Tones need a previous and a new position, so the first position after start
                // never beeps; a direction tone and a lane tone can both be asked for, but
                // playBipSens and playBipVoie share one thread.
                if (position != null && pos != null) { // mode technicien
                    if (pos.getSens() != position.getSens() && bipChangeSens) {
                        playBipSens();
                    }
                    // A sensor-mode change beeps only when the new sens is at most 2 and the lane
                    // tone is enabled.
                    if (pos.getSensorMode() != position.getSensorMode() && pos.getSens() <= 2 && bipChangeVoie) {
                        playBipVoie();
                    }
                }
            	// The new position is stored only after the comparison so that the next event
            	// compares against this one.
            	position = pos;
				notifyEvent("POSITION_NEW", "PAT_NEW_POSITION_PARAM_POSITION", pos);
                if(logKml) {
                	writeKmlPosition(position);
                }
            }
        } else if (source == this.incidentManager) {
            // Only report notifications are relayed; any other incident action is dropped.
            if (action.equals("NOTIFICATION_RAPPORT")) {
                this.notifyEvent(action, map);
            }
        } else if (source == jalneviaManager) {
        		if (action.equals("CALCUL_INIT")) { // lancement de l'application
                // The jalnevia state is put on hold and reset at launch and again on each GUI
                // resume.
                jalneviaManager.holdCall();
                jalneviaManager.resetState();
            } else if (action.equals("GPH_SDS_ACK")) {
                // The tag tells which item sent the SDS and the boolean picks the wording; for
                // example true with a JalneviaKeyItem labelled "X" shows "Appel de X", false shows
                // "Echec de l'appel vers X".
                Object tag = map.get("GPH_SDS_ACK_PARAM_TAG");
                boolean mute = (Boolean) map.get("GPH_SDS_ACK_PARAM_VALUE");
                if (tag instanceof JalneviaKeyItem) {
                    JalneviaKeyItem elt = (JalneviaKeyItem) tag;
                    notifyEvent("EVT_CKA_SHOW_NOTIFY", "EVT_CKA_SHOW_NOTIFY_PARAM_DUREE",
                            0, "EVT_CKA_SHOW_NOTIFY_PARAM_VALUE", ((mute) ? "Appel de " : "Echec de l'appel vers ") + elt.getLabel());
                } else if (tag instanceof ShortcutConfig) {
                    ShortcutConfig elt = (ShortcutConfig) tag;
                    notifyEvent("EVT_CKA_SHOW_NOTIFY", "EVT_CKA_SHOW_NOTIFY_PARAM_DUREE",
                            0, "EVT_CKA_SHOW_NOTIFY_PARAM_VALUE", ((mute) ? "Ok " : "Echec de ") + elt.toString());
                }
            } else {
                // A group change that the application did not request carries no
                // EVT_GPH_GROUPE_INFO_VALUE_ASK entry and triggers the group notification; the
                // event itself is relayed in every case.
                if (action.equals("GPH_GROUPE_INFO")) {
                    Contact groupe = (Contact) map.get("GPH_GROUPE_INFO_VALUE");
                    Contact original = (Contact) map.get("EVT_GPH_GROUPE_INFO_VALUE_ASK");
                    if(notifGroupeEnabled && original == null ) { // si le changement de groupe n'a pas été demandé par l'application
                    	playGroupBip(groupe);
                    }
                }
                this.notifyEvent(action, map);
            }
        } else if (source == this.appelManager) {
            this.notifyEvent(action, map);
        } else if (source == this.radioSecondaireManager) {
            if ("EVT_GRS_NOTIFIE_INFO_GROUPE".equalsIgnoreCase(action)) {
            	// Only group info for a non-principal group is relayed; the flag is unboxed, so
            	// the map must contain it.
            	boolean groupePrincipal = ((Boolean)map.get("EVT_GRS_PARAM_GROUPE_PRINCIPAL")).booleanValue();
            	if(!groupePrincipal){
                	this.notifyEvent(action, map);
            	}
            }
        } else if (source == this.mobiliteManager) {
            if (action.equals("EVT_GMO_CHANGEMENT_GROUPE")) {
            	this.notifyEvent(action, map);
            }
        } else if (source == this.torlaniaManager) {
            // Torlania events are dropped here, and the return keeps them out of the action
            // branches below.
            return;
        } else if ("CHGT_ETAT".equalsIgnoreCase(action)) {
            boolean startTimer = (Boolean) map.get("PARAMETRE_ACTIF");
            if (torlaniaManager != null) {
				if (torlaniaManager.isScrollModeActive()) {
					torlaniaManager.setScrollMode(startTimer);
				}
            }
        } else if ("EVT_ACT_KING_INIT".equalsIgnoreCase(action)) { // lancement GUI
			// Re-sends whatever keys and tiles are loaded at that moment, possibly still empty,
			// and the current display mode; sendTorlaniaMode needs torlaniaManager from onStart.
			notifyEvent("CKA_CLAVIER_EXTRAS_BTN", "CKA_CLAVIER_EXTRAS_BTN_PARAM_LIST", extraKeysByRaccourci);
			notifyEvent("CKA_TUILES_EXTRAS", "CKA_TUILES_EXTRAS_PARAM_LIST", tuiles);
			sendTorlaniaMode(torlaniaMode); // envoi du mode courant
		} else if ("EVT_ACT_KING_RESUME".equalsIgnoreCase((action))) { // reprise GUI
            // On resume the jalnevia state is put on hold and reset again, as at launch, and radio
            // info is re-sent only when a module that shows it is active.
            notifyEvent("KING_SET_PANEL", "KING_MAJ_SYNOPT_PARAM_BITMAP", panelsTorlania);
            if (jalneviaActive) {
                jalneviaManager.holdCall();
                jalneviaManager.resetState();
            }
            if (suiviGeoActive || codeEventActive || mainCouranteActive) {
                sendRadioInfo();
            }
        } else if (action.equals("ACT_KING_APRR_GET_FOLDERS") && jalneviaActive) { // demande le chargement des dossiers
            jalneviaManager.setMuted(true);
        } else if (action.equals("ACT_KING_APRR_GET_GROUPS") && jalneviaActive) { // aprr demande le chargement de groupes
            String idDossier = (String) map.get("ACT_KING_APRR_GET_GROUPS_PARAM_FOLDER_ID"); // id du dossier sélectionné
            jalneviaManager.selectCall(idDossier); // charge le dossier
        } else if ((action.equals("ACT_KING_APRR_MUTE_VOLUME") && jalneviaActive)
        		|| (action.equals("ACT_KING_APRR_MUTE_VOLUME") && jalneviaActive)){ // active/désactive l'émission
            Boolean value = (Boolean) map.get("ACT_KING_APRR_MUTE_VOLUME_PARAM");
            jalneviaManager.setRecording(value);
        } else if (action.equals("ACT_KING_APRR_CHANGE_VOLUME") && jalneviaActive) { // démarre le changement de volume
            Boolean up = (Boolean) map.get("ACT_KING_APRR_CHANGE_VOLUME_PARAM_UP");
            jalneviaManager.setActive(up);
        } else if (action.equals("EVT_ACT_KING_APRR_CHANGE_VOLUME_VALUE") && jalneviaActive) { // change le volume
            int value = (Integer) map.get("EVT_ACT_KING_APRR_CHANGE_VOLUME_PARAM_VALUE");
            jalneviaManager.setStatus(value);
        } else if (action.equals("EVT_ACT_KING_APRR_CHANGE_GROUP") && jalneviaActive) { // aprr change le groupe sélectionné
            Contact contact = (Contact) map.get("EVT_ACT_KING_APRR_CHANGE_GROUP_PARAM_GROUP");
            jalneviaManager.setCall(contact);
        } else if ((action.equals("EVT_ACT_KING_APRR_ITEM_SELECTED") && (suiviGeoActive || codeEventActive))) { // action sur un code event
            Activity act = (Activity) map.get("EVT_ACT_KING_APRR_ITEM_SELECTED_PARAM_ACTIVITY");
            handleAction((TextWrapper) map.get("EVT_ACT_KING_APRR_ITEM_SELECTED_PARAM_ITEM"), act);
        } else if (action.equals("EVT_ACT_KING_APRR_KEYBOARD_RACCOURCI_PRESSED")) {
            ShortcutRow item = (ShortcutRow) map.get("EVT_ACT_KING_APRR_KEYBOARD_RACCOURCI_PRESSED_PARAM_VALUE");
            // The click type decides between two behaviours for the light-panel and temperature
            // shortcuts: 1 gives one behaviour, any other value the other.
            int type = (Integer) map.get("EVT_ACT_KING_APRR_KEYBOARD_RACCOURCI_PRESSED_PARAM_CLICK_TYPE");
            // Shortcut type codes are 0 jalnevia, 1 folder, 2 section, 3 module, 4 selector, 5 call,
            // 6 action, 8 key transfer and 10 synoptic. Section needs code events, and folder
            // needs geographic tracking.
            if (item.getType() == 2 && codeEventActive) { // raccourci section
                notifyEvent("CKA_SHOW_SELECTION_LIST", "CKA_SHOW_SELECTION_LIST_PARAM_ITLE", item.getTitle(), "CKA_SHOW_SELECTION_LIST_PARAM_LIST", ((SectionShortcut) item).getChildren());
            } else if (item.getType() == 1 && suiviGeoActive) { // raccourci dossier
                // Folder entries are filtered against the current position, so multi-select
                // entries outside their zone are hidden.
                notifyEvent("CKA_SHOW_SELECTION_LIST", "CKA_SHOW_SELECTION_LIST_PARAM_ITLE", item.getTitle(), "CKA_SHOW_SELECTION_LIST_PARAM_LIST", filterFromFolder((GroupShortcut) item));
            } else if (item.getType() == 10) { // raccourci torlania
                // The current filter's name, level, type list and priority are saved under four
                // config keys before the filter key is broadcast to the GUI.
                SynopticShortcut.SynopticFilter filter = ((SynopticShortcut) item).getCurrentFilter();
                ConfigStore.setBooleanValue("TORLANIA_FLR_TYPE_AFFICHAGE", filter.getName(), true);
                ConfigStore.setBooleanValue("TORLANIA_BORNE_FLU_TYPE", filter.getLevel() + "", true);
                ConfigStore.setBooleanValue("TORLANIA_AMA_TYPE_AFFICHAGE", filter.buildTypeList(), true);
                ConfigStore.setBooleanValue("torlania_zone_bord_taille", filter.getPriority() + "", true);
                notifyEvent("CKA_CHGT_FILTRE_TORLANIA", "EVT_CKA_CHGT_FILTRE_TORLANIA_PARAM_ID_FILTRE", filter.getFilterKey());
            } else if (item.getType() == 3) { // raccourci module
                ModuleShortcut shortcut = (ModuleShortcut) item;
                if (shortcut.getModuleId().equals("incident") && incidentManager != null) { // lancement incident
                    incidentManager.triggerIncident();
                } else if (shortcut.getModuleId().equals("roi")) {
					// Toggles the display mode: from instanceCount it goes to scrollModeCount, and
					// from any other value back to instanceCount.
					int target = (torlaniaMode == TorlaniaAutoController.instanceCount) ? TorlaniaAutoController.scrollModeCount : TorlaniaAutoController.instanceCount;
					torlaniaMode = target;
					sendTorlaniaMode(target);
				} else if (shortcut.getModuleId().equals("cmdpanneau")) { // commande panneau
                    // Click type 1 sets the lights for the parsed panel type; any other click type
                    // enables automatic lights for it.
                    int id = CmdPanel.parseType(shortcut.getModuleName());
                    if (type == 1) {
                        ((AutoLightController) getModule("calculcmdpanneau")).setLights(id);
                    } else {
                        ((AutoLightController) getModule("calculcmdpanneau")).enableAutoLights(id);
                    }
                } else if (shortcut.getModuleId().equals("widget")) { // lancement widget
                    // Acts as a switch: a stopped widget service is started only when the stored
                    // text size is above 0 (default 1), and a running one is stopped.
                    if (!WidgetServiceController.isServiceRunning(context)) {
                        if (ConfigStore.getStoredInt("widget_text_size", 1) > 0) { // réactivation du widget
                            WidgetServiceController.setWidgetServiceRunning(context, true);
                        }
                    } else {
                        WidgetServiceController.setWidgetServiceRunning(context, false);
                    }
                } else if (shortcut.getModuleId().equals("jalnevia")) { // absence d'appel
                    // Shows the missed-call list and, when the call handler is a RadioController,
                    // acknowledges it as well.
                    if (appelManager != null) {
                        notifyEvent("EVT_CK_SHOW_APPEL_ABSENCE_LIST", "EVT_CK_SHOW_APPEL_ABSENCE_LIST_PARAM_LIST", appelManager.getAbsenceCalls());
                        if (appelManager instanceof RadioController) {
                            ((RadioController) appelManager).sendAigAbsenceAck();
                        }
                    }
                } else if (shortcut.getModuleId().equals("temperature")) {
                    // Click type 1 opens the temperature module in the GUI; any other click sends
                    // the last reading with the current position, if the module was loaded.
                    if (type == 1) {
                        notifyEvent("EVT_CKA_LAUNCH_MODULE", "EVT_CKA_LAUNCH_MODULE_PARAM_ID_MODULE", shortcut.getModuleId());
                    } else {
                        if (temperatureManager != null) {
                            sendTemperature();
                        }
                    }
                } else if (shortcut.getModuleId().equals("prise_service")) {
                    if (priseServiceManager != null) {
                        priseServiceManager.sendSwitchCommand();
                    }
                } else {
                    notifyEvent("EVT_CKA_LAUNCH_MODULE", "EVT_CKA_LAUNCH_MODULE_PARAM_ID_MODULE", shortcut.getModuleId());
                }
            } else if (item.getType() == 4) { // raccourci sélecteur
                // The selector shows only call shortcuts flagged as menu entries, sorted by key.
                notifyEvent("CKA_SHOW_SELECTION_LIST", "CKA_SHOW_SELECTION_LIST_PARAM_ITLE", item.getTitle(), "CKA_SHOW_SELECTION_LIST_PARAM_LIST", getSortedItems());
            } else if (item.getType() == 5) { // raccourci d'appel
                handleRaccourciLink((ShortcutItem) item);
            } else if (item.getType() == 6) { // raccourci action
                ActionShortcut action1 = (ActionShortcut) item;
                // A GPS-sending action is handled by the incident module when it is loaded; every
                // other action, and SendGps without that module, is delegated to the GUI.
                if (action1.getAction().equals(ActionShortcut.ShortcutAction.SendGps) && incidentManager != null) {
                    incidentManager.triggerSmsPosition();
                } else {
                    notifyEvent("EVT_CKA_DO_ACTION_INTERNE", "EVT_CKA_DO_ACTION_INTERNE_PARAM_OBJECT", action1);
                }
            } else if (item.getType() == 0 && jalneviaActive) { // raccourci jalnevia
                JalneviaKeyItem jalneviaKey = (JalneviaKeyItem) item;
                // The jalnevia module receives the key's status value and GSSI together with the
                // key, which comes back as the tag of GPH_SDS_ACK.
                jalneviaManager.notifyEvent(jalneviaKey.getStatusValue(), jalneviaKey.getGssi(), jalneviaKey);
                notifyEvent("EVT_CKA_SHOW_NOTIFY", "EVT_CKA_SHOW_NOTIFY_PARAM_DUREE", 0, "EVT_CKA_SHOW_NOTIFY_PARAM_VALUE", "Lancement d'appel vers " + jalneviaKey.getTitle() + " (" + jalneviaKey.getLabel() + ")");
            } else if (item.getType() == 8) { // Transfert d'une touche clavier
                forwardLink((ColoredKeyShortcut) item);
            }
        } else if (action.equals("EVT_ACT_KING_APRR_DECROCHER")) {
            appelManager.endAsg();
        } else if (action.equals("EVT_ACT_KING_APRR_RACCROCHER")) {
            appelManager.endIndividualCall();
        } else if (action.equals("EVT_ACT_KING_LAUNCH_CALL")) {
            // Maps the GUI type to callGroup's code; for any other type convert stays null and
            // callGroup starts no call.
            String type = (String) map.get("EVT_ACT_KING_LAUNCH_CALL_PARAM_TYPE"); // types supportés : groupe, individuel
            String num = (String) map.get("EVT_ACT_KING_LAUNCH_CALL_PARAM_NUM");
            String convert = null;
            if (type.equals("individuel")) {
                convert = "indiv";
            } else if (type.equals("groupe")) {
                convert = "asg";
            }
            callGroup(num, convert);
        } else if (action.equals("EVT_FRAG_KEYBOARD_CHANGE_KLAXON_VALUE")) {
        	boolean value = ((Boolean)map.get("EVT_FRAG_KEYBOARD_CHANGE_KLAXON_VALUE_PARAM_VALUE")).booleanValue();
			appelManager.setKlaxonActive(value);
		} else if (action.equals("EVT_ACT_KING_CLEAR_APPEL_ABSENCE_NOTIFICATION")) {
        	appelManager.requestClearAbsence();
        } else if (action.equals("EVT_ACT_KING_REMOVE_APPEL_ABSENCE")) {
        	Timeline timeline = (Timeline)map.get("EVT_ACT_KING_REMOVE_APPEL_ABSENCE_PARAM_APPEL");
        	appelManager.requestRemoveAbsence(timeline);
        } else if (action.equals("EVT_ACT_KING_MOBILITE_VALIDE_CHANGE")) {
        	Boolean acceptMobility = (Boolean)map.get("EVT_ACT_KING_MOBILITE_VALIDE_CHANGE_PARAM_STATE");
        	mobiliteManager.setAutoModeAndGroup(acceptMobility);
        }
    }

    /**
     * Only a new version of the shortcut config recomputes the path; the file itself is loaded on
     * the next tick.
     */
    private void _OnVersionReceived(Map<String, Object> map) {
        if (((String) map.get("PARAM_ID_CONFIG")).equals("fichier_raccourcis")) {
            loadRaccourcisPath();
        }
    }

    @SuppressWarnings("unchecked")
    private void sendTemperature() {
        notifyEvent("EVT_CKA_SHOW_TEMPERATURE", "EVT_CKA_SHOW_TEMPERATURE_PARAM_TEMP", temperatureManager.getLastData(), "EVT_CKA_SHOW_TEMPERATURE_PARAM_PR", position);
    }

    /**
     * An active scroll mode is reinitialised before the new display mode is broadcast.
     */
    private void sendTorlaniaMode(final int finalMode) {
		if (torlaniaManager.isScrollModeActive()) {
			torlaniaManager.reinitScrollMode();
		}
		notifyEvent("CKA_CHGT_AFFICHAGE", "CKA_CHGT_AFFICHAGE_PARAM_TYPE", finalMode);

	}

    /**
     * The number is shortened by truncateRadioNumber; after the connection drops the id is empty
     * and is sent as such.
     */
    private void sendRadioInfo() {
		notifyEvent("EVT_CKA_INFO_RADIO", "EVT_CKA_INFO_RADIO_PARAM_NO_RADIO",
                truncateRadioNumber(radioNotifId), "EVT_CKA_INFO_RADIO_PARAM_CONNECTION_STATE", isRadioActive());
	
	}

    // Fin de module
    @Override
    protected void onStop() {
        // Closing writes the KML closing tags, so a file left open without onStop stays
        // unterminated.
        if (logKml) {
            closeKmlLog();
        }
    }

    /**
     * Requires the jalnevia module; it is used both for unconfirmed items and after confirmation
     * in ConfirmDialog.
     */
    private void showNotification(ShortcutConfig item) {
        jalneviaManager.notifyEvent(item.getRows(), item.getColumns(), item);
        notifyEvent("EVT_CKA_SHOW_NOTIFY", "EVT_CKA_SHOW_NOTIFY_PARAM_DUREE", 0, "EVT_CKA_SHOW_NOTIFY_PARAM_VALUE", item.toString());
    }

    // Demarrage du module
    @Override
    protected boolean onStart() {
        // Any exception inside the try is logged and skips the remaining setup, but the config
        // listener and infraType are still set and the start reports success.
        logCode = 0;
        try {
            // Initialisation des modules
            registerBroadcast("BROADCAST_NOTIFICATION_ID_RADIO");
            registerBroadcast("BROADCAST_CONNEXION_DATA_RADIO_STATE");
            registerBroadcast("BROADCAST_ASK_PERMISSION");
            
            majManager = (UpdateManager) getModule("gestionmaj");
            majManager.addListener(this);
            majManager.registerClient(this);

            gpsManager = (GpsManager) getModule("gestiongps");
            gpsManager.addListener(this);

            pkManager = (PositionTracker) getModule("gestionpk");
            pkManager.addListener(this);

            torlaniaManager = (TorlaniaAutoController) getModule("gestionsynoptiqueauto");
            // The standard panel is opened and marked active; the "roi" panel is added only when
            // that name is allowed.
            EventLinearLayout synoStd = (EventLinearLayout) torlaniaManager.openSession("panel_torlania_auto_std");
            synoStd.setActif(true); // torlania auto activé par défaut
            panelsTorlania.put("panel_torlania_auto_std", synoStd);
            if (AppConfig.isAllowedName("roi")) {
                EventLinearLayout synoRoi = (EventLinearLayout) torlaniaManager.openSession("panel_torlania_auto_roi");
				panelsTorlania.put("panel_torlania_auto_roi", synoRoi);
            }

            bipChangeSens = ConfigStore.getBoolean("bip_chgt_sens", false); // bip changement de sens
            bipChangeVoie = ConfigStore.getBoolean("bip_chgt_voie", false); // bip changement de voie
            logKml = ConfigStore.getBoolean("log_kml", false);
            // Logging and sound are set up only after their flags are read, and the tone is
            // prepared only when at least one beep is enabled.
            if(logKml) {
                openKmlLog();
            }
            if (bipChangeSens || bipChangeVoie) {
                initSound();
            }

            // Default of 7 digits kept when truncating radio numbers.
            digitCount = ConfigStore.getStoredInt("nbDigitsCodesRadio", 7);

			torlaniaMode = TorlaniaAutoController.instanceCount;

        } catch (Exception e) {
            AppLogger.logExceptionInfoCode(LogLevel.erreur, getClass().getName(), e, "Calcul_King.init() init des modules", logCode);
        }

        // Changing either beep key re-reads both flags; the sound is prepared only if no track
        // exists yet, so it is built at most once here.
        ConfigStore.registerListener(context, new ConfigListener() {
            @Override
            public void onChanged(String key) {
                if (key.equals("bip_chgt_sens") || key.equals("bip_chgt_voie")) {
                    bipChangeSens = ConfigStore.getBoolean("bip_chgt_sens", false);
                    bipChangeVoie = ConfigStore.getBoolean("bip_chgt_voie", false);
                    if ((bipChangeSens || bipChangeVoie) && mAudioTrack == null) {
                        initSound();
                    }
                }else if(key.equals("log_kml")) {
                    // The log_kml key is acted on only while logging is off; turning it on then
                    // opens a new file.
                    if(!logKml) {
                        logKml = ConfigStore.getBoolean("log_kml", false);
                        if(logKml) {
                            openKmlLog();
                        }else {
                            closeKmlLog();
                        }
                    }
                }
            }
        });
        // Read after the try block so truncateRadioNumber has a value even when module setup
        // failed.
        infraType = ConfigStore.getStoredString("type_infra", "");
        return true;
    }

    /**
     * Creates a new trace file named by date plus the milliseconds elapsed in the current UTC day;
     * for example a start at 00:01:00.000 UTC gives "..._60000.kml". The header opens the
     * coordinates element and leaves it open for writeKmlPosition; closeKmlLog ends it.
     */
    private void openKmlLog() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");

        File dossier = new File(AppConfig.appDirectory + "/kml/");
        if (!dossier.exists()) {
            dossier.mkdirs();
        }

        File fichier = new File(AppConfig.appDirectory + "/kml/" + sdf.format(new Date()) + "_" + System.currentTimeMillis() % 86400000 + ".kml");
        // An existing file of the same name is deleted, so each run starts a fresh trace.
        if (fichier.exists()) {
            fichier.delete();
        }

        try {
            fichier.createNewFile();
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fichier), "UTF-8"));
            writeKmlLine("<?xml version='1.0' encoding='UTF-8'?>");
            writeKmlLine("<kml xmlns='http://earth.google.com/kml/2.1'>");
            writeKmlLine("<Document>");
            writeKmlLine("<name>Line_King</name>");
            // Style de la ligne			
            writeKmlLine("<StyleMap id=\"msn_ylw-pushpin\">");
            writeKmlLine("<Pair>");
            writeKmlLine("<key>normal</key>");
            writeKmlLine("<styleUrl>#sn_ylw-pushpin</styleUrl>");
            writeKmlLine("</Pair>");
            writeKmlLine("<Pair>");
            writeKmlLine("<key>highlight</key>");
            writeKmlLine("<styleUrl>#sh_ylw-pushpin</styleUrl>");
            writeKmlLine("</Pair>");
            writeKmlLine("</StyleMap>");

            writeKmlLine("<Style id=\"sn_ylw-pushpin\">");
            writeKmlLine("<IconStyle>");
            writeKmlLine("<scale>1.1</scale>");
            writeKmlLine("<Icon>");
            writeKmlLine("<href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href>");
            writeKmlLine("</Icon>");
            writeKmlLine("<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>");
            writeKmlLine("</IconStyle>");
            writeKmlLine("<LineStyle>");
            writeKmlLine("<color>ff00aa00</color>");
            writeKmlLine("<width>2</width>");
            writeKmlLine("</LineStyle>");
            writeKmlLine("</Style>");
            writeKmlLine("<Style id=\"s_ylw-pushpin\">");
            writeKmlLine("<IconStyle>");
            writeKmlLine("<scale>1.3</scale>");
            writeKmlLine("<Icon>");
            writeKmlLine("<href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href>");
            writeKmlLine("</Icon>");
            writeKmlLine("<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>");
            writeKmlLine("</IconStyle>");
            writeKmlLine("<LineStyle>");
            writeKmlLine("<color>ff00aa00</color>");
            writeKmlLine("<width>2</width>");
            writeKmlLine("</LineStyle>");
            writeKmlLine("</Style>");

            writeKmlLine("<Placemark>");
            writeKmlLine("<name>Trajet_03/02/2016</name>");
            writeKmlLine("<styleUrl>#msn_ylw-pushpin</styleUrl>");
            writeKmlLine("<LineString>");
            writeKmlLine("<tessellate>1</tessellate>");
            writeKmlLine("<coordinates>");
            // Flushing puts the header on disk at once, so the file is readable even if the module
            // stops abruptly.
            bw.flush();
        } catch (final FileNotFoundException | UnsupportedEncodingException ex) {
            GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), ex, "", logCode);
        } catch (final IOException ex) {
            GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), ex, "", logCode);
        }

    }
	
	/**
	 * Keeps the last digits characters of the id. Example: with the default 7, "12345678" gives
	 * "2345678"; with 6 and infra "tetra" only 4 are kept, so "123456" gives "3456". Shorter ids,
	 * including an empty one, are returned unchanged.
	 */
	private String truncateRadioNumber(String raw) {
		final int digits = (digitCount == 6 && (infraType.equals("tetra"))) ? 4 : digitCount;
		return (raw.length() > digits) ? raw.substring(raw.length() - digits, raw.length()) : raw;
	}

    /**
     * Keeps call shortcuts (type 5) marked as menu entries and sorts them by key with
     * NumberComparator; raccourcis must already be loaded.
     */
    private List<ShortcutItem> getSortedItems() {
	    List<ShortcutItem> triees = new ArrayList<>();
	    for (ShortcutRow r : raccourcis) {
            if (r.getType() == 5 && ((ShortcutItem) r).isMenu()) {
				triees.add((ShortcutItem) r);
			}
        }
	    Collections.sort(triees, new Comparator<ShortcutItem>() {
            @Override
            public int compare(ShortcutItem o1, ShortcutItem o2) {
                return NumberComparator.compare(o1.getKey(), o2.getKey());
            }
        });
        return triees;
    }

    private boolean isRadioActive() {
        return radioActive;
    }

    /**
     * Keyboard rows are indexed by their key so the GUI can find the row for a pressed extra key.
     */
    private void indexExtraKeys() {
        for (ShortcutRow e : raccourcis) {
            if(e.isKeyboard()) {
                extraKeysByRaccourci.put(e.getKey(), e);
            }
        }
    }

    /**
     * Only tile rows for which TileFactory returns a tile are kept, and the result is sorted by
     * tile key so the order does not depend on the file.
     */
    private void buildTuiles() {
        tuiles.clear();
        for (ShortcutRow e : raccourcis) {
            if (e.isTile()) {
                ModuleTile m = TileFactory.create(e);
                if (m != null) {
                    tuiles.add(m);
                }
            }
        }
        Collections.sort(tuiles, new Comparator<ModuleTile>() {
            @Override
            public int compare(ModuleTile o1, ModuleTile o2) {
                return NumberComparator.compare(o1.getTileData().getKey(),
                        o2.getTileData().getKey());
            }
        });
    }

    /**
     * A new tone starts only when no BipThread is running, so a change that happens during a tone
     * plays nothing.
     */
    private void playBipSens() {
        if (soundThread == null || !soundThread.isAlive()) {
            soundThread = new BipThread();
            soundThread.start();
        }
    }

    private void playBipVoie() {
        if (soundThread == null || !soundThread.isAlive()) {
            soundThread = new BipThread();
            soundThread.start();
        }
    }

    /**
     * The ISSI is parsed to a number, and -1 from a null contact or an unparseable value sends
     * nothing. The id is reduced to its last seven digits, for example 123456789 gives 3456789,
     * before it is converted and sent.
     */
    private void playGroupBip(Contact c) {
        long id = c != null ? CommonUtils.parseLongOrDefault(c.getIssi(), -1) : -1;
        if (id > -1) {
            short[] buffer = CommonUtils.longToShortArray(id % 10000000, true, 3);
            dataManager.sendOrQueue(null, MessageType.NOTIF_GROUPE_RADIO, buffer);
        }
    }

    private void callGroup(String gssi, String type) {
        // A number that does not parse falls back to the group currently selected in jalnevia. A
        // parsed number is rebuilt from its int value, so "0123" is dialled as "123".
        int gssiTmp = CommonUtils.parseIntOrDefault(gssi, -1);
        String num;
        if (gssiTmp == -1) {
            num = jalneviaManager.getStatus();
        } else {
            num = gssiTmp + "";
        }
        // Any type other than "asg" or "indiv" ends here without starting a call.
        if ("asg".equals(type)) {
            appelManager.startAsg(num);
        } else if ("indiv".equals(type)) {
            appelManager.startIndividualCall(num);
        }
    }

    /**
     * The key id and press type of the transferred key are passed on to the call handler.
     */
    private void forwardLink(ColoredKeyShortcut item) {
        appelManager.acknowledgeCall(item.getKeyId(), item.getPressType());
    }

    /**
     * Call shortcuts are dialled with their own ISSI and call type through callGroup.
     */
    private void handleRaccourciLink(ShortcutItem shortcut) {
		callGroup(shortcut.getIssi(), shortcut.getCallType());
    }

    /**
     * Points with a zero latitude or longitude are skipped. Values are written with five decimals
     * and commas turned into dots for decimal-comma locales, longitude first as KML requires; for
     * example longitude 2.35 and latitude 48.85 give "2.35000,48.85000,0 ". Each point is flushed
     * at once.
     */
    private void writeKmlPosition(GeolocData pos) {
        if (pos.getLongitude() != 0 && pos.getLatitude() != 0) { // suppression des positions nulles
            try {
                bw.append(String.format("%1$02.5f", pos.getLongitude()).replace(",", ".") + "," + String.format("%1$02.5f", pos.getLatitude()).replace(",", ".") + ",0 ");
                bw.flush();
            } catch (final IOException ex) {
                GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), ex, "", logCode);
            }
        } else {
            GlobalLogger.logWithCode(LogLevel.warn, "Log KML : position nulle ignorée", logCode);
        }
    }

    /**
     * Every header and footer line passes through here; it needs bw to be open.
     */
    private void writeKmlLine(String line) throws IOException {
        bw.append(line);
        bw.newLine();
    }

    /**
     * Entries that are not multi-select are always kept; multi-select entries are kept only when
     * isInZone matches the current position.
     */
    private List<ShortcutConfig> filterFromFolder(GroupShortcut configs) {
		List<ShortcutConfig> list = new LinkedList<>();
		for (ShortcutConfig c : configs.getItems()) {
			if (c.isMultiSelect()) {
                if (isInZone(c)) {
                    list.add(c);
				}
			} else {
				list.add(c);
			}
		}
		return list;
	}

    /**
     * True only when a position is known, its road number equals the config's start index, the
     * config's end index is -1 or equals the mapped sens, and the position's PR lies between the
     * two PKs computed with -maxSize and +maxSize, bounds included.
     */
    private boolean isInZone(ShortcutConfig config) {
		boolean inZone = false;
		if (position != null) {
			int sens = AppConfig.mapStatusCode(position.getSens());
			if (position.getNumAuto().intValue() == config.getStartIndex()) {
				if (config.getEndIndex() == -1 || (config.getEndIndex() == sens)) {
					Integer[] start = pkManager.computePk(config.getStartIndex(), 1, config.getItems(), -config.getMaxSize());
					Integer[] end = pkManager.computePk(config.getStartIndex(), 1, config.getItems(), config.getMaxSize());
					if (PkConverter.comparePk(position.getPrPair(), start) >= 0) {
						if (PkConverter.comparePk(position.getPrPair(), end) <= 0) {
							inZone = true;
						}
					}
				}
			}
		}
		return inZone;
	}

    /**
     * Plays one tone: play, write the 0.1 s buffer, sleep 200 ms so the tone can finish, then
     * stop; an interrupt only shortens the wait.
     */
    private class BipThread extends Thread {
        private final int sleepMs = 100 * 2;
        private final int repeat = 1;

        public BipThread() {
            setName("SoundThreadTechnicien");
        }

        @Override
        public void run() {
            // On joue
            mAudioTrack.play();

            // On écrit
            mAudioTrack.write(soundBuffer, 0, soundLength);

            // attente pendant la lecture du son
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {

            }

            // On arrête le son
            mAudioTrack.stop();
        }
    }

    /**
     * Ends the coordinates line and closes the open elements to finish the document; a null writer
     * is caught with the other errors and logged.
     */
    private void closeKmlLog() {
        try {
            bw.newLine();
            writeKmlLine("</coordinates>");
            writeKmlLine("</LineString>");
            writeKmlLine("</Placemark>");
            writeKmlLine("</Document>");
            writeKmlLine("</kml>");
            bw.flush();
            bw.close();
        } catch (final FileNotFoundException | UnsupportedEncodingException ex) {
            GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), ex, "", logCode);
        } catch (final IOException | NullPointerException ex) {
            GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), ex, "", logCode);
        }
    }

    /**
     * Event codes are sent to the code-event module with a notification; configs that need
     * confirmation go through a dialog; call shortcuts are dialled directly.
     */
    private void handleAction(final TextWrapper item, final Activity activity) {
        if (item instanceof SimpleSortedEntry) {
            SimpleSortedEntry info = (SimpleSortedEntry) item;
            codeEventCalc.setGeolocMode(info.getKey());
            notifyEvent("EVT_CKA_SHOW_NOTIFY" , "EVT_CKA_SHOW_NOTIFY_PARAM_DUREE", 0,
                    "EVT_CKA_SHOW_NOTIFY_PARAM_VALUE", "Envoi du code d'évènement \n" + info.toString());
        } else if (item instanceof ShortcutConfig) {
            final ShortcutConfig io = (ShortcutConfig) item;
            if (io.isEnabled()) {
                ConfirmDialog runnable = new ConfirmDialog();
                runnable.activity = activity;
                runnable.item = io;
                // The dialog must be built on the activity's UI thread, so the item and activity
                // are set on the runnable before it is posted.
                activity.runOnUiThread(runnable);
            } else {
                showNotification(io);
            }
        } else if (item instanceof ShortcutItem) {
            handleRaccourciLink((ShortcutItem) item);
        }
	}

    /**
     * Holds the activity and item for the posted dialog; only "Oui" sends the item through
     * showNotification, and "non" just closes it.
     */
    private class ConfirmDialog implements Runnable {
        private Activity activity;
        private ShortcutConfig item;

        @Override
        public void run() {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
            builder2.setTitle("Validation");
            builder2.setMessage("Confirmer cette action?");
            builder2.setPositiveButton("Oui",
                    new DialogInterface.OnClickListener() { //Tronçon des Boutons OUI et NON
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            showNotification(item);
                        }
                    });
            builder2.setNegativeButton("non",
                    null);

            builder2.show();
        }
    }
}
