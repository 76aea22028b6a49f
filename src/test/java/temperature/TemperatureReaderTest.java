/*
 * Drives TemperatureReader over a stub Bluetooth link to a simulated sensor. It checks the
 * connection report, the four parsed measures of a good frame, and that a frame whose CRC-8 fails
 * yields no data. The reader reports through one ObjectListener: created objects are connection
 * and liveness notices, which go to actions, and updated objects are measurement frames, which go
 * to data. Frames are handled only when processPending runs, so next() stands in for the module's
 * tick.
 */
package temperature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.callback.ObjectListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BluetoothDeviceLink;
import stubs.devices.TemperatureSensor;

/** Temperature sensor frames over Bluetooth: parsed, with their CRC-8 checked. */
@RunWith(RobolectricTestRunner.class)
public class TemperatureReaderTest {

    private static final String MAC = "00:11:22:33:44:55";
    private final TemperatureReader reader = new TemperatureReader();
    private final BlockingQueue<Map<String, Object>> data = new LinkedBlockingQueue<>();
    private final BlockingQueue<Map<String, Object>> actions = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        // Stopping here releases the connection even when an assertion has failed part way.
        reader.stop();
    }

    private Map<String, Object> next() throws InterruptedException {
        // Pumps the reader up to 50 times with 50 ms pauses, about 2.5 s, and returns null if no
        // frame arrived. The CRC test relies on that null.
        for (int i = 0; i < 50 && data.isEmpty(); i++) {
            reader.processPending(); // the module's tick
            Thread.sleep(50);
        }
        return data.poll();
    }

    @Test
    public void framesParsedAndABadCrcRejected() throws Exception {
        // The stub link is attached under the same address that start later reads from
        // MODULE_BLUETOOTH.
        BluetoothDeviceLink link = BluetoothDeviceLink.attach(MAC);
        reader.addListener(new ObjectListener() {
            @Override
            public void onObjectCreated(Object source, Map<String, Object> params) {
                actions.add(params);
            }

            @Override
            public void onObjectUpdated(Object source, Map<String, Object> params) {
                data.add(params);
            }
        });
        Map<String, Object> params = new HashMap<>();
        params.put("CONTEXT", RuntimeEnvironment.getApplication());
        params.put("MODULE_BLUETOOTH", MAC);
        params.put("CREATE_SOCKET_WITH_RFCOM", "oui");
        // The 24 is passed through as given. The listener must be added before start so that the
        // connection notice is not missed.
        reader.start(params, 24);
        assertEquals("etat_connected", actions.poll(5, TimeUnit.SECONDS).get("etat_connexion"));

        // The sensor writes on the link's side facing the app, so its frames arrive as received
        // bytes.
        TemperatureSensor sensor = new TemperatureSensor(link.toApp());
        sensor.send(3.5, 12.0, 81.2, -1.5, false);
        Map<String, Object> frame = next();
        TemperatureReader.TemperatureValues values = (TemperatureReader.TemperatureValues) frame.get("TEMPERATURE_VALUE");
        // A tolerance of 0.01 absorbs the rounding of values carried in the frame.
        assertEquals(3.5, values.getTempSol(), 0.01);
        assertEquals(12.0, values.getTempAir(), 0.01);
        assertEquals(81.2, values.getHumAir(), 0.01);
        assertEquals(-1.5, values.getPtRosee(), 0.01);
        // The first frame after silence reports the sensor alive.
        assertEquals(Boolean.TRUE, actions.poll(1, TimeUnit.SECONDS).get("isAlive"));

        // The final true argument makes this frame the one that must fail its check. A null from
        // next() after the full wait is the rejection.
        sensor.send(20.0, 20.0, 20.0, 20.0, true);
        assertNull(next());
    }
}
