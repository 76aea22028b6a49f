/*
 * Runs Bluetooth connection attempts one at a time. BluetoothConnection.connect() queues a link
 * here with its order key and timeout. One background thread first waits on a discovery of up to
 * 60 s, then takes links in key order, starts each one's connect thread and waits for it to report
 * connected. A link that does not connect in time is dropped and queued again behind the rest, and
 * the thread ends when the queue is empty. The static instance exists only while that thread runs.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import app.cache2.GlobalLogger;
import app.callback.ObjectListener;
import app.log.LogListener.LogLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ConnectionManager implements Runnable {

    /**
     * Changed only under the class monitor, by static synchronized connect() and by the
     * synchronized block at the end of run().
     */
    private static ConnectionManager instance;
    private ContextWrapper context;
    private boolean stopRequested = false;
    /**
     * Kept sorted by retryCount in ascending order, so poll() always takes the lowest key.
     */
    private final List<QueuedConnection> queue = new ArrayList<QueuedConnection>();
    /**
     * The worker waits on this monitor for the connected notice from the listener it adds to each
     * link.
     */
    private final Object lock = new Object();

    /**
     * retryCount is the ordering key. It starts as the link's connectOrder and becomes a value
     * past the queue's last entry after each failure; timeout is in seconds.
     */
    private class QueuedConnection implements Comparable<QueuedConnection> {
        private final BluetoothConnection connection;
        private final int retryCount;
        private final int timeout;

        public QueuedConnection(BluetoothConnection connection, int retryCount, int timeout) {
            this.connection = connection;
            this.retryCount = retryCount;
            this.timeout = timeout;
        }

        @Override
        public int compareTo(QueuedConnection other) {
            return Integer.compare(retryCount, other.retryCount);
        }
    }

    /**
     * The context comes from the link that creates the manager. Only the call that creates the
     * instance starts a thread, so a single worker serves the queue.
     */
    public static synchronized void connect(BluetoothConnection connection, int retry, int timeout) {
        boolean start = false;
        if (instance == null) {
            instance = new ConnectionManager();
            instance.context = connection.getContext();
            start = true;
        }
        instance.addToQueue(connection, retry, timeout);

        if (start) {
            GlobalLogger.log(LogLevel.debug, "Lancement de la thread de gestion des connexions BT");
            new Thread(instance, ConnectionManager.class.getName()).start();
        }
    }

    private void addToQueue(BluetoothConnection connection, int retry, int timeout) {
        synchronized (queue) {
            queue.add(new QueuedConnection(connection, retry, timeout));
            // Collections.sort is stable, so entries with equal retryCount keep the order they
            // were added in.
            Collections.sort(queue);
        }
    }

    private boolean hasPending() {
        synchronized (queue) {
            return !queue.isEmpty();
        }
    }

    private QueuedConnection poll() {
        synchronized (queue) {
            return !queue.isEmpty() ? queue.remove(0) : null;
        }
    }

    @Override
    public void run() {
        // Each manager runs on a new thread, so Looper.prepare() runs once per thread.
        Looper.prepare();
        try {
            // The wait ends when the receiver sees DISCOVERY_FINISHED or after 60000 ms, whichever
            // comes first; the receiver is unregistered right after.
            final Object monitor = new Object();
            IntentFilter finished = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            IntentFilter started = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);

            final BroadcastReceiver mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        GlobalLogger.log(LogLevel.info, "DISCOVERY_FINISHED");
                        synchronized (monitor) {
                            monitor.notifyAll();
                        }
                    }
                    else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                        GlobalLogger.log(LogLevel.info, "DISCOVERY_STARTED");
                    }
                }
            };

            context.registerReceiver(mReceiver, finished);
            context.registerReceiver(mReceiver, started);
            GlobalLogger.log(LogLevel.info, "DT_BT_RS232_Thread_Connect -> debut du discovery");
            BluetoothAdapter.getDefaultAdapter().startDiscovery();
            synchronized (monitor) {
                monitor.wait(60000);
            }
            context.unregisterReceiver(mReceiver);
            GlobalLogger.log(LogLevel.info, "DT_BT_RS232_Thread_Connect -> fin du discovery");

            // Failed links are re-queued, so this runs until every queued link has connected or
            // the thread is interrupted.
            while (!stopRequested && hasPending()) {
                QueuedConnection itt = poll();
                if (itt != null) {
                    // This listener wakes the wait below when the link calls setEnabled(true),
                    // which sends etat_connected.
                    itt.connection.addListener(new ObjectListener() {
                        @Override
                        public void onObjectCreated(Object src, Map<String, Object> params) {
                            if (params.containsKey("param_action") && params.get("param_action").toString().equalsIgnoreCase("action_connexion") && params.get("etat_connexion").toString().equalsIgnoreCase("etat_connected")) {
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            }
                        }

                        @Override
                        public void onObjectUpdated(Object src, Map<String, Object> params) {}
                    });

                    GlobalLogger.log(LogLevel.debug, "Gestion des connexions BlueTooth: Connexion à " + itt.connection.getDeviceDescription());
                    itt.connection.startConnectThread();

                    synchronized (lock) {
                        // The timeout is in seconds: 30 gives 30000 ms. A timeout of -1 waits for
                        // the connected notice with no limit. A link that connected before this
                        // point has already sent its notice, so it is not waited for.
                        if (!itt.connection.isConnected()) {
                            // A timeout of 0 also takes this branch, and wait(0) has no time
                            // limit.
                            if (itt.timeout > -1)
                                lock.wait(itt.timeout * 1000);
                            else
                                lock.wait();
                        }
                    }

                    String message;
                    if (itt.connection.isConnected()) {
                        message = "Gestion des connexions BlueTooth: Connecté à " + itt.connection.getDeviceDescription();
                    }
                    else {
                        // The failed link goes back behind the current last entry. If the
                        // remaining entries have keys 0 and 2, it returns with 3; with an empty
                        // queue it keeps its own key. dropLink then stops its thread so that only
                        // the next link is trying.
                        int retry = queue.size() > 0 ?
                            queue.get(queue.size() - 1).retryCount + 1 : itt.retryCount;
                        addToQueue(itt.connection, retry, itt.timeout);
                        itt.connection.dropLink();
                        message = "Gestion des connexions BlueTooth: Echec de la connexion à " + itt.connection.getDeviceDescription();
                    }
                    GlobalLogger.log(LogLevel.debug, message);
                }
                // A 5 s pause follows each attempt, the last one included, before the queue is
                // checked again.
                if (!stopRequested && itt != null)
                    Thread.sleep(5000);
            }
        } catch (InterruptedException e) {
            // An interrupt during any wait or sleep ends the loop and goes straight to the cleanup
            // below.
            e.printStackTrace();
        }
        GlobalLogger.log(LogLevel.debug, "Arret de la thread de gestion des connexions BT");
        // Cleared so the next connect() starts a new manager thread. An entry that connect()
        // queued after the loop's last check is handed to that new manager.
        synchronized (ConnectionManager.class) {
            instance = null;
            QueuedConnection left;
            while ((left = poll()) != null)
                connect(left.connection, left.retryCount, left.timeout);
        }
    }
}
