package app.flu.table;

import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.log.LogListener.LogLevel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Cached AMA type labels (typeid → typename), read again after each type table load. */
public class ConfigStrings {
    private static final Map<Integer, String> amaTypeNames = new ConcurrentHashMap<>();

    public static void reload() {
        amaTypeNames.clear();
        ResultSet r = Database.query("select typeid, typename from evvolia$locale_table_type_ama");
        if (r == null) {
            return;
        }
        try {
            while (r.next()) {
                String name = r.getString("typename");
                amaTypeNames.put(r.getInt("typeid"), name == null ? "" : name);
            }
            r.close();
        } catch (SQLException e) {
            GlobalLogger.logError(LogLevel.erreur, ConfigStrings.class.getName(), e, "reload");
        }
    }
}
