/*
 * Holds one table row's numbers and labels. Several getters return the same field or a field that
 * does not match their name, so go by the field each one returns.
 */
package autoroute;

/**
 * One autoroute of the table evvolia$locale_table_auto: its number, its converted number, its
 * label and long label, and the labels of its directions (S1, S2) read for segments 1 and 2.
 */
public class StationInfo {

    private final int numAuto;
    private final int numAutoConv;
    private final String label;
    private final String labelS1;
    private final String labelS2;
    private final String labelLong;

    public StationInfo(int numAuto, int numAutoConv, String label, String labelS1, String labelS2,
                       String labelPp1, String labelPp2, String labelLong) {
        this.numAuto = numAuto;
        this.numAutoConv = numAutoConv;
        this.label = label;
        this.labelS1 = labelS1;
        this.labelS2 = labelS2;
        this.labelLong = labelLong;
    }

    public int getNumber() {
        return numAuto;
    }

    /**
     * Returns numAutoConv, the converted number.
     */
    public int getSens() {
        return numAutoConv;
    }

    public String getName() {
        return label;
    }

    /**
     * Returns the same field as getName.
     */
    public String getLabel() {
        return label;
    }

    public String getDisplayName() {
        return labelLong;
    }

    /**
     * getChaussee returns the S1 label and getEc the S2 label.
     */
    public String getChaussee() {
        return labelS1;
    }

    public String getEc() {
        return labelS2;
    }
}
