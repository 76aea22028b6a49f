/*
 * Backs ConfigStore with Config's two value maps, alternative values and current values, and an
 * optional XML properties file. Every read translates the key with its type, then uses the
 * alternative value, else the current value, else the default. Every write sets the alternative
 * value and broadcasts the change; for a managed key it also saves the properties file. setup
 * loads that file and registers a Config listener that copies saved managed keys back as
 * alternative values whenever onVisible fires. Starting monitoring clears the current values, and
 * stopping it clears the alternative values.
 */
package app.config3;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import app.cache2.Config;
import app.callback.Keyed;
import app.callback.LifecycleListener;

/**
 * Implémentation basée sur Properties pour ConfigStore :
 * <ul>
 *     <li>Chargement/sauvegarde dans un fichier (filePath)</li>
 *     <li>Gestion des clés « surveillées » (paramsToStoreOnChange)</li>
 *     <li>Lien avec Config (valeurs et valeurs alternatives)</li>
 * </ul>
 */
public class PropertiesConfigStore extends ConfigStore {

    /**
     * When this is null or empty, properties stays null and nothing is loaded or saved.
     */
    private String filePath;
    /**
     * Matched against translated keys in persistValue and used unchanged as Config keys in
     * onVisible.
     */
    private List<String> managedKeys;
    private Properties properties = null;

    public PropertiesConfigStore() {
        managedKeys = new ArrayList<>();
    }

    /**
     * Example: if Config has no alternative value for the translated key but has current value
     * "5", the result is "5"; with neither, def is returned, which may be null.
     */
    private String resolveValue(String key, String def, Keyed type) {
        String ret = null;
        final String ww = Config.translate(key, type);
        ret = Config.findAltValue(ww);
        if (ret == null) {
            ret = Config.findValue(ww);
            if (ret == null) ret = def;
        }
        return ret;
    }

    /**
     * Index 0 holds the alternative value and index 1 the current value; a key found only in
     * current values gives {null, value}.
     */
    private void mergeInto(Map<String, String[]> result, Map<String, String> source, int sourceIndex) {
        for (Map.Entry<String, String> e : source.entrySet()) {
            if (!result.containsKey(e.getKey()))
                result.put(e.getKey(), new String[2]);
            result.get(e.getKey())[sourceIndex] = e.getValue();
        }
    }

    private void persistValue(String what, String value, Keyed type) {
        final String ww = Config.translate(what, type);
        Config.setAltValue(ww, value);
        broadcastChange(ww);
        // The whole Properties set is rewritten to filePath on every change to a managed key.
        if (managedKeys.contains(ww) && properties != null) {
            properties.setProperty(ww, value);
            saveProperties(properties, filePath);
        }
    }

    protected void setup(Context c, String filePath, String[] paramsToStoreOnChange) {
        this.context = c;
        this.filePath = filePath;
        if (filePath != null && !filePath.isEmpty()) {
            properties = new Properties();
            loadProperties(properties, filePath);
            // paramsToStoreOnChange must be non-null here, since Arrays.asList throws
            // NullPointerException on a null array.
            managedKeys.addAll(Arrays.asList(paramsToStoreOnChange));
            Config.registerListener(new LifecycleListener() {
                @Override
                public void onLoaded() {
                }

                @Override
                public void onVisible() {
                    // Saved values override any alternative values already set for these keys.
                    for (String s : managedKeys)
                        if (properties.containsKey(s))
                            Config.setAltValue(s, properties.getProperty(s));
                }
            });
        }
    }

    @Override
    protected void onStartMonitoring() {
        Config.clearValues();
    }

    @Override
    protected void onStopMonitoring() {
        Config.clearAltValues();
    }

    @Override
    protected String readStoredValue(String key, String def, Keyed type) {
        return resolveValue(key, def, type);
    }

    @Override
    protected Map<String, String[]> getAllEntries() {
        // TreeMap returns the entries sorted by key.
        TreeMap<String, String[]> m = new TreeMap<>();
        mergeInto(m, Config.getAltValues(), 0);
        mergeInto(m, Config.getValues(), 1);
        return m;
    }

    @Override
    protected String readValue(String key, String def, Keyed type) {
        return resolveValue(key, def, type);
    }

    @Override
    protected void storeValue(String key, String value, Keyed type) {
        persistValue(key, value, type);
    }

    @Override
    protected void storeValueSilently(String key, String value, Keyed type) {
        persistValue(key, value, type);
    }

    @Override
    protected void storeBooleanValue(String key, String value, boolean def, Keyed type) {
        persistValue(key, value, type);
    }
}
