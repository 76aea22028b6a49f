/*
 * Receives the native direction calculation's results; Calcul_sens reads back only pk_sens and
 * pk_type_calc_sens and stores them on the position.
 */
package calcul.sens;

/*
** Informations concernant le sens vehicule et le type de sens
*/
public class Info_Sens {

    public int pk_sens;                            		// Sens du véhicule
    public int pk_sens_cap;                            	// Sens du véhicule déterminé à partir du cap
    public int pk_km_reference;                         	// Numero de KM de reference
    public int pk_metres_reference;                      	// Numero de PK de reference
    public int pk_route_reference;
    public int calc_sens;                     	// Méthode utilisée pour déterminer le sens du véhicule
    public int pk_cpt_wrong_sens_cap;
    public int pk_vitesse_elevee_spp;
    /**
     * Calcul_sens copies this field, not calc_sens, into the position through setCalcSens.
     */
    public int pk_type_calc_sens; // Méthode utilisée pour le calcul de sens

    /**
     * Omits calc_sens, pk_cpt_wrong_sens_cap and pk_vitesse_elevee_spp from the text.
     */
    @Override
    public String toString() {
        return "Info_Sens{" +
                "pk_sens=" + pk_sens +
                ", pk_sens_cap=" + pk_sens_cap +
                ", pk_km_reference=" + pk_km_reference +
                ", pk_metres_reference=" + pk_metres_reference +
                ", pk_route_reference=" + pk_route_reference +
                ", pk_type_calc_sens=" + pk_type_calc_sens +
                '}';
    }
};
