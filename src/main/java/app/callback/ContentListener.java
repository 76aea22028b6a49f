package app.callback;

import java.util.EventListener;
import java.util.Map;

/**
 * Receives the events that a module or a screen emits.
 */
public interface ContentListener extends EventListener {

    enum ContentAction {
        REPLACE
    }

    void onContentUpdate(Object source, String event, Map<String, Object> params);

    default void onContentEvent(Object source, String event, Map<String, Object> params, ContentAction action) {
        onContentUpdate(source, event, params);
    }
}
