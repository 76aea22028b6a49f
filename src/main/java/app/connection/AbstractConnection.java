package app.connection;

import app.callback.ObjectListener;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Link base: one serial, Bluetooth, TCP, UDP or local link. Received frames go to the listeners
 * through onObjectUpdated (keys "data", "code_etat"), link state through onObjectCreated.
 */
public abstract class AbstractConnection {

    /** Identifier of the owner, used as log code. */
    protected int logCode;

    private final CopyOnWriteArrayList<ObjectListener> listeners = new CopyOnWriteArrayList<>();

    public AbstractConnection() {
    }

    public AbstractConnection(int logCode) {
        this.logCode = logCode;
    }

    public abstract void configure(Map<String, Object> params);

    public abstract boolean connect() throws IOException;

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract boolean send(Map<String, Object> params);

    public abstract void handleEvent(String event, Map<String, Object> params);

    public void onStart() {
    }

    public void addListener(ObjectListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    protected ObjectListener[] getListeners() {
        return listeners.toArray(new ObjectListener[0]);
    }

    /** Reads an int parameter given as a number or as text; def when it is missing. */
    public static int intParam(Map<String, Object> params, String key, int def) {
        Object value = params.get(key);
        if (value == null) {
            return def;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt(value.toString().trim());
    }
}
