/*
 * Checks that PenetrationLightController drives output 0 by twilight state. The clock is set to
 * daytime, the panel is started, and the test waits for the first twilight state. It then switches
 * output 0 on and reads the output and level from the last notified event. A tick follows, and the
 * test checks the port text that was sent. Settings are created in @Before so they exist before
 * the controller is built. stop() runs in a finally block so the panel's work ends even when an
 * assertion fails.
 */
package app.lightpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.cache2.Config;
import app.config3.ConfigStore;
import app.radio.RadioKeyMapper;
import app.settings.Ui;

import android.os.SystemClock;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(instrumentedPackages = {"app.twilight"}) // the twilight clock follows Robolectric's
public class PenetrationLightControllerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void settings() {
        Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null),
                RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(),
                new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        // Values load only after the source and store exist, which is why this comes last.
        Config.loadValues();
        // The outputs reach the ports on the next tick.
        ConfigStore.setValue("PARAM_CMD_PANNEAU_TEMPO_SORTIE_CMD_S", "0");
    }

    /** start() builds the outputs and follows day/night: by day output 0 lights weak (1), at night strong (2). */
    @Test
    public void outputZeroSwitchesOnAtTheTwilightLevel() throws Exception {
        // Fixing the clock before start() fixes the twilight state the controller will compute.
        SystemClock.setCurrentTimeMillis(1718971200000L); // 2024-06-21 12:00 UTC: day
        // The listener may be called from the controller's own thread while the test reads, hence
        // copy-on-write lists.
        List<String> texts = new CopyOnWriteArrayList<>();
        List<Object[]> states = new CopyOnWriteArrayList<>();
        PenetrationLightController panel = new PenetrationLightController(RuntimeEnvironment.getApplication(),
                new LightController.Listener() {
                    @Override
                    public void sendText(String message) {
                        texts.add(message);
                    }

                    @Override
                    public void notifyEvent(String eventname, Object... params) {
                        states.add(params);
                    }
                });
        panel.start();
        try {
            Thread.sleep(1000); // first twilight state
            // In the notified params, index 1 is the output (0) and index 3 its level: 1 by day.
            panel.setLightState(0);
            Object[] last = states.get(states.size() - 1);
            assertEquals(0, last[1]);
            assertEquals(1, last[3]);

            // A short pause lets the zero-second output delay pass, so tick() sends the new state.
            Thread.sleep(5);
            panel.tick();
            String text = texts.get(texts.size() - 1);
            assertTrue(text, text.contains("PORTB=00111110"));
        } finally {
            panel.stop();
        }
    }
}
