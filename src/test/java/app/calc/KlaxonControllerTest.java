/*
 * Runs the "gestion_io" module against a simulated TETRA radio over a stub Bluetooth link, and
 * checks which radio commands its horn pulse sequences and RB4 requests produce. The radio records
 * every command it receives; outputs() keeps only the horn and RB4 ones, so link traffic does not
 * disturb the counts. within() moves time forward by advancing Robolectric's clock in 100 ms steps
 * while giving worker threads real time, which lets timed repeats fire during the test.
 */
package app.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import app.callback.ContentListener;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.factory.AppModules;
import services.ServiceLocator;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.BluetoothDeviceLink;
import stubs.RfcommChannelDevice;
import stubs.TetraRadio;

/** "gestion_io" sends the horn pulse sequences and the RB4 output through the radio. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.text", shadows = RfcommChannelDevice.class) // CommonUtils' clock follows Robolectric's
public class KlaxonControllerTest {

    /**
     * Same address as TETRA_MODULE_BT below, so the module's Bluetooth connection lands on the
     * stub link attached with it.
     */
    private static final String MAC = "00:11:22:33:44:88";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TetraRadio radio;
    /**
     * A thread-safe list, because the module's listener may add events from another thread while
     * the test reads them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        AppModules.shutdown();
        if (radio != null) radio.stop();
    }

    private List<String> outputs() {
        return radio.commands.stream().filter(c -> c.startsWith("KLAXON") || c.startsWith("RB4")).collect(Collectors.toList());
    }

    /**
     * Polls up to 300 rounds, each advancing the shadow clock by 100 ms and sleeping 20 ms. That
     * allows at most 30 s of simulated time and about 6 s of real time. The final check is what
     * the caller asserts.
     */
    private static boolean within(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void pulseSequencesAndRb4GoThroughTheRadio() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ConfigStore.initialize(application, new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        AppConfig.initDirectories(application);
        app.cache2.Config.setRawValue("TETRA_MODULE_BT", MAC);
        // These three delays and the pulse count are the horn settings of this test; the expected
        // KLAXON_ON string below belongs to exactly these values.
        ConfigStore.setValue("PARAM_JALNEVIA_KLAXON_FIRST_PULSE_DELAY", "500");
        ConfigStore.setValue("PARAM_JALNEVIA_KLAXON_NEXT_PULSE_DELAY", "300");
        ConfigStore.setValue("PARAM_JALNEVIA_KLAXON_REST_DELAY", "2000");
        ConfigStore.setValue("PARAM_JALNEVIA_KLAXON_NB_PULSE", "3");
        BluetoothDeviceLink link = BluetoothDeviceLink.attach(MAC);
        radio = new TetraRadio(link.fromApp(), link.toApp(), false);

        AppModules.install();
        KlaxonController io = (KlaxonController) ServiceLocator.getInstance().getModule("gestion_io");
        io.addListener((ContentListener) (source, event, params) -> events.add(event));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Waits up to 2 s for the module to start a discovery, then ends it with the
        // DISCOVERY_FINISHED broadcast. Idling the main looper delivers that broadcast before
        // readiness is awaited.
        for (int i = 0; i < 100 && !adapter.isDiscovering(); i++) Thread.sleep(20);
        Thread.sleep(100);
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(within(io::isReady));

        // The horn parameters go three times, 200 ms apart; the stop goes three times too.
        io.startPulseSequence();
        // Counts are cumulative: three KLAXON_ON, then three KLAXON_OFF bring the total to 6.
        assertTrue(within(() -> outputs().size() == 3));
        io.stopPulseSequence();
        assertTrue(within(() -> outputs().size() == 6));
        assertEquals(Collections.nCopies(3, "KLAXON_ON:05,20,03,03"), outputs().subList(0, 3));
        assertEquals(Collections.nCopies(3, "KLAXON_OFF"), outputs().subList(3, 6));

        // RB4 on is reported sent once the radio has taken it; then RB4 off.
        io.requestKlaxon(true);
        // RB4_ON is checked through the listener's event, not through the command count.
        assertTrue(within(() -> events.contains("EVT_GIO_RB4ON_SEND")));
        io.requestKlaxon(false);
        // Eight means the six horn commands plus RB4_ON and RB4_OFF, in that order.
        assertTrue(within(() -> outputs().size() == 8));
        assertEquals(List.of("RB4_ON", "RB4_OFF"), outputs().subList(6, 8));
    }
}
