/*
 * Starts the full module set against an Elm327Dongle reached through a BluetoothDeviceLink, and
 * follows the OBD chain through what it reports. "gestionobd" resets the dongle and scans
 * protocols. "calculobd" sends speed, RPM and protocol as local broadcasts filtered on ObdModule's
 * class name. "gestiondistance" reports connection changes and a calibration coefficient to a
 * ContentListener. Every command the dongle receives is logged in sent, so the assertions check
 * the exact order of requests. Settings go into ConfigStore before AppModules.install, and the
 * link is only opened after the Bluetooth discovery-finished broadcast. Time advances by idling
 * the main looper, with short real sleeps for the threads serving the dongle.
 */
package obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import app.calc.GpsManager;
import app.calc.ObdModule;
import app.callback.ContentListener;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.module.Module;
import services.ServiceLocator;

import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.BluetoothDeviceLink;
import stubs.devices.Elm327Dongle;

/**
 * "gestionobd" initialises the dongle and scans its protocol,
 * "calculobd" broadcasts speed and RPM, "gestiondistance" calibrates the OBD speed against GPS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.text", "app.calc"}) // their clocks follow Robolectric's
public class ObdManagerTest {

    // The same address is configured as "module_obd" and given to the Bluetooth link, so the
    // module finds the attached device.
    private static final String MAC = "00:11:22:33:44:77";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // These lists are appended to by the dongle, receiver and listener threads while the test
    // thread reads them. CopyOnWriteArrayList keeps those reads consistent, and coefficient is
    // volatile for the same reason.
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private volatile Object coefficient;

    @After
    public void tearDown() {
        AppModules.shutdown();
        // Settings outlive a test: the next one scans unless it forces a protocol itself.
        ConfigStore.setValue("obd_forced_id_protocole", "-1");
    }

    /** Lets the modules run while the clock goes on, half a second a step, until the condition holds. */
    private boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 500 ms give 200 s of looper time. The 10 ms real sleep per round
        // gives the dongle's thread time to answer.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    // All broadcasts share one filter action, so the kind is read from the "action" extra. The
    // first match wins, and null means none has arrived.
    private Intent broadcast(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getStringExtra("action"))) return intent;
        }
        return null;
    }

    @Test
    public void initScanPollingLostRepliesAndCalibration() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ConfigStore.initialize(application, new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        ConfigStore.setValue("module_obd", MAC);
        ConfigStore.setValue("create_socket_with_service_record", "oui");
        BluetoothDeviceLink link = BluetoothDeviceLink.attach(MAC);
        // answer is overridden only to record each command before the normal reply.
        Elm327Dongle dongle = new Elm327Dongle("2") { // the car speaks the second protocol
            @Override
            protected String answer(String command) {
                sent.add(command);
                return super.answer(command);
            }
        };
        dongle.setSpeed(90);
        dongle.setRpm(2000);
        dongle.serve(link.fromApp(), link.toApp());
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
        }, new IntentFilter(ObdModule.class.getName()));

        AppConfig.initDirectories(application);
        AppModules.install();
        // Modules fetched from the ServiceLocator are loaded by that call. "calculobd" is fetched
        // only so it runs and broadcasts.
        ServiceLocator.getInstance().getModule("gestionobd").setPeriod(10);
        ServiceLocator.getInstance().getModule("calculobd");
        ServiceLocator.getInstance().getModule("gestiondistance").addListener(new ContentListener() {
            @Override public void onContentUpdate(Object source, String event, Map<String, Object> params) {
                // Each event is stored as name=connection-state value, the form the lost-dialogue
                // check below matches.
                events.add(event + "=" + params.get("PARAM_EVT_OBD_CONNEXION_STATE_CHANGE_VALUE"));
                if (event.equals("EVT_GD_OBD_COEF_CALIBRATION")) coefficient = params.get("PARAM_EVT_GD_OBD_COEF_CALIBRATION");
            }
        });

        // The link is opened once the Bluetooth discovery is over.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Waits up to 2 s of real time for discovery to start, plus 100 ms. This keeps the
        // finished broadcast from arriving before the module listens for it.
        for (int i = 0; i < 100 && !adapter.isDiscovering(); i++) Thread.sleep(20);
        Thread.sleep(100);
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // Init, then the scan: the first protocol cannot reach the car, the second one can.
        assertTrue(runUntil(() -> broadcast("BROADCAST_OBD_PROTOCOLE") != null));
        assertEquals(ObdProtocol.J1850_VPW.getLabel(), broadcast("BROADCAST_OBD_PROTOCOLE").getStringExtra("PARAM_OBD_PROTOCOLE_NAME"));
        // The expected order is reset, echo off, protocol 1 with its 0100 unanswered, then
        // protocol 2, whose 0100 is answered.
        assertEquals(List.of("ATZ", "ATE0", "ATSP1", "0100", "ATSP2", "0100"), sent.subList(0, 6));
        // The stored id is one less than the ATSP number: the protocol chosen with ATSP2 is saved
        // as "1".
        assertEquals("1", ConfigStore.getString("obd_id_protocole", ""));
        // The supported PIDs name 0x20: the next range is asked for. Speed and RPM are polled.
        assertTrue(runUntil(() -> broadcast("BROADCAST_OBD_NEW_VITESSE") != null && broadcast("BROADCAST_OBD_NEW_RPM") != null));
        // 0120 is the request for the next range that the supported PIDs named. Its presence shows
        // the range was followed.
        assertTrue(sent.contains("0120"));
        assertEquals(90, broadcast("BROADCAST_OBD_NEW_VITESSE").getIntExtra("PARAM_OBD_INFO_VALUE", 0));
        assertEquals(2000, broadcast("BROADCAST_OBD_NEW_RPM").getIntExtra("PARAM_OBD_INFO_VALUE", 0));

        // A run at 108 km/h by GPS (30 m a second) while the OBD says 90: coefficient 1.2.
        GpsManager gps = (GpsManager) ServiceLocator.getInstance().getModule("gestiongps");
        Module gpsSource = ServiceLocator.getInstance().getModule("gestiongpsinterne");
        // Each round advances 1 s of looper time. It then waits up to 1 s of real time for two
        // more commands (the speed and RPM polls), and feeds one GPS fix to gestiongps.
        for (int i = 0; i < 80 && coefficient == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            int polls = sent.size();
            for (int w = 0; w < 200 && sent.size() < polls + 2; w++) Thread.sleep(5); // speed and RPM asked
            Map<String, Object> fix = new HashMap<>();
            fix.put("GPS_PARAM_GPS_OK", Boolean.TRUE);
            fix.put("GPS_PARAM_HORODATE_GMT", new Date());
            // One degree of latitude is about 111111 m, so each round moves 30.01 m. At one round
            // per second that is about 108 km/h, agreeing with GPS_PARAM_SPEED. Against the OBD's
            // 90 this gives 108 / 90 = 1.2.
            fix.put("GPS_PARAM_LATITUDE", 45 + i * 30.01 / 111111.111);
            fix.put("GPS_PARAM_LONGITUDE", 5.0);
            fix.put("GPS_PARAM_SPEED", 108.0);
            gps.onContentUpdate(gpsSource, "GPS_NEW_POSITION", fix); // as the GPS source reports it
        }
        assertEquals(1.2, (Double) coefficient, 0.01);

        // The dongle stops answering: each request goes three times, then the dialogue is reported lost.
        dongle.setSilent(true);
        // before indexes the first command logged after the dongle went silent.
        int before = sent.size();
        assertTrue(runUntil(() -> events.contains("OBD_DIALOGUE_CONNEXION_STATE_CHANGE=DISCONNECTED")));
        boolean threeTimes = false;
        for (int j = before; j < before + 3; j++) {
            // Looks for a request sent three times in a row (j, j+1 and j+2 equal) followed by a
            // different one at j+3. Three starting points are tried because polls already in
            // flight may come first.
            threeTimes |= sent.get(j).equals(sent.get(j + 2)) && sent.get(j + 1).equals(sent.get(j)) && !sent.get(j + 3).equals(sent.get(j));
        }
        assertTrue(threeTimes);
    }

    /** A forced protocol whose ATSP goes once unanswered: the scan that follows takes the first protocol. */
    @Test
    public void forcedProtocolUnansweredOnceThenScanned() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ConfigStore.initialize(application, new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        ConfigStore.setValue("module_obd", MAC);
        ConfigStore.setValue("create_socket_with_service_record", "oui");
        // A forced id of "1" maps to ATSP2, as the stored id did in the first test. That is why
        // ATSP2 comes right after ATE0 below.
        ConfigStore.setValue("obd_forced_id_protocole", "1");
        BluetoothDeviceLink link = BluetoothDeviceLink.attach(MAC);
        Elm327Dongle dongle = new Elm327Dongle("2") {
            @Override
            protected String answer(String command) {
                // again is true once a command has been seen. Only the very first ATSP2 gets a
                // null answer, while later commands are answered normally.
                boolean again = sent.contains(command);
                sent.add(command);
                return command.equals("ATSP2") && !again ? null : super.answer(command); // the first ATSP2 is lost
            }
        };
        dongle.serve(link.fromApp(), link.toApp());
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
        }, new IntentFilter(ObdModule.class.getName()));

        AppConfig.initDirectories(application);
        AppModules.install();
        ServiceLocator.getInstance().getModule("gestionobd").setPeriod(10);
        ServiceLocator.getInstance().getModule("calculobd");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (int i = 0; i < 100 && !adapter.isDiscovering(); i++) Thread.sleep(20);
        Thread.sleep(100);
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        assertTrue(runUntil(() -> broadcast("BROADCAST_OBD_PROTOCOLE") != null));
        assertEquals(ObdProtocol.J1850_PWM.getLabel(), broadcast("BROADCAST_OBD_PROTOCOLE").getStringExtra("PARAM_OBD_PROTOCOLE_NAME"));
        // After the lost ATSP2 the module turns echo off again and scans from ATSP1, and the first
        // protocol is kept.
        assertEquals(List.of("ATZ", "ATE0", "ATSP2", "ATE0", "ATSP1"), sent.subList(0, 5));
    }
}
