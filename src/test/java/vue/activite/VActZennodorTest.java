package vue.activite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import app.cache2.Config;
import app.calc.DistanceModule;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import fr.evvolia.king.R;
import services.ServiceLocator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;

/** The topometer screen with its "calcultopometre" module, as VAct_Patrouilleur opens it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {VActZennodorTest.RealTabHost.class, VActZennodorTest.RealTabSpec.class})
public class VActZennodorTest {

    /** The screen's TabHost runs its own code (Robolectric's default shadow only lists the tabs). */
    @Implements(TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        AppModules.shutdown();
    }

    /** Runs the main looper until the screen shows what the module sent. */
    private static void waitFor(BooleanSupplier shown) throws InterruptedException {
        for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, shown.getAsBoolean());
    }

    private static String firstRowValue(View tab) {
        ListView list = tab.findViewById(R.id.topo_listCompteurs);
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(R.id.topo_value)).getText().toString();
    }

    @Test
    public void distanceAndEventTabsShowTheModuleCounters() throws Exception {
        Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        AppModules.install();
        ActivityController<VAct_Zennodor> controller = Robolectric.buildActivity(VAct_Zennodor.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        TabHost tabs = controller.get().findViewById(R.id.topo_tabhost);

        // Distance tab: a counter, started, follows the distance covered (in km).
        tabs.setCurrentTabByTag("0");
        View distanceTab = tabs.getCurrentView();
        ListView distances = distanceTab.findViewById(R.id.topo_listCompteurs);
        distanceTab.findViewById(R.id.topo_btnCompteur).performClick();
        waitFor(() -> distances.getAdapter().getCount() == 1);
        Button start = distanceTab.findViewById(R.id.topo_btnAction);
        start.performClick();
        assertEquals(controller.get().getString(R.string.arreter), start.getText().toString());
        Thread.sleep(1000);
        DistanceModule distance = (DistanceModule) ServiceLocator.getInstance().getModule("gestiontopometre");
        Map<String, Object> obd = new HashMap<>();
        obd.put("PARAM_EVT_GD_DISTANCE_OBD", 1000.0);
        obd.put("PARAM_EVT_GD_DISTANCE_CORRIGE", 1250.0);
        distance.onEvent(ServiceLocator.getInstance().getModule("gestiondistance"), "EVT_GD_OBD_DISTANCE", obd);
        waitFor(() -> firstRowValue(distanceTab).equals(String.format("%1$02.3f", 1.25)));

        // Event tab: "+1" counts one event on the counter.
        tabs.setCurrentTabByTag("1");
        View eventTab = tabs.getCurrentView();
        waitFor(() -> ((ListView) eventTab.findViewById(R.id.topo_listCompteurs)).getAdapter().getCount() == 1);
        eventTab.findViewById(R.id.topo_btnAction).performClick();
        waitFor(() -> firstRowValue(eventTab).equals("001"));
    }
}
