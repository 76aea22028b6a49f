/*
 * Base for modules that exchange map-shaped messages over an AbstractConnection looked up by the
 * subclass's service name. start runs init, which fetches the subscriptions and the bus and
 * registers listeners, before the module starts. Once started, the CALCUL_INIT event registers
 * this object as handler for each subscribed type, and stop removes those handlers. Connection
 * changes and messages are queued by the bus thread and consumed in onTick, which calls the
 * subclass hooks onConnectionChanged and handleMessage.
 */
package app.config2;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.callback.ContentListener;
import app.callback.ContentListener.ContentAction;
import app.log.LogListener.LogLevel;
import app.module.Module;
import services.ServiceLocator;

/**
 * Messages from the bus arrive on another thread. They are queued and handled one by one on the
 * module's thread in onTick().
 */
public abstract class QueuedTcpHandler extends Module implements MessageListener {
    /**
     * Filled by onMessage and emptied only by onTick; every access locks the list itself.
     */
    private final List<Map<String, Object>> pendingMessages = new LinkedList<>();
    /**
     * Last state seen by onTick; because it starts false, an initial disconnected event calls no
     * hook.
     */
    private boolean connected = false;
    private String[] subscriptions;
    private final List<Command> pendingConnectionEvents = new LinkedList<>();
    protected AbstractConnection messageBus;

    /**
     * Turns IP_CHGT_ETAT_CONNEXION updates into queued commands, so the change is handled in
     * onTick rather than on the notifying thread.
     */
    private class ConnectionStateListener implements ContentListener {

        @Override
        public void onContentEvent(Object source, String name,
                Map<String, Object> params, ContentAction action) {
            onContentUpdate(source, name, params);
        }

        @Override
        public void onContentUpdate(Object source, String name,
                Map<String, Object> params) {
            if (name.equalsIgnoreCase("IP_CHGT_ETAT_CONNEXION")) {
                String id = (String) params.get("IP_PARAM_ID_CLIENT");
                Boolean connected = (Boolean) params
                        .get("IP_CHGT_ETAT_CONNEXION_PARAM_ETAT_CONNEXION");
                // Events without a connection state are dropped.
                if (connected != null) {
                    synchronized (pendingConnectionEvents) {
                        pendingConnectionEvents.add(new Command(name)
                                .putExtra("PARAM_ETAT_CONNEXION", connected)
                                .putExtra("IP_PARAM_ID_CLIENT", id));
                    }
                }
            }
        }

    }

    protected void handleEvent(Object source, String eventName,
            Map<String, Object> params) {
        // Handlers are registered only on CALCUL_INIT, so init() must already have filled
        // subscriptions and messageBus. onStarted sends it once the start hook has succeeded.
        if (eventName.equals("CALCUL_INIT")) {
            for (int i = 0; i < subscriptions.length; ++i) {
                messageBus.addHandler(subscriptions[i], this);
            }
        }
    }

    @Override
    public void onMessage(Map<String, Object> message) {
        // appelé depuis un autre thread, il faut gérer la queue
        synchronized (pendingMessages) {
            pendingMessages.add(message);
        }
    }

    @Override
    protected void onTick() {
        try {
            Command command = null;
            // Only one connection event is taken per tick, while every queued message is drained.
            synchronized(pendingConnectionEvents) {
                if (!pendingConnectionEvents.isEmpty()) {
                    command = pendingConnectionEvents.remove(0);
                }
            }
            if (command != null) {
                if (command.matchesAction("IP_CHGT_ETAT_CONNEXION")) { 
                    boolean nowConnected =
                            (Boolean)command.getExtra("PARAM_ETAT_CONNEXION");
                    // The hook fires only on a real change; two connected events in a row give one
                    // call.
                    if (connected != nowConnected) {
                        String clientId =
                                (String)command.getExtra("IP_PARAM_ID_CLIENT");
                        onConnectionChanged(clientId,nowConnected);
                    }
                    connected = nowConnected;
                }
            }
            while (hasPendingMessages()) {
                Map<String, Object> message;
                // The lock covers only the removal, so onMessage can keep queuing while
                // handleMessage runs.
                synchronized (pendingMessages) {
                    message = pendingMessages.remove(0);
                }
                handleMessage(message);
            }
        } catch (Exception e) {
            // An exception ends this tick: the message being handled is already removed and is not
            // retried, and the rest wait for the next tick.
            GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), e,
                    "run()->boucle message TCP", logCode);
        }
    }

    protected boolean hasPendingMessages() {
        synchronized (pendingMessages) {
            return pendingMessages.size() > 0;
        }
    }

    protected abstract String getServiceName();

    protected abstract String[] getSubscriptions();

    protected void onConnectionChanged(String source, boolean connected) {

    }

    protected void sendMessage(String clientId,
            Map<String, Object> message) {
        // clientId is passed through unchanged; InscriptionManager always passes null.
        messageBus.sendCommand(clientId,message);
    }

    protected abstract void handleMessage(Map<String, Object> message);

    @Override
    public void stop() {
        // Removes the handlers added at CALCUL_INIT, using the subscriptions init stored.
        for (int i = 0; i < subscriptions.length; ++i) {
            messageBus.removeHandler(subscriptions[i],this);
        }
        super.stop();
    }

    @Override
    public void start() {
        // init comes first so the bus and subscriptions exist before the start hooks run.
        init();
        super.start();
    }

    @Override
    protected void onStarted() {
        handleEvent(this, "CALCUL_INIT", new HashMap<>());
    }

    public void init() {
        subscriptions = getSubscriptions();
        messageBus = (AbstractConnection)ServiceLocator.getInstance()
                .getModule(getServiceName());
        ConnectionStateListener listener = new ConnectionStateListener();
        messageBus.addListener(listener);
        // Besides the state listener, the module itself listens to the bus.
        messageBus.addListener(this);
    }
}
