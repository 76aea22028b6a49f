/*
 * Starts the modules against a TetraRadio stub on a Bluetooth link and checks the directory read.
 * The first page is refused and read again, the second, short page ends the read, and an incoming
 * call is then named from the directory. The app's delays run on Robolectric's system clock, so
 * the helpers advance that clock while also sleeping in real time. Events from the call and radio
 * modules are queued, and the stub's command log counts the page requests.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import app.cache2.ConfigAccessor;
import app.callback.ContentListener;
import app.factory.AppModules;
import app.telephony.CallHandler;
import app.telephony.CallObject;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import services.ServiceLocator;
import stubs.BluetoothDeviceLink;
import stubs.RfcommChannelDevice;
import stubs.TetraRadio;

/**
 * Directory ("gestion_appel" default, AnnuaireSync) of a TETRA terminal (+CX set) read from the
 * TETRA stand-in in pages of 25, with its ack waits and a retry after a refused read. The delays
 * (app.text.CommonUtils) run on Robolectric's clock, moved by the test.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(instrumentedPackages = "app.text", shadows = RfcommChannelDevice.class)
public class DirectoryTest {

    /**
     * The same device address is used for the setting and for the attached link, so the app
     * connects to the stub.
     */
    static final String MAC = "00:11:22:33:44:55";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each entry is {event name, params map}, as the shared listener adds them.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private TetraRadio radio;

    @After
    public void tearDown() {
        AppModules.shutdown();
        if (radio != null) radio.stop();
    }

    /** Waits for the event, moving the clock by one second at each 100 ms poll. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Object[] e = events.poll(100, TimeUnit.MILLISECONDS);
            // Events with another name are discarded, not kept for a later await.
            if (e != null && e[0].equals(event)) return (Map<String, Object>) e[1];
            // The clock only moves when a poll comes back empty, by one second each time. Within
            // the 30 s real limit, that can cover several minutes of app time.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        }
        // The stub's command log is put in the message, to show where the dialogue stopped.
        throw new AssertionError("no " + event + " " + radio.commands);
    }

    /** Moves the clock by 250 ms at each 100 ms until the first page has been asked for n times. */
    private void advanceUntil(int n) throws InterruptedException {
        // At most 600 turns, about 60 s of real time and 150 s of app time. The loop ends once
        // "AT+CPBR=1,25" has been logged n times.
        for (int i = 0; i < 600 && radio.commands.stream().filter("AT+CPBR=1,25"::equals).count() < n; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(250));
            Thread.sleep(100);
        }
    }

    /**
     * Each call moves app time 10 ms and waits 100 ms of real time, so answers are processed
     * before much app time passes.
     */
    private void slowly() throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        Thread.sleep(100);
    }

    @Test
    public void directoryReadInPagesWithRetry() throws Exception {
        Map<String, String> settings = new HashMap<>();
        settings.put("TETRA_MODULE_BT", MAC);
        settings.put("terminal_radio", ""); // a TETRA terminal
        settings.put("JALNEVIA_GESTION_ANNUAIRE", "oui");
        AppModules.settings(folder.getRoot(), settings);
        // The same map is also the ConfigAccessor provider, so modules that read through it see
        // these values.
        ConfigAccessor.setProvider(new AppModules.Settings(settings));
        BluetoothDeviceLink link = BluetoothDeviceLink.attach(MAC);
        radio = new TetraRadio(link.fromApp(), link.toApp(), false);
        // Thirty entries, numbers 2001 to 2030 named "Patrouille 1" to "Patrouille 30": a full
        // first page of 25 and five on the second page.
        for (int i = 1; i <= 30; i++) radio.phonebook.add(new String[] {String.valueOf(2000 + i), "Patrouille " + i});
        // The stub refuses one phonebook read, which the test expects to cost one extra request
        // for the first page.
        radio.refusePhonebook = 1;

        ServiceLocator modules = AppModules.install();
        CallHandler calls = (CallHandler) modules.getModule("gestion_appel");
        ContentListener listener = (source, event, params) -> events.add(new Object[] {event, params});
        calls.addListener(listener);
        modules.getModule("gestion_Radio").addListener(listener);
        // the Bluetooth connection manager waits for the adapter's discovery to finish
        while (!radio.commands.contains("ATE0")) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        await("EVT_GT_INIT_POSTE");

        // 10 s after the radio's initialisation the first page is read: refused, read again 5 s
        // later; it is full, so the next one follows. While the radio answers the clock runs at a
        // tenth of real time: the dialogue takes in one line a tick.
        advanceUntil(1);
        advanceUntil(2);
        // The second page, entries 26 to 50, is asked for only because the first page came back
        // full.
        for (int i = 0; i < 600 && !radio.commands.contains("AT+CPBR=26,50"); i++) slowly();
        // Exactly two requests for the first page: the refused one and the retry.
        assertEquals(2, radio.commands.stream().filter("AT+CPBR=1,25"::equals).count());
        for (int i = 0; i < 150; i++) slowly(); // its five entries

        // The directory names the caller.
        radio.report("+CTICN: 1,0,2030,1234,2030,0,0,0,0,0,1,,0");
        CallObject call = (CallObject) await("GAP_APPEL_ENTRANT").get("GPH_CALL_OBJECT");
        assertEquals("Patrouille 30", call.resolveCallerName());
        // Besides the first page, only one read was made (26,50); a short page of five ends the
        // read without a third request.
        assertEquals(1, radio.commands.stream().filter(c -> c.startsWith("AT+CPBR=")).filter(c -> !c.equals("AT+CPBR=1,25")).count());
    }
}
