package app.resolver;

import java.util.HashMap;
import java.util.Map;

/**
 * Key to value store (table name to version code, ...), held in memory.
 */
public class CodeResolver {

    private final Map<String, String> values = new HashMap<>();

    /** Fills the store; the base store starts empty. */
    public void load() {
    }

    /** null for an unknown key. */
    public String getString(String key) {
        return values.get(key);
    }

    public void setString(String key, String value) {
        values.put(key, value);
    }
}
