/*
 * Feeds NMEA sentences through a stub Bluetooth GPS into "gestionpk" and reads the GeolocData it
 * broadcasts as fr.evvolia.king.APKS_ACTION, checking road, PR pair, direction and source. The
 * first test also covers the fallback: once fixes stop, an OBD distance event moves the last PR
 * forward, and its point is looked up in the PR table filled by TableSyncServiceTest.insertA7. The
 * second test only checks that a correction-coefficient reset is accepted when GPS-loss handling
 * is off. Config values, the database and the modules are all global, so tearDown resets each of
 * them.
 */
package app.calc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.cache2.Database;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.tracker.GeolocData;
import stubs.BluetoothDeviceLink;
import stubs.NmeaGpsDevice;
import stubs.RfcommChannelDevice;

/** "gestionpk" turns the fixes of "gestiongps" into road, PR and direction, and goes on with OBD distances. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RfcommChannelDevice.class)
public class PositionTrackerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the broadcast receiver on the main looper and drained by nextAt on the test
     * thread, hence a blocking queue.
     */
    private final BlockingQueue<GeolocData> broadcasts = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        AppModules.shutdown();
        // The GPS settings go back to unset for the tests that follow.
        app.cache2.Config.setRawValue("MODE_FONCTIONNEMENT", null);
        app.cache2.Config.setRawValue("MODULE_BLUETOOTH", null);
        // Closed last, after the modules that use it have shut down.
        Database.close();
    }

    /** The next APKS_ACTION broadcast whose PR is the one given. */
    private GeolocData nextAt(int pr, int seconds) throws InterruptedException {
        // With seconds at 0 the do-while still runs once: one idle of the main looper and one
        // drain of the queue. That is how the polling loop below checks after each pair of
        // sentences.
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            ShadowLooper.idleMainLooper();
            // Broadcasts for other PRs, or whose PR pair does not have two elements, are dropped
            // on the way. The drain stops when the queue stays empty for 50 ms.
            for (GeolocData data; (data = broadcasts.poll(50, TimeUnit.MILLISECONDS)) != null; ) {
                if (data.getPrPair().length == 2 && data.getPrPair()[0] == pr) {
                    return data;
                }
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    @Test
    public void gpsFixesGiveRoadPrAndDirectionThenObdDistancesAdvanceTheLastPr() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConfigStore.initialize(context, folder.getRoot() + "/params.xml", new String[0]);
        // "oui" switches on GPS-loss handling, which the OBD part of this test relies on.
        ConfigStore.setValue("gestion_perte_gps", "oui");
        // GPS_RS232 with this address selects the Bluetooth GPS, and the link attached below
        // answers at the same address.
        app.cache2.Config.setRawValue("MODE_FONCTIONNEMENT", "GPS_RS232");
        app.cache2.Config.setRawValue("MODULE_BLUETOOTH", "00:11:22:AA:BB:CC");
        BluetoothDeviceLink link = BluetoothDeviceLink.attach("00:11:22:AA:BB:CC");
        Database.open(context, "king_pk_test.db", 1, null);
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getParcelableExtra("data_geoloc"));
            }
        }, new IntentFilter("fr.evvolia.king.APKS_ACTION"));

        PositionTracker tracker = (PositionTracker) AppModules.install().getModule("gestionpk");
        TableSyncService table = (TableSyncService) tracker.getModule("gestiontablepk");
        table.setPeriod(5);
        // The A7 rows are inserted before requestAllUpdates, so the table holds PR 12 by the time
        // fixes arrive.
        TableSyncServiceTest.insertA7();
        table.requestAllUpdates();

        // Northward at 90 km/h, 51 m into PR 12 of the A7.
        NmeaGpsDevice gps = new NmeaGpsDevice(link);
        GeolocData fix = null;
        // Up to 60 rounds of a VTG and a GGA sentence, 100 ms apart (about 6 s), until a broadcast
        // at PR 12 shows up. Several rounds may pass before a fix is turned into a PR.
        for (int i = 0; i < 60 && fix == null; i++) {
            gps.send("GPVTG,2.0,T,,M,48.6,N,90.0,K,A");
            // Position in the usual NMEA ddmm.mmmm form, just north of 45° N and east of 5° E.
            gps.send("GPGGA,100000.00,4500.0276,N,00500.0066,E,1,08,0.9,200.0,M,48.0,M,,");
            fix = nextAt(12, 0);
            Thread.sleep(100);
        }
        assertNotNull(fix);
        assertEquals("A7", fix.getAutoroute());
        assertArrayEquals(new Integer[]{12, 51}, fix.getPrPair());
        assertEquals(1, fix.getSens());
        assertEquals("Lyon", fix.getRouteLabel());
        assertEquals(PositionTracker.SOURCE_GPS, fix.getRouteIndex());

        // No more fixes: once GPS is lost, 100 m of OBD distance lead from 12+51 to 12+151.
        Thread.sleep(3000);
        Map<String, Object> distance = new HashMap<>();
        distance.put("PARAM_EVT_GD_DISTANCE_OBD", 100.0);
        distance.put("PARAM_EVT_GD_DISTANCE_CORRIGE", 100.0);
        distance.put("PARAM_EVT_GD_VITESSE_OBD", 90);
        distance.put("PARAM_EVT_GD_VITESSE_CORRIGE", 90);
        // Drops the GPS broadcasts still queued at 12+51; they would otherwise match nextAt(12, …)
        // ahead of the OBD result.
        broadcasts.clear();
        tracker.onEvent(tracker.getModule("gestiondistance"), "EVT_GD_OBD_DISTANCE", distance);
        GeolocData obd = nextAt(12, 2);
        assertNotNull(obd);
        // 51 m plus the 100 m distance gives 151 within PR 12.
        assertArrayEquals(new Integer[]{12, 151}, obd.getPrPair());
        assertEquals(PositionTracker.SOURCE_OBD, obd.getRouteIndex());
        // The point of that PR, looked up in the table.
        assertEquals(45.0, obd.getLatitude(), 0.01);
        assertEquals(5.0, obd.getLongitude(), 0.01);
    }

    @Test
    public void coefficientResetWithoutGpsLossHandlingIsIgnored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConfigStore.initialize(context, folder.getRoot() + "/params.xml", new String[0]);
        Database.open(context, "king_pk_test.db", 1, null);
        // MODE_FONCTIONNEMENT and MODULE_BLUETOOTH are unset here, since tearDown clears them
        // after the other test.
        PositionTracker tracker = (PositionTracker) AppModules.install().getModule("gestionpk");

        // gestion_perte_gps is unset, so no distance module is attached; the maintenance screen's
        // reset must not fail.
        tracker.onEvent(this, "EVT_ACT_PK_REINIT_COEFF_CORRECTION", new HashMap<>());
    }
}
