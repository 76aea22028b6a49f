/*
 * Checks that ActivityTracker, the calculmaincourante module, starts an activity, finds it again
 * after being released and recreated, and then ends it. Config, ConfigStore and AppModules are set
 * up over files in a temporary folder, so what carries the activity across the restart is the
 * state ConfigStore keeps. Panel keeps the last event the tracker sent it, and params builds event
 * maps from alternating keys and values. The calculking activity codes are given to each tracker
 * instance before use.
 */
package app.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import app.cache2.Config;
import app.callback.ContentListener;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.module.Module;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import app.shortcut.SortedEntry;
import services.ServiceLocator;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {

    /** Stands for MainCouranteFragment: the last event it was sent. */
    static class Panel implements ContentListener {
        /**
         * Only the last event is kept, so each assertion checks the reply to the event sent just
         * before it.
         */
        String event;
        Map<String, Object> params;

        @Override public void onContentUpdate(Object source, String e, Map<String, Object> p) {
            event = e;
            params = p;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        AppModules.shutdown();
    }

    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        // Arguments come in key, value pairs. An odd count throws ArrayIndexOutOfBoundsException,
        // and a non-String key throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void anActivityIsStartedKeptAcrossARestartAndStopped() throws Exception {
        Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        AppModules.install();
        ActivityTracker tracker = (ActivityTracker) ServiceLocator.getInstance().getModule("calculmaincourante");
        Module king = ServiceLocator.getInstance().getModule("calculking");
        SortedEntry patrol = new SortedEntry(12, "Patrouille");
        SortedEntry salting = new SortedEntry(30, "Salage", "tonnes");
        // The activity codes come from the shortcuts file, through calculking.
        tracker.onEvent(king, "CKA_CODES_ACTIVITE", params("CKA_CODES_ACTIVITE_PARAM_LIST", Arrays.asList(salting, patrol)));
        Panel panel = new Panel();
        tracker.addListener(panel);

        Date start = new Date(1700000000000L);
        tracker.onEvent(panel, "FRAG_MAINCOUR_DEBUT_ACTIVITE", params("FRAG_MAINCOUR_DEBUT_ACTIVITE_PARAM_ACTIVITE", salting,
                "FRAG_MAINCOUR_DEBUT_ACTIVITE_PARAM_CODE_AGENT", 42, "FRAG_MAINCOUR_DEBUT_ACTIVITE_PARAM_DATE_DEBUT", start));
        assertEquals("CMAINCOUR_DEBUT_ACTIVITE", panel.event);
        // The code in the start reply is the key of the chosen entry, 30 for salting.
        assertEquals(30, panel.params.get("CMAINCOUR_DEBUT_ACTIVITE_PARAM_CODE_ACTIVITE"));

        // A new start of the module finds the activity in progress.
        ServiceLocator.getInstance().release(tracker);
        tracker = (ActivityTracker) ServiceLocator.getInstance().getModule("calculmaincourante");
        tracker.onEvent(king, "CKA_CODES_ACTIVITE", params("CKA_CODES_ACTIVITE_PARAM_LIST", Arrays.asList(salting, patrol)));
        tracker.addListener(panel);
        tracker.onEvent(panel, "FRAG_MAINCOUR_GET_STATE", params());
        assertEquals("CMAINCOUR_STATE", panel.event);
        assertEquals(Arrays.asList(patrol, salting), panel.params.get("CMAINCOUR_STATE_PARAM_CODES_ACTIVITE"));
        // Only the key of the restored activity is compared, because the restored entry may not be
        // the same object as salting.
        assertEquals(30, ((SortedEntry) panel.params.get("CMAINCOUR_STATE_PARAM_ACTIVITE_EN_COURS")).getKey());
        assertEquals(42, panel.params.get("CMAINCOUR_STATE_PARAM_CODE_AGENT"));
        assertEquals(start, panel.params.get("CMAINCOUR_STATE_PARAM_DATE_DEBUT"));

        tracker.onEvent(panel, "FRAG_MAINCOUR_FIN_ACTIVITE", params("FRAG_MAINCOUR_FIN_ACTIVITE_PARAM_DATE_FIN", new Date(),
                "FRAG_MAINCOUR_FIN_ACTIVITE_PARAM_VALEUR", "3"));
        assertEquals("CMAINCOUR_FIN_ACTIVITE", panel.event);
        tracker.onEvent(panel, "FRAG_MAINCOUR_GET_STATE", params());
        assertNull(panel.params.get("CMAINCOUR_STATE_PARAM_ACTIVITE_EN_COURS"));
        // After the end, the stored activity code is -1. The default of 0 makes a missing key fail
        // this check instead of passing.
        assertEquals(-1, ConfigStore.getInt("act_en_cours_code_act", 0));
    }
}
