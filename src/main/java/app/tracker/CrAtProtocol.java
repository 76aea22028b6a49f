/*
 * Behaves as GpsAtProtocol, but getIdentifier returns "\r" instead of "\r\n".
 */
package app.tracker;

public class CrAtProtocol extends GpsAtProtocol {
    @Override
    public String getIdentifier() {
        return "\r";
    }
}
