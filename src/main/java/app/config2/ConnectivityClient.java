/*
 * Runs the connection as a TCP client over an IpProtocol transport, reports connect and disconnect
 * events, and retries after a drop. onStart builds the transport, fills its settings from
 * getEndpoints or configuration defaults, and registers a callback. That callback reports
 * connection changes and queues incoming messages for the base class tick. onTick drains that
 * queue. Once a scheduled retry time has passed, it reconnects if the device reports a connected
 * active network and otherwise pushes the retry back. reconnect closes the transport and repeats
 * onStart.
 */
package app.config2;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.HashMap;
import java.util.Map;

import app.cache2.ConfigAccessor;
import app.cache2.GlobalLogger;
import app.callback.ContentListener;
import app.callback.ObjectListener;
import app.connection.Connection;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;
import ipprotocol.IpProtocol;

public class ConnectivityClient extends AbstractConnection {

    private final int retryDelay = 1000;
    private boolean autoReconnect = true;
    /**
     * Set by onStop before the transport closes, so the disconnect callback that follows schedules
     * no retry.
     */
    protected boolean closing = false;

    /**
     * Time of the next reconnect attempt; 0 means none is scheduled. It is cleared on connect and
     * set on a disconnect while not closing.
     */
    private long nextRetryTime = 0;
    private boolean connected = false;
    private ConnectivityManager connectivityManager;
    /**
     * Address in slot 0 and port in slot 1, filled by onStart; the same array is passed with every
     * connection-change event.
     */
    private String[] endpoint = new String[2];

    public ConnectivityClient() {
    }

    @Override
    protected void onTick() {
        super.onTick();

        long retryTime = nextRetryTime;

        // With the network down or no manager available, the attempt is postponed by retryDelay
        // and tested again on a later tick instead of being dropped.
        if (retryTime > 0 && CommonUtils.isTimeoutElapsed(retryTime)) {
            if (connectivityManager != null
                    && connectivityManager.getActiveNetworkInfo() != null
                    && connectivityManager.getActiveNetworkInfo().isConnected()) {
                reconnect();
            } else {
                nextRetryTime = CommonUtils.currentTimeMillisPlus(retryDelay);
            }
        }

    }

    /**
     * Hook called with the transport settings before init, so a subclass can add or change
     * entries; it does nothing here.
     */
    protected void configureConnection(Map<String, Object> params) {
    }

    @Override
    protected void onStop() {
        closing = true;
        super.onStop();
    }

    /**
     * Listeners already registered with the module get this event through notifyEvent, so they are
     * taken out of the one-shot list to avoid a second report from onTick. Then the flag is stored
     * and the event is sent with the state, endpoint and client ID.
     */
    protected void onConnectionChanged(boolean isConnected) {
        if (!listeners.isEmpty()) {
            synchronized (listeners) {
                for (ContentListener listener : getListeners()) {
                    if (listeners.contains(listener)) {
                        listeners.remove(listener);
                    }
                }
            }
        }

        connected = isConnected;
        notifyEvent("IP_CHGT_ETAT_CONNEXION"
                , "IP_CHGT_ETAT_CONNEXION_PARAM_ETAT_CONNEXION"
                , isConnected
                , "EVT_IP_CHGT_ETAT_CONNEXION_PARAM_IP_PORT_CONNEXION"
                , endpoint
                , "IP_PARAM_ID_CLIENT"
                , String.valueOf(clientId));
    }

    @Override
    public boolean isConnected2() {
        return connected;
    }

    @Override
    protected boolean onStart() {
        Map<String, Object> inConnection = new HashMap<>();

        logCode = clientId;
        Connection conn = new IpProtocol(clientId);
        this.transport = conn;

        inConnection.put("TYPE_TRANSPORT", "TCP");
        inConnection.put("TYPE_CONNEXION", "CLIENT");

        String[] addresses = getEndpoints();

        // Address and port fall back separately: a one-element array gives its address with the
        // configured port, whose default is "14250".
        endpoint[0] = addresses != null && addresses.length > 0 ? addresses[0] : ConfigAccessor.getString("IP_ECOUTE_SERVEUR", "localhost");
        endpoint[1] = addresses != null && addresses.length > 1 ? addresses[1] : ConfigAccessor.getString("PORT_ECOUTE_SERVEUR", "14250");
        inConnection.put("ip_adresse", endpoint[0]);
        inConnection.put("ip_port", endpoint[1]);

        conn.addListener(new ObjectListener() {
            @Override
            public void onObjectCreated(Object o, Map<String, Object> m) {
                if (m.containsKey("param_action")
                        && m.get("param_action").toString().equalsIgnoreCase("action_connexion")) {

                    // Any connection state other than connected counts as a disconnect.
                    if (m.get("etat_connexion").toString().equalsIgnoreCase("etat_connected")) {
                        GlobalLogger.logWithCode(LogLevel.info, "Connexion TCP etablie", logCode);
                        nextRetryTime = 0;
                        onConnectionChanged(true);
                    } else {
                        GlobalLogger.logWithCode(LogLevel.info, "Connexion TCP termin\u00e9e", logCode);
                        onConnectionChanged(false);

                        if (!closing && autoReconnect) {
                            nextRetryTime = CommonUtils.currentTimeMillisPlus(retryDelay);
                        }
                    }
                }
            }

            @Override
            public void onObjectUpdated(Object o, Map<String, Object> m) {
                // Incoming data is only queued here; AbstractConnection.onTick dispatches it
                // later.
                synchronized (pendingMessages) {
                    pendingMessages.add(m);
                }
            }
        });

        configureConnection(inConnection);

        // The settings must be complete before init, which is why configureConnection runs first.
        conn.init(inConnection);

        // Looked up after init; while it is null, onTick treats the network as down and keeps
        // postponing retries.
        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        return true;
    }

    protected String[] getEndpoints() {
        throw null;
    }

    /**
     * Each call builds a new transport and callback through onStart and rereads the endpoints; the
     * old transport is closed first.
     */
    protected void reconnect() {
        if (transport != null) {
            transport.close();
        }

        onStart();
    }

    public void setAutoReconnect(boolean enable) {
        autoReconnect = enable;
    }
}
