package stubs.devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in base for the serial devices of the vehicle (OBD dongle, accessory box): reads the
 * commands that the app writes, one per line ended by CR or LF, and writes back each answer.
 * Attached to a link's two streams by serve().
 */
public abstract class LineDevice {

    private volatile OutputStream out;
    private volatile boolean silent;

    /** The answer to one command, with its line ends; null for none. */
    protected abstract String answer(String command);

    /** While silent, the device reads but answers nothing (a lost reply). */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Reads commands from in and answers on out until in ends, on a thread of its own. */
    public Thread serve(InputStream in, OutputStream out) {
        this.out = out;
        Thread thread = new Thread(() -> {
            StringBuilder line = new StringBuilder();
            try {
                int c;
                while ((c = in.read()) >= 0) {
                    if (c == '\r' || c == '\n') {
                        if (line.length() > 0) {
                            String reply = answer(line.toString());
                            line.setLength(0);
                            if (reply != null && !silent) {
                                write(reply);
                            }
                        }
                    } else {
                        line.append((char) c);
                    }
                }
            } catch (IOException e) {
                // link closed
            }
        }, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Sends text of the device's own accord. */
    public synchronized void write(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
