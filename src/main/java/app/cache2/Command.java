/*
 * Holds a named action with a map of extras and an optional start time, so that a queued command
 * can be held back until its delay has passed.
 */
package app.cache2;

import app.text.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public class Command
{
    String action;
    Map<String, Object> extras = new HashMap<>();
    /**
     * Zero means no delay. Any other value comes from CommonUtils.nanoTimePlus and is checked by
     * isReady.
     */
    long time = 0;


    public Command(String action)
    {
        this.action = action;
    }

    public Command(String action, int laterMs)
    {
        this.action = action;
        this.time = CommonUtils.nanoTimePlus(laterMs);
    }


    public Command putExtra(String key, Object value)
    {
        extras.put(key, value);
        return this;
    }

    public Command putExtras(Map<String, Object> values)
    {
        if (values != null)
            extras.putAll(values);
        return this;
    }


    public String getAction()
    {
        return action;
    }

    public Object getExtra(String key)
    {
        return extras.get(key);
    }

    public Map<String, Object> getExtras()
    {
        // Returns the live map, so changes the caller makes show up in this command.
        return extras;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (obj == null || getClass() != obj.getClass())
            return false;

        // Equality and hashCode use only the action, compared case-sensitively, so commands that
        // differ only in extras or time are equal and collapse into one entry of a hash set.
        Command command = (Command) obj;
        return action.equals(command.action);
    }

    public String getStringExtra(String key)
    {
        // Throws ClassCastException when the stored extra is not a String, and returns null when
        // the key is absent.
        return (String) extras.get(key);
    }


    public boolean matchesAction(String action2)
    {
        return action.equalsIgnoreCase(action2);
    }


    public boolean isReady()
    {
        return time == 0 || CommonUtils.isTimeoutElapsedNanos(time);
    }


    @Override
    public int hashCode()
    {
        return action.hashCode();
    }


    @Override
    public String toString()
    {
        return "Commande{" +
               "action=" + action +
               ", extras=" + extras +
               '}';
    }
}
