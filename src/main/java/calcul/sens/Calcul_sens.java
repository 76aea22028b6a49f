/*
 * Feeds a road position plus GPS speed and heading into the native direction calculation, then
 * writes the chosen method and direction back onto the same position. The three Info objects are
 * created once and refilled on every call, so concurrent calls on one instance would share them.
 */
package calcul.sens;

import autoroute.RouteConversion;

public class Calcul_sens {

    private final InterfaceEmbarque interfaceCalculSens;
    private final Info_Gps info_Gps;
    private final Info_Sens info_Sens;
    private final Info_Pk info_Pk;

    public Calcul_sens() {
        info_Gps = new Info_Gps();
        info_Pk = new Info_Pk();
        info_Sens = new Info_Sens();
        interfaceCalculSens = new InterfaceEmbarque();
    }

    public void calculSens(RouteConversion position, int aGpsSpeed, int aGpsCap) {
        calculSens(position, aGpsSpeed, aGpsCap, false);
    }

    public void calculSens(RouteConversion position, int aGpsSpeed, int aGpsCap, boolean reverse) {
        info_Gps.vitesse = aGpsSpeed;
        info_Gps.cap = aGpsCap;

        int[] pk = position.getPk();
        info_Pk.pk_km = pk[0];
        info_Pk.pk_metres = pk[1];
        info_Pk.pk_route = position.getCode();
        info_Pk.hors_trace = position.getRouteIndex();
        info_Pk.pk_cap_vecteur = position.getCapVector();
        // With reverse set, the lateral offset from getEc is negated before being narrowed to
        // float; e.g. 12.5 becomes -12.5f.
        info_Pk.pk_ecart = (float) (reverse ? -position.getEc() : position.getEc());

        info_Pk.longueur = position.getThresholdX();
        info_Pk.longueur_pk_moins_1 = position.getThresholdY();
        info_Pk.longueur_pk_plus_1 = position.getThresholdZ();

        // The native call reads info_Gps and info_Pk and fills info_Sens; its int return value is
        // ignored here.
        interfaceCalculSens.csCalculSens(info_Gps, info_Pk, info_Sens);

        // Only these two results leave Info_Sens; the rest of its fields stay inside this object.
        position.setCalcSens(info_Sens.pk_type_calc_sens);
        position.setSegment(info_Sens.pk_sens);

    }

    public int getVersionCalculSens() {
        return interfaceCalculSens.getVersionAlgoSens();
    }

    private int convertToOldSens(int sens) {
        if (sens == 3) {
            return 11;
        }
        if (sens == 4) {
            return 12;
        }
        return sens;
    }

}
