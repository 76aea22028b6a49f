package stubs;

import java.io.IOException;
import java.io.InputStream;

/**
 * Line reading with a time limit, for the device stand-ins (reads only what is available, so a
 * silent app never blocks a test).
 */
public final class DeviceLines {

    private DeviceLines() {
    }

    public static String readLine(InputStream in, long timeoutMs) throws IOException, InterruptedException {
        StringBuilder line = new StringBuilder();
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (in.available() > 0) {
                int b = in.read();
                line.append((char) b);
                if (b == '\n') {
                    break;
                }
            } else {
                Thread.sleep(10);
            }
        }
        return line.toString();
    }
}
