/*
 * Contract for loading station records keyed by integer and reporting whether loading succeeded.
 */
package autoroute;

import java.util.Map;

public interface AutorouteSource {
    void load();
    Map<Integer, StationInfo> getEntries();
    boolean isLoaded();
}
