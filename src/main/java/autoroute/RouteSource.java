/*
 * Contract for a route's short-coordinate list, segment count, toll and exit id sets, route id,
 * reset, toll insertion and validity check.
 */
package autoroute;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface RouteSource {
    public ArrayList<short[]> getCoordinates();
    public int getSegmentCount();
    public Set<Integer> getTollIds();
    public Set<Integer> getExitIds();
    public int getRouteId();
    public void reset();
    public void addTolls(int tollIndex, List<Integer> data);
    public boolean isValid();
}
