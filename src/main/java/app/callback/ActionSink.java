package app.callback;

import java.util.Map;

/**
 * Where settings are written.
 */
public interface ActionSink {

    void putValue(String key, String value);

    void setValue(String key, String value);

    void commit();

    void clear();

    void putAll(Map<String, String> values);

    void restore(Map<String, String> values);
}
