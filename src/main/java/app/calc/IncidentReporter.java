package app.calc;

import app.accessory.SmsController;
import app.cache2.Command;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.module.Module;
import services.ServiceLocator;
import app.log.LogListener.LogLevel;
import app.tracker.GeolocData;
import fr.evvolia.king.AppLogger;
import fr.evvolia.king.R;

import java.text.SimpleDateFormat;
import java.util.Map;

public class IncidentReporter extends Module {
    //Liste des types d'actions
    private final String incidentType = "incident";
    private final String callType = "appel";
    private final String smsType = "send_sms";
    private final String geoReplyType = "REP_GET_GEO";
    private final String smsCommandType = "CMD_SMS_TYPE";
    private final int typePosition = 0;
    private final int typeSos = 1;
    /**
     * Set only by the SOS path. It lets a single acknowledgement trigger the call and makes
     * acknowledgements of plain position SMS be ignored.
     */
    private boolean awaitingSmsAck = false;

    private SmsController gsm;
    private PositionTracker pkTracker;

    /**
     * Appel le numéro de téléphone de destination enregistré en préférence
     */
    private void callDestination() {
        // readPref returns "" for a missing key, so an unset number skips the action.
        String numDest = readPref("appel_numero_dest");
        //On appel que si on a un numéro de destination
        if (!numDest.equals("")) {
            gsm.call(numDest);
        }
    }

    private void requestIncident() {
        // The SOS SMS goes through a posted command, and the call follows after the SMS
        // acknowledgement arrives (see onEvent), or at once if no SMS could be queued.
        awaitingSmsAck = true;
        postCommand(new Command(smsType).putExtra(smsCommandType, typeSos));
    }

    /**
     * Envoie d'un SMS de position
     */
    private void sendSmsReport(int sendType) {
        GeolocData geoloc = pkTracker.getGeolocation();
        String numDest = readPref("incident_sms_numero_dest");
        String message = "";
        boolean queued = false;
        //On envoie un sms que si on a un numéro de destination
        if (!numDest.equals("")) {
            if (geoloc != null && geoloc.isGpsOk()) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                //On génère le message en fonction du type d'envoi
                String user = ConfigStore.getStoredString("username", "");
                // An unknown send type leaves the header empty and the rest of the message is
                // still built.
                message = sendType == typeSos ? "SOS" : sendType == typePosition ? "POSITION" : message;
                // Coordinates use five decimals, for example 48.85661.
                message = String.format(message + "\nHorodate: %1$s \nLatitude: %2$02.5f \nLongitude: %3$02.5f \nUtilisateur: %4$s",
                        dateFormat.format(geoloc.getDateFormatted()),
                        geoloc.getLatitude(),
                        geoloc.getLongitude(),
                        user);
                //On ajoute les info de pk
                Integer[] pk = geoloc.getPrPair();
                // The PR line needs both values. Example: pk {12, 45} prints "Pr: 12+045".
                if (pk.length > 1) {
                    String pri = "\nAutoroute: %1$s\nSens: %2$s \nPr: %3$01d+%4$03d \nEcartTPC: %5$01d";
                    message += String.format(pri, geoloc.getAutoroute(), geoloc.getSensLabel(), pk[0], pk[1], geoloc.getDistanceRounded());
                }
                gsm.queueSms(numDest, message, null);
                queued = true;
                try {
                    // Holds the calling thread for one second after queueing. An interruption is
                    // swallowed.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            else {
                // Without a GPS-valid position no SMS is sent; the user is notified instead.
                notifyUser(R.string.incident_notif_pas_geoloc);
            }
        }
        if (!queued && sendType == typeSos && awaitingSmsAck) {
            awaitingSmsAck = false;
            postCommand(new Command(callType));
        }

    }

    public static String readPref(String key) {
        return ConfigStore.getStoredString(key, "");
    }

    private void notifyUser(int stringIdMessage) {
        notifyEvent("NOTIFICATION_RAPPORT", "NOTIFICATION_RAPPORT_ID_TEXT", stringIdMessage);
    }

    @Override
    public void onEvent(Object sender, String event, Map<String, Object> params) {
        if (sender == this.gsm) {
            if (event.equalsIgnoreCase("GSM_ACK")) {
                String ack = (String) params.get("GSM_PARAM_ACK");
                AppLogger.logInfoCode(LogLevel.debug, "SMS " + ack, this.logCode);
                //Dès que l'on a une réponse valide, on lance l'appel d'urgence
                if ((ack.equals("recu") || ack.equals("non_recu")) && awaitingSmsAck){
                    awaitingSmsAck = false;
                    postCommand(new Command(callType));
                }
            } else if (event.equalsIgnoreCase("GSM_SEND_STATE")) {
                // Only state 1 counts as sent; any other value is reported as a failure.
                boolean success = ((Integer) params.get("GSM_SEND_STATE_PARAM_STATE")) == 1;
                //On transmet l'état du sms à l'utilisateur
                notifyUser(success ? R.string.incident_notif_sms_envoye : R.string.incident_notif_sms_non_envoye);
            }
        }
    }

    @Override
    protected void onTick() {
    }

    @Override
    protected void onCommand(Command message) {
        if (message.matchesAction(callType)) {
            callDestination();
        } else if (message.matchesAction(incidentType)) {
            requestIncident();
        } else if (message.matchesAction(smsType)) {
            //On vérifie que l'intention est bien une demande de sms
            int type = (Integer)message.getExtra(smsCommandType);
            sendSmsReport(type);
        } else if (message.matchesAction(geoReplyType)) {
           // The position may be null if the PK manager has none yet.
           notifyEvent(geoReplyType, "REP_GET_GEO_PARAM_POSITION", pkTracker.getGeolocation());
        }
    }

    /**
     * Envoi d'un sms et appel
     */
    public void triggerIncident() {
        //On créé une commande incident et on la boucle pour la récupérer plus tard
        postCommand(new Command(incidentType));
    }

    /**
     * Envoi d'un SMS de position simple
     */
    public void triggerSmsPosition() {
        //On créé une commande d'envoi de sms et on la boucle pour la récupérer plus tard
        postCommand(new Command(smsType).putExtra(smsCommandType, typePosition));
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected boolean onStart() {
        this.logCode = 4;
        //On ajoute le canal géré par le service
        AppConfig.addChannel("gestionincident");
        //Démarrage du module de gestion des sms
        gsm = (SmsController)ServiceLocator.getInstance().getModule("gestiongsm");
        gsm.addListener(this);
        // Looked up without a listener; the position is only read on demand.
        pkTracker = (PositionTracker)ServiceLocator.getInstance().getModule("gestionpk");
        return true;
    }

}
