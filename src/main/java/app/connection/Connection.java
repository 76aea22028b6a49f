package app.connection;

import app.callback.ObjectListener;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Protocol layer: formats frames for one device or server and hands them to a link
 * ({@link AbstractConnection}). Frames and state changes that come back are passed on to the
 * listeners: data through onObjectUpdated, link state through onObjectCreated.
 */
public abstract class Connection {

    /** Identifier of the owner, used as log code. */
    protected int connectionToken;

    /** The link the frames go through, created by init(). */
    protected AbstractConnection connection;

    private final CopyOnWriteArrayList<ObjectListener> listeners = new CopyOnWriteArrayList<>();

    public Connection(int id) {
        this.connectionToken = id;
    }

    /** Creates, configures and opens the link. */
    public abstract void init(Map<String, Object> params);

    /** Formats and sends one frame; true when the link took it. */
    public abstract boolean send(Map<String, Object> params);

    /** Closes the link. */
    public void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    public void addListener(ObjectListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    /** Passes a received frame to the listeners. */
    protected void notifyData(Map<String, Object> params) {
        for (ObjectListener listener : listeners) {
            listener.onObjectUpdated(this, params);
        }
    }

    /** Passes a link state change to the listeners. */
    protected void notifyState(Map<String, Object> params) {
        for (ObjectListener listener : listeners) {
            listener.onObjectCreated(this, params);
        }
    }
}
