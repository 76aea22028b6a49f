package vue.activite.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.cache2.Database;
import app.config.DefaultStyleProvider;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.module.Module;
import framework.affichage.desktop.ThemeManager;
import fr.evvolia.king.AppLogger;
import fr.evvolia.king.MainService;
import fr.evvolia.king.R;
import vue.activite.technicien.VAct_King_Technicien;
import widget.WidgetPrService;

/** The geoloc panel of the technician screen and the floating widget show the position of "gestionpk". */
@RunWith(RobolectricTestRunner.class)
public class VFragPanelGeolocTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        AppModules.shutdown();
        // The GPS settings go back to unset for the tests that follow.
        app.cache2.Config.setRawValue("MODE_FONCTIONNEMENT", null);
        app.cache2.Config.setRawValue("GPS_DATA_TEST", null);
        Database.close();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void panelAndWidgetShowRoadDirectionAndPrAndAClickShowsTheGpsFace() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The logger and the theme, as MainService sets them up.
        AppLogger.initialize(Robolectric.buildService(MainService.class).get());
        ThemeManager.initialize(folder.getRoot().getPath() + "/", null, new DefaultStyleProvider());
        ConfigStore.initialize(context, folder.getRoot() + "/params.xml", new String[0]);
        ConfigStore.setValue("idaff", "king_tech");
        File track = folder.newFile("simu_gps.txt");
        Files.write(track.toPath(), String.join("\n",
                "15/12/2026 10:00:00\t45.00046\t5.00011\t0\t0\t90\t2",
                "15/12/2026 10:00:01\t45.00046\t5.00011\t0\t0\t90\t2").getBytes(StandardCharsets.UTF_8));
        app.cache2.Config.setRawValue("MODE_FONCTIONNEMENT", "SIMULATION");
        app.cache2.Config.setRawValue("GPS_DATA_TEST", track.getPath());
        Database.open(context, "king_pk_test.db", 1, null);
        ShadowSettings.setCanDrawOverlays(true);

        Module pk = AppModules.install().getModule("gestionpk");
        app.calc.TableSyncServiceTest.insertA7();
        ((app.calc.TableSyncService) pk.getModule("gestiontablepk")).requestAllUpdates();

        Robolectric.buildService(WidgetPrService.class).create();
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        View bubble = windows.getViews().get(0);
        Intent intent = new Intent().putStringArrayListExtra("modules", new ArrayList<>());
        VAct_King_Technicien screen = Robolectric.buildActivity(VAct_King_Technicien.class, intent).setup().get();
        View panel = screen.getSupportFragmentManager().findFragmentById(R.id.king_fragPanelGeoloc).getView();

        for (int i = 0; i < 100 && !"A7".equals(text(panel, R.id.king_lblAuto)); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("A7", text(panel, R.id.king_lblAuto));
        assertEquals("Lyon", text(panel, R.id.king_lblSens));
        assertEquals("12", text(panel, R.id.king_lblPrEntier));
        assertEquals("+050", text(panel, R.id.king_lblPrFrac));
        assertEquals("A7", text(bubble, R.id.textview_bulle_route));
        assertEquals("Lyon", text(bubble, R.id.textview_bulle_sens));
        assertEquals("12", text(bubble, R.id.textview_bulle_pr_entier));

        panel.performClick();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.king_layoutGeolocGPS).getVisibility());
        assertEquals(View.INVISIBLE, panel.findViewById(R.id.king_layoutGeolocAPKS).getVisibility());
        assertTrue(text(panel, R.id.king_lblGeolocLatDecimale).contains("45"));
    }
}
