/*
 * Contract for a clearable map of ZoneEntry objects keyed by integer.
 */
package autoroute;

import java.util.Map;

public interface ZoneTable {
    void clear();
    Map<Integer, ZoneEntry> getZones();
}
