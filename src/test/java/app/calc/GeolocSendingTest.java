/*
 * Runs the send manager, geolocation and radio modules against a TetraRadio reached over a
 * Bluetooth link, and checks the SDS frames it is given. setUp uses TetraRadioTest helpers with
 * long alive timings, a temporary configuration and an open database, then installs the modules.
 * await and awaitEvent poll while advancing Robolectric's clock and calling endDiscovery, and
 * await also answers each new SDS with a server acknowledgement. The tests cover registration
 * followed by an event record, a refused real-time record reported lost, and a refused secured
 * record kept in SQL and sent after the send manager restarts.
 */
package app.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.cache2.ConfigAccessor;
import app.cache2.Database;
import app.callback.ContentListener;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import messaging.TransmitManager;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import send.AthenaSendManager;
import services.ServiceLocator;
import stubs.BluetoothDeviceLink;
import stubs.RfcommChannelDevice;
import stubs.TetraRadio;
import status.InscriptionState;
import status.SaveMode;

/**
 * Geolocation records over the TETRA radio: "gestionenvoi" (AthenaSendManager, srv_recept_geo unset) and
 * "gestiongeoloc" as ScreenFactory creates them, the radio module "gestion_Radio" on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.text", shadows = RfcommChannelDevice.class)
public class GeolocSendingTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each entry is a pair {event name, params} from a listener added by sender().
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private TetraRadio radio;
    /**
     * The number of sentSds already acknowledged. Setting it to Integer.MAX_VALUE stops all
     * further acknowledgements.
     */
    private int acked;

    @Before
    public void setUp() throws Exception {
        // alive timings longer than the jumps of the clock below
        TetraRadioTest.newDevice();
        TetraRadioTest.Settings settings = new TetraRadioTest.Settings();
        // The clock jumps below reach 130 s, which stays under the 200000 ms loss time, so the
        // radio link is not declared lost.
        settings.values.put("TEMPO_SEND_ALIVE_MS", "30000");
        settings.values.put("TEMPO_PERTE_CONNEXION_MS", "200000");
        settings.values.put("LOCATION_TIMER", "10");
        ConfigAccessor.setProvider(settings);
        app.cache2.Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        Database.open(RuntimeEnvironment.getApplication(), "Wayking", 13, null);
        TetraRadioTest.install(1);
        BluetoothDeviceLink link = BluetoothDeviceLink.attach(TetraRadioTest.MAC);
        radio = new TetraRadio(link.fromApp(), link.toApp(), false);
    }

    @After
    public void tearDown() {
        // Modules shut down before the radio stops and the database closes, so none of them is
        // still using either.
        AppModules.shutdown();
        radio.stop();
        Database.close();
    }

    private TransmitManager sender() {
        TransmitManager sender = (TransmitManager) ServiceLocator.getInstance().getModule("gestionenvoi");
        // Each call adds another listener to whichever instance getModule returns, and all of them
        // feed the same events queue.
        sender.addListener((ContentListener) (source, event, params) -> events.add(new Object[] {event, params}));
        return sender;
    }

    /**
     * Waits until the condition holds, moving the clock by step at each 100 ms. The server
     * (ISSI 97) acknowledges each frame sent by the application ack of its sequence number (the
     * third byte of the SDS).
     */
    private void await(String what, BooleanSupplier condition, long stepMs) throws Exception {
        // The 40 s limit is real time; the simulated clock meanwhile moves stepMs per 100 ms of
        // sleep.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " " + radio.sentSds + " " + radio.commands);
            }
            Thread.sleep(100);
            // Each SDS is acknowledged exactly once, because acked advances past it.
            for (; acked < radio.sentSds.size(); acked++) {
                // substring(7, 9) takes the two hex digits after "97:" and four more header
                // digits, that is the SDS's third byte, the sequence number the acknowledgement
                // echoes.
                radio.receiveSds("97", "821002" + radio.sentSds.get(acked).substring(7, 9));
            }
            // With a stepMs of 300 the clock runs about 3 s per real second; with 100, about 1 s.
            ShadowSystemClock.advanceBy(Duration.ofMillis(stepMs));
            TetraRadioTest.endDiscovery();
        }
    }

    /** The frame data of the n-th SDS, without its header and sequence number. */
    private String data(int n) {
        // Skips 11 characters: the "97:" destination prefix, then header and sequence number.
        return radio.sentSds.get(n).substring(11);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> awaitEvent(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Each 100 ms poll also moves the clock 100 ms. Non-matching events are dropped, so an
            // event that arrived earlier cannot be awaited later.
            Object[] e = events.poll(100, TimeUnit.MILLISECONDS);
            if (e != null && name.equals(e[0])) {
                return (Map<String, Object>) e[1];
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            TetraRadioTest.endDiscovery();
        }
        throw new AssertionError("no " + name);
    }

    /**
     * Y and Z registration frames every 60 s to the server ISSI until its confirmation.
     * Meanwhile the radio's GPS fix ("gestiongps" on "gestiongpstetra", module_gps tetra)
     * is converted to a PR by "gestionpk"; then an event code ("calculcodeevt") with that position
     * becomes a deferred event record, sent as the status frame by SDS and acknowledged.
     */
    @Test
    public void registrationUntilConfirmationThenEventRecordWithTheRadioFix() throws Exception {
        ConfigStore.setValue("module_gps", "tetra");
        // The fix is latitude then longitude in degrees, placed near the PR 12 rows inserted
        // below.
        radio.position = new double[] {45.00046, 5.00011};
        TransmitManager sender = sender();
        assertTrue(sender instanceof AthenaSendManager);
        ServiceLocator.getInstance().getModule("gestiongeoloc");
        // the A7 PR 12 northward near the fix (as TableSyncServiceTest)
        Database.execute("insert into evvolia$locale_table_auto values (7, 7, 'A7', 'Lyon', 'Marseille', '', '', 'Autoroute du Soleil')");
        Database.execute("insert into evvolia$locale_table_pr values (1003045, 0, '" + TableSyncServiceTest.vector(500000, 1100000, 12, 0) + "')");
        Database.execute("insert into evvolia$locale_table_pr values (1003045, 0, '" + TableSyncServiceTest.vector(500090, 1100000, 12, 10) + "')");
        Database.execute("insert into evvolia$locale_table_pr_size values (7, 12, 1200)");
        // as MainService's start listener asks the PR converter
        ((TableSyncService) ServiceLocator.getInstance().getModule("gestiontablepk")).requestAllUpdates();

        List<String> sds = radio.sentSds;
        // at the start, then again 5 s after the radio's init
        awaitEvent("GET_INIT_POSTE");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // Registration counts as sent once at least two SDS went out and pileSize(2, true) reports
        // nothing left.
        await("registration", () -> sds.size() >= 2 && sender.pileSize(2, true) == 0, 100);
        // first is the index where the next Y and Z frames will appear.
        int first = sds.size();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        // After 60 s the two frames are only queued, with nothing sent until the send pass below.
        await("next registration queued", () -> sender.pileSize(2, true) == 2, 100);
        // the next send pass (every 30 s)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        await("next registration", () -> sds.size() >= first + 2 && sender.pileSize(2, true) == 0, 100);
        // Y then Z (their first data byte)
        for (int n = 0; n < sds.size(); n++) {
            assertTrue(sds.get(n), sds.get(n).startsWith("97:"));
        }
        assertEquals("00", data(first).substring(0, 2));
        assertEquals("01", data(first + 1).substring(0, 2));

        // confirmation (type 32) with ISSI 123456 at offset 12
        radio.receiveSds("97", "82000501" + "2001" + "00000000000000000000" + "0001E240");
        Object issi = "";
        // Alive events without an ISSI carry "", so the loop skips them and waits for the
        // confirmation's ID.
        while ("".equals(issi)) {
            issi = awaitEvent("EVT_GEN_INSCRIPTION_SERVEUR").get("EVT_GEN_INSCRIPTION_SERVEUR_PARAM_ID_RADIO");
        }
        assertEquals("123456", issi);
        int sent = sds.size();
        Thread.sleep(500);
        // The sleeps around a 130 s jump let module threads run. An unchanged SDS count proves
        // registration stopped after the confirmation.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(130));
        Thread.sleep(1000);
        assertEquals(sent, sds.size());

        PositionTracker pk = (PositionTracker) ServiceLocator.getInstance().getModule("gestionpk");
        // Traffic index 7 matches the route id in the row inserted above.
        await("PR of the fix", () -> pk.getGeolocation() != null && pk.getGeolocation().getTrafficIndex() == 7, 100);
        ((GeolocModule) ServiceLocator.getInstance().getModule("calculcodeevt")).setGeolocMode(1229);
        // event() scans every SDS from the start, so it finds the first event frame ever sent.
        await("event record", () -> event() != null && sender.pileSize(2, true) == 0, 100);
        String frame = event();
        // route 7, PR 12+51 in 20 m steps (602), event code 1229 (04CD)
        assertEquals("07025A", frame.substring(16, 22));
        assertEquals("04CD", frame.substring(34, 38));
    }

    /** The PR table of the A7, then the radio's fix near PR 12 and its alive, as the test above. */
    private void trackFix(TransmitManager sender) throws Exception {
        ServiceLocator.getInstance().getModule("gestiongeoloc");
        TableSyncServiceTest.insertA7();
        ((TableSyncService) ServiceLocator.getInstance().getModule("gestiontablepk")).requestAllUpdates();
        PositionTracker pk = (PositionTracker) ServiceLocator.getInstance().getModule("gestionpk");
        // Besides the PR, waits until isTransportActive(2, 1) holds, which the test uses to mean
        // the alive is received.
        await("PR of the fix and the alive", () -> pk.getGeolocation() != null && pk.getGeolocation().getTrafficIndex() == 7 && sender.isTransportActive(2, 1), 100);
    }

    /**
     * A real-time record: once "calculsuivigeo" enables the reports, the next position is
     * DataGenerator's first real-time record; with the radio alive it goes unsecured, as the
     * real-time frame (header 6). The radio refuses it: it is dropped and reported lost.
     */
    @Test
    public void refusedRealTimeRecordIsDroppedAndReportedLost() throws Exception {
        ConfigStore.setValue("module_gps", "tetra");
        radio.position = new double[] {45.00046, 5.00011};
        TransmitManager sender = sender();
        trackFix(sender);
        radio.refuseSds = true;
        acked = Integer.MAX_VALUE; // no server acks from here
        int before = radio.sentSds.size();
        List<Map<String, Object>> lost = new CopyOnWriteArrayList<>();
        // This second listener keeps only EVT_IGE_DATA_LOST, so the assertions below can read the
        // loss report without draining events.
        sender.addListener((ContentListener) (source, event, params) -> { if (event.equals("EVT_IGE_DATA_LOST")) lost.add(params); });
        ServiceLocator.getInstance().getModule("calculsuivigeo");
        await("lost record", () -> !lost.isEmpty(), 300);
        assertEquals("VALUE_UNSECURED", lost.get(0).get("EVT_IGE_DATA_LOST_PARAM_TYPE"));
        assertEquals("NOACK", lost.get(0).get("EVT_IGE_DATA_LOST_PARAM_CAUSE"));
        // pileSize(2, false) must be 0: the refused record is dropped, not queued for another try.
        assertEquals(0, sender.pileSize(2, false));
        String realTime = "";
        // Keeps the last frame sent since before whose data starts with "06", the real-time
        // header.
        for (int n = before; n < radio.sentSds.size(); n++) {
            if (data(n).startsWith("06")) realTime = data(n);
        }
        assertEquals("061C", realTime.substring(0, 4));
    }

    /**
     * A secured record that can't be sent (the radio refuses every SDS) stays in the SQL queue;
     * after a restart of the send manager it is sent and, acknowledged, leaves the queue and its
     * table.
     */
    @Test
    public void refusedSecuredRecordIsKeptInSqlAndSentAfterRestart() throws Exception {
        radio.refuseSds = true;
        acked = Integer.MAX_VALUE; // no server acks while the radio refuses
        TransmitManager sender = sender();
        Map<String, Object> p = new HashMap<>();
        p.put("GPS_PARAM_HORODATE", new Date());
        p.put("GPS_PARAM_LATITUDE", 45.5);
        p.put("GPS_PARAM_LONGITUDE", 5.0);
        p.put("GEOLOC_PARAM_ROUTE", 7);
        p.put("GEOLOC_PARAM_PK_KM", 12);
        p.put("GEOLOC_PARAM_PK_M", 345);
        p.put("GEOLOC_PARAM_SENS", 1);
        p.put("DF_PARAM_TYPE_ENVOI", SaveMode.DIFFERE);
        p.put("DF_PARAM_TYPE_DATA", InscriptionState.COMPLETE);
        p.put("PARAM_CODE_EVENEMENT", 1229);
        sender.sendRaw(p, true);
        // the radio refuses the registration ahead of it, again and again
        await("refused sending", () -> eventRows() == 1 && radio.sentSds.size() >= 2, 300);
        assertEquals(1, eventRows());

        // the send manager restarts; the radio takes SDS again
        ServiceLocator.getInstance().release(sender);
        radio.refuseSds = false;
        // Both start at the current count: acknowledgements begin with the next frames, and
        // event(tried) only looks at SDS sent after the restart.
        int tried = acked = radio.sentSds.size();
        TransmitManager restarted = sender();
        // A different instance with a non-empty queue shows the record was loaded back from SQL.
        assertTrue(restarted != sender && restarted.pileSize(2, true) >= 1);
        // as GeolocReporter.flushRadio: the radio's protocol restarts, and with it the channel
        restarted.refresh();
        // The record must go out after the restart and, once acknowledged, leave the table, which
        // eventRows sees as 0.
        await("record sent and acknowledged", () -> event(tried) != null && eventRows() == 0, 300);
        assertEquals("04CD", event(tried).substring(34, 38));
    }

    /** Rows (hex frames) of the secured queue's table that end with an event frame. */
    private static int eventRows() {
        int n = 0;
        // try-with-resources closes the ResultSet, and any SQLException becomes a test failure.
        try (ResultSet rs = Database.query("select data from evvolia$pile_mesaem")) {
            while (rs.next()) {
                String data = rs.getString("data");
                // A row counts when the last 40 hex characters (20 bytes) begin with "50"; for a
                // 60-character row that means checking index 20.
                if (data.length() >= 40 && data.startsWith("50", data.length() - 40)) n++;
            }
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
        return n;
    }

    /** The first event frame ('P', 20 bytes) sent, at the end of its deferred record. */
    private String event() {
        return event(0);
    }

    /** The first event frame given to the radio from its n-th SDS on. */
    private String event(int from) {
        for (int n = from; n < radio.sentSds.size(); n++) {
            String data = data(n);
            // Uses the same end-of-data test as eventRows and returns those last 40 characters.
            if (data.length() >= 40 && data.startsWith("50", data.length() - 40)) return data.substring(data.length() - 40);
        }
        return null;
    }
}
