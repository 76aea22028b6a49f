/*
 * Keeps listeners in two parallel lists with matching indices, so entry i of types is the class
 * that listener i was registered under. Every method synchronizes on the registry. getListeners
 * returns a new array, so callers can iterate it without holding the lock.
 */
package app.text;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Listeners kept by the class they were registered under (thread-safe).
 */
public class ListenerRegistry {

    private final List<Class<?>> types = new ArrayList<>();
    private final List<Object> listeners = new ArrayList<>();

    /**
     * A null listener is dropped. The same listener can be added twice and is then returned twice.
     */
    public synchronized <T> void add(Class<T> type, T listener) {
        if (listener == null) {
            return;
        }
        types.add(type);
        listeners.add(listener);
    }

    public synchronized <T> void remove(Class<T> type, T listener) {
        // Scans from the end, so each call removes only the most recent matching registration.
        // Both the type and the listener are compared with ==.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (types.get(i) == type && listeners.get(i) == listener) {
                types.remove(i);
                listeners.remove(i);
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T[] getListeners(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (int i = 0; i < listeners.size(); i++) {
            // Matches the exact class only, so a listener registered under a subtype or supertype
            // is not returned.
            if (types.get(i) == type) {
                found.add((T) listeners.get(i));
            }
        }
        // The array is created with the runtime type, so the result is a real T[]. It is empty
        // when nothing matches.
        return found.toArray((T[]) Array.newInstance(type, found.size()));
    }
}
