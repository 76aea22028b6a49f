package app.radio;

/**
* <p>Description : Informations sur le GPS</p>
*/
public class GpsKeys
{

    /** Clé pour connaitre l'état du gps (activé ou non)*/
    public static String gpsActivatedKey= "GPS_ACTIVATED";
    /** Nombre de satellites en vue */
    public static String nbSatInVueKey="NB_SAT_IN_VUE"; // nombre de satellites en vue par le gps
    /** Nombre de satellites en fix */
    public static String nbSatInFixKey="NB_SAT_IN_FIX"; // nombre de satellites en fix par le gps
}
