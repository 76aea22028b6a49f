/*
 * Holds the outcome of a route conversion: name, code, a kilometre-plus-metre pk, ec, chaussee,
 * voie, segment, heading vector and thresholds. The status given to the constructor gates toString
 * and convertValue, which give real output only for CONVERSION_OK. Apart from that status, only
 * label, the three thresholds, segment, loading and calcSens can be set through public methods;
 * the other fields are protected.
 */
package autoroute;

import app.mission.PkConverter;

public class RouteConversion {

    public enum ConversionState {
        CONVERSION_OK,
        CONVERSION_NOK_LOADING
    }

    protected String name;

    @Override
    public String toString() {
        if (status == ConversionState.CONVERSION_OK) {
            // For example, pkKilometer 12 and pkMeter 5 print as 12+005, and ec prints with two
            // decimals; chaussee and voie are appended only when chaussee is positive, so the
            // default -1 hides both.
            return name + "(" + code + ") " + pkKilometer + "+" + String.format("%1$03d", pkMeter) +
                " ec " + String.format("%.2f", getEc()) +
                (chaussee > 0 ? " chaussee " + chaussee : "") +
                (chaussee > 0 ? " voie " + voie : "") +
                " S" + segment +
                " type_calc_sens " + calcSens +
                " pk_cap_vecteur " + capVector;
        } else {
            // Any status other than CONVERSION_OK, which here can only be CONVERSION_NOK_LOADING,
            // prints this fixed text.
            return "NOk: table loading";
        }
    }



    protected short code;
    protected double ec;
    protected int routeIndex;
    /**
     * -1 marks an unknown chaussee or voie; toString tests chaussee alone to decide whether to
     * print both.
     */
    protected int chaussee = -1;
    protected int voie = -1;
    protected short sens;
    protected String label = "";
    /**
     * Each threshold defaults to 1000 until its setter changes it.
     */
    protected int thresholdX = 1000;
    protected int thresholdY = 1000;
    protected int thresholdZ = 1000;
    protected int shiftA = 0;
    protected int shiftB = 0;
    protected int capVector;
    protected int pkKilometer;
    protected int pkMeter;
    protected ConversionState status;
    protected int segment;
    protected int calcSens;
    protected boolean loading = false;
    protected int sequence;
    protected int tolerance;

   
    public RouteConversion(ConversionState status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public int getChaussee() {
        return chaussee;
    }

    public short getCode() {
        return code;
    }

    public short getSens() {
        return sens;
    }

    /**
     * Returns null unless the conversion succeeded; otherwise it delegates to
     * PkConverter.angleDiff with the stored capVector, the given cap and the segment.
     */
    public Integer convertValue(Integer cap) {
        return status == ConversionState.CONVERSION_OK ? PkConverter.angleDiff(capVector,cap,segment) : null;
    }

    public double getEc() {
        return ec;
    }

    public int getRouteIndex() {
        return routeIndex;
    }

    public String getLabel() {
        return label;
    }

    public int getThresholdX() {
        return thresholdX;
    }

    public int getThresholdY() {
        return thresholdY;
    }

    public int getThresholdZ() {
        return thresholdZ;
    }

    public int getCapVector() {
        return capVector;
    }

    /**
     * Builds a new two-element array on each call, kilometres then metres, so callers cannot alter
     * the fields through it.
     */
    public int[] getPk() {
        return new int[]{pkKilometer, pkMeter};
    }

    public ConversionState getStatus() {
        return status;
    }

    public int getSegment() {
        return segment;
    }

    public int getCalcSens() {
        return calcSens;
    }

    public int getVoie() {
        return voie;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setThresholdX(int thresholdX) {
        this.thresholdX = thresholdX;
    }

    public void setThresholdY(int thresholdY) {
        this.thresholdY = thresholdY;
    }

    public void setThresholdZ(int thresholdZ) {
        this.thresholdZ = thresholdZ;
    }

    public void setSegment(int segment) {
        this.segment = segment;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setCalcSens(int calcSens) {
        this.calcSens = calcSens;
    }
}
