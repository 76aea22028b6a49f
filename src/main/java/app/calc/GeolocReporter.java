package app.calc;

import android.widget.Toast;

import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.config.AppConfig;
import app.config3.ConfigListener;
import app.config3.ConfigStore;
import app.module.Module;
import app.log.LogListener.LogLevel;
import app.tracker.GeolocData;
import geolocation.algo.DataGenerator;
import messaging.TransmitManager;
import request.SendRequest;
import status.InscriptionState;
import status.SaveMode;

import java.util.HashMap;
import java.util.Map;

/**
 * Construit les données de géolocalisation et les transmet au gestionnaire d'envoi
 */
public class GeolocReporter extends Module implements ConfigListener {
    //Référence vers le gestionnaire de pk
    private PositionTracker pkTracker;
    //Référence vers le gestionnaire d'envoi
    private TransmitManager sender;
    //Generateur
    private final DataGenerator buffer = new DataGenerator(12);

    private int previousPk = 0;
    private int pkDelta = 0;
    private String vehicleCode;
    /**
     * Volatile so that a value written in onEvent is visible to whichever thread later calls
     * sendData or storeRecord.
     */
    private volatile int rssi = -113;
    private String radioId = "";

    private boolean enabled = false;
    private boolean gpsLost = false;
    private boolean inputState = false;

    /**
     * Builds the common parameter map for one position. Speed and heading are forced to zero
     * without a fix. The GEOLOC_* keys are present only when the position is usable.
     */
    private Map<String, Object> buildParams(GeolocData geoloc, int champ) {
        Map<String, Object> params = new HashMap<>();
        params.put("GPS_PARAM_GPS_OK", geoloc.isGpsOk());
        params.put("GPS_PARAM_HORODATE", geoloc.getDate());
        params.put("GPS_PARAM_LATITUDE", geoloc.getLatitude());
        params.put("GPS_PARAM_LONGITUDE", geoloc.getLongitude());
        params.put("GPS_PARAM_HDOP", geoloc.getAccuracy());
        Integer heading = 0;
        if (geoloc.hasFix()) {
            params.put("GPS_PARAM_SPEED", (double) geoloc.getSpeedValue());
            heading = geoloc.getHeading();
        }
        else {
            params.put("GPS_PARAM_SPEED", 0.0);
        }
        params.put("GPS_PARAM_CAP", heading);
        //Si on a une position exploitable, on paramètre le PK
        if (geoloc.isPositionOk()) {
            Integer[] pk = geoloc.getPrPair();
            params.put("GEOLOC_PARAM_CONVERSION_OK", true);
            params.put("GEOLOC_PARAM_ROUTE", geoloc.getTrafficIndex());
            params.put("GEOLOC_PARAM_PK_KM", pk[0]);
            params.put("GEOLOC_PARAM_PK_M", pk[1]);
            params.put("GEOLOC_PARAM_SENS", geoloc.getSens());
            params.put("GEOLOC_PARAM_ECART", geoloc.getDistanceRounded());
            // Carries the pkDelta computed by the last position event, not a value from this
            // geoloc.
            params.put("GEOLOC_PARAM_DISTANCE", pkDelta);
        }
        //On envoie la valeur du rssi
        params.put("RADIO_PARAM_CHAMP", (double) champ);
        params.put("TERMINAL_PARAM_IDENTIFIANT", vehicleCode);
        //Si on annonce le message suite à une perte de gps, on fixe le paramètre
        if (gpsLost) {
            params.put("ALGO_CREATION_DISTANCE_GENERATION", 100);
        }
        return params;
    }

    private void sendRadioError() {
        notifyEvent("EVT_GGEO_INFO_RADIO", "EVT_GGEO_INFO_RADIO_PARAM_NO_RADIO", radioId);
    }

    /**
     * Resends the current position as a secured, deferred recording. It is reached only when an
     * unsecured message is lost without acknowledgement. Nothing is sent while the traffic index
     * is -1.
     */
    private void storeRecord() {
        GeolocData geoloc = pkTracker.getGeolocation();
        //On créé une donnée d'enregistrement que si on a un trafic index
        if (geoloc.getTrafficIndex() > -1) {
            GlobalLogger.logWithCode(LogLevel.debug, "Creation d'une donnée d'enregistrement", logCode);
            Map<String, Object> params = buildParams(geoloc, rssi);
            params.put("AC_PARAM_FORCE_SECURED", true);
            params.put("DF_PARAM_TYPE_ENVOI", SaveMode.DIFFERE);
            params.put("DF_PARAM_TYPE_DATA", InscriptionState.ENREGISTREMENT);
            sender.sendRaw(params, true);
        }
    }

