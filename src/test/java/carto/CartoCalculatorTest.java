/*
 * Tests the "calculcarto" module end to end. It serves four blank 256-pixel PNG tiles from an HTTP
 * stub, points the tile URL at it, limits caching to zoom 10, lists one point in cache_list.txt
 * and fakes a Wi-Fi connection. It then waits for the download to complete and checks the counts
 * against osmdroid's SQL tile cache. A clear request must then report progress 0 and leave the
 * cache empty. Listener events go into a map keyed by event name, which holds only the latest
 * params for each event.
 */
package carto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import app.cache2.Database;
import app.callback.ContentListener;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.torlania.TorlaniaAutoControllerTest;
import services.ServiceLocator;
import stubs.HttpFileServerStub;
import stubs.KingServerStub;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The cache side: "calculcarto" pre-downloads the listed points' tiles from the tile server, the clear empties the cache. */
@RunWith(RobolectricTestRunner.class)
public class CartoCalculatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private KingServerStub king;
    private HttpFileServerStub files;
    /**
     * A concurrent map, because the listener may put events from a download thread while await
     * reads and removes them on the test thread.
     */
    private final Map<String, Map<String, Object>> events = new ConcurrentHashMap<>();

    @After
    public void tearDown() throws Exception {
        AppModules.shutdown();
        Database.close();
        king.close();
        files.stop();
    }

    /**
     * Polls for up to 20000 ms and runs the main looper every 20 ms so that posted events are
     * delivered. It returns and removes the event's params, or null on timeout, which the callers'
     * assertNotNull turns into a failure.
     */
    private Map<String, Object> await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!events.containsKey(event) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return events.remove(event);
    }

    @Test
    public void theListedPointsTilesAreDownloadedOverWifiAndTheClearEmptiesTheCache() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        king = new KingServerStub();
        File served = folder.newFolder("served");
        files = new HttpFileServerStub(served);
        // At zoom 10 the point 45 N 5 E lies in tile 526/368; osmdroid takes it with its east and south neighbours.
        for (String tile : new String[] {"10/526/368", "10/527/368", "10/526/369", "10/527/369"}) {
            File png = new File(served, "tiles/" + tile + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // Any valid PNG of tile size serves, so each file is a blank 256 by 256 ARGB
                // bitmap.
                Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // The app is started with the shared helper against both stubs before the carto settings
        // are written over its defaults.
        TorlaniaAutoControllerTest.startApp(folder.getRoot(), king, files);
        ConfigStore.setValue("carto_tiles_url", files.getUrl() + "/tiles/");
        // Setting the minimum and maximum zoom both to 10 limits the job to one zoom level, so
        // exactly the four tiles above are due.
        ConfigStore.setValue("carto_cache_zoom_min", "10");
        ConfigStore.setValue("carto_cache_zoom_max", "10");
        new File(AppConfig.confDirectory).mkdirs();
        Files.write(new File(AppConfig.confDirectory, "cache_list.txt").toPath(), "45.0,5.0".getBytes("UTF-8"));
        // A connected Wi-Fi network, which is the connection the download is expected to run over.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        CartoCalculator carto = (CartoCalculator) ServiceLocator.getInstance().getModule("calculcarto");
        carto.addListener(new ContentListener() {
            @Override public void onContentUpdate(Object source, String event, Map<String, Object> params) {
                events.put(event, params);
            }
        });

        // The four tiles fetched from the stand-in into osmdroid's cache.
        assertNotNull(await("CCARTO_TILE_DL_COMPLETE"));
        // Four possible, four downloaded, four HTTP requests and four cache rows: each tile is
        // fetched once and stored once.
        assertEquals(4, carto.getPossibleTiles());
        assertEquals(4, carto.getDownloadedTiles());
        assertEquals(4, files.getRequestCount());
        assertEquals(4, new SqlTileWriter().getRowCount(null));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clearing the events drops the download's own progress events, so the next await only
        // accepts one sent by the clear.
        events.clear();
        carto.requestClearCache(activity);
        Map<String, Object> progress = await("CCARTO_TILE_DL_PROGRESS");
        assertNotNull(progress);
        assertEquals(0, progress.get("EVT_CCARTO_TILE_DL_PROGRESS_VALUE"));
        assertEquals(0, new SqlTileWriter().getRowCount(null));
    }
}
