/*
 * Checks ConfigStore on top of Config. A value from the app settings map can be read, written
 * values come back typed, and a SimpleTag makes a value go to its own key. After the in-memory
 * values are cleared and the same file is loaded again, the written value is still there.
 */
package app.config3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.cache2.Config;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import app.tags.SimpleTag;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void settingsAreWrittenReadAndKeptAcrossALoad() throws Exception {
        String appFile = new File(folder.getRoot(), "appli.properties.xml").getPath();
        String paramsFile = new File(folder.getRoot(), "params.xml").getPath();
        Config.setSource(new Ui(appFile, Collections.singletonMap("langue", "fr")), RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), paramsFile, new String[] {"numradio"});
        Config.loadValues();
        // "langue" comes only from the map given to Ui, so ConfigStore reads the app settings too.
        assertEquals("fr", ConfigStore.getString("langue", ""));

        ConfigStore.setValue("numradio", "1234");
        // With SimpleTag(2) the value is stored under terminal_radio_2, and the plain key stays
        // empty.
        ConfigStore.setValue("terminal_radio", "kap4", new SimpleTag(2));
        // Stored as text and read back as an int: "1234" gives 1234.
        assertEquals(1234, ConfigStore.getInt("numradio", 0));
        // Configuration 2 reads its own key.
        assertEquals("kap4", ConfigStore.getString("terminal_radio_2", ""));
        assertEquals("", ConfigStore.getString("terminal_radio", ""));
        // The parameters file exists as soon as values have been written.
        assertTrue(new File(paramsFile).isFile());

        // A new start reads back what was written.
        Config.clearAltValues();
        Config.setSource(new Ui(appFile, null), RadioKeyMapper.getInstance());
        Config.loadAltValues();
        // The value written as "1234" reads back the same after the reload.
        assertEquals("1234", ConfigStore.getString("numradio", ""));
    }
}