    /**
     * On envoie les différentes données au serveur via le gestionnaire d'envoi
     * Il y a potentiellement plusieurs données générées à partir de la position
     *
     * @param geoloc     La position à envoyer
     * @param eventCode le code evenement à envoyer le cas échéant
     */
    private synchronized void sendData(GeolocData geoloc, Integer eventCode) {
        // On envoie des données que s'il y a un trafic index
        if (geoloc.getTrafficIndex() > -1) {
            Map<String, Object> params = buildParams(geoloc, rssi);
            // These keys go into the generator's input. The map is then cleared and rebuilt for
            // each generated request.
            if (eventCode != null) {
                params.put("PARAM_CODE_EVENEMENT", eventCode);
                params.put("AC_PARAM_FORCE_SECURED", true);
            }
            // One position can yield several requests, and each is sent separately.
            for (SendRequest rq : buffer.generate(params, vehicleCode)) {
                params.clear();
                //On ajoute les params d'envoi de données
                params.putAll(rq.getGeoloc());
                boolean secured = true;
                //On vérifie que la radio est disponible ou que la donnée n'est pas en mode Temps réel avant d'envoyer
                if (sender.isTransportActive(2, 1) || !rq.getSendType().equals(SaveMode.TEMPS_REEL)) {
                    params.put("DF_PARAM_TYPE_ENVOI", rq.getSendType());
                    params.put("DF_PARAM_TYPE_DATA", rq.getParams().get("ACC_PARAM_TYPE_DATA"));
                    //Seule une requête en différé reste sécurisée
                    if (rq.getSendType() != SaveMode.DIFFERE) {
                        secured = false;
                    }
                }
                else {
                    // Si la radio n'est pas là, on créé une données d'enregistrement à la place
                    GlobalLogger.logWithCode(LogLevel.debug, "Pas de connexion avec la radio, changement de la donnée temps réelle en donnée enregistrement", logCode);
                    params.put("AC_PARAM_FORCE_SECURED", true);
                    params.put("DF_PARAM_TYPE_ENVOI", SaveMode.DIFFERE);
                    params.put("DF_PARAM_TYPE_DATA", InscriptionState.ENREGISTREMENT);
                }
                //On transmet l'état de la qdb
                params.put("ETAT_ENTREE_QDB", inputState);
                //On ajoute les params d'inscription ou autre
                params.putAll(rq.getParams());
                //On créé la requete d'envoi
                sender.sendRaw(params, secured);
            }
        }
    }

    @Override
    public void onEvent(Object sender, String event, Map<String, Object> params) {
        // The parameter shadows the field, so the manager is compared through this.sender.
        if (sender == this.pkTracker) {
            // On directionne vers le traitement en fonction du descripteur d'évenement et de l'expéditeur
            if ("GPK_NEW_POSITION".equalsIgnoreCase(event)) {
                //Nouvelle position fixée par le gestionnaire de PK
                if (enabled) {
                    GeolocData geoloc = pkTracker.getGeolocation();
                    // While GPS is valid the reference is reset and pkDelta keeps its last value.
                    // Only a usable position without GPS recomputes it. Example: reference 0 after
                    // the loss, quality 350 gives delta 350; a next quality of 500 gives delta
                    // 150.
                    if (geoloc.isGpsOk()) {
                        //Tant que le GPS est valide, on remet la référence à zéro
                        previousPk = 0;
                    } else if (geoloc.isPositionOk()) {
                        //Recalcul de la distance par rapport à la précédente prise de position
                        this.pkDelta = geoloc.getQuality() - previousPk;
                        previousPk = geoloc.getQuality();
                    }
                    sendData(geoloc, null);
                }
            } else if (event.equals("EVT_GPK_CHANGE_GPS_STATUS")) {
                // gestion du changement d'état du gps venant du pk tracker
                if (!enabled) {
                    // GPS status changes are ignored while disabled, so no loss or return code is
                    // sent. OBD changes below are not gated.
                    return;
                }
                gpsLost = (Boolean) params.get("EVT_GPK_CHANGE_GPS_STATUS_PARAM_GPSNOK");
                //Selon l'état on définit le code à envoyer
                //On log l'action (perte ou retour)
                GlobalLogger.logWithCode(LogLevel.info, (gpsLost ? "Perte " : "Retour ") + "du GPS, envoi d'un code d'activité", this.logCode);
                // 1229 on loss, 1230 on return.
                int gpsCode = gpsLost ? 1229 : 1230;
                sendActivityCode(gpsCode);
            } else if (event.equals("OBD_DIALOGUE_CONNEXION_STATE_CHANGE")) {
                // Gestion du changement d'état de connexion de l'obd
                String state = (String)params.get("PARAM_EVT_OBD_CONNEXION_STATE_CHANGE_VALUE");
                // The state string must be present; any value other than "CONNECTED" counts as a
                // loss (1221).
                boolean connect = state.equals("CONNECTED");
                //On log l'action (perte ou retour)
                GlobalLogger.logWithCode(LogLevel.info, (connect ? "Retour " : "Perte ") + "du dialogue OBD, envoi d'un code d'activité", this.logCode);
                int obdCode = connect ? 1222 : 1221;
                sendActivityCode(obdCode);
            }
        } else if (sender == this.sender) {
            //Transfert des évènements remontés directement par les modules
            switch (event) {
                case "GET_CONNEXION_CHANGE":
                    notifyEvent("CSG_CONNEXION_CHANGE", "CSG_CONNEXION_CHANGE_PARAM_TYPE_CONNEXION", params.get("GET_CONNEXION_CHANGE_PARAM_TYPE_CONNEXION"), "EVT_CSG_CONNEXION_CHANGE_PARAM_STATE", params.get("GET_CONNEXION_CHANGE_PARAM_STATE"));
                    break;
                case "IGE_PILE_SIZE_CHANGE":
                    notifyEvent(event, params);
                    break;
                case "EVT_GEN_INSCRIPTION_SERVEUR":
                    // The radio id is stored before the notification, which reads it.
                    radioId = (String) params.get("EVT_GEN_INSCRIPTION_SERVEUR_PARAM_ID_RADIO");
                    sendRadioError();
                    break;
                case "GET_RSSI_INFO":
                    // Unboxing: the RSSI parameter must be present as an Integer.
                    rssi = (Integer) params.get("GET_RSSI_INFO_PARAM_RSSI");
                    break;
                case "EVT_IGE_DATA_LOST":
                    String type = (String) params.get("EVT_IGE_DATA_LOST_PARAM_TYPE");
                    String cause = (String) params.get("EVT_IGE_DATA_LOST_PARAM_CAUSE");
                    // Only an unsecured message lost for lack of acknowledgement is re-recorded.
                    if (type.equals("VALUE_UNSECURED") && cause.equals("NOACK")) {
                        storeRecord();
                    }
                default:
            }
        }
    }

