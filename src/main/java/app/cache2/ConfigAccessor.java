/*
 * Routes setting lookups to an optional ParamResolver, which also receives a Keyed object, and
 * falls back to Config when no resolver is set.
 */
package app.cache2;

import app.callback.Keyed;
import app.callback.ParamResolver;

public class ConfigAccessor
{
    /**
     * Null until setProvider. While it is null, the Keyed argument is ignored.
     */
    private static ParamResolver provider;


    public static String getString(String key, String default_value)
    {
        return getStringFor(key, default_value, null);
    }

    public static String getStringFor(String key, String default_value, Keyed obj)
    {
        if (provider != null)
        {
            return provider.resolveString(key, default_value, obj);
        }
        else
        {
            // The fallback reads the main map and logs nothing when the key is missing.
            return Config.getValueOrDefault(key, default_value);
        }
    }


    public static Integer getInteger(String key, int default_value)
    {
        return getIntegerFor(key, default_value, null);
    }

    public static Integer getIntegerFor(String key, int default_value, Keyed record)
    {
        if (provider != null)
        {
            return provider.resolveInteger(key, default_value, record);
        }
        else
        {
            // A missing or non-numeric main value gives default_value.
            return Config.getIntegerOrDefault(key, default_value);
        }
    }


    public static String getText(String key, String default_value)
    {
        return getTextFor(key, default_value, null);
    }

    public static String getTextFor(String key, String default_value, Keyed record)
    {
        if (provider != null)
        {
            return provider.resolveValue(key, default_value, record);
        }
        else
        {
            // Text falls back to the raw map, whose keys are case-sensitive, unlike the string and
            // integer lookups.
            return Config.getRawValueOrDefault(key, default_value);
        }
    }


    public static void setProvider(ParamResolver new_provider)
    {
        provider = new_provider;
    }
}
