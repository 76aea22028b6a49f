/*
 * Receives each bus message as a map of named properties.
 */
package app.config2;

import java.util.Map;

public interface MessageListener {
    public void onMessage(Map<String,Object> properties);
}
