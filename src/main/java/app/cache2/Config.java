/*
 * Keeps three static string maps of settings. The main and alt maps use lowercased keys and are
 * mirrored to and reloaded from an ActionSink set by setSource; the raw map keeps case-sensitive
 * keys and lives only in memory. Each map has getters that log a warning for a missing key,
 * getters that fall back to a default, and integer versions that parse the text. loadValues and
 * loadAltValues fill the maps from the source and then notify the registered LifecycleListener
 * objects, so setSource has to be called before them.
 */
package app.cache2;

import app.callback.ActionSink;
import app.callback.ChangeListener;
import app.callback.Keyed;
import app.callback.LifecycleListener;
import app.callback.ValueFormatter;
import app.log.LogListener;
import app.text.ListenerRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Config
{
    private static final ListenerRegistry registry = new ListenerRegistry();
    private static final Map<String, String> values = new TreeMap<>();
    private static final Map<String, String> altValues = new TreeMap<>();
    private static final Map<String, String> rawValues = new TreeMap<>();
    /**
     * Null until setSource. While it is null, setters only update memory and the load methods log
     * a warning instead of loading.
     */
    private static ActionSink source;
    /**
     * Used by translate. When it is null, values pass through unchanged.
     */
    private static ValueFormatter translator;


    public static void setValue(String key, String value)
    {
        // Keys are lowercased here and in every lookup, so "Port" and "port" name the same entry.
        values.put(key.toLowerCase(), value);
        if (source != null)
            source.putValue(key.toLowerCase(), value);
    }


    public static void setAltInt(String key, int value)
    {
        setAltValue(key, Integer.toString(value));
    }


    public static void setRawInt(String key, int value)
    {
        setRawValue(key, Integer.toString(value));
    }


    public static void setAltValue(String key, String value)
    {
        altValues.put(key.toLowerCase(), value);
        if (source != null)
            source.setValue(key.toLowerCase(), value);
    }


    /**
     * Unlike the other maps, raw keys keep their case and are never sent to the source, so "Port"
     * and "port" are distinct entries here.
     */
    public static void setRawValue(String key, String value)
    {
        rawValues.put(key, value);
    }


    public static void registerListener(LifecycleListener listener)
    {
        registry.add(LifecycleListener.class, listener);
    }


    public static void clearValues()
    {
        // Only the in-memory map is emptied here; the source is then told to commit.
        values.clear();
        if (source != null)
            source.commit();
    }


    public static void clearAltValues()
    {
        altValues.clear();
        if (source != null)
            source.clear();
    }


    public static String getValue(String key)
    {
        String value = values.get(key.toLowerCase());
        if (value == null)
            GlobalLogger.log(LogListener.LogLevel.warn, "Le parametre de configuration <" + key + "> n'existe pas. Verifier la configuration");
        return value;
    }

    public static String getValueOrDefault(String key, String default_value)
    {
        String value = values.get(key.toLowerCase());
        if (value == null)
            value = default_value;
        return value;
    }

    public static String findValue(String key)
    {
        return values.get(key.toLowerCase());
    }


    public static Map<String, String> getValues()
    {
        return new HashMap<>(values);
    }


    /**
     * Returns value unchanged when there is no translator or no object; otherwise it passes the
     * object's key along to the formatter.
     */
    public static String translate(String value, Keyed obj)
    {
        if (translator == null || obj == null)
            return value;
        return translator.formatValue(value, obj.getKey());
    }


    protected static LifecycleListener[] getListeners()
    {
        return registry.getListeners(LifecycleListener.class);
    }


    public static Integer getInteger(String key)
    {
        Integer result = null;
        try
        {
            // A missing key hands parseInt a null, which throws NumberFormatException. A missing
            // value and a non-numeric value therefore both yield null, and getValue has already
            // logged a warning for the missing key.
            result = Integer.parseInt(getValue(key));
        } catch (NumberFormatException ignored)
        {
        }
        return result;
    }


    /**
     * Example: with "timeout" set to "abc" or absent, getIntegerOrDefault("timeout", 30) returns
     * 30; with "45" it returns 45.
     */
    public static Integer getIntegerOrDefault(String key, int default_value)
    {
        Integer result = getInteger(key);
        return result == null ? default_value : result;
    }


    public static Integer getAltInteger(String key)
    {
        Integer result = null;
        try
        {
            result = Integer.parseInt(getAltValue(key));
        } catch (NumberFormatException ignored)
        {
        }
        return result;
    }


    public static Integer getAltIntegerOrDefault(String key, int default_value)
    {
        Integer result = getAltInteger(key);
        return result == null ? default_value : result;
    }


    public static Integer getRawInteger(String key)
    {
        Integer result = null;
        try
        {
            // Raw lookups log nothing for a missing key, so a missing or non-numeric raw value
            // gives null silently.
            result = Integer.parseInt(getRawValue(key));
        } catch (NumberFormatException ignored)
        {
        }
        return result;
    }


    public static Integer getRawIntegerOrDefault(String key, int default_value)
    {
        Integer result = getRawInteger(key);
        return result == null ? default_value : result;
    }


    public static String getAltValue(String key)
    {
        String value = altValues.get(key.toLowerCase());
        if (value == null)
            GlobalLogger.log(LogListener.LogLevel.warn, "Le parametre " + key + " n'existe pas. Verifier la configuration");
        return value;
    }


    public static String getAltValueOrDefault(String key, String default_value)
    {
        String value = altValues.get(key.toLowerCase());
        if (value == null)
            value = default_value;
        return value;
    }


    public static String findAltValue(String key)
    {
        return altValues.get(key.toLowerCase());
    }


    public static Map<String, String> getAltValues()
    {
        return new HashMap<String, String>(altValues);
    }


    public static String getRawValue(String key)
    {
        return rawValues.get(key);
    }


    public static String getRawValueOrDefault(String key, String default_value)
    {
        String value = rawValues.get(key);
        if (value == null)
            value = default_value;
        return value;
    }


    /**
     * The source must not be null, because its class is read immediately below.
     */
    public static void setSource(ActionSink fetcher, ValueFormatter formater)
    {
        source = fetcher;
        translator = formater;
        // Walk up the class hierarchy: a source implementing ChangeListener is registered with the database
        Class cer = source.getClass();
        boolean listener_found = false;
        do
        {
            Class[] itfcs = cer.getInterfaces();
            for (Class itf : itfcs)
            {
                if (itf == ChangeListener.class)
                {
                    Database.addListener((ChangeListener) source);
                    listener_found = true;
                    break;
                }
            }
            cer = cer.getSuperclass();
        } while (cer != null && !listener_found);
    }


    public static void loadValues()
    {
        if (source != null)
        {
            // An empty map is handed to the source to fill. Its keys are lowercased on the way in,
            // and existing entries that the source does not supply stay in place.
            Map<String, String> misc = new TreeMap<>();
            source.putAll(misc);
            for (Map.Entry<String, String> entry : misc.entrySet())
                values.put(entry.getKey().toLowerCase(), entry.getValue());
            // Listeners run only after the map is filled, so onLoaded sees the new values.
            notifyValuesLoaded();
        }
        else
        {
            GlobalLogger.log(LogListener.LogLevel.warn, "La classe de Configuration n'a pas ete initialisee correctement. Utiliser la procedure 'initialize' pour ça");
        }
    }


    public static void loadAltValues()
    {
        if (source != null)
        {
            Map<String, String> misc = new TreeMap<>();
            source.restore(misc);
            for (Map.Entry<String, String> entry : misc.entrySet())
                altValues.put(entry.getKey().toLowerCase(), entry.getValue());
            notifyAltValuesLoaded();
        }
        else
        {
            GlobalLogger.log(LogListener.LogLevel.warn, "La classe de Configuration n'a pas ete initialisee correctement. Utiliser la procedure 'initialize' pour ça");
        }
    }


    /**
     * Each listener's exception is swallowed, so one failing listener does not stop the remaining
     * listeners from being called.
     */
    protected static void notifyValuesLoaded()
    {
        LifecycleListener[] list = Config.getListeners();
        for (final LifecycleListener listener : list)
        {
            try
            {
                listener.onLoaded();
            } catch (Exception ignored)
            {
            }
        }
    }


    /**
     * Follows the same pattern, but after the alt values load the listeners get onVisible.
     */
    protected static void notifyAltValuesLoaded()
    {
        LifecycleListener[] list = Config.getListeners();
        for (final LifecycleListener listener : list)
        {
            try
            {
                listener.onVisible();
            } catch (Exception ignored)
            {
            }
        }
    }
}
