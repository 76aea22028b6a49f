/*
 * Starts the GPS modules through AppModules with a chosen MODE_FONCTIONNEMENT and one source
 * setting. It listens on "gestiongps" and checks the position, speed, satellite and state events
 * that module relays. Each event's params are copied with the event name added and queued; next
 * skips other events until the wanted one comes or a poll times out. The tests feed the sources
 * themselves: a simulation file, NMEA sentences written to a Bluetooth link stub under the
 * RfcommChannelDevice shadow, or satellites and locations simulated on the LocationManager shadow.
 * tearDown shuts the modules down and clears the four settings.
 */
package gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import app.callback.ContentListener;
import app.factory.AppModules;
import stubs.BluetoothDeviceLink;
import stubs.NmeaGpsDevice;
import stubs.RfcommChannelDevice;

/**
 * Jobs 1 to 3: "gestiongps" relays the internal source "gestiongpsinterne", which reads a
 * simulation file, an NMEA GPS on a Bluetooth serial link or Android's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RfcommChannelDevice.class)
public class NmeaGpsProviderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Events may be sent from module threads, so a blocking queue hands them to the test thread.
     */
    private final BlockingQueue<Map<String, Object>> events = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        AppModules.shutdown();
        // The GPS settings go back to unset for the tests that follow.
        app.cache2.Config.setRawValue("MODE_FONCTIONNEMENT", null);
        app.cache2.Config.setRawValue("MODULE_BLUETOOTH", null);
        app.cache2.Config.setRawValue("GPS_DATA_TEST", null);
        app.cache2.Config.setRawValue("TRAMES_NMEA", null);
    }

    private void startGps(String mode, String key, String value) {
        // The configuration store is set up on a params.xml in the temporary folder, so each test
        // starts from its own file.
        app.config3.ConfigStore.initialize(RuntimeEnvironment.getApplication(), folder.getRoot() + "/params.xml", new String[0]);
        app.cache2.Config.setRawValue("MODE_FONCTIONNEMENT", mode);
        app.cache2.Config.setRawValue(key, value);
        AppModules.install().getModule("gestiongps").addListener(new ContentListener() {
            @Override public void onContentUpdate(Object source, String event, Map<String, Object> params) {
                // The copy lets the event name be added without writing into the map the module
                // passed.
                Map<String, Object> copy = new HashMap<>(params);
                copy.put("event", event);
                events.add(copy);
            }
        });
    }

    private static double latitude(Map<String, Object> fix) {
        // If next timed out and returned null, this fails the test with a NullPointerException.
        return (Double) fix.get("GPS_PARAM_LATITUDE");
    }

    private Map<String, Object> next(String event, int seconds) throws InterruptedException {
        // Each poll waits up to the given seconds, so the total wait can be longer while other
        // events keep arriving; null comes back only after a poll that times out.
        for (Map<String, Object> e; (e = events.poll(seconds, TimeUnit.SECONDS)) != null; ) {
            if (event.equals(e.get("event"))) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void simulatedFixesBecomeGpsPositionsAndMalformedLinesAreSkipped() throws Exception {
        File file = folder.newFile("simu_gps.txt");
        // Only the first and last lines are valid: the second has an empty sixth field and the
        // third has "nord" as its latitude.
        Files.write(file.toPath(), String.join("\n",
                "14/12/2026 10:00:00\t45.1\t5.1\t0\t0\t90\t10",
                "14/12/2026 10:00:00\t45.2\t5.2\t0\t0\t\t20",
                "14/12/2026 10:00:00\tnord\t5.3\t0\t0\t90\t30",
                "14/12/2026 10:00:00\t45.4\t5.4\t0\t0\t72\t40").getBytes(StandardCharsets.UTF_8));
        startGps("SIMULATION", "GPS_DATA_TEST", file.getPath());
        // The file replays in a loop: between two fixes of its first line come its other valid lines.
        Map<String, Object> fix;
        // Skips events until a fix of the first line arrives, wherever the replay was.
        do {
            fix = next("GPS_NEW_POSITION", 5);
        } while (latitude(fix) != 45.1);
        List<Map<String, Object>> round = new ArrayList<>();
        // Collects every fix up to the next fix of the first line; only the 45.4 line lies between
        // them.
        while (latitude(fix = next("GPS_NEW_POSITION", 5)) != 45.1) {
            round.add(fix);
        }
        assertEquals(1, round.size());
        assertEquals(45.4, latitude(round.get(0)), 1e-9);
        assertEquals(5.4, (Double) round.get(0).get("GPS_PARAM_LONGITUDE"), 1e-9);
        // The course comes from the seventh field, "40", as a string, not from the sixth field's
        // 72.
        assertEquals("40", round.get(0).get("GPS_PARAM_CAP"));
    }

    @Test
    public void nmeaSentencesOfTheSerialGpsGivePositionSpeedAndSatellites() throws Exception {
        // The stub link is attached at the same address MODULE_BLUETOOTH is given.
        BluetoothDeviceLink link = BluetoothDeviceLink.attach("00:11:22:AA:BB:CC");
        startGps("GPS_RS232", "MODULE_BLUETOOTH", "00:11:22:AA:BB:CC");
        NmeaGpsDevice gps = new NmeaGpsDevice(link);
        gps.send("GPRMC,083559.00,A,4530.00000,N,00500.00000,E,0.004,77.52,141226,,,A");
        // Unlike send, sendRaw writes the line exactly as given, with its own checksum *00.
        gps.sendRaw("$GPGGA,083559.00,4600.00000,N,00500.00000,E,1,08,1.1,499.6,M,48.0,M,,*00\r\n");
        // Worked values: 4530.00000 N is 45 degrees 30 minutes, so 45.5; 00030.00000 O is 30
        // minutes, 0.5, made negative by O; 08 satellites; an HDOP of 1.1 is stored as 11.
        gps.send("GPGGA,083559.00,4530.00000,N,00030.00000,O,1,08,1.1,499.6,M,48.0,M,,");
        // Speed comes from the K field, 90.0, and the course from the first field, kept as the
        // string "77.5".
        gps.send("GPVTG,77.5,T,,M,48.6,N,90.0,K,A");

        Map<String, Object> position = next("GPS_NEW_POSITION", 5);
        // The sentence with a wrong checksum (46 N) never arrives.
        assertEquals(45.5, (Double) position.get("GPS_PARAM_LATITUDE"), 1e-9);
        assertEquals(-0.5, (Double) position.get("GPS_PARAM_LONGITUDE"), 1e-9);
        assertEquals(8, position.get("GPS_PARAM_NB_SATELLITE"));
        assertEquals(11, position.get("GPS_PARAM_HDOP"));
        Calendar date = Calendar.getInstance();
        // The date is taken from the date field of the RMC sentence, read as day, month and
        // two-digit year.
        date.setTime((Date) position.get("GPS_PARAM_HORODATE_GMT"));
        assertEquals(2026, date.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, date.get(Calendar.MONTH));
        assertEquals(14, date.get(Calendar.DATE));

        Map<String, Object> speed = next("GPS_NEW_SPEED", 5);
        assertEquals(90.0, (Double) speed.get("GPS_PARAM_SPEED"), 1e-9);
        assertEquals("77.5", speed.get("GPS_PARAM_CAP"));
        // No further position arrives within 1 s of these sentences.
        assertNull(next("GPS_NEW_POSITION", 1));
    }

    @Test
    public void ggaSouthAndWestGiveNegativeCoordinates() throws Exception {
        BluetoothDeviceLink link = BluetoothDeviceLink.attach("00:11:22:AA:BB:CC");
        startGps("GPS_RS232", "MODULE_BLUETOOTH", "00:11:22:AA:BB:CC");
        // 3351.00000 S is 33 degrees 51 minutes, 33.85; 15112.00000 W is 151 degrees 12 minutes,
        // 151.2; S and W make both negative.
        new NmeaGpsDevice(link).send("GPGGA,083559.00,3351.00000,S,15112.00000,W,1,08,1.1,10.0,M,20.0,M,,");

        Map<String, Object> position = next("GPS_NEW_POSITION", 5);
        assertEquals(-33.85, latitude(position), 1e-9);
        assertEquals(-151.2, (Double) position.get("GPS_PARAM_LONGITUDE"), 1e-9);
    }

    @Test
    public void internalGpsGivesSatellitesLocationsAndProviderState() throws Exception {
        // Location permissions are granted before the module starts asking for updates.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        startGps("GPS", "TRAMES_NMEA", "non");
        ShadowLocationManager manager = Shadows.shadowOf((LocationManager)
                RuntimeEnvironment.getApplication().getSystemService("location"));
        // Waits up to 500 rounds of 10 ms, about 5 s, for the module to register a location
        // listener; without one the simulated updates below would reach nobody.
        for (int i = 0; i < 500 && manager.getLocationUpdateListeners().isEmpty(); i++) {
            Thread.sleep(10);
        }
        GnssStatus.Builder satellites = new GnssStatus.Builder();
        for (int svid = 1; svid <= 3; svid++) {
            // usedInFix is svid < 3, so three satellites are in view and two are used in the fix.
            satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 45f, 90f, true, true, svid < 3, false, 0f, false, 0f);
        }
        manager.simulateGnssStatus(satellites.build());
        Map<String, Object> seen = next("GPS_SATELLITES_STATE_CHANGE", 5);
        assertEquals(3, seen.get("NB_SAT_IN_VUE"));
        assertEquals(2, seen.get("NB_SAT_IN_FIX"));

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.25);
        location.setLongitude(5.75);
        // 25 m/s times 3.6 gives the 90 km/h checked below.
        location.setSpeed(25f);
        // A bearing of 180.4 comes out as the string "180".
        location.setBearing(180.4f);
        // The location carries an empty extras bundle rather than none.
        location.setExtras(new Bundle());
        manager.simulateLocation(location);

        Map<String, Object> position = next("GPS_NEW_POSITION", 5);
        assertEquals(45.25, latitude(position), 1e-9);
        assertEquals(5.75, (Double) position.get("GPS_PARAM_LONGITUDE"), 1e-9);
        assertEquals(90.0, (Double) position.get("GPS_PARAM_SPEED"), 1e-3);
        assertEquals("180", position.get("GPS_PARAM_CAP"));
        // The satellite count is the used-in-fix count from the simulated status, 2.
        assertEquals(2, position.get("GPS_PARAM_NB_SATELLITE"));

        // Turning the provider off gives a state change event with GPS_ACTIVATED false.
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(Boolean.FALSE, next("GPS_STATE_CHANGE", 5).get("GPS_ACTIVATED"));
    }
}
