package app.callback;

import java.util.Map;

/**
 * Told when a link or protocol creates or updates an object (a frame, a message).
 */
public interface ObjectListener {

    default void onObjectCreated(Object source, Map<String, Object> params) {
    }

    default void onObjectUpdated(Object source, Map<String, Object> params) {
    }
}
