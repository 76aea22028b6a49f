/*
 * Contract for a clearable two-level integer map, keyed first and then second by integers.
 */
package autoroute;

import java.util.Map;

public interface CoefficientTable {
    void clear();
    Map<Integer, Map<Integer, Integer>> getCoefficients();
}
