/*
 * Holds a position result: coordinates and a found flag fixed at construction, plus segment data
 * attached afterwards through setSegment.
 */
package autoroute;

/**
 * GPS point of a PK (RouteTable.locate): its coordinates, whether it was found, and the vector it
 * lies on.
 */
public class PathResult {

    private final double latitude;
    private final double longitude;
    private final boolean valid;

    private double startX;
    private double startY;
    private double endX;
    private double endY;
    private int deltaX;
    private int deltaY;
    private double length;

    /** No point found. */
    public PathResult() {
        // Delegates with zero coordinates and valid false, so callers must check isValid before
        // reading the coordinates.
        this(0, 0, false);
    }

    public PathResult(double latitude, double longitude, boolean valid) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.valid = valid;
    }

    /**
     * Sets all seven segment fields at once; they stay zero until this is called.
     */
    public void setSegment(double startX, double startY, double endX, double endY, int deltaX, int deltaY, double length) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.length = length;
    }

    public boolean isValid() {
        return valid;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