    @Override
    protected void onTick() {
    }

    @Override
    protected void onCommand(Command message) {
    }

    /**
     * Active ou désactive l'envoi des positions
     */
    public void setEnabled(boolean isEnable) {
        this.enabled = isEnable;
    }

    /**
     * Transmet au gestionnaire d'envoi une demande sur la pile du port donné
     *
     * @param port    Port radio utilisé
     * @param release option transmise au gestionnaire d'envoi
     */
    public void sendRadioCommand(int port, boolean release) {
        sender.clearPile(port, release);
    }

    /**
     * Envoie un code d'activité avec la dernière position connue
     */
    public void sendActivityCode(int code) {
        //Si le pktracker est en place, on envoie les données
        if (pkTracker != null && pkTracker.getGeolocation() != null) {
            // Sends with the last known position even when its GPS is not OK. The traffic-index
            // check in sendData still applies.
            sendData(pkTracker.getGeolocation(), code);
        } else {
            //Sinon on ignore l'envoi de toutes données
            GlobalLogger.logWithCode(LogLevel.warn, "Envoi du code d'activité " + code + " impossible. Pas de geoloc disponible", this.logCode);
        }
    }

    public String getRadioId() {
        return radioId;
    }

    /**
     * Méthode permettant d'interroger de manière synchrone la taille de la pile
     *
     * @param release option transmise au gestionnaire d'envoi
     * @return le nombre de données à envoyer
     */
    public int getRadioStatus(boolean release) {
        return sender.pileSize(2, release);
    }


    public void showUnavailable() {
        Toast.makeText(this.context, "Fonction non disponible", Toast.LENGTH_SHORT).show();
    }

    public void flushRadio() {
        sender.refresh();
    }

    public void setInputState(boolean isOn) {
        this.inputState = isOn;
    }

    @Override
    public void onChanged(String key) {
        if ("CODE_VEHICULE".equalsIgnoreCase(key)) {
            this.vehicleCode = ConfigStore.getString("CODE_VEHICULE", "");
        }
    }

    @Override
    protected void onStop() {
        ConfigStore.unregisterListener(this.context, this);
    }

    @Override
    protected boolean onStart() {
         //On ajoute les canaux spécifiques
        AppConfig.addChannel("gestiongeoloc");
        // Read once at start; onChanged keeps it current afterwards, since the listener is
        // registered right after.
        vehicleCode = ConfigStore.getString("CODE_VEHICULE", "");
        ConfigStore.registerListener(context, this);
        // Both modules must be assigned before their listeners are added, because onEvent compares
        // senders against these fields.
        pkTracker = (PositionTracker) getModule("gestionpk");
        pkTracker.addListener(this);
        sender = (TransmitManager)getModule("gestionenvoi");
        sender.addListener(this);
        return true;
    }

}
