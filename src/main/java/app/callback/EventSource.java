package app.callback;

/**
 * A panel or screen that emits events to its listeners.
 */
public interface EventSource {

    void init();

    void addListener(ContentListener listener);

    ContentListener getIntfEventListener();
}
