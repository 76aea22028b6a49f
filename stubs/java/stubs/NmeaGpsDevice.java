package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in NMEA GPS on a Bluetooth serial link (BluetoothDeviceLink): sends NMEA sentences,
 * framed "$body*checksum\r\n" with the XOR checksum of the body.
 */
public class NmeaGpsDevice {

    private final OutputStream toApp;

    public NmeaGpsDevice(BluetoothDeviceLink link) {
        this.toApp = link.toApp();
    }

    /** Sends one sentence with its checksum. */
    public void send(String body) throws IOException {
        int checksum = 0;
        for (byte b : body.getBytes(StandardCharsets.US_ASCII)) {
            checksum ^= b;
        }
        sendRaw(String.format("$%s*%02X\r\n", body, checksum));
    }

    /** Sends a line as it is, such as a sentence with a wrong checksum. */
    public void sendRaw(String line) throws IOException {
        toApp.write(line.getBytes(StandardCharsets.US_ASCII));
        toApp.flush();
    }
}
