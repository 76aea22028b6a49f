package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in attachment for links that open their Bluetooth device with the hidden
 * createRfcommSocket(channel) (BluetoothConnection without CREATE_SOCKET_WITH_RFCOM, as the GPS
 * in GPS_RS232 mode): the channel socket is the Robolectric socket that BluetoothDeviceLink
 * hands to the device. Install with {@code @Config(shadows = RfcommChannelDevice.class)}.
 */
@Implements(BluetoothDevice.class)
public class RfcommChannelDevice extends ShadowBluetoothDevice {

    @Implementation
    protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
        return createRfcommSocketToServiceRecord(BluetoothDeviceLink.SPP);
    }
}
