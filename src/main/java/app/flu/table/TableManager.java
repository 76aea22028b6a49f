package app.flu.table;

import app.resolver.CodeResolver;

/**
 * Singleton giving synchronized access to string values by key.
 */
class TableManager extends CodeResolver {

    private static TableManager instance;

    /**
     * Returns the singleton instance, loading it on first use.
     * @return the TableManager instance
     */
    public static TableManager getInstance() {
        // load() runs once, before the first caller gets the instance.
        if (instance == null) {
            instance = new TableManager();
            instance.load();
        }
        return instance;
    }

    @Override
    public synchronized String getString(String key) {
        // A table never loaded has the empty version, as its readers (VAct_Bdd, CalculKing) expect.
        String value = super.getString(key);
        return value == null ? "" : value;
    }

    @Override
    public synchronized void setString(String key, String value) {
        super.setString(key, value);
    }
}
