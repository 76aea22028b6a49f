package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in attachment for links that open their Bluetooth device with the hidden
 * createRfcommSocket(channel) (BluetoothConnection without CREATE_SOCKET_WITH_RFCOM, as the GPS
 * in GPS_RS232 mode): the channel socket is the Robolectric socket that BluetoothDeviceLink
 * hands to the device. Each device address has a socket of its own, so that two devices (two
 * radios) can be attached at once. Install with {@code @Config(shadows = RfcommChannelDevice.class)}.
 */
@Implements(BluetoothDevice.class)
public class RfcommChannelDevice extends ShadowBluetoothDevice {

    private static final Map<String, BluetoothSocket> sockets = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothDevice device;

    /** A new socket for this address at the next attachment. */
    static void forget(String address) {
        sockets.remove(address);
    }

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // Android's BluetoothDevice returns a new unconnected socket for each call; here one
        // socket per address is reused until forget(), and the uuid and channel are ignored.
        return sockets.computeIfAbsent(device.getAddress(), a -> Shadow.newInstanceOf(BluetoothSocket.class));
    }

    @Implementation
    protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
        return createRfcommSocketToServiceRecord(BluetoothDeviceLink.SPP);
    }
}
