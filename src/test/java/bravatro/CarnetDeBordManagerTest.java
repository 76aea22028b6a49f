/*
 * Tests the logbook module "calculcdb" from start-up to the written CSV file. It first puts the
 * settings and two timestamped backup files in place, one 3 h old and one 1 h old, and only then
 * installs the modules, so the start-up purge finds them. It then sends the two events a screen
 * sends, validating an identifier and then adding an entry, and reads back the one CSV file
 * written in the logbook directory. The radio number and user name set beforehand become the first
 * two CSV fields.
 */
package bravatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import app.cache2.Config;
import app.callback.ContentListener;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import services.ServiceLocator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarnetDeBordManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        AppModules.shutdown();
    }

    /**
     * Reads the arguments as alternating keys and values. An odd count throws
     * ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a repeated
     * key keeps its last value.
     */
    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void theEntryIsAppendedAsACsvLineAndOldBackupsArePurged() throws Exception {
        Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        // These two values are the first two fields of the expected line, "1234;agent".
        ConfigStore.setValue("numradio", "1234");
        ConfigStore.setValue("username", "agent");
        AppConfig.initDirectories(RuntimeEnvironment.getApplication());
        File backups = new File(AppConfig.logbookDirectory, "sauvegarde");
        backups.mkdirs();
        // Backup names are this timestamp followed by "_agent.csv", with the suffix taken from the
        // user name set above.
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        // 3 × 3600000 = 10800000 ms puts this file three hours back, past the two-hour limit; the
        // next file, one hour back, stays within it.
        File old = new File(backups, stamp.format(new Date(System.currentTimeMillis() - 3 * 3600000L)) + "_agent.csv");
        File recent = new File(backups, stamp.format(new Date(System.currentTimeMillis() - 3600000L)) + "_agent.csv");
        old.createNewFile();
        recent.createNewFile();

        // Installed only after the backup files exist, because the purge runs at start-up.
        AppModules.install();
        CarnetDeBordManager logbook = (CarnetDeBordManager) ServiceLocator.getInstance().getModule("calculcdb");
        // Backups older than two hours go at start-up.
        assertFalse(old.exists());
        assertTrue(recent.exists());

        List<String> events = new ArrayList<>();
        logbook.addListener(new ContentListener() {
            @Override public void onContentUpdate(Object source, String event, Map<String, Object> p) {
                // CALCUL_INIT greets every new listener of a started module
                if (!"CALCUL_INIT".equals(event)) events.add(event);
            }
        });
        // The screen's steps: the user confirmed, then the entry validated.
        logbook.onEvent(this, CarnetDeBordManager.EVT_RP_VALIDATE_IDENTIFIANT,
                params(CarnetDeBordManager.EVT_RP_DELETE_IDENTIFIANT_PARAM_NAME, "Dupont"));
        // The first recorded event is the first one after CALCUL_INIT, because the listener
        // filters that one out.
        assertEquals(CarnetDeBordManager.EVT_CDB_IDENTIFIANT_LISTE_CHANGE, events.get(0));
        assertEquals("Dupont", logbook.getIdentifiantNames().get(0));
        logbook.onEvent(this, CarnetDeBordManager.EVT_RP_ADD_REGISTRE, params(
                CarnetDeBordManager.EVT_RP_ADD_REGISTRE_PARAM_IDENTIFIANT, "Dupont",
                CarnetDeBordManager.EVT_RP_ADD_REGISTRE_PARAM_OPERATION, "Balisage",
                CarnetDeBordManager.EVT_RP_ADD_REGISTRE_PARAM_EVENEMENT, "Cone",
                CarnetDeBordManager.EVT_RP_ADD_REGISTRE_PARAM_MESURE, "pose",
                CarnetDeBordManager.EVT_RP_ADD_REGISTRE_PARAM_METEO, "Soleil",
                CarnetDeBordManager.EVT_RP_ADD_REGISTRE_PARAM_SUITE, Boolean.TRUE));

        // The File::isFile filter leaves out the "sauvegarde" directory, so the only entry left is
        // the CSV file this entry created.
        File[] csv = new File(AppConfig.logbookDirectory).listFiles(File::isFile);
        assertEquals(1, csv.length);
        List<String> lines = Files.readAllLines(csv[0].toPath(), StandardCharsets.ISO_8859_1);
        // The file is read as ISO-8859-1, and its first line must be the module's header before
        // any entry.
        assertEquals(CarnetDeBordManager.CSV_HEADER, lines.get(0));
        // Without a PK fix the route, PR and direction columns stay empty; an operation the
        // registry does not know keeps neither comment nor follow-up.
        assertTrue(lines.get(1), lines.get(1).matches("1234;agent;\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d;;;;Balisage;Cone;Dupont;\"\";Soleil;;"));
    }
}
