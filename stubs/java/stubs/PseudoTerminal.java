package stubs;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in attachment for serial devices: a pseudo-terminal whose slave path is given to the app
 * as its serial port name (PORT_NAME); the stand-in device reads what the app writes from
 * {@link #fromApp()} and answers through {@link #toApp()}. Native part: stubs/native/serial_port.c.
 */
public class PseudoTerminal implements AutoCloseable {

    static {
        System.loadLibrary("serial_port");
    }

    private static native String openMaster(FileDescriptor holder);

    private final String slavePath;
    private final FileInputStream in;
    private final FileOutputStream out;

    public PseudoTerminal() throws IOException {
        FileDescriptor fd = new FileDescriptor();
        slavePath = openMaster(fd);
        if (slavePath == null) {
            throw new IOException("no pseudo-terminal");
        }
        in = new FileInputStream(fd);
        out = new FileOutputStream(fd);
    }

    /** The device path the app opens. */
    public String path() {
        return slavePath;
    }

    /** Bytes the app wrote to its port. */
    public InputStream fromApp() {
        return in;
    }

    /** Bytes the app reads from its port. */
    public OutputStream toApp() {
        return out;
    }

    /** One line the app wrote (up to and with '\n'), or what came before timeoutMs passed. */
    public String readLine(long timeoutMs) throws IOException, InterruptedException {
        return DeviceLines.readLine(in, timeoutMs);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
