/*
 * Callback through which a panel reports a named event with its source and a parameter map.
 */
package app.zennodor;

import java.util.Map;

public interface ActionListener {
    public void onAction(Object source, String event, Map<String, Object> params);
}
