/*
 * Declares read access to a set of GPS and route data: totals, counts, sizes and index, name and
 * code lists, level arrays, a point lookup by coordinates or kilometer marker, a range count
 * between two values, and a route record built from an int array.
 */
package app.calc;

import autoroute.PathResult;
import autoroute.RouteConversion;

import java.util.List;

public interface GpsTableAccess {
    int getTotal();

    List<Integer> getIndices();

    int getSize();

    Integer[] getLevels(int i);

    List<Integer> getNames();

    int getCount();

    List<Integer> getCodes();

    RouteConversion findPoint(Double latitude, Double longitude, Integer pkKilometer, Integer pkMeter, boolean reverse);

    int countMatching(int i, Integer[] source, Integer[] destination);

    PathResult getRecord(int bitmapRender, int[] list);

    Integer[] selectValues(int i, int j, Integer[] result, int index);

    int indexOfPair(int indice, int code);

    int countBetween(Double min, Double max);
}
