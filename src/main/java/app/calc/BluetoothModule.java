package app.calc;

import app.cache2.ConfigAccessor;

import java.util.HashMap;
import java.util.Map;

/**
 * Supplies the Bluetooth connection parameters and keeps the ready and online flags it is given.
 */
public class BluetoothModule extends TetraRadioDevice{

    boolean bluetoothReady = false;
    boolean bluetoothOnline = false;

    @Override
    protected Map<String, Object> getCommandParams() {
        Map<String, Object> map = new HashMap<>();

        map.put("CONTEXT", context);
        // The module setting is looked up for the current radio identity, with an empty default.
        map.put("MODULE_BLUETOOTH", ConfigAccessor.getTextFor("TETRA_MODULE_BT", "", getRadioIdentity()));
        map.put("TIMEOUT_CONNECT", 60);
        return map;
    }

    @Override
    protected void onBluetoothReadyChanged(boolean b) {
        super.onBluetoothOnlineChanged(b);
        bluetoothReady = b;
    }

    @Override
    protected void onBluetoothOnlineChanged(boolean b) {
        super.onBluetoothOnlineChanged(b);
        bluetoothOnline = b;
    }

}
