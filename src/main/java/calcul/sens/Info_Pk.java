/*
 * Carries the road-position inputs for the native direction calculation, refilled field by field
 * from a RouteConversion before each call.
 */
package calcul.sens;

public class Info_Pk {

    public int pk_km; // numero de km
    public int pk_metres; // position dans le segment en m
    public int pk_route;// Numéro de la route
    public int pk_cap_vecteur;
    public int hors_trace;
    public float pk_ecart;

    /**
     * Filled from the position's getThresholdX, Y and Z; toString leaves these three lengths out.
     */
    public int longueur;
    public int longueur_pk_moins_1;
    public int longueur_pk_plus_1;

    @Override
    public String toString() {
        return "Info_Pk{" +
                "pk_km=" + pk_km +
                ", pk_metres=" + pk_metres +
                ", pk_route=" + pk_route +
                ", pk_cap_vecteur=" + pk_cap_vecteur +
                ", hors_trace=" + hors_trace +
                ", pk_ecart=" + pk_ecart +
                '}';
    }
};
