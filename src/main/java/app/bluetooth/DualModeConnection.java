/*
 * Wraps either a BluetoothConnection (TYPE_ACCESS 0) or a SerialConnection (TYPE_ACCESS 1) and
 * forwards each connection call to it. With any other type, calls do nothing and connect, send and
 * isConnected return false. configure() must come first, because the delegate is created only
 * there.
 */
package app.bluetooth;

import app.callback.ObjectListener;
import app.connection.AbstractConnection;

import java.util.Map;

public class DualModeConnection extends AbstractConnection {
    private BluetoothConnection bluetoothConnection;
    private SerialConnection secondaryConnection;
    /**
     * Starts at 0 and keeps its last value when TYPE_ACCESS is absent, so a first configure()
     * without the key builds a Bluetooth link.
     */
    private int accessType = 0;

    public DualModeConnection() {}

    public DualModeConnection(int id) {
        super(id);
    }

    /**
     * Listeners are registered on the delegate only, so they receive its connection and data
     * notices directly.
     */
    @Override
    public void addListener(ObjectListener listener) {
        if (accessType == 0) {
            bluetoothConnection.addListener(listener);
        } else if (accessType == 1) {
            secondaryConnection.addListener(listener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (accessType == 0) {
            bluetoothConnection.onStart();
        } else if (accessType == 1) {
            secondaryConnection.onStart();
        }
    }

    @Override
    public boolean connect() {
        if (accessType == 0) {
            return bluetoothConnection.connect();
        } else if (accessType == 1) {
            return secondaryConnection.connect();
        }
        return false;
    }

    @Override
    public void disconnect() {
        if (accessType == 0) {
            bluetoothConnection.disconnect();
        } else if (accessType == 1) {
            secondaryConnection.disconnect();
        }
    }

    @Override
    public void configure(Map<String, Object> params) {
        if (params.containsKey("TYPE_ACCESS")) {
            accessType = (int) params.get("TYPE_ACCESS");
        }
        if (accessType == 0) {
            bluetoothConnection = new BluetoothConnection(logCode);
            bluetoothConnection.configure(params);
        } else if (accessType == 1) {
            secondaryConnection = new SerialConnection(logCode);
            secondaryConnection.configure(params);
        }
    }

    @Override
    public boolean isConnected() {
        if (accessType == 0) {
            return bluetoothConnection.isConnected();
        } else if (accessType == 1) {
            return secondaryConnection.isConnected();
        }
        return false;
    }

    @Override
    public void handleEvent(String command, Map<String, Object> params) {
        if (accessType == 0) {
            bluetoothConnection.handleEvent(command, params);
        } else if (accessType == 1) {
            secondaryConnection.handleEvent(command, params);
        }
    }

    @Override
    public boolean send(Map<String, Object> params) {
        if (accessType == 0) {
            return bluetoothConnection.send(params);
        } else if (accessType == 1) {
            return secondaryConnection.send(params);
        }
        return false;
    }

    /**
     * The Bluetooth delegate is reached through setAutoReconnect and the serial one through
     * setReconnecting.
     */
    public void setAutoReconnect(boolean autoReconnect) {
        if (accessType == 0) {
            bluetoothConnection.setAutoReconnect(autoReconnect);
        } else if (accessType == 1) {
            secondaryConnection.setReconnecting(autoReconnect);
        }
    }
}
