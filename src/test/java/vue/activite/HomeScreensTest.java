package vue.activite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.cache2.Config;
import app.cache2.GlobalLogger;
import app.config.AppConfig;
import app.config.DefaultStyleProvider;
import framework.affichage.desktop.ThemeManager;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import fr.evvolia.king.AppLogger;
import fr.evvolia.king.LaunchActivity;
import fr.evvolia.king.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The nine home screens, each picked by the idaff setting as LaunchActivity picks it, behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Licence names; "zennodor" is left out: Robolectric's TabHost shadow adds no tab views for the topometer. */
    private final ArrayList<String> modules = new ArrayList<>(Arrays.asList("jalnevia", "maintenance"));

    @Before
    public void setUp() throws Exception {
        // MainService sets up the directories and the log before anything else.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppConfig.initDirectories(RuntimeEnvironment.getApplication());
        AppLogger.initialize(RuntimeEnvironment.getApplication());
        GlobalLogger.setLogger(AppLogger.getInstance());
        ThemeManager.initialize(AppConfig.themeDirectory, null, new DefaultStyleProvider());
        Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        AppConfig.setAllowedNames(modules.toArray(new String[0]));
        AppModules.install();
    }

    @After
    public void tearDown() {
        AppModules.shutdown();
    }

    /** The screen LaunchActivity starts for this idaff, opened from the intent it builds. */
    static Activity open(String idaff, ArrayList<String> modules) {
        ConfigStore.setValueSilently("idaff", idaff);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).get();
        ReflectionHelpers.callInstanceMethod(launch, "startTargetActivity", ClassParameter.from(ArrayList.class, modules));
        Intent target = shadowOf(launch).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(classOf(target), target).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void eachIdaffOpensItsScreenWithItsParts() {
        Object[][] screens = {
                {"king_main_tile", VAct_King_Tiles_Horizontal.class, R.id.actKingMainViewPager},
                {"king_tile_2", VAct_King_Tiles_Vertical.class, R.id.actKingMainViewPager},
                {"king_tile_verticale_2", VAct_King_Tiles_Vertical_2.class, R.id.king_tile_drawer_layout},
                {"king_escota", VAct_King_Escota.class, R.id.king_fragPanelGeoloc},
                {"king_aprr", vue.activite.aprr.VAct_King_Aprr.class, R.id.king_fragKeyboardJalnevia},
                {"king_tech", vue.activite.technicien.VAct_King_Technicien.class, R.id.king_fragPanelGeoloc},
                {"king_apks", VAct_King_Apks.class, R.id.king_fragPanelGeoloc},
                {"king_empty", VAct_King_Empty.class, R.id.main_empty_toolbar},
                {"", VAct_Patrouilleur.class, R.id.pat_imgGpsIndicator},
        };
        for (Object[] s : screens) {
            Activity screen = open((String) s[0], modules);
            assertEquals(s[1], screen.getClass());
            assertNotNull((String) s[0], screen.findViewById((int) s[2]));
        }
    }
}
