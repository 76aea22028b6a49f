/*
 * Opens DualModeConnection once over Bluetooth and once over a serial pseudo-terminal, and runs
 * the same line exchange both times. open sets the ReplyBuffer serial class, configures the
 * connection and registers a listener that sends connection states and received frames to two
 * queues; it then connects and waits for etat_connected. exchange sends AT+CSQ through send, reads
 * it on the device side and writes a reply back, expecting it as a frame with code_etat ok.
 * PseudoLine lets either device's readLine be passed as a method reference.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.callback.ObjectListener;
import app.modem.protocol.ReplyBuffer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BluetoothDeviceLink;
import stubs.PseudoTerminal;

/**
 * DualModeConnection exchanges a line with a stand-in device, over Bluetooth and over a serial
 * port (a pseudo-terminal behind the serial_port stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class DualModeConnectionTest {

    private final BlockingQueue<Map<String, Object>> frames = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object> states = new LinkedBlockingQueue<>();
    private DualModeConnection link;

    @After
    public void tearDown() {
        if (link != null) link.disconnect();
    }

    private void open(Map<String, Object> cfg) throws Exception {
        // The serial class name is set for both access types, not only for serial mode.
        cfg.put("SERIAL_CLASS_NAME", ReplyBuffer.class.getName());
        link = new DualModeConnection(7);
        link.configure(cfg);
        link.addListener(new ObjectListener() {
            @Override
            public void onObjectCreated(Object source, Map<String, Object> params) {
                states.add(params.get("etat_connexion"));
            }

            @Override
            public void onObjectUpdated(Object source, Map<String, Object> params) {
                frames.add(params);
            }
        });
        assertTrue(link.connect());
        // poll returns null after 5 s, so a missing state fails here as a mismatch with null.
        assertEquals("etat_connected", states.poll(5, TimeUnit.SECONDS));
        assertTrue(link.isConnected());
    }

    private void exchange(PseudoLine device, OutputStream toApp) throws Exception {
        Map<String, Object> cmd = new HashMap<>();
        cmd.put("data", "AT+CSQ\r\n");
        assertTrue(link.send(cmd));
        assertEquals("AT+CSQ\r\n", device.readLine(3000));

        toApp.write("+CSQ: 21,99\r\n".getBytes(StandardCharsets.UTF_8));
        toApp.flush();
        // On timeout reply is null and the next line throws NullPointerException, which still
        // fails the test.
        Map<String, Object> reply = frames.poll(3, TimeUnit.SECONDS);
        assertEquals("+CSQ: 21,99\r\n", reply.get("data"));
        assertEquals("ok", reply.get("code_etat"));
    }

    private interface PseudoLine {
        String readLine(long timeoutMs) throws Exception;
    }

    @Test
    public void bluetoothModeExchangesALineWithTheDevice() throws Exception {
        BluetoothDeviceLink device = BluetoothDeviceLink.attach("00:11:22:AA:BB:CC");
        Map<String, Object> cfg = new HashMap<>();
        // As used in these tests, TYPE_ACCESS 0 selects Bluetooth with the MODULE_BLUETOOTH
        // address and 1 selects serial with PORT_NAME and SPEED.
        cfg.put("TYPE_ACCESS", 0);
        cfg.put("MODULE_BLUETOOTH", "00:11:22:AA:BB:CC");
        cfg.put("CREATE_SOCKET_WITH_RFCOM", "oui");
        open(cfg);
        exchange(device::readLine, device.toApp());
    }

    @Test
    public void serialModeExchangesALineOverAPseudoTerminal() throws Exception {
        // try-with-resources closes the pseudo-terminal when the method ends, before the @After
        // method disconnects the link.
        try (PseudoTerminal device = new PseudoTerminal()) {
            Map<String, Object> cfg = new HashMap<>();
            cfg.put("TYPE_ACCESS", 1);
            cfg.put("PORT_NAME", device.path());
            cfg.put("SPEED", "115200");
            open(cfg);
            exchange(device::readLine, device.toApp());
        }
    }
}
