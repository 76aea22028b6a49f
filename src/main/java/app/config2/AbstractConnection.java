/*
 * Queues outgoing sends as module commands and drains incoming messages on each tick,
 * acknowledging each one and routing it to the handlers for its MessageID. sendCommand wraps a
 * copy of the parameters in a Command posted to the module, and onCommand later unwraps it, shows
 * a copy to interceptors, stamps a sequence number and sends it on the transport. Incoming maps
 * arrive in pendingMessages, filled by a subclass, and onTick hands them one by one to
 * dispatchMessage. Listeners added through addListener also wait in a one-shot list that onTick
 * serves with the current connection state. The transport field must be set before any send,
 * acknowledgement or stop.
 */
package app.config2;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.cache2.Command;
import app.callback.ContentListener;
import app.connection.Connection;
import app.module.Module;

public abstract class AbstractConnection extends Module {

    private final String sendCommandName = "COMMANDE_SEND";
    private final String sendDataKey = "PARAM_COMMANDE_SEND_DATA";

    /**
     * Sequence counter; starting at -1 makes the first number handed out 0.
     */
    private int messageCounter = -1;
    /**
     * Static, so every instance shares one client ID, which goes into the connection-state
     * notifications.
     */
    protected static int clientId;

    /**
     * Maps a MessageID to its handlers and is guarded by its own monitor; removeHandler drops
     * lists that become empty.
     */
    private final Map<String, List<MessageListener>> handlers = new HashMap<>();

    /**
     * Listeners waiting for a one-time connection-state report; notifyConnectionState empties it
     * after each report.
     */
    protected final List<ContentListener> listeners = new LinkedList<>();
    /**
     * Incoming messages queued from other threads and drained in onTick; every access synchronizes
     * on the list itself.
     */
    protected final List<Map<String, Object>> pendingMessages = new LinkedList<>();
    private final List<app.api.MessageListener> interceptors = new LinkedList<>();

    Connection transport;

    public AbstractConnection() {
    }

    /**
     * Interceptors get a copy taken before SN and id_client are added, with the sequence number
     * passed separately. The caller's map is then modified in place and handed to the transport,
     * whose result is returned.
     */
    private boolean dispatchCommand(String idClient, Map<String, Object> params) {
        String sn = nextMessageId();
        for (app.api.MessageListener listener : interceptors) {
            listener.onMessage(this, idClient, sn, new HashMap<>(params));
        }

        params.put("SN", sn);

        if (idClient != null) {
            params.put("id_client", idClient);
        }

        return transport.send(params);
    }

    /**
     * Wraps after 999999: a counter at 999999 becomes 1000000, exceeds the limit and resets, so
     * the returned ID is "0". IDs are decimal strings.
     */
    private String nextMessageId() {
        messageCounter++;

        if (messageCounter > 999999) {
            messageCounter = 0;
        }

        return messageCounter + "";
    }

    public static void setClientId(int aClientId, boolean restartNeeded) {
        clientId = aClientId;
    }

    /**
     * Sends every waiting listener the current state and client ID under one event, then clears
     * the list so each is told only once. Holding the lock during callbacks makes addListener wait
     * until the report finishes.
     */
    private void notifyConnectionState() {
        synchronized (listeners) {
            Map<String, Object> inCommand = new HashMap<>();
            inCommand.put("IP_CHGT_ETAT_CONNEXION_PARAM_ETAT_CONNEXION", isConnected2());
            inCommand.put("IP_PARAM_ID_CLIENT", String.valueOf(clientId));
            for (ContentListener listener : listeners) {
                listener.onContentUpdate(this, "IP_CHGT_ETAT_CONNEXION", inCommand);
            }
            listeners.clear();
        }
    }

    @Override
    protected void onStop() {
        transport.close();
    }

    /**
     * The acknowledgement carries the id_client and SN of the received message, so the peer can
     * match it to what it sent.
     */
    private void sendAck(String idClient, String sn) {
        Map<String, Object> params = new HashMap<>();
        params.put("MessageID", "ACK");
        params.put("id_client", idClient);
        params.put("SN", sn);
        transport.send(params);
    }

    @Override
    public void onEvent(Object object, String event, Map<String, Object> params) {
    }

    @Override
    protected void onTick() {
        // Takes one message per pass under the lock and dispatches it outside the lock, so
        // producers can keep queueing while handlers run; the loop ends when the queue is empty.
        while (true) {
            Map<String,Object> message = null;
            synchronized (pendingMessages) {
                if (!pendingMessages.isEmpty()) {
                    message = pendingMessages.remove(0);
                }
            }
            if (message == null) {
                break;
            }
            dispatchMessage(message);
        }

        // The size check runs without the lock; notifyConnectionState then iterates whatever the
        // list holds under the lock.
        if (listeners.size() > 0) {
            notifyConnectionState();
        }
    }

    @Override
    protected void onCommand(Command command) {
        // Only commands posted by sendCommand match; their data is the map copy stored there, cast
        // back without a type check.
        if (command.getAction().equals(sendCommandName)) {
            dispatchCommand(command.getStringExtra("id_client"), (Map<String, Object>) command.getExtra(sendDataKey));
        }
    }

    public abstract boolean isConnected2();

    /**
     * Creates the list on the first handler for an ID. Adding the same listener twice keeps both
     * entries, so it is called twice.
     */
    public void addHandler(String messageId, MessageListener listener) {
        synchronized (handlers) {
            List<MessageListener> listenerList = null;
            if (!handlers.containsKey(messageId)) {
                listenerList = new LinkedList<>();
                handlers.put(messageId, listenerList);
            } else {
                listenerList = handlers.get(messageId);
            }
            listenerList.add(listener);
        }
    }

    /**
     * The listener goes into both the one-shot list and the module's list. The next onTick reports
     * the current state to it unless onConnectionChanged removes it first.
     */
    public void addListener(ContentListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
        // Also told of every later state change (onConnectionChanged).
        super.addListener(listener);
    }

    public void removeHandler(String messageId, MessageListener listener) {
        synchronized (handlers) {
            List<MessageListener> listenerList = handlers.get(messageId);
            if (listenerList != null) {
                listenerList.remove(listener);
                if (listenerList.isEmpty()) {
                    handlers.remove(messageId);
                }
            }
        }
    }

    /**
     * Copies params, so later changes by the caller don't reach the queued command. The actual
     * send happens when the module processes the command through onCommand.
     */
    public synchronized void sendCommand(String clientId, Map<String, Object> params) {
        Command cmd = new Command(sendCommandName);
        cmd.putExtra("id_client", clientId);
        cmd.putExtra(sendDataKey, new HashMap<>(params));
        postCommand(cmd);
    }

    /**
     * Every message except an ACK is acknowledged first, so a null MessageID throws here. The ACK
     * test ignores case, but the handler lookup is exact.
     */
    protected void dispatchMessage(Map<String, Object> msg) {
        String messageID = (String) msg.get("MessageID");

        if (!messageID.equalsIgnoreCase("ACK")) {
            sendAck((String) msg.get("id_client"), (String) msg.get("SN"));
        }

        List<MessageListener> listenerList = null;
        synchronized (handlers) {
            if (handlers.containsKey(messageID)) {
                // Copies the handler list under the lock, so handlers can add or remove handlers
                // during onMessage without disturbing this loop.
                listenerList = new LinkedList<>(handlers.get(messageID));
            }
        }
        if (listenerList != null && !listenerList.isEmpty()) {
            for (MessageListener listener : listenerList) {
                listener.onMessage(msg);
            }
        }
    }
}
