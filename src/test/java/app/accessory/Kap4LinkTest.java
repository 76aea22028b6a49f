package app.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.cache2.Command;
import app.cache2.Config;
import app.callback.ContentListener;
import app.callback.EventSource;
import app.callback.Keyed;
import app.config3.ConfigStore;
import app.jalnevia.RadioFrame;
import app.module.Module;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import services.ServiceLocator;

import java.io.File;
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
import org.robolectric.RuntimeEnvironment;

import stubs.Kap4Radio;
import stubs.PseudoTerminal;

/**
 * "gestion_kap4" over a serial line (radio_rs232_access_type 1) to the KAP4 stand-in: initialisation (echo, version),
 * connection-state query, RSSI polling, the periodic echo, the Alive lost and the radio reset.
 */
@RunWith(RobolectricTestRunner.class)
public class Kap4LinkTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

    static class Registry extends ServiceLocator {
        @Override public void onReset() { }
        @Override public EventSource createPanel(String type, Context context) { return null; }
        @Override public Module createComponent(Object sender, String type, Keyed config) {
            return type.equalsIgnoreCase("gestion_kap4") ? createInstance(sender, RadioKap4Controller.class) : null;
        }
    }

    @After
    public void tearDown() {
        ServiceLocator.shutdown();
    }

    /** Moves one of the controller's deadlines to now, as if its delay had run out. */
    private static void expire(RadioKap4Controller c, String deadline) throws Exception {
        Field f = RadioKap4Controller.class.getDeclaredField(deadline);
        f.setAccessible(true);
        f.setLong(c, System.nanoTime());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> await(String event) throws InterruptedException {
        Object[] e;
        while ((e = events.poll(5, TimeUnit.SECONDS)) != null) {
            if (e[0].equals(event)) return (Map<String, Object>) e[1];
        }
        throw new AssertionError("no " + event);
    }

    @Test
    public void linkInitialisesPollsAndResetsTheRadio() throws Exception {
        PseudoTerminal line = new PseudoTerminal();
        Kap4Radio radio = new Kap4Radio(line.fromApp(), line.toApp());
        Map<String, String> settings = new HashMap<>();
        settings.put("param_config_radio_module_bt", line.path());
        settings.put("radio_rs232_access_type", "1");
        Config.setSource(new Ui(new File(folder.getRoot(), "appli.xml").getPath(), settings), RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "p.xml").getPath(), new String[0]);
        Config.loadValues();

        ServiceLocator.setCreator(name -> new Registry());
        RadioKap4Controller kap4 = (RadioKap4Controller) ServiceLocator.getInstance().getModule("gestion_kap4");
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

        // RSSI polling once the connection state is known.
        kap4.setRadioState(0);
        kap4.setPeriod(3); // seconds; also the request's time to live
        assertEquals(23, await("GK_RSSI_INFO").get("GK_RSSI_INFO_PARAM_RSSI"));

        // Echo every 10 s.
        int echoes = radio.count("ECHO_KING");
        expire(kap4, "echoDeadline");
        for (int i = 0; i < 100 && radio.count("ECHO_KING") == echoes; i++) Thread.sleep(30);
        assertEquals(echoes + 1, radio.count("ECHO_KING"));
        Thread.sleep(1500); // its reply is taken in on the next tick

        // The radio stops answering: Alive lost after 40 s, then reset at the 60 s check.
        radio.answerEcho = false;
        expire(kap4, "aliveDeadline");
        assertEquals(Boolean.FALSE, await("EVT_GK_ALIVE_CHANGE").get("GT_ALIVE_CHANGE_PARAM_STATE"));
        expire(kap4, "aliveCheckDeadline");
        assertNotNull(radio.await("RESET", 5000));
        line.close();
    }
}
