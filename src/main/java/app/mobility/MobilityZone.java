/*
 * Holds one mobility zone read from the zone table: id, label, auto number, start and end markers,
 * a recovery range and the radio group filled in afterwards. Markers are two-element {km, m}
 * arrays. Equality and hash use only the id, so a reloaded zone with the same id equals the old
 * one.
 */
package app.mobility;

import app.config.AppConfig;

public class MobilityZone {

    private int id;
    private String label;
    private int autoNumber;
    private Integer[] startMarker;
    private Integer[] endMarker;
    private Integer[] recoverStartMarker;
    private Integer[] recoverEndMarker;
    /**
     * -1 until a group row for this id is loaded.
     */
    private int group = -1;

    public MobilityZone(int id_) {
        id = id_;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getAutoNumber() {
        return autoNumber;
    }

    public int getGroup() {
        return group;
    }

    public Integer[] getStartMarker() {
        return startMarker;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MobilityZone that = (MobilityZone) o;

        if (id != that.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public Integer[] getEndMarker() {
        return endMarker;
    }

    /**
     * Membership uses the recovery markers, not the start and end markers, and includes both ends
     * of the range as judged by AppConfig.compareIntPairs.
     */
    public boolean isInZone(Integer[] prabs) {
        return ((AppConfig.compareIntPairs(prabs, recoverStartMarker) >= 0) && (AppConfig.compareIntPairs(prabs, recoverEndMarker) <= 0));
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setAutoNumber(int autoNumber) {
        this.autoNumber = autoNumber;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public void setStartMarker(int km, int m) {
        startMarker = new Integer[]{km, m};
    }

    public void setRecoverStartMarker(int km, int m) {
        recoverStartMarker = new Integer[]{km, m};
    }

    public void setEndMarker(int km, int m) {
        endMarker = new Integer[]{km, m};
    }

    public void setRecoverEndMarker(int km, int m) {
        recoverEndMarker = new Integer[]{km, m};
    }
}
