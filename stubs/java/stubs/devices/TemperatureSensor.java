package stubs.devices;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Bluetooth road/air temperature sensor: sends frames
 * "$x;sol;air;hum;rosee*crc" ended by CR LF, each value in hexadecimal tenths offset by -100,
 * with the CRC-8 (polynomial 0x07) of the text between '$' and '*'.
 */
public class TemperatureSensor {

    private final OutputStream out;

    public TemperatureSensor(OutputStream out) {
        this.out = out;
    }

    /** Sends one reading; a wrong CRC when badCrc is set. */
    public void send(double sol, double air, double humidity, double dewPoint, boolean badCrc) throws IOException {
        String body = "T;" + hex(sol) + ";" + hex(air) + ";" + hex(humidity) + ";" + hex(dewPoint);
        int crc = crc8(body) ^ (badCrc ? 0x5A : 0);
        out.write(String.format("$%s*%02X\r\n", body, crc).getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static String hex(double value) {
        return Integer.toHexString((int) Math.round((value + 100) * 10)).toUpperCase();
    }

    static int crc8(String text) {
        int crc = 0;
        for (char c : text.toCharArray()) {
            crc ^= c & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return crc;
    }
}
