package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in attachment for Bluetooth devices that the app opens on RFCOMM channel 1
 * (createRfcommSocket(1), the TETRA radio link): hands out the same socket as the SPP service
 * record, the one BluetoothDeviceLink gives to the stand-in device. Install it with
 * {@code @Config(shadows = RfcommChannelShadow.class)}.
 */
@Implements(BluetoothDevice.class)
public class RfcommChannelShadow extends ShadowBluetoothDevice {

    @Implementation
    protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
        return createRfcommSocketToServiceRecord(BluetoothDeviceLink.SPP);
    }
}
