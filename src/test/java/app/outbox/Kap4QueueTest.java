/*
 * Runs the real module graph and checks that an event record travels from the geolocation module
 * to a Kap4Radio stub and leaves the queue once confirmed. A pseudo terminal joins "gestion_kap4"
 * to the radio, and an NMEA GPS stub on a Bluetooth link feeds fixes to the PR tracker. The test
 * first waits for the radio's identity event. It then sends fixes until the tracker has a position
 * and only then sets the event code. Each wait polls against a deadline instead of sleeping a
 * fixed time. tearDown resets the static modules, config values, terminal and database so later
 * tests start clean.
 */
package app.outbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.cache2.Config;
import app.cache2.Database;
import app.calc.GeolocModule;
import app.calc.PositionTracker;
import app.calc.TableSyncService;
import app.calc.TableSyncServiceTest;
import app.config3.ConfigStore;
import app.factory.AppModules;
import messaging.TransmitManager;
import send.Kap4SendManager;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import services.ServiceLocator;
import stubs.BluetoothDeviceLink;
import stubs.Kap4Radio;
import stubs.NmeaGpsDevice;
import stubs.PseudoTerminal;
import stubs.RfcommChannelDevice;

/**
 * The event record queue over the KAP4 radio (terminal_radio kap4, srv_recept_geo kap4): "gestionenvoi"
 * is Kap4SendManager, on "gestion_kap4" over a serial line to the KAP4 stand-in; the position
 * comes from the NMEA GPS stand-in ("gestiongps" internal) through "gestionpk".
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = RfcommChannelDevice.class)
public class Kap4QueueTest {

    /**
     * Each test gets a fresh folder, which is handed to AppModules.settings as its root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept in a field so tearDown can close it; it stays null if the test fails before creating
     * it.
     */
    private PseudoTerminal line;

    @After
    public void tearDown() throws Exception {
        // Modules are shut down first, while the line and database they use are still open.
        AppModules.shutdown();
        // Config values are static, so clearing the GPS mode and Bluetooth module here stops them
        // leaking into later tests.
        Config.setRawValue("MODE_FONCTIONNEMENT", null);
        Config.setRawValue("MODULE_BLUETOOTH", null);
        if (line != null) line.close();
        Database.close();
    }

    /**
     * A count query returns one row, so rs.next() must run before getInt reads column "n".
     */
    private static int rows() throws Exception {
        ResultSet rs = Database.query("select count(*) as n from evvolia$pile_mesaem_kap4");
        rs.next();
        int n = rs.getInt("n");
        rs.close();
        return n;
    }

    /**
     * An event code with the GPS fix's PR becomes a deferred record, kept in the SQL queue, sent
     * by the radio as CODE_ACTIVITE once it has given its number, and confirmed by CODE_TRANSMIS.
     */
    @Test
    public void eventRecordIsSentByTheKap4RadioAndConfirmed() throws Exception {
        line = new PseudoTerminal();
        Kap4Radio radio = new Kap4Radio(line.fromApp(), line.toApp());
        Map<String, String> settings = new HashMap<>();
        // The radio setting names the pseudo terminal's path, which is the serial line the
        // Kap4Radio stub reads and writes.
        settings.put("param_config_radio_module_bt", line.path());
        settings.put("radio_rs232_access_type", "1");
        settings.put("terminal_radio", "kap4");
        AppModules.settings(folder.getRoot(), settings);
        // These settings and the attached link are all in place before AppModules.install builds
        // the modules.
        ConfigStore.setValue("srv_recept_geo", "kap4");
        Config.setRawValue("MODE_FONCTIONNEMENT", "GPS_RS232");
        Config.setRawValue("MODULE_BLUETOOTH", "00:11:22:AA:BB:C4");
        BluetoothDeviceLink link = BluetoothDeviceLink.attach("00:11:22:AA:BB:C4");
        Database.open(RuntimeEnvironment.getApplication(), "Wayking", 13, null);
        ServiceLocator modules = AppModules.install();

        // Counted down once, when "gestion_kap4" reports EVT_GK_INFO_ID_RADIO; other events from
        // that module are ignored.
        CountDownLatch registered = new CountDownLatch(1);
        modules.getModule("gestion_kap4").addListener((source, event, params) -> {
            if (event.equals("EVT_GK_INFO_ID_RADIO")) registered.countDown();
        });
        TransmitManager sender = (TransmitManager) modules.getModule("gestionenvoi");
        // The sending module must be the KAP4 variant, chosen by terminal_radio "kap4".
        assertTrue(sender instanceof Kap4SendManager);
        GeolocModule codes = (GeolocModule) modules.getModule("calculcodeevt");
        // Fills the A7 tables through the sibling test's helper, then asks the PR table module to
        // reload them so the tracker can place the fix.
        TableSyncServiceTest.insertA7();
        ((TableSyncService) modules.getModule("gestiontablepk")).requestAllUpdates();
        // Fails the test if the radio has not given its number within 20 s; records cannot go out
        // before that.
        assertTrue(registered.await(20, TimeUnit.SECONDS));

        // northward at 90 km/h, 51 m into PR 12 of the A7
        PositionTracker pk = (PositionTracker) modules.getModule("gestionpk");
        NmeaGpsDevice gps = new NmeaGpsDevice(link);
        // Sends a VTG (90 km/h) and a GGA fix every 100 ms, at most 100 times (about 10 s). It
        // stops as soon as the tracker has a geolocation with traffic index 7, the A7; the null
        // check covers the time before the first fix.
        for (int i = 0; i < 100 && (pk.getGeolocation() == null || pk.getGeolocation().getTrafficIndex() != 7); i++) {
            gps.send("GPVTG,2.0,T,,M,48.6,N,90.0,K,A");
            gps.send("GPGGA,100000.00,4500.0276,N,00500.0066,E,1,08,0.9,200.0,M,48.0,M,,");
            Thread.sleep(100);
        }
        // Set only after the position is known, so the record carries PR 12+0051 and direction 1.
        codes.setGeolocMode(1229);

        // Returns null if no CODE_ACTIVITE line reaches the radio within 20000 ms.
        String data = radio.await("CODE_ACTIVITE\t", 20000);
        assertNotNull(data);
        // The record text is passed as the assertion message, so a failure shows what was actually
        // sent.
        assertTrue(data, data.contains("\tPK=012+0051\tSens=1\tRoute=007\t"));
        assertTrue(data, data.endsWith("\tCode=01229"));
        // the server's confirmation takes it out of the queue and its table
        long end = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to 10 s until both the SQL table and the sender's pile are
        // empty. The asserts that follow then report the real counts if time ran out.
        while ((rows() != 0 || sender.pileSize(2, true) != 0) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(0, rows());
        assertEquals(0, sender.pileSize(2, true));
    }
}
