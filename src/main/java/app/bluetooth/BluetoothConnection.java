/*
 * Manages one Bluetooth serial link. configure() reads the target module and its options, and
 * connect() either starts a ConnectThread directly or queues the link in ConnectionManager. That
 * thread finds the device, creates and connects an RFCOMM socket, and starts a SerialReader whose
 * class is loaded by reflection. Listeners hear about connection state from setEnabled and about
 * messages with a status code from onStateChanged. The fields connected, socket and reader are
 * shared by the caller, the connect thread and the reader. disconnect() sets stopped so that no
 * scheduled reconnect fires, until configure() runs again.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import app.cache2.GlobalLogger;
import app.cache2.ResultStatusCodec;
import app.callback.ObjectListener;
import app.callback.StateCallback;
import app.connection.AbstractConnection;
import app.log.LogListener.LogLevel;
import app.serial.SerialReader;
import app.text.CommonUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothConnection extends AbstractConnection implements StateCallback {
    /**
     * Seconds that ConnectionManager waits for this link to report connected; -1 means no limit.
     */
    private int connectTimeout;
    private String moduleName;
    private SerialReader reader;
    private ContextWrapper context;
    private String serialClassName = null;
    /**
     * Caps the retry counter at reconnectMax + 1; see incrementRetry.
     */
    private int reconnectMax;
    /**
     * At 15000 this is above the 10000 ms floor in ConnectThread.run, so each pause there is 15000
     * + retries × 1000 ms. setEnabled(false) also waits this long before calling connect().
     */
    private int reconnectDelay = 15000; // ms

    private BluetoothDevice device = null;
    private BluetoothSocket socket = null;
    private boolean connected = false;
    private ConnectThread connectThread;
    private String charset = "UTF8";
    private Timer timer = null;
    private boolean stopped = false;
    private boolean autoActivation = false;
    /**
     * The value -1 means connect() starts the thread at once. Any other value is this link's
     * position key in ConnectionManager's queue, where lower values go first.
     */
    private int connectOrder;
    private boolean useRfcommService = false;

    /**
     * Clears the field only after close() succeeds. If close() throws, socket keeps its reference
     * and ConnectThread.run tries to close it again on its next pass. The log names the found
     * device, or the module name if none was found.
     */
    private void closeSocket () {
        try {
            if (socket != null)
                socket.close();
            socket = null;
            GlobalLogger.logWithCode(LogLevel.info, "Connexion BlueTooth fermée avec " + getDeviceDescription(), logCode);
        } catch (IOException e1) {
            GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), e1, " Echec à la fermeture de la socket BlueTooth", logCode);
        }
    }

    /**
     * Nulling the field matters because a cancelled Timer cannot schedule again; setEnabled(false)
     * then builds a new Timer.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Retries until connected or cancelled. A pass that yields no socket or throws counts a retry
     * and sleeps before the next pass. cancel() only sets a flag, which is read at the top of the
     * loop and before the sleep, so a thread blocked in connect() or asleep finishes that step
     * first.
     */
    private class ConnectThread extends Thread {
        boolean cancelled = false;
        int retries = 0;

        public ConnectThread() {
            super("Thread Connexion BT");
        }

        /**
         * Counting stops once retries passes reconnectMax. With reconnectMax 3, retries goes 1, 2,
         * 3, 4 and then stays at 4, which bounds the back-off in run().
         */
        private void incrementRetry() {
            if (retries <= reconnectMax)
                retries++;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // Looper.prepare() may run only once per thread; this holds because startConnectThread
            // always creates a new ConnectThread.
            Looper.prepare();
            while (!cancelled && !connected) {
                try {
                    if (socket != null)
                        closeSocket();
                    // connectToDevice leaves socket null when Bluetooth is off, the device is not
                    // found or socket creation fails; that case goes to incrementRetry below.
                    connectToDevice();

                    if (socket != null) {
                        // This call blocks. An IOException here lands in the catch, which closes
                        // the socket and counts a retry; a close from dropLink also makes it
                        // throw.
                        socket.connect();
                        GlobalLogger.logWithCode(LogLevel.debug, "Connexion BlueTooth reussie", BluetoothConnection.this.logCode);
                        // A reader left from an earlier link is asked to stop before a new one is
                        // bound to the new socket.
                        if (reader != null && reader.isAlive())
                            reader.requestStop();

                        if (serialClassName != null) {
                            // The named class must be a SerialReader with an accessible
                            // no-argument constructor. If it is not, the exception is handled like
                            // a failed connection: the socket is closed and the pass is retried.
                            Class<?> serialClass = Class.forName(serialClassName);
                            reader = (SerialReader) serialClass.newInstance();
                            reader.connect(socket, BluetoothConnection.this, moduleName);
                            reader.setCharset(charset);
                            // Set before the reader starts: its thread reports the link connected,
                            // and ConnectionManager then checks isConnected().
                            connected = true;
                            reader.start();
                        } else {
                            GlobalLogger.logWithCode(LogLevel.warn, "Aucun reader defini", BluetoothConnection.this.logCode);
                        }

                        // connexion OK
                        retries = 0;
                        // Also set when no reader is configured.
                        connected = true;
                    }
                    else {
                        incrementRetry();
                    }
                } catch (Exception e) {
                    GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), e, " Echec de la connexion BlueTooth", BluetoothConnection.this.logCode);
                    try {
                        if (socket != null)
                            socket.close();
                    } catch (IOException e1) {
                        GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), e1, " Echec de la fermeture du BlueTooth", BluetoothConnection.this.logCode);
                    }
                    incrementRetry();
                }

                // The pause runs only for an unconnected, uncancelled thread. Example with
                // reconnectDelay 15000 after two counted failures: max(10000, 15000 + 2 × 1000) =
                // 17000 ms.
                if (!connected && !cancelled) {
                    try {
                        Thread.sleep(Math.max(10000, reconnectDelay + (retries * 1000)));
                    }

                    catch (InterruptedException e) {
                        // An interrupt only cuts the pause short; the loop condition still decides
                        // whether another pass runs.
                        GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), e, " Erreur dans l'attente de la connexion BlueTooth", BluetoothConnection.this.logCode);
                    }
                }
            }
        }
    }

    public BluetoothConnection(int id) {
        super(id);
    }

    /**
     * The old thread is flagged cancelled and left to end on its own, and the new one starts with
     * retries at 0. connect() calls this directly, and ConnectionManager calls it for each queued
     * attempt.
     */
    protected void startConnectThread() {
        try {
            if (connectThread != null && !connectThread.cancelled) {
                // cancel the old thread
                connectThread.cancel();
            }
            connectThread = new ConnectThread();
            connectThread.start();
        } catch (Exception e) {
            GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), e, "", logCode);
        }
    }

    /**
     * connected is cleared first so isConnected() turns false at once. The thread is cancelled
     * before the socket closes, so a connect() that throws because of the close ends that thread's
     * loop instead of starting another pass. Errors from requestStop are swallowed so that the
     * socket still gets closed.
     */
    protected void dropLink() {
        connected = false;
        if (connectThread != null && !connectThread.cancelled)
            connectThread.cancel();
        connectThread = null;

        try {
            if (reader != null)
                reader.requestStop();
        } catch (Exception e) {}
        closeSocket();
        reader = null;
    }

    public ContextWrapper getContext() {
        return context;
    }

    /**
     * Falls back to the configured module name, a name fragment or MAC address, until
     * connectToDevice has found a device.
     */
    protected String getDeviceDescription() {
        if (device != null)
            return device.getName() + " (" + device.getAddress() + ")";
        else
            return moduleName;
    }

    /**
     * Each listener gets its own map holding param_action action_connexion and the state;
     * ConnectionManager's listener wakes its wait on etat_connected in this shape.
     */
    private void notifyConnectionState(String state) {
        for (ObjectListener listener : getListeners()) {
            final Map<String, Object> params = new HashMap<>();
            params.put("param_action", "action_connexion");
            params.put("etat_connexion", state);
            listener.onObjectCreated(this, params);
        }
    }

    /**
     * Enabling cancels any pending reconnect. Disabling drops the link and schedules one connect()
     * after reconnectDelay unless disconnect() was called. Listeners are notified either way.
     */
    @Override
    public void setEnabled(boolean enabled) {
        String connection_state;
        if (enabled) {
            connection_state = "etat_connected";
            // A link reported connected no longer needs the reconnect that an earlier disconnect
            // report scheduled.
            cancelTimer();
        }
        else {
            connection_state = "etat_disconnected";
            // dropLink runs only while the flag is set, so a repeated disconnect report does not
            // stop and close a second time.
            if (connected)
                dropLink();
            if ( reconnectDelay > 0 && !stopped) {
                // attente de reconnection
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Checked again because disconnect() may have run during the delay.
                        if (reconnectDelay > 0 && !stopped)
                            connect();
                    }
                }, reconnectDelay);
            }
        }

        notifyConnectionState(connection_state);
    }

    @Override
    public void onStateChanged(String message, ResultStatusCodec.ResultStatus status) {
        // Each listener gets, through onObjectUpdated, a new map with the message under data and
        // the status converted to text by ResultStatusCodec under code_etat.
        for (ObjectListener listener : getListeners()) {
            final Map<String, Object> params = new HashMap<>();
            params.put("data", message);
            params.put("code_etat", ResultStatusCodec.toText(status));
            listener.onObjectUpdated(this, params);
        }
    }

    public void setAutoReconnect(boolean autoReconnect) {
    }

    @Override
    public void onStart() {
    }

    /**
     * Returns true once an attempt is started or queued, not when the link is up. Returns false,
     * with nothing started, when moduleName is null, empty or NC.
     */
    @Override
    public boolean connect() {
        boolean result = false;
        if (moduleName != null && !"".equals(moduleName) && !"NC".equals(moduleName)) {

            if (connectOrder == -1)
                startConnectThread();
            else
                ConnectionManager.connect(this, connectOrder, connectTimeout);

            result = true;
        }
        return result;
    }

    @Override
    public void disconnect() {
        // This flag stops setEnabled(false) and any TimerTask already scheduled from calling
        // connect() again; only configure() clears it.
        stopped = true;
        cancelTimer();
        dropLink();
    }

    @Override
    public boolean isConnected() {
        // A running reader is required too. A link opened without SERIAL_CLASS_NAME therefore
        // reads as not connected here, even though the connected flag is true.
        return connected && reader != null && reader.isRunning();
    }

    @Override
    public void configure(Map<String, Object> params) {
        try {
            // Clears the stop set by disconnect(), so scheduled reconnects work again.
            stopped = false;
            context = (ContextWrapper) params.get("CONTEXT");
            moduleName = (String) params.get("MODULE_BLUETOOTH");
            serialClassName = (String) params.get("SERIAL_CLASS_NAME");
            charset = params.containsKey("charset") ? (String) params.get("charset") : charset;
            autoActivation = !"non".equalsIgnoreCase((String) params.get("BT_AUTO_ACTIVATION"));
            reconnectMax = CommonUtils.parseIntOrDefault((String) params.get("DECELERATION_MAX_RECO_s"), 0);
            useRfcommService = CommonUtils.toBoolean((String) params.get("CREATE_SOCKET_WITH_RFCOM"), false);
            connectOrder = params.containsKey("CONNECT_ORDER") ? (int)params.get("CONNECT_ORDER") : -1;
            connectTimeout = params.containsKey("TIMEOUT_CONNECT") ? (int)params.get("TIMEOUT_CONNECT") : -1;
        }
        catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public void handleEvent(String command, Map<String, Object> params) {}

    @Override
    public boolean send(Map<String, Object> params) {
        if (socket != null) {
            try {
                String data = (String) params.get("data");
                socket.getOutputStream().write(data.getBytes(charset));
                socket.getOutputStream().flush();
                return true;
            } catch (IOException e) {
                GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), e, "", logCode);
            }
        }
        return false;
    }

    /**
     * Only sets device and socket for ConnectThread.run; connecting the socket is left to that
     * caller.
     */
    private void connectToDevice() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // enable() returns before the adapter is on, so the check below may still see it off. That
        // pass then makes no socket, and a later pass tries again.
        if (!mBluetoothAdapter.isEnabled() && autoActivation) {
            GlobalLogger.logWithCode(LogLevel.debug, "Activation du BlueTooth", logCode);
            mBluetoothAdapter.enable();
        }

        if (mBluetoothAdapter.isEnabled()) {
            // A MAC-formatted module name is looked up directly. Otherwise the first bonded device
            // whose name contains the module name is taken, so "HC" matches "HC-05"; devices that
            // are not bonded are never searched by name.
            boolean byMacAddress = CommonUtils.isMacAddress(moduleName);
            if (!byMacAddress) {
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                BluetoothDevice[] devices = pairedDevices.toArray(new BluetoothDevice[pairedDevices.size()]);
                for (int i=0; i<devices.length; i++) {
                    String name = devices[i].getName();
                    if (name != null && name.contains(moduleName)) {
                        device = devices[i];
                        break;
                    }
                }
            }
            else {
                device = mBluetoothAdapter.getRemoteDevice(moduleName);
            }

            if (device != null) {
                String description = device.getName() + " (" + device.getAddress() + ")";
                GlobalLogger.logWithCode(
                        LogLevel.info,
                        "Le peripherique bluetooth " + description + " a été trouvé. Recherche "
                                + (byMacAddress ? "avec" : "sans") + " l'adresse MAC", logCode);
                try {
                    // The service-record path uses the fixed service UUID. The other path calls
                    // the non-public createRfcommSocket(int) through reflection and opens channel
                    // 1 directly.
                    if (useRfcommService) {
                        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                    }
                    else {
                        Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                        socket = (BluetoothSocket) m.invoke(device, 1);
                    }

                    // Discovery is stopped before the caller connects, because a running discovery
                    // slows down connecting.
                    mBluetoothAdapter.cancelDiscovery();

                    GlobalLogger.logWithCode(LogLevel.info, description + ": socket create with " + (useRfcommService ? "service record" : "method") + " type", logCode);

                } catch (Exception e) {
                    GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), e, "Init dialogue bluetooth", logCode);
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException e1) {
                        GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), e1, "Init dialogue bluetooth -> socket.close()", logCode);
                    }
                }
                if (socket == null)
                    GlobalLogger.logWithCode(LogLevel.info, "Echec de la creation de la socket avec " + description, logCode);

            }
            else
                GlobalLogger.logWithCode(LogLevel.info, "Le peripherique bluetooth " + moduleName + " n'a pas été trouvé", logCode);
        }
    }

    /**
     * Logs device and discovery broadcasts at info level. Device-level actions that carry no
     * device extra, and any other action, return without logging.
     */
    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice deviceInfo = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String message = null;
            LogLevel logLevel = null;

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                if (deviceInfo != null) {
                    logLevel = LogLevel.info;
                    message = "Remote device discovered ----------" + deviceInfo.getName() + "----------";
                } else
                    return;
            }
            else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                if (deviceInfo != null) {
                    logLevel = LogLevel.info;
                    message = "connection has been established with a remote device ----------" + deviceInfo.getName() + "----------";
                } else
                    return;
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                if (deviceInfo != null) {
                    logLevel = LogLevel.info;
                    message = "disconnection from a remote device ----------" + deviceInfo.getName() + "----------";
                } else
                    return;
            }

            else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                if (deviceInfo != null) {
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_BOND_STATE);
                    logLevel = LogLevel.info;
                    message = "bond state change ----------" + deviceInfo.getName() + "----------";
                } else
                    return;
            }

            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                logLevel = LogLevel.info;
                message = "DISCOVERY_FINISHED --------------------";
            }

            else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                logLevel = LogLevel.info;
                message = "DISCOVERY_STARTED --------------------";
            }
            else return;

            GlobalLogger.log(logLevel, message);
        }
    };
}
