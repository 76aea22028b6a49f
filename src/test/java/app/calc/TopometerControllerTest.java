/*
 * Drives the topometer controller through the installed modules, using settings files in a
 * temporary folder. A Screen listener queues every event the controller sends, so each step can
 * wait for one event by name. Distance readings are pushed into the distance module as if the
 * calibrator had sent them, and the counter and countdown updates that follow are checked. The
 * test ends by storing a Bundle and asking for it back. The settings must be initialised before
 * install, and tearDown shuts the modules down after each test.
 */
package app.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Color;
import android.os.Bundle;

import app.cache2.Config;
import app.callback.ContentListener;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.module.Module;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import services.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TopometerControllerTest {

    /** Stands for the topometer screen: what it sends and what it is told. */
    static class Screen implements ContentListener {
        /**
         * Each event is queued as an {event, params} pair, so the test thread can wait for updates
         * with a timeout instead of checking at fixed moments.
         */
        final LinkedBlockingQueue<Object[]> received = new LinkedBlockingQueue<>();

        @Override public void onContentUpdate(Object source, String event, Map<String, Object> params) {
            received.add(new Object[] {event, params});
        }

        /**
         * Takes queued events until one has the wanted name and returns its params; events with
         * other names are dropped, so a later await cannot see them. The deadline is fixed once,
         * so the whole wait is bounded at 5 s: if an unrelated event arrives after 4.9 s, the next
         * poll waits at most 0.1 s. When poll times out it returns null and the method throws an
         * AssertionError naming the event.
         */
        Map<String, Object> await(String event) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            Object[] next;
            while ((next = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (next[0].equals(event)) {
                    return (Map<String, Object>) next[1];
                }
            }
            throw new AssertionError("no " + event);
        }
    }

    /**
     * Builds a map from alternating key and value arguments, for example ("a", 1, "b", 2) gives
     * {a=1, b=2}. A repeated key keeps its last value, and an odd number of arguments fails at
     * keyValues[i + 1].
     */
    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Undoes what AppModules.install set up, so every test installs its modules from scratch.
        AppModules.shutdown();
    }

    @Test
    public void countersAndCountdownFollowTheDistance() throws Exception {
        // The settings as MainService opens them, with their defaults.
        Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        // Install comes after both settings sources are set, so the modules are created with them
        // in place.
        AppModules.install();
        TopometerController topo = (TopometerController) ServiceLocator.getInstance().getModule("calcultopometre");
        DistanceModule distance = (DistanceModule) ServiceLocator.getInstance().getModule("gestiontopometre");
        Module calibrator = ServiceLocator.getInstance().getModule("gestiondistance");
        Screen screen = new Screen();
        topo.addListener(screen);
        topo.setPeriod(100);

        // A distance counter on the first distance entry, counting from now.
        topo.onEvent(screen, "EVT_ACT_TOPO_ADD_CPT_DST", params("PARAM_EVT_ACT_TOPO_ID_EVT", 0));
        // Adding a counter on entry 0 is answered with the new counter list, which then holds
        // exactly one counter.
        assertEquals(1, ((ArrayList) screen.await("EVT_CAL_TOPO_LIST_CPT_DST_CHANGE").get("LIST_CPT_DST")).size());
        topo.onEvent(screen, "EVT_ACT_TOPO_ACTIVE_COMPTAGE", params("PARAM_EVT_ACT_TOPO_ID_EVT", 0));
        // Counting has started once the counter is reported.
        screen.await("EVT_CAL_TOPO_CPT_DST_MAJ");
        // The OBD distance (corrected) is the default reference.
        distance.onEvent(calibrator, "EVT_GD_OBD_DISTANCE", params("PARAM_EVT_GD_DISTANCE_OBD", 100.0, "PARAM_EVT_GD_DISTANCE_CORRIGE", 150.0));
        // The first updates can still report a total of 0, from before the reading is applied. The
        // loop keeps taking updates until the total is non-zero or 5 s have passed.
        TopometerController.DistanceCounter counter;
        long end = System.currentTimeMillis() + 5000;
        do {
            counter = (TopometerController.DistanceCounter) screen.await("EVT_CAL_TOPO_CPT_DST_MAJ").get("PARAM_EVT_CAL_TOPO_ID_CPT");
        } while (counter.getTotal() == 0 && System.currentTimeMillis() < end);
        // The counter follows the corrected distance (150), not the raw OBD value (100).
        assertEquals(150, counter.getTotal());

        // A 100 m countdown: white, green under 20 %, red under 5 %, then it starts again.
        topo.onEvent(screen, "EVT_ACT_TOPO_START_DECOMPTE", params("PARAM_EVT_ACT_TOPO_START_DECOMPTE_TYPE", 0, "PARAM_EVT_ACT_TOPO_START_DECOMPTE_PAS", 100));
        assertCountdown(screen, 100, Color.WHITE);
        distance.onEvent(calibrator, "EVT_GD_OBD_DISTANCE", params("PARAM_EVT_GD_DISTANCE_OBD", 85.0, "PARAM_EVT_GD_DISTANCE_CORRIGE", 85.0));
        // Each reading is taken off what is left: 100 - 85 = 15, which is 15 %, under 20 %, so the
        // update is green.
        assertCountdown(screen, 15, Color.GREEN);
        distance.onEvent(calibrator, "EVT_GD_OBD_DISTANCE", params("PARAM_EVT_GD_DISTANCE_OBD", 12.0, "PARAM_EVT_GD_DISTANCE_CORRIGE", 12.0));
        // 15 - 12 = 3, which is 3 %, under 5 %, so the update is red.
        assertCountdown(screen, 3, Color.RED);
        distance.onEvent(calibrator, "EVT_GD_OBD_DISTANCE", params("PARAM_EVT_GD_DISTANCE_OBD", 10.0, "PARAM_EVT_GD_DISTANCE_CORRIGE", 10.0));
        // 3 - 10 would go below zero, so the countdown starts again at its full step of 100 and
        // turns white.
        assertCountdown(screen, 100, Color.WHITE);
        topo.onEvent(screen, "EVT_ACT_TOPO_STOP_DECOMPTE", params());
        screen.await("EVT_CAL_TOPO_DECOMPTE_STOP");

        // The screen's state is kept by the module while the screen is away.
        Bundle state = new Bundle();
        // Any value will do; the check below only looks at whether the same Bundle comes back.
        state.putInt("id_showing_view", 2);
        topo.onEvent(screen, "EVT_ACT_TOPO_SAVE_INSTANCE", params("PARAM_EVT_ACT_TOPO_SAVE_INSTANCE_BUNDLE", state));
        topo.onEvent(screen, "EVT_ACT_TOPO_GET_SAVE_INSTANCE", params());
        // assertSame checks that the module hands back the very Bundle it was given, not a copy
        // with the same contents.
        assertSame(state, screen.await("EVT_CAL_TOPO_SAVED_INSTANCE").get("PARAM_EVT_CAL_TOPO_SAVE_INSTANCE_BUNDLE"));
    }

    /**
     * Waits for the next countdown update and checks its value and colour. The int arguments are
     * boxed, so the params must hold Integer objects; a Long with the same value would fail.
     */
    private static void assertCountdown(Screen screen, int value, int color) throws InterruptedException {
        Map<String, Object> update = screen.await("EVT_CAL_TOPO_DECOMPTE_MAJ");
        assertEquals(value, update.get("DECOMPTE_MAJ_VALUE"));
        assertEquals(color, update.get("DECOMPTE_MAJ_COLOR"));
    }
}
