/*
 * Opens the map screen on the full app started by TorlaniaAutoControllerTest.startApp, with
 * KingServerStub and HttpFileServerStub as its servers. One AMA type and one AMA row are inserted
 * into the local database, and an icon file is written to the cache. "calculcarto" is then loaded
 * before the activity is built, as the program does, so the map can show the marker. The test goes
 * on to check the zoom button, and checks that destroying the screen stores a centre and zoom the
 * next screen opens at. Tear-down shuts the modules down, closes the database and stops both
 * servers.
 */
package quarolix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import app.cache2.Config;
import app.cache2.Database;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.torlania.TorlaniaAutoControllerTest;
import fr.evvolia.king.R;
import services.ServiceLocator;
import stubs.HttpFileServerStub;
import stubs.KingServerStub;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The screen: the map shows the AMA markers, zooms with its buttons and keeps its centre and zoom. */
@RunWith(RobolectricTestRunner.class)
public class VActCartoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private KingServerStub king;
    private HttpFileServerStub files;

    @After
    public void tearDown() throws Exception {
        AppModules.shutdown();
        Database.close();
        king.close();
        files.stop();
    }

    private static MapView mapOf(VAct_Carto screen) {
        // The map is the root view of the fragment in Carto_fragCartoLayout, so it is reached
        // through the fragment manager.
        return (MapView) screen.getSupportFragmentManager().findFragmentById(R.id.Carto_fragCartoLayout).getView();
    }

    /**
     * Every 20 ms it idles the main looper and scans the overlays, for up to 10 s of real time. It
     * returns as soon as any Marker is seen, so an empty list means it timed out.
     */
    private static List<Marker> markers(MapView map) throws InterruptedException {
        List<Marker> found = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while (found.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Overlay o : map.getOverlays()) {
                if (o instanceof Marker) found.add((Marker) o);
            }
            Thread.sleep(20);
        }
        return found;
    }

    @Test
    public void theMapShowsTheAmaMarkersZoomsWithItsButtonsAndKeepsCentreAndZoom() throws Exception {
        king = new KingServerStub();
        files = new HttpFileServerStub(folder.newFolder("served"));
        TorlaniaAutoControllerTest.startApp(folder.getRoot(), king, files);
        // The tile source points at the HTTP stand-in, which has no tiles: the map stays empty.
        ConfigStore.setValue("carto_tiles_url", files.getUrl() + "/tiles/");
        ServiceLocator.getInstance().getModule("gestionsynoptiqueauto");
        // typeid 4 links the row below to this type and its icon name. The doubled quote is SQL's
        // escape for the apostrophe.
        Database.execute("insert into evvolia$locale_table_type_ama (typeid, typename, iconesc, iconesi, description, familleid) values (4, 'PAU', 'pau.png', 'pau.png', 'Poste d''appel', 4)");
        // The marker's title comes from the description 'PAU 12+300' and its position from
        // latitude and longitude, which are stored as strings.
        Database.execute("insert into evvolia$locale_table_ama (typeid, num_auto, pr_debut_km, pr_debut_m, pr_fin_km, pr_fin_m, sens, position, description, fichier_doc, latitude, longitude) values (4, 7, 12, 300, -1, -1, 1, 'BAU', 'PAU 12+300', 'pau.pdf', '45.01', '5.02')");
        new File(AppConfig.cacheDirectory + "ama").mkdirs();
        // The icon is written as a valid 20x20 PNG under cacheDirectory + "ama/", using the name
        // given in the type row.
        try (FileOutputStream out = new FileOutputStream(AppConfig.cacheDirectory + "ama/pau.png")) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // As the program loads it: the map module, then the map screen.
        ServiceLocator.getInstance().getModule("calculcarto");
        ActivityController<VAct_Carto> controller = Robolectric.buildActivity(VAct_Carto.class).setup();
        VAct_Carto screen = controller.get();
        MapView map = mapOf(screen);

        List<Marker> shown = markers(map);
        assertEquals(1, shown.size());
        assertEquals("PAU 12+300", shown.get(0).getTitle());
        assertEquals(45.01, shown.get(0).getPosition().getLatitude(), 1e-9);

        // No stored centre: the default point at zoom 10; zoom+ takes it to 11.
        assertEquals(10.0, map.getZoomLevelDouble(), 0.01);
        screen.findViewById(R.id.Carto_zoomInIcon).performClick();
        // Two seconds of looper time let the zoom finish before the level is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(11.0, map.getZoomLevelDouble(), 0.01);

        // Leaving the screen keeps centre and zoom; the next map opens there.
        controller.pause().stop().destroy();
        assertEquals("11.0", ConfigStore.getString("carto_last_zoom_level", null));
        VAct_Carto next = Robolectric.buildActivity(VAct_Carto.class).setup().get();
        assertEquals(11.0, mapOf(next).getZoomLevelDouble(), 0.01);
        // The saved latE6 value parses as a double in degrees near 45, and the new screen's centre
        // must match it to 1e-6.
        double savedLatitude = Double.parseDouble(Config.getRawValue("latE6"));
        assertEquals(44.999061137538625, savedLatitude, 0.01);
        assertEquals(savedLatitude, mapOf(next).getMapCenter().getLatitude(), 1e-6);
        assertEquals(Double.parseDouble(Config.getRawValue("longE6")), mapOf(next).getMapCenter().getLongitude(), 1e-6);
    }
}
