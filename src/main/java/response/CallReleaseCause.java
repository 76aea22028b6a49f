package response;

/**
 * Codes des réponses de la radio.
 */
public class CallReleaseCause
{
    /** GpsReport: période d'une demande ponctuelle */
    public static final int codeFour = 0;
    /** GpsReport: mode de localisation actif */
    public static final int codeFive = 1;
    /** GpsReport: aucune trame disponible */
    public static final int codeSix = 0;
}
