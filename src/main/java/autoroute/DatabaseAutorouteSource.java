/*
 * Reads every row of evvolia$locale_table_auto into a map of StationInfo keyed by num_auto, and
 * can create that table when it is absent. load replaces the map's contents and records whether
 * the read succeeded, which isLoaded then reports. getEntries hands out the same map instance, so
 * a later load changes what callers already hold.
 */
package autoroute;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import app.cache2.GlobalLogger;
import app.cache2.Database;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;

public class DatabaseAutorouteSource implements AutorouteSource {
    private boolean loaded = false;
    /**
     * The TreeMap keeps entries ordered by num_auto, and a later row with the same key replaces an
     * earlier one.
     */
    private final Map<Integer, StationInfo> entries = new TreeMap<>();

    // lit la table des autoroutes en base, retourne true si la lecture a abouti
    private boolean readTable() {
        boolean success = false;
        try {
            // The map is cleared before the query, so a failed read leaves it empty or partly
            // filled rather than holding the previous load.
            entries.clear();
            ResultSet resultSet = Database.query("select num_auto,label,num_auto_conv,labels1,labels2,labelpp1,labelpp2,labellong from evvolia$locale_table_auto");
            if (resultSet != null) {
                while (resultSet.next()) {
                    // Values that fail to parse become -1, so several such rows collapse onto the
                    // single key -1.
                    int numAuto = CommonUtils.parseIntOrDefault(resultSet.getString("num_auto"), -1);
                    int numAutoConv = CommonUtils.parseIntOrDefault(resultSet.getString("num_auto_conv"), -1);
                    String label = resultSet.getString("label");
                    String labelS1 = resultSet.getString("labels1");
                    String labelS2 = resultSet.getString("labels2");
                    String labelPp1 = resultSet.getString("labelpp1");
                    String labelPp2 = resultSet.getString("labelpp2");
                    String labelLong = resultSet.getString("labellong");
                    entries.put(numAuto, new StationInfo(numAuto, numAutoConv, label, labelS1, labelS2, labelPp1, labelPp2, labelLong));
                }
                // Success means the query returned a result set and the loop read all of its rows;
                // a null result set leaves it false.
                success = true;
                resultSet.close();
            }
        } catch (SQLException e) {
            GlobalLogger.logError(LogLevel.erreur, getClass().getName(), e,
                    "Pb \u00e0 la lecture de la table des autoroutes en bdd");
        }
        return success;
    }

    private void createTableIfMissing() {
        if (!Database.tableExists("evvolia$locale_table_auto")) {
            Database.execute("create table evvolia$locale_table_auto(num_auto INT,num_auto_conv INT,label VARCHAR(20),labels1 VARCHAR(10),labels2 VARCHAR(10),labelpp1 VARCHAR(10),labelpp2 VARCHAR(10),labellong VARCHAR(20))");
        }
    }

    @Override
    public void load() {
        loaded = readTable();
    }

    @Override
    public Map<Integer, StationInfo> getEntries() {
        return entries;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    public void createTable() {
        createTableIfMissing();
    }
}
