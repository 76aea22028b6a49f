/*
 * Mutable holder for a zone's integer id, label and x and y coordinates, with one getter and one
 * setter per field; the id is boxed, so it stays null until set.
 */
package autoroute;

public class ZoneEntry {
    private Integer id;
    private String label;
    private double xCoord;
    private double yCoord;

    public Integer getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public double getXCoord() {
        return xCoord;
    }

    public double getYCoord() {
        return yCoord;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setXCoord(double xCoord) {
        this.xCoord = xCoord;
    }

    public void setYCoord(double yCoord) {
        this.yCoord = yCoord;
    }
}
