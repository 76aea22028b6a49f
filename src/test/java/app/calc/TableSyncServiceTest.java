/*
 * Tests PK conversion by "gestiontablepk" against rows written straight into the SQLite tables.
 * Each test opens a test database, installs the modules, sets the module's period and inserts two
 * A7 vectors and a PR length through insertA7. vector() packs the fields of one vector row into a
 * hex string. pkTableUpdate returns a latch opened by the module's table-updated event. The first
 * fix in a slab only starts loading that slab's vectors. The tests wait on the latch and then call
 * findPoint, getRecord or selectValues for real results.
 */
package app.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cache2.Database;
import app.callback.ContentListener;
import app.config3.ConfigStore;
import app.factory.AppModules;
import autoroute.PathResult;
import autoroute.RouteConversion;

/** PK conversion through "gestiontablepk" on the SQLite tables. */
@RunWith(RobolectricTestRunner.class)
public class TableSyncServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TableSyncService pk;

    @Before
    public void setUp() {
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), folder.getRoot() + "/params.xml", new String[0]);
        // The test only inserts rows and never creates tables, so opening this database must
        // provide the evvolia$ tables.
        Database.open(RuntimeEnvironment.getApplication(), "king_pk_test.db", 1, null);
        pk = (TableSyncService) AppModules.install().getModule("gestiontablepk");
        pk.setPeriod(5);
        insertA7();
    }

    /** The tables of the A7 (also read by PositionTrackerTest). */
    public static void insertA7() {
        // A7, northward PR 12 in two 100 m vectors, near 45 N 5 E (slab 1003045, referential 0).
        Database.execute("insert into evvolia$locale_table_auto values (7, 7, 'A7', 'Lyon', 'Marseille', '', '', 'Autoroute du Soleil')");
        // Two vectors in the same slab and referential 0, 90 units apart in x, for PR 12 with time
        // fields 0 and 10.
        Database.execute("insert into evvolia$locale_table_pr values (1003045, 0, '" + vector(500000, 1100000, 12, 0) + "')");
        Database.execute("insert into evvolia$locale_table_pr values (1003045, 0, '" + vector(500090, 1100000, 12, 10) + "')");
        // PR 12 of road 7 is 1200 m long. selectValues uses this length to carry metres over into
        // the next PR.
        Database.execute("insert into evvolia$locale_table_pr_size values (7, 12, 1200)");
    }

    @After
    public void tearDown() {
        AppModules.shutdown();
        Database.close();
    }

    /** One row of evvolia$locale_table_pr: a 90-unit northward vector of autoroute 7. */
    static String vector(int x, int y, int level, int time) {
        // Every field except x, y, level and time is fixed for these test rows.
        int station = 7, flagsX = 90, flagsY = 0, tolerance = 90, variant = 0;
        // Packs 112 bits big-endian into 14 bytes: x and y take 21 bits each, station, flagsX,
        // flagsY, tolerance and level take 10 bits each, time takes 9 and variant takes 11. Each
        // field's high bits fill the low end of one byte and its low bits the high end of the
        // next. For example, x = 500000 gives a first byte of 500000 >> 13 = 61.
        int[] b = {x >> 13, (x >> 5) & 0xFF, ((x & 0x1F) << 3) | (y >> 18), (y >> 10) & 0xFF, (y >> 2) & 0xFF,
                ((y & 3) << 6) | (station >> 4), ((station & 0xF) << 4) | (flagsX >> 6), ((flagsX & 0x3F) << 2) | (flagsY >> 8),
                flagsY & 0xFF, tolerance >> 2, ((tolerance & 3) << 6) | (level >> 4), ((level & 0xF) << 4) | (time >> 5),
                ((time & 0x1F) << 3) | (variant >> 8), variant & 0xFF};
        StringBuilder hex = new StringBuilder();
        for (int v : b) {
            // Two upper-case hex digits per byte, so every row is 28 characters.
            hex.append(String.format("%02X", v));
        }
        return hex.toString();
    }

    /** Waits for the next "PK table updated" event of the module. */
    private CountDownLatch pkTableUpdate() {
        CountDownLatch latch = new CountDownLatch(1);
        // Each call adds one more listener that is never removed. The tests create the latch
        // before the call that triggers a load, so the event cannot be missed.
        pk.addListener(new ContentListener() {
            @Override public void onContentUpdate(Object source, String event, Map<String, Object> params) {
                if ("EVT_GTPK_TABLE_MAJ".equals(event)) {
                    latch.countDown();
                }
            }
        });
        return latch;
    }

    @Test
    public void fixNearTheRoadGivesRoadPrAndDirectionAndPrGivesItsPoint() throws Exception {
        // Asks for every table before the first fix.
        pk.requestAllUpdates();
        CountDownLatch loaded = pkTableUpdate();
        // The first fix of a slab only asks for its vectors.
        pk.findPoint(45.00046, 5.00011, 90, 2, false);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));

        // The same fix again, now that the slab is loaded, gives a real conversion.
        RouteConversion north = pk.findPoint(45.00046, 5.00011, 90, 2, false);
        assertEquals(RouteConversion.ConversionState.CONVERSION_OK, north.getStatus());
        assertEquals("A7", north.getName());
        assertEquals(12, north.getPk()[0]);
        // Metres into PR 12, with a tolerance of 1 m.
        assertEquals(51, north.getPk()[1], 1);
        assertEquals(1, north.getSegment());
        assertEquals("Lyon", north.getLabel());

        // Only the fourth argument changes, by 180. The result switches to segment 2, labelled
        // with the road's other end.
        RouteConversion south = pk.findPoint(45.00046, 5.00011, 90, 182, false);
        assertEquals(2, south.getSegment());
        assertEquals("Marseille", south.getLabel());

        // Reverse lookup: road 7 at 12+050 gives a point about 0.00001° south of the fix used
        // above.
        PathResult point = pk.getRecord(7, new int[]{12, 50});
        assertTrue(point.isValid());
        assertEquals(45.00045, point.getLatitude(), 0.000005);
        assertEquals(5.0, point.getLongitude(), 0.000005);
    }

    @Test
    public void theLastPrIsAdvancedAlongTheRoadWithThePrSizesOfTheTable() throws Exception {
        pk.requestAllUpdates();
        CountDownLatch loaded = pkTableUpdate();
        pk.findPoint(45.00046, 5.00011, 90, 2, false);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        // PR 12 of the A7 is 1200 m long: 150 m on from 12+1100 is 13+050 in direction S1...
        Integer[] forward = pk.selectValues(7, 1, new Integer[]{12, 1100}, 150);
        assertEquals(13, (int) forward[0]);
        assertEquals(50, (int) forward[1]);
        // ... and 13+050 back 150 m in direction S2 is 12+1100 again.
        Integer[] back = pk.selectValues(7, 2, new Integer[]{13, 50}, 150);
        assertEquals(12, (int) back[0]);
        assertEquals(1100, (int) back[1]);
    }

    @Test
    public void aReferentialMovesTheOriginOfItsOwnVectors() throws Exception {
        // Referential 1 has its origin at 44 N 4 E: its PR 30 vector starts at 45 N 5 E too.
        Database.execute("insert into evvolia$locale_referentiel_pr values (1, 44.0, 4.0, 'Sud')");
        // The same slab as the A7 rows, but in referential 1 and for PR 30.
        Database.execute("insert into evvolia$locale_table_pr values (1003045, 1, '" + vector(100000, 100000, 30, 0) + "')");
        pk.requestAllUpdates();
        // The switch is asynchronous, so the loop below polls getReferenceId every 10 ms for up to
        // 10 s before the name is checked.
        pk.requestReference(1);
        long end = System.currentTimeMillis() + 10000;
        while (pk.getReferenceId() != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("Sud", pk.getReferenceNames().get(1));
        CountDownLatch loaded = pkTableUpdate();
        pk.findPoint(45.00046, 5.00011, 90, 2, false);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        // PR 30 instead of 12 shows that the referential 1 vector is now the one used for this
        // fix.
        assertEquals(30, pk.findPoint(45.00046, 5.00011, 90, 2, false).getPk()[0]);
    }

    @Test
    public void aNewPrTableVersionReloadsTheVectors() throws Exception {
        // Without requestAllUpdates, the first fix alone must trigger the load.
        CountDownLatch loaded = pkTableUpdate();
        pk.findPoint(45.00046, 5.00011, 90, 2, false);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        // With the table emptied, a reload can only show as the fix failing.
        Database.execute("delete from evvolia$locale_table_pr");
        CountDownLatch reloaded = pkTableUpdate();
        // The notice "gestionmaj" sends when a new table_pr arrives.
        Map<String, Object> notice = new HashMap<>();
        notice.put("PARAM_ID_CONFIG", "table_pr");
        // "gestionmaj" is looked up through the module itself and passed as the event source.
        pk.onEvent(pk.getModule("gestionmaj"), "GMAJ_VERSION_RECEIVED", notice);
        assertTrue(reloaded.await(10, TimeUnit.SECONDS));
        // With no vectors left after the reload, the fix gives null, not a RouteConversion with a
        // failed state.
        assertNull(pk.findPoint(45.00046, 5.00011, 90, 2, false));
    }
}
