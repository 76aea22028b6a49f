package app.jalnevia;

/**
 * Constantes des messages échangés avec la radio KAP4 : noms de commandes,
 * d'acquittements et de champs des trames.
 */
public class RadioMessages {

    /* Locuteur et fin de communication */
    /** Fin de prise de parole du locuteur. */
    public static String speakerOff = "LOCUTEUR_OFF";
    /** Fin de communication. */
    public static String endOfCom = "FIN_COM";
    /* Niveau de réception */
    public static String rssi = "RSSI";
    /**
     * Each acknowledgement name is "OK_" followed by the command it answers, e.g. RSSI is answered
     * by OK_RSSI.
     */
    public static String rssiAck = "OK_RSSI";
    /* Commandes du klaxon */
    public static String klaxonAck = "OK_KLAXON";
    public static String klaxonInfo = "INFO_KLAXON";
    /* Commandes relatives aux fonctions AIG */
    public static String aigAbsenceAckOk = "OK_AIG_ABSENCE_ACK";
    /* Identifiant radio et connexion Asphalte */
    public static String idRadioQuery = "ID_RADIO?";
    /**
     * Connection-state notifications, not commands.
     */
    public static String asphalteConnected = "ASPHALTE_CONNECTE";
    public static String asphalteDisconnected = "ASPHALTE_DECONNECTE";

    // Commandes d'appel et d'acquittement d'appel
    public static String callAck = "ACK_APPEL";
    public static String callStart = "DEBUT_APPEL";
    public static String callRejectAck = "OK_REJET_APPEL";
    public static String callRequestAck = "OK_DEMANDE_APPEL";

    // Noms de champ des trames
    public static String version = "Version";
    /**
     * Frame field names are looked up case-sensitively by RadioFrame.getParam.
     */
    public static String zone = "Zone";
    public static String radioId = "ID_Radio";
    public static String volume = "Vol";
    public static String sourceId = "ID_Src";
    public static String destId = "ID_Dest";
    public static String type = "Type";
    public static String speaker = "Locuteur";
    public static String fieldKey = "champ";
    public static String idKey = "Id";
    public static String ackValue = "Ack_value";
    public static String ackInfo = "Ack_info";

    public static String echoKing = "ECHO_KING";

    public static String aig = "AIG";
    /**
     * Query commands end with '?'.
     */
    public static String versionQuery = "VERSION?";
    public static String alive = "ALV";
    public static String reset = "RESET";
    public static String state = "Etat";
    public static String volumeQuery = "VOLUME?";
    /**
     * Value of the "Etat" field that marks the klaxon as on in INFO_KLAXON.
     */
    public static String active = "Actif";
    public static String volumeSet = "VOLUME";
    /**
     * Value of "Ack_value" that RadioController treats as a positive acknowledgement. Any other
     * value counts as negative.
     */
    public static String ok = "OK";
    public static String maxVolume = "MAX_VOLUME";
    public static String connectionStateQuery = "ETAT_CONNEXION?";
    public static String rssiQuery = "RSSI?";
    public static String enableKlaxon = "ENABLE_KLAXON";
    public static String disableKlaxon = "DISABLE_KLAXON";
    public static String aigAbsenceAckCmd = "AIG_ABSENCE_ACK";
    public static String idRadioAck = "OK_ID_RADIO";
    public static String idRadioCmd = "ID_RADIO";
    public static String callRequest = "DEMANDE_APPEL";
    public static String callReject = "REJET_APPEL";

    // Acquittements / informations relatifs à l'echo king et à la version
    public static String echoKingAck = "OK_ECHO_KING";
    public static String versionAck = "OK_VERSION";
    public static String versionInfo = "INFO_VERSION";

    // Connexion / état du portatif
    public static String portableConnect = "CONNEXION_PORTATIF";
    public static String portableConnected = "PORTATIF_CONNECTE";
    public static String portableDisconnected = "PORTATIF_DECONNECTE";
    // Acquittements des réglages de volume et d'état de connexion
    public static String volumeAck = "OK_VOLUME";
    public static String maxVolumeAck = "OK_MAX_VOLUME";
    public static String volumeInfo = "INFO_VOLUME";
    public static String connectionStateAck = "OK_ETAT_CONNEXION";
    public static String speakerOn = "LOCUTEUR_ON";

    /**
     * Libellé d'un code de fin d'appel.
     * Codes connus : 0 = fin de communication, 1 = non joignable ; sinon chaîne vide.
     */
    public static String describeStatus(int status) {
        // RadioController only calls this with 0.
        switch (status) {
            case 0:
                return "Fin de com";
            case 1:
                return "Non joignable";
            default:
                return "";
        }
    }
}
