/*
 * Runs the call module ("gestion_appel") and the volume module ("gestion_jalnevia") against a
 * Kap4Radio stub attached to a PseudoTerminal serial line. start() builds the line and the stub,
 * writes settings naming the line's path and the terminal type, then installs the modules. One
 * listener pushes every module event onto a queue. await() drains that queue until the wanted
 * event name appears, and fails after 20 seconds, listing the names it skipped. The tests
 * alternate actions on the radio or the modules with awaits, so each event is taken in the order
 * the modules emit it.
 */
package app.jalnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import app.callback.ContentListener;
import app.config.AppConfig;
import app.config.DefaultStyleProvider;
import app.factory.AppModules;
import app.telephony.CallHandler;
import app.telephony.CallObject;
import app.telephony.PhonyHandler;
import framework.affichage.desktop.EventFragment;
import framework.affichage.desktop.ThemeManager;
import framework.affichage.desktop.SingleFragmentActivity;
import fr.evvolia.king.R;
import vue.activite.fragments.VFrag_Keyboard_Jalnevia;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import services.ServiceLocator;
import stubs.Kap4Radio;
import stubs.PseudoTerminal;

/**
 * Calls ("gestion_appel") and volume ("gestion_jalnevia") on the KAP4 terminals, over a serial
 * line to the KAP4 stand-in, with the modules as ScreenFactory creates them.
 */
