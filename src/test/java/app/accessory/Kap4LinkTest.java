/*
 * Runs the gestion_kap4 module, built by AppModules, against a Kap4Radio on a PseudoTerminal
 * serial line and follows the events it emits. The settings put into a temporary folder select the
 * serial access, the kap4_asp terminal and the radio number. A ContentListener pushes every
 * content update into a queue that await consumes in order. Rather than waiting out the real
 * delays, the test moves the controller's private deadline fields to the current nanoTime by
 * reflection. tearDown shuts AppModules down so the next test installs fresh modules.
 */
package app.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import app.cache2.Command;
import app.callback.ContentListener;
import app.factory.AppModules;
import app.jalnevia.RadioFrame;

import java.lang.reflect.Field;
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

import stubs.Kap4Radio;
import stubs.PseudoTerminal;

/**
 * "gestion_kap4" (terminal_radio kap4_asp) over a serial line (radio_rs232_access_type 1) to the KAP4 stand-in: initialisation (echo, version),
 * connection-state query, RSSI polling, the periodic echo, the radio number answered, the Alive lost and the radio reset.
 */
@RunWith(RobolectricTestRunner.class)
public class Kap4LinkTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each entry is a pair {event name, params map}, in the order the controller emitted them.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        AppModules.shutdown();
    }

    /** Moves one of the controller's deadlines to now, as if its delay had run out. */
    private static void expire(RadioKap4Controller c, String deadline) throws Exception {
        // Reaches the private long field by name, so renaming echoDeadline, aliveDeadline or
        // aliveCheckDeadline in the controller breaks this test.
        Field f = RadioKap4Controller.class.getDeclaredField(deadline);
        f.setAccessible(true);
        f.setLong(c, System.nanoTime());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> await(String event) throws InterruptedException {
        // Waits up to 20 s in 1 s polls. Events other than the wanted one are removed and only
        // remembered for the failure message, so awaiting an event that already went past never
        // finds it.
        long end = System.currentTimeMillis() + 20000;
        Object[] e;
        StringBuilder seen = new StringBuilder();
        while (System.currentTimeMillis() < end) {
            if ((e = events.poll(1, TimeUnit.SECONDS)) == null) continue;
            if (e[0].equals(event)) return (Map<String, Object>) e[1];
            seen.append(e[0]).append(' ');
        }
        throw new AssertionError("no " + event + " in " + seen);
    }

    @Test
    public void linkInitialisesPollsAndResetsTheRadio() throws Exception {
        PseudoTerminal line = new PseudoTerminal();
        Kap4Radio radio = new Kap4Radio(line.fromApp(), line.toApp());
        // Sets the connection state Kap4Radio reports when the app sends ETAT_CONNEXION?.
        radio.connectionState = "ASPHALTE_CONNECTE";
        Map<String, String> settings = new HashMap<>();
        settings.put("param_config_radio_module_bt", line.path());
        settings.put("radio_rs232_access_type", "1");
        settings.put("terminal_radio", "kap4_asp");
        settings.put("numradio", "1234");
        AppModules.settings(folder.getRoot(), settings);

        RadioKap4Controller kap4 = (RadioKap4Controller) AppModules.install().getModule("gestion_kap4");
        kap4.addListener(new ContentListener() {
            @Override public void onContentUpdate(Object source, String event, Map<String, Object> params) {
                events.add(new Object[] {event, params});
            }
            @Override public void onContentEvent(Object source, String event, Map<String, Object> params, ContentAction action) { }
        });

        // Initialisation: echo, then version query; the echo reply brings the Alive.
        assertEquals(Boolean.TRUE, await("EVT_GK_ALIVE_CHANGE").get("GT_ALIVE_CHANGE_PARAM_STATE"));
        assertNotNull(radio.await("VERSION?", 5000));
        await("EVT_GK_INIT_POSTE");
        assertNotNull(radio.await("ETAT_CONNEXION?", 5000));
        // The numradio setting "1234" comes back as the radio id event.
        assertEquals("1234", await("EVT_GK_INFO_ID_RADIO").get("EVT_GK_INFO_ID_RADIO_PARAM_ID_RADIO"));

        // kap4_asp: the radio asks for its number, the app answers with the "numradio" setting
        radio.send("ID_RADIO?");
        // The answer carries the setting zero-padded to seven digits after a tab: 1234 becomes
        // 0001234.
        assertEquals("ID_RADIO\tId=0001234", radio.await("ID_RADIO\t", 5000));

        // RSSI polling once the connection state is known.
        kap4.setPeriod(3); // seconds; also the request's time to live
        // The value 23 is the RSSI that Kap4Radio answers; it must arrive as an Integer for
        // assertEquals to pass.
        assertEquals(23, await("GK_RSSI_INFO").get("GK_RSSI_INFO_PARAM_RSSI"));

        // Echo every 10 s.
        int echoes = radio.count("ECHO_KING");
        expire(kap4, "echoDeadline");
        // Gives the forced echo up to 100 × 30 ms, about 3 s, to reach the radio.
        for (int i = 0; i < 100 && radio.count("ECHO_KING") == echoes; i++) Thread.sleep(30);
        assertEquals(echoes + 1, radio.count("ECHO_KING"));
        // An echo's reply is taken in on the tick after it is sent. The echo that falls due on its own
        // every 10 s may have gone out just before, so the test waits until no echo has been sent for 2.5 s.
        for (int sent = -1; sent != radio.count("ECHO_KING"); Thread.sleep(2500)) {
            // sent starts at -1, so the loop always sleeps at least once. It ends only after a 2.5
            // s window in which the echo count did not change.
            sent = radio.count("ECHO_KING");
        }

        // The radio stops answering: Alive lost after 40 s, then reset at the 60 s check.
        radio.answerEcho = false;
        expire(kap4, "aliveDeadline");
        assertEquals(Boolean.FALSE, await("EVT_GK_ALIVE_CHANGE").get("GT_ALIVE_CHANGE_PARAM_STATE"));
        expire(kap4, "aliveCheckDeadline");
        // The RESET command only goes out after the alive was lost and the alive check deadline
        // was reached.
        assertNotNull(radio.await("RESET", 5000));
        line.close();
    }
}
