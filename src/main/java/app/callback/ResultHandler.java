package app.callback;

import java.util.Map;

/**
 * An ObjectListener that is also told of acknowledgements and command results.
 */
public interface ResultHandler extends ObjectListener {

    default void onAck(Object source, Map<String, Object> params) {
    }

    default void onResult(Object source, Map<String, Object> params) {
    }
}