@RunWith(RobolectricTestRunner.class)
public class Kap4RadioJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the listener on module threads and drained only by the test thread.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /**
     * Each entry holds the event name at index 0 and its params map at index 1.
     */
    private final ContentListener listener = (source, event, params) -> events.add(new Object[] {event, params});
    private PseudoTerminal line;
    private Kap4Radio radio;

    /**
     * An activity holding the Jalnevia keyboard, so its call dialog can be shown through a real
     * fragment manager.
     */
    public static class KeyboardHost extends SingleFragmentActivity {
        @Override protected EventFragment createFragment() { return new VFrag_Keyboard_Jalnevia(); }
    }

    /** The stand-in on a serial line and the settings of a terminal of this type. */
    private ServiceLocator start(String terminal) throws Exception {
        line = new PseudoTerminal();
        // The stub reads what the app writes on the line and writes what the app reads.
        radio = new Kap4Radio(line.fromApp(), line.toApp());
        Map<String, String> settings = new HashMap<>();
        // The app is told the device path of the same pseudo-terminal the stub sits on, so both
        // ends meet.
        settings.put("param_config_radio_module_bt", line.path());
        settings.put("radio_rs232_access_type", "1");
        settings.put("terminal_radio", terminal);
        AppModules.settings(folder.getRoot(), settings);
        return AppModules.install();
    }

    @After
    public void tearDown() throws Exception {
        // Modules stop before the line closes, so none is left reading a closed device.
        AppModules.shutdown();
        if (line != null) line.close();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        StringBuilder seen = new StringBuilder();
        while (System.currentTimeMillis() < end) {
            Object[] e = events.poll(1, TimeUnit.SECONDS);
            if (e == null) continue;
            if (e[0].equals(event)) return (Map<String, Object>) e[1];
            seen.append(e[0]).append(' ');
        }
        throw new AssertionError("no " + event + " in " + seen);
    }

    private CallObject awaitCall(String event) throws InterruptedException {
        // The call arrives under "GPH_CALL_OBJECT" in the event's params.
        return (CallObject) await(event).get("GPH_CALL_OBJECT");
    }

    @Test
    public void incomingMissedCallGroupCallAndKlaxon() throws Exception {
        ServiceLocator modules = start("kap4");
        CallHandler calls = (CallHandler) modules.getModule("gestion_appel");
        calls.addListener(listener);
        modules.getModule("gestion_kap4").addListener(listener);
        // The first thing the radio reports is its own id, 1234, which is also the destination of
        // the call below.
        assertEquals("1234", await("EVT_GK_INFO_ID_RADIO").get("EVT_GK_INFO_ID_RADIO_PARAM_ID_RADIO"));

        // An AIG to this radio rings and opens the call dialog of the Jalnevia keyboard (the home
        // screens hand it the call events); nobody answers, the radio ends it: it is missed.
        ThemeManager.initialize(AppConfig.themeDirectory, null, new DefaultStyleProvider()); // as MainService does
        FragmentActivity host = Robolectric.buildActivity(KeyboardHost.class).setup().get();
        VFrag_Keyboard_Jalnevia keyboard = (VFrag_Keyboard_Jalnevia) host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The stub places an AIG call from 5678 to this radio's id.
        radio.call("5678", "1234", "AIG");
        CallObject call = awaitCall("GAP_APPEL_ENTRANT");
        assertEquals("5678", call.getCallerId());
        assertEquals(CallObject.SPEAKER_PTT, call.getCalledId());
        assertEquals("7", call.getGroupName()); // the radio's zone, the one group a KAP4 reports
        // The test hands the event to the keyboard itself. Idling the main looper runs the
        // fragment transaction before the dialog is looked up by its tag.
        keyboard.onJalneviaEvent(call);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(host.getSupportFragmentManager().findFragmentByTag("dialogAppel"));
        radio.endCall();
        // The end of an unanswered incoming call is counted as one missed call.
        assertEquals(1, await("GAP_MAJ_APPEL_ABSENCE").get("GAP_MAJ_APPEL_ABSENCE_PARAM_LIST"));
        keyboard.onJalneviaEvent(awaitCall("GAP_FIN_COM"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.getSupportFragmentManager().findFragmentByTag("dialogAppel"));
        // The missed call is labelled with the caller's id.
        assertEquals("5678", calls.getAbsenceCalls().get(0).getLabel());

        // A group call (AIG) requested from this radio: the radio sets it up and acknowledges it.
        calls.startAsg("42");
        assertNotNull(radio.await("DEMANDE_APPEL\tType=AIG\tID_Src=1234\tID_Dest=0000042", 5000));
        assertEquals(CallObject.COMM_TYPE_DUPLEX, awaitCall("GAP_APPEL_SORTANT").getCommType());
        assertEquals("Appel etabli", awaitCall("GAP_APPEL_ETABLIE").getStatusText());
        radio.endCall();
        awaitCall("GAP_FIN_COM");
        // Still one missed call: the established outgoing call is not added to the list.
        assertEquals(1, calls.getAbsenceCalls().size());

        // The klaxon on calls, enabled on the radio, which confirms it.
        calls.setKlaxonActive(true);
        assertNotNull(radio.await("ENABLE_KLAXON", 5000));
        assertEquals(true, await("EVT_GAP_KLAXON_INFO").get("EVT_GAP_KLAXON_INFO_STATE"));
    }

    /**
     * Skips volume reports until one carries the wanted value. There is no deadline of its own,
     * but each await fails after 20 seconds without a report. Integer.valueOf makes the comparison
     * by value against the Integer param.
     */
    private void awaitVolume(int volume) throws InterruptedException {
        while (!Integer.valueOf(volume).equals(await("GPH_VOLUME_INFO").get("GPH_VOLUME_INFO_PARAM_VALUE"))) { }
    }

    /** kap4_asp terminal: the volume read at the radio's initialisation, then up, down and set. */
    @Test
    public void volumeUpDownAndSet() throws Exception {
        ServiceLocator modules = start("kap4_asp");
        radio.connectionState = "ASPHALTE_CONNECTE";
        PhonyHandler volume = (PhonyHandler) modules.getModule("gestion_jalnevia");
        volume.addListener(listener);
        // The app asks for the volume with "VOLUME?" while setting up the radio, and the first
        // value reported is 3.
        assertNotNull(radio.await("VOLUME?", 20000));
        awaitVolume(3);

        // setActive(true) asks for one step up (3 to 4), and setActive(false) for one step down (4
        // back to 3).
        volume.setActive(true);
        assertNotNull(radio.await("VOLUME\tVol=4", 5000));
        awaitVolume(4);
        volume.setActive(false);
        assertNotNull(radio.await("VOLUME\tVol=3", 5000));
        awaitVolume(3);
        // beyond the maximum (14), the maximum is asked for
        volume.setStatus(20);
        assertNotNull(radio.await("VOLUME\tVol=14", 5000));
        awaitVolume(14);
    }
}
