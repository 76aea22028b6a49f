package app.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import app.cache2.ConfigAccessor;
import app.cache2.Database;
import app.cache2.ThreadRegistry;
import app.callback.ContentListener;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.mobility.GroupMobilityManager;
import app.module.Module;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import app.telephony.CallHandler;
import app.telephony.PhonyHandler;
import app.torlania.BoucleDecoder;
import app.tracker.BitFieldDecoder;
import directory.Contact;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import app.factory.AppModules;
import services.ServiceLocator;
import stubs.BluetoothDeviceLink;
import stubs.RfcommChannelDevice;
import stubs.TetraRadio;

/**
 * Jobs 1 and 2: the TETRA radio link ("gestionradio", TetraController as ScreenFactory creates it) against the stand-in radio: init dialogue, signal, alive loss and reset,
 * SDS in and out. The dialogue's clock (app.text.CommonUtils) is Robolectric's, moved by the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.text", shadows = RfcommChannelDevice.class)
public class TetraRadioTest {

    /**
     * A device of its own for each test: the app's connection manager is process-wide and keeps
     * retrying the links of the modules that the tests before stopped.
     */
    private static int devices;
    /**
     * newDevice rewrites this before each test, and Settings reads it when constructed, so
     * newDevice must run first.
     */
    static String MAC = "00:11:22:33:44:55";

    static void newDevice() {
        // The first test gets 00:11:22:33:44:01, the next :02, and so on.
        MAC = String.format("00:11:22:33:44:%02X", ++devices);
    }

    /** Settings of the radio: its Bluetooth address and short alive timings. */
    static class Settings extends AppModules.Settings {
        Settings() {
            // Settings is installed as the provider itself, so entries a test adds to values
            // later, like TETRA_MODULE_BT#2, are read from this same object.
            super(new HashMap<>());
            values.put("TETRA_MODULE_BT", MAC);
            // The alive period is 1000 ms and the loss delay 5000 ms, both on the dialogue's
            // clock, which await moves by its step on each poll.
            values.put("TEMPO_SEND_ALIVE_MS", "1000");
            values.put("TEMPO_PERTE_CONNEXION_MS", "5000");
            values.put("LOCATION_TIMER", "3");
        }
    }

    private Settings settings;
    /**
     * A blocking queue because modules may call listeners on their own threads while the test
     * thread polls with a timeout.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private TetraRadio radio;
    private TetraRadio radio2;
    private BluetoothModule module;

    /** Events received, for the failure message. */
    private final List<String> seen = new ArrayList<>();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // A new address comes before Settings is built, because its constructor reads MAC.
        newDevice();
        ConfigAccessor.setProvider(settings = new Settings());
        app.cache2.Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
    }

    /**
     * The modules as ScreenFactory creates them; MainService's start listener also gives a radio
     * module its terminal mode (terminal_radio: "" 1, MTM800E 2) before its start hook.
     */
    static void install(int mode) {
        AppModules.install();
        // Every module that starts gets the application attached, and radio modules get their
        // terminal mode set first.
        ThreadRegistry.setStartListener(m -> {
            m.attach(RuntimeEnvironment.getApplication());
            if (m instanceof TetraRadioDevice) ((TetraRadioDevice) m).setMode(mode);
        });
    }

    /** The stand-in radio on the link, then the radio module. */
    private void startRadio(boolean pei) throws Exception {
        install(pei ? 2 : 1);
        BluetoothDeviceLink link = BluetoothDeviceLink.attach(MAC);
        radio = new TetraRadio(link.fromApp(), link.toApp(), pei);
        module = (BluetoothModule) ServiceLocator.getInstance().getModule("gestionradio");
        // Every event of the radio module goes into the shared queue, together with its
        // parameters.
        module.addListener((ContentListener) (source, event, params) -> events.add(new Object[] {event, params}));
    }

    @After
    public void tearDown() {
        AppModules.shutdown();
        if (radio != null) radio.stop();
        if (radio2 != null) radio2.stop();
        // Allowed names and the provider are reset so later tests start without them.
        AppConfig.setAllowedNames(new String[0]);
        ConfigAccessor.setProvider(null);
    }

    /** Waits for the event, moving the dialogue's clock by step at each 100 ms poll. */
    private Map<String, Object> await(String name, long stepMs) throws InterruptedException {
        return await(name, stepMs, 15000);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> await(String name, long stepMs, long timeoutMs) throws InterruptedException {
        // Real time bounds the wait, while the dialogue's clock moves separately by stepMs.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Events before the wanted one are taken off the queue and lost, apart from their
            // names in seen. A later await cannot find them, so a test must wait for events in the
            // order they come.
            Object[] e = events.poll(100, TimeUnit.MILLISECONDS);
            if (e != null) seen.add((String) e[0]);
            if (e != null && name.equals(e[0])) {
                return (Map<String, Object>) e[1];
            }
            // The clock moves after every pass, whether or not an event arrived. With a step of
            // 1000, each 100 ms real poll is a 1 s jump.
            ShadowSystemClock.advanceBy(Duration.ofMillis(stepMs));
            // Discovery is ended on every pass, because the radio is only connected once discovery
            // has finished.
            endDiscovery();
        }
        throw new AssertionError("no " + name + " " + radio.commands + " " + seen);
    }

    /**
     * The adapter ends the discovery that ConnectionManager starts before it connects the radio
     * (CONNECT_ORDER), and the main looper delivers its broadcast.
     */
    static void endDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Only when a discovery is running, so one discovery gets only one finished broadcast.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        // Runs the main looper so the broadcast and whatever it posts are handled now.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ack of this frame: sent or not. */
    private Object awaitAck(short id) throws InterruptedException {
        // Skips acks of other frames. Each wait may itself fail after 15 s without any ack.
        while (true) {
            Map<String, Object> ack = await("ACK_INFO", 100);
            // The id parameter only matches if it is a boxed Short. An Integer with the same value
            // would not match.
            if (Short.valueOf(id).equals(ack.get("EVT_ACK_INFO_PARAM_DATA_ID"))) {
                return ack.get("ACK_INFO_PARAM_VALUE");
            }
        }
    }

    private void connect() throws InterruptedException {
        // The connection must come up first and then the radio init event. Events in between are
        // discarded.
        assertEquals(true, await("EVT_CONNEXION_CHANGE", 100).get("GT_CONNEXION_CHANGE_PARAM_STATE"));
        await("EVT_GT_INIT_POSTE", 100);
        // The init dialogue must have sent ATE0 to the radio.
        assertTrue(radio.commands.contains("ATE0"));
    }

    @Test
    public void initSignalAliveLossAndReset() throws Exception {
        startRadio(false);
        connect();
        module.setPeriod(2);
        Map<String, Object> rssi = await("GT_RSSI_INFO", 100);
        assertEquals(-71, rssi.get("GT_RSSI_INFO_PARAM_RSSI"));

        // the radio goes silent: alive is lost, then the radio is reset after the loss delay
        radio.answering = false;
        // With a step of 1000, each empty poll moves the clock 1 s, so the 5000 ms loss delay
        // passes in a few real seconds.
        assertEquals(false, await("EVT_GT_ALIVE_CHANGE", 1000).get("GT_ALIVE_CHANGE_PARAM_STATE"));
        long end = System.currentTimeMillis() + 10000;
        while (radio.resets == 0 && System.currentTimeMillis() < end) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
            Thread.sleep(300);
        }
        // Exactly one reset, even though the clock has passed the loss delay more than once.
        assertEquals(1, radio.resets);
    }

    @Test
    public void incomingSdsIsDecodedAndOutgoingSdsResultChecked() throws Exception {
        startRadio(false);
        connect();
        // bit-field header 82 00 05 01, then the data
        radio.receiveSds("2001", "8200050148454C4C4F");
        TetraRadioDevice.SdsMessage sds = (TetraRadioDevice.SdsMessage) await("GT_NEW_SDS", 100).get("GT_NEW_SDS_PARAM_SDS_INFO");
        assertEquals("2001", sds.getPeer());
        BitFieldDecoder fields = sds.getGps();
        assertNotNull(fields);
        assertEquals("HELLO", fields.getAsciiText());

        Map<String, Object> options = new HashMap<>();
        // Each send gets a new checker. Its result comes back as an ACK_INFO event carrying the
        // frame id that sendRaw returns.
        options.put("ack_callback", module.newSendChecker());
        short id = module.getDecoder().sendRaw("1001", new short[] {0x60, 0x01}, false, 5, options);
        assertEquals(true, awaitAck(id));
        assertEquals("1001:820005016001", radio.sentSds.get(0));

        radio.refuseSds = true;
        options.put("ack_callback", module.newSendChecker());
        id = module.getDecoder().sendRaw("1001", new short[] {0x60, 0x02}, false, 5, options);
        assertEquals(false, awaitAck(id));
    }

    /** "gestiongpstetra" asks the radio for RMC sentences and gives positions. */
    @Test
    public void tetraGpsGivesPositions() throws Exception {
        startRadio(false);
        Module gps = ServiceLocator.getInstance().getModule("gestiongpstetra");
        // Added before connect, so position events go into the same queue from the start.
        gps.addListener((ContentListener) (source, event, params) -> events.add(new Object[] {event, params}));
        connect();
        Map<String, Object> position = await("GPS_NEW_POSITION", 100);
        assertEquals(45.0, (Double) position.get("GPS_PARAM_LATITUDE"), 1e-4);
        assertEquals(5.0, (Double) position.get("GPS_PARAM_LONGITUDE"), 1e-4);
        assertEquals(true, position.get("GPS_PARAM_GPS_OK"));
        // The GPS module must have asked the radio for location reports with this command.
        assertTrue(radio.commands.contains("AT+CXGPSLR=1,6"));
    }

    /** A fix south of the equator (RMC field "S") gives a negative latitude. */
    @Test
    public void tetraGpsSouthernFixGivesNegativeLatitude() throws Exception {
        startRadio(false);
        // Set before connect, so the first fix the module gets is already the southern one.
        radio.position = new double[] {-45.0, 5.0};
        Module gps = ServiceLocator.getInstance().getModule("gestiongpstetra");
        gps.addListener((ContentListener) (source, event, params) -> events.add(new Object[] {event, params}));
        connect();
        Map<String, Object> position = await("GPS_NEW_POSITION", 100);
        assertEquals(-45.0, (Double) position.get("GPS_PARAM_LATITUDE"), 1e-4);
        assertEquals(5.0, (Double) position.get("GPS_PARAM_LONGITUDE"), 1e-4);
    }

    /** MTM800E (PEI) terminal: its own command set, +CMT SDS headers and +CMGS send results. */
    @Test
    public void mtm800PeiMode() throws Exception {
        startRadio(true);
        connect();
        module.setPeriod(2);
        assertEquals(-71, await("GT_RSSI_INFO", 100).get("GT_RSSI_INFO_PARAM_RSSI"));
        // The signal must be read with the PEI command set.
        assertTrue(radio.commands.contains("AT+CSQ?"));

        radio.receiveSds("2002", "820005014F4B2121");
        TetraRadioDevice.SdsMessage sds = (TetraRadioDevice.SdsMessage) await("GT_NEW_SDS", 100).get("GT_NEW_SDS_PARAM_SDS_INFO");
        assertEquals("2002", sds.getPeer());
        assertEquals("OK!!", sds.getGps().getAsciiText());

        Map<String, Object> options = new HashMap<>();
        options.put("ack_callback", module.newSendChecker());
        short id = module.getDecoder().sendRaw("1001", new short[] {0x60, 0x01}, false, 5, options);
        assertEquals(true, awaitAck(id));
        assertEquals("1001:820005016001", radio.sentSds.get(0));
    }

    /** Loop counters: a "Boucles_Cpt" SDS from the radio updates the loops of "gestion_bouclescpt". */
    @Test
    @SuppressWarnings("unchecked")
    public void loopCountersFromRadioSds() throws Exception {
        startRadio(false);
        Module loops = ServiceLocator.getInstance().getModule("gestion_bouclescpt");
        loops.addListener((ContentListener) (source, event, params) -> events.add(new Object[] {event, params}));
        connect();
        // '0', length 1 + 9, version 1, then loop 9 on A7 at PR 348+000 (17400 x 20 m), sens 1,
        // threshold 2, 900 vehicles/h, 95 km/h
        radio.receiveSds("3001", "82000501" + "300A0100" + "00090743F80403845F");
        // Tables may arrive before loop 9 is in them, so table events are awaited again for up to
        // 15 s in all.
        long end = System.currentTimeMillis() + 15000;
        BoucleDecoder.BoucleDef loop = null;
        while (loop == null && System.currentTimeMillis() < end) {
            Map<Integer, List<BoucleDecoder.BoucleDef>> table =
                    (Map<Integer, List<BoucleDecoder.BoucleDef>>) await("GCPT_BOUCLES_CPT", 100).get("GCPT_BOUCLES_CPT_PARAM_LIST");
            // Loops are grouped by road number, and road 7 is the one the SDS names.
            for (BoucleDecoder.BoucleDef def : table.get(7)) {
                if (def.getBoucleId() == 9) loop = def;
            }
        }
        assertNotNull(loop);
        assertEquals(348, (int) loop.getPk()[0]);
        assertEquals(0, (int) loop.getPk()[1]);
        assertEquals(2, loop.getSeuil());
    }

    /** Talk groups 1001 and 1002 in folder 1, the radio on one of them. */
    private static void twoGroups(TetraRadio r, String selected) {
        r.folders.add(new String[] {"1", "A7"});
        r.groups.add(new String[] {"1", "1001", "A7 Nord"});
        r.groups.add(new String[] {"1", "1002", "A7 Sud"});
        r.selectedGroup = selected;
    }

    /** Second radio: "gestionradiosecondaire" puts the second radio on the first radio's group. */
    @Test
    public void secondRadioFollowsTheFirstRadiosGroup() throws Exception {
        AppConfig.setAllowedNames(new String[] {"jalnevia"});
        ConfigStore.setValue("param_rs_chgt_groupe_auto", "true");
        // The second address is the first with its prefix swapped, for example 00:11:22:33:44:07
        // becomes 00:12:22:33:44:07.
        String second = MAC.replace("00:11", "00:12");
        // Added after setUp installed settings as the provider. The same map is read, so the
        // second radio is known when the modules install.
        settings.values.put("TETRA_MODULE_BT#2", second);
        startRadio(false);
        twoGroups(radio, "1001");
        BluetoothDeviceLink link = BluetoothDeviceLink.attach(second);
        radio2 = new TetraRadio(link.fromApp(), link.toApp(), false);
        twoGroups(radio2, "1002");
        Module follower = ServiceLocator.getInstance().getModule("gestionradiosecondaire");
        follower.addListener((ContentListener) (source, event, params) -> events.add(new Object[] {event, params}));

        Contact group = null;
        // Waits through group notices until one for the secondary radio, with the principal flag
        // false, names 1001. Each single wait may last 60 s.
        while (group == null || !group.getIssi().equals("1001")) {
            Map<String, Object> info = await("EVT_GRS_NOTIFIE_INFO_GROUPE", 100, 60000);
            if (info.get("EVT_GRS_PARAM_GROUPE_PRINCIPAL").equals(false)) group = (Contact) info.get("GPH_GROUPE_INFO_VALUE");
        }
        // The second radio started on 1002 and must now be on the first radio's group.
        assertEquals("1001", radio2.selectedGroup);
        assertTrue(radio2.commands.contains("AT+CTGS=1,1001"));
    }

    /**
     * Mobility: the radio's own position (A7, PR 12+51) lies in zones 2 and 3; zone 3 carries
     * the preferred group 1002, so "gestionmobilite" asks for that group and, once the driver
     * accepts (CalculKing on EVT_ACT_KING_MOBILITE_VALIDE_CHANGE), the radio is switched to it.
     */
    @Test
    public void enteringAZoneSwitchesTheRadioToItsGroup() throws Exception {
        AppConfig.setAllowedNames(new String[] {"jalnevia"});
        ConfigStore.setValue("module_gps", "tetra");
        Database.open(RuntimeEnvironment.getApplication(), "king_mobilite_test.db", 1, null);
        // Each zone row holds its id, label and road number, a start and end PR as km plus metres,
        // and a second range in the _recouvr columns.
        Database.execute("create table evvolia$locale_table_zone_mobilite(idzone INT, lblzone VARCHAR(50), num_auto INT, pr_debut_km INT,"
                + " pr_debut_m INT, pr_fin_km INT, pr_fin_m INT, pr_debut_km_recouvr INT, pr_debut_m_recouvr INT, pr_fin_km_recouvr INT, pr_fin_m_recouvr INT)");
        Database.execute("insert into evvolia$locale_table_zone_mobilite values (3, 'Valence', 7, 11, 0, 13, 0, 11, 0, 13, 0)");
        Database.execute("create table evvolia$locale_table_definition_mobilite(idzone INT, numgroup INT)");
        Database.execute("insert into evvolia$locale_table_definition_mobilite values (3, 1002)");
        // zone 2 overlaps zone 3 at PR 12; the preferred group chooses between them
        Database.execute("insert into evvolia$locale_table_zone_mobilite values (2, 'Vienne', 7, 10, 0, 12, 500, 10, 0, 12, 500)");
        Database.execute("insert into evvolia$locale_table_definition_mobilite values (2, 1001)");
        // With group 1002 preferred, zone 3 is chosen over zone 2.
        ConfigStore.setValue("groupe_preferentiel", "1002");
        startRadio(false);
        twoGroups(radio, "1001");
        // The same point as the fix in TableSyncServiceTest, which converts to A7 PR 12+51 there.
        radio.position = new double[] {45.00046, 5.00011};
        GroupMobilityManager mobility = (GroupMobilityManager) ServiceLocator.getInstance().getModule("gestionmobilite");
        mobility.addListener((ContentListener) (source, event, params) -> events.add(new Object[] {event, params}));
        // The PK module is reached through the mobility module. Its rows are inserted only after
        // startRadio, and the period is set before.
        TableSyncService table = (TableSyncService) mobility.getModule("gestiontablepk");
        table.setPeriod(5);
        TableSyncServiceTest.insertA7();
        table.requestAllUpdates();

        // A wait of up to 60 s, because the group change needs the radio link, a fix and the PK
        // load in turn.
        Contact group = (Contact) await("EVT_GMO_CHANGEMENT_GROUPE", 100, 60000).get("EVT_GMO_CHANGEMENT_GROUPE_PARAM_GROUPE");
        assertEquals("1002", group.getIssi());
        assertEquals(3, mobility.getCurrentZone().getId());
        // Stands for the driver accepting. The radio switch follows while the loop below moves the
        // clock.
        mobility.setAutoModeAndGroup(true);
        long end = System.currentTimeMillis() + 20000;
        while (!"1002".equals(radio.selectedGroup) && System.currentTimeMillis() < end) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(radio.commands.contains("AT+CTGS=1,1002"));
        assertEquals("1002", radio.selectedGroup);
        Database.close();
    }

    /**
     * What the radio keyboard hands on ("gestion_appel", "gestion_jalnevia") reaches the default
     * terminal: a group call and its end, a volume level and a status SDS.
     */
    @Test
    public void callHangUpVolumeAndStatusReachTheRadio() throws Exception {
        AppConfig.setAllowedNames(new String[] {"jalnevia"});
        startRadio(false);
        twoGroups(radio, "1001");
        CallHandler calls = (CallHandler) ServiceLocator.getInstance().getModule("gestion_appel");
        PhonyHandler jal = (PhonyHandler) ServiceLocator.getInstance().getModule("gestion_jalnevia");
        connect();
        // A group call to 2030 and then its end. The dial must come before the hang-up, as the
        // last assertion checks.
        calls.startAsg("2030");
        calls.endAsg();
        jal.setActive(true);
        jal.setStatus(7);
        jal.notifyEvent(10, 2030, null);
        // The SDS entry has a carriage return between the command and its body and must match the
        // recorded text exactly.
        List<String> expected = List.of("ATD2030", "ATH0", "AT+CLVL=7", "at+cmgs=2030,1,0,16,0\r000A");
        long end = System.currentTimeMillis() + 30000;
        // Polls for up to 30 s of real time, moving the clock 100 ms each pass, until every
        // expected command has been seen in any order.
        while (!radio.commands.containsAll(expected) && System.currentTimeMillis() < end) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(radio.commands.toString(), radio.commands.containsAll(expected));
        // Only the call and the hang-up are checked for order. The volume and status commands may
        // come at any point.
        assertTrue(radio.commands.indexOf("ATD2030") < radio.commands.indexOf("ATH0"));
    }
}
