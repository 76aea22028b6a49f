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
        map.put("MODULE_BLUETOOTH", ConfigAccessor.getTextFor("TETRA_MODULE_BT", "", getConfig()));
        map.put("TIMEOUT_CONNECT", 60);
        return map;
    }

    @Override
    protected void onAliveChanged(boolean b) {
        super.onAliveChanged(b);
        bluetoothReady = b;
    }

    @Override
    protected void onConnectionChanged(boolean b) {
        super.onConnectionChanged(b);
        bluetoothOnline = b;
    }

}
