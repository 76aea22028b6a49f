/*
 * Holds one GPS sample (date, time, position, confidence radius, speed and heading) as plain ints
 * for the native direction calculation. Calcul_sens sets only vitesse and cap, so the other fields
 * keep the zeros set by the constructor.
 */
package calcul.sens;

public class Info_Gps {

    public int jour;										  // Jour
    public int mois;									// Mois
    public int annee;				   			  // Année
    public int heure;									// Heure
    public int minute;							// Minute
    public int seconde;											// Seconde
    public int latitude;									// Latitude
    public int longitude;								   // Longitude
    public int radius;												// Rayon de confiance
    public int vitesse;											  // Vitesse Gps
    public int cap;                               // Cap Gps

    public Info_Gps ()
    {
        jour = 0;
        mois = 0;
        annee = 0;
        heure = 0 ;
        minute = 0;
        seconde = 0;
        latitude = 0;
        longitude = 0;
        radius = 0;
        vitesse = 0;
        cap = 0;
    }

    /**
     * Lists every field in declaration order, for logging.
     */
    @Override
    public String toString() {
        return "Info_Gps{" +
                "jour=" + jour +
                ", mois=" + mois +
                ", annee=" + annee +
                ", heure=" + heure +
                ", minute=" + minute +
                ", seconde=" + seconde +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", radius=" + radius +
                ", vitesse=" + vitesse +
                ", cap=" + cap +
                '}';
    }
};
