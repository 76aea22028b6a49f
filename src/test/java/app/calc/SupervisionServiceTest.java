/*
 * Exercises "calcul_supervision" as MainService fetches it: the notifications it shows, the
 * commands it broadcasts and the activities and services it starts. Each test builds fresh
 * settings files in a temporary folder, installs the modules and gets the supervision module from
 * the returned locator. The tests then feed it platform broadcasts or direct calls. waitFor
 * bridges its asynchronous work by idling the main looper between polls. Results are read from
 * Robolectric's shadows of the notification manager, the application and the UI mode manager.
 */
package app.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import app.cache2.Config;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import app.twilight.TwilightManager;
import fr.evvolia.king.LaunchActivity;
import widget.WidgetPrService;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import services.ServiceLocator;

/** "calcul_supervision" as MainService fetches it. */
@RunWith(RobolectricTestRunner.class)
public class SupervisionServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager notifications;

    /**
     * Each test gets its own settings files in a new temporary folder, so values set in one test
     * do not carry into the next.
     */
    @Before
    public void setUp() {
        AppConfig.initDirectories(app);
        Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(app, new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        AppModules.shutdown();
    }

    /**
     * Polls up to 100 times, 50 ms apart, about 5 s in all. Each pass first runs the main looper's
     * due tasks, so broadcasts and posted work land before the condition is read. The assertion
     * fails only after the last try.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = false;
        for (int i = 0; i < 100 && !met; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    @Test
    public void bluetoothOffAndUpdateNotifications() throws Exception {
        SupervisionService supervision = (SupervisionService) AppModules.install().getModule("calcul_supervision");
        supervision.addBluetoothModule("radio", true, "00:11:22:33:44:55", null);
        // Notification 4 must show up for the registered radio while the adapter has not reported
        // itself on.
        waitFor(() -> shadowOf(notifications).getNotification(4) != null);
        // Its small icon is an image, as the status bar needs.
        assertTrue(shadowOf(notifications).getNotification(4).getSmallIcon().loadDrawable(app) instanceof BitmapDrawable);
        // Reporting the adapter on must remove notification 4 once the main looper has run the
        // receiver.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(4));

        // The update module is only passed as the event source.
        Object updates = ServiceLocator.getInstance().getModule("gestionmaj");
        Map<String, Object> start = new HashMap<>();
        start.put("EVT_GTK_MAJ_START_PARAM_NB_MAJ", 2);
        // The start of an update run with 2 updates shows notification 7. The finish event must
        // replace it with notification 8.
        supervision.onEvent(updates, "EVT_GTK_MAJ_START", start);
        assertNotNull(shadowOf(notifications).getNotification(7));
        supervision.onEvent(updates, "EVT_GTK_MAJ_FINISH", new HashMap<>());
        assertNull(shadowOf(notifications).getNotification(7));
        assertNotNull(shadowOf(notifications).getNotification(8));
    }

    @Test
    public void powerLossStopsTheAppAndAScreenOffBringsItToFront() throws Exception {
        // Shortens the power-loss delay so the shutdown command can come within waitFor's 5 s.
        ConfigStore.setValue("tempo_ext_perte_apc", "1");
        // No wait before the app is brought back to the front.
        ConfigStore.setValue("TEMPO_BRING_TO_FRONT_ACTIVITY", "0");
        List<String> commands = new CopyOnWriteArrayList<>();
        // Records the action extra of every local broadcast sent under IpManagementHandler's class
        // name, in order of arrival.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commands.add(intent.getStringExtra("action"));
            }
        }, new IntentFilter(IpManagementHandler.class.getName()));
        SupervisionService supervision = (SupervisionService) AppModules.install().getModule("calcul_supervision");

        // A global broadcast, not a local one, like the one the platform sends when power is
        // unplugged.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        waitFor(() -> commands.contains("EVT_GCMD_SHUTDOWN"));

        // With the screen off, the app must start LaunchActivity.
        supervision.onScreenStateChanged("", false);
        waitFor(() -> {
            // Each call takes the next started activity off Robolectric's list, so successive
            // polls also see later starts.
            Intent started = shadowOf(app).getNextStartedActivity();
            return started != null && LaunchActivity.class.getName().equals(started.getComponent().getClassName());
        });
        supervision.setBringToFrontEnabled(false);
        // The shutdown command must be the very first command broadcast, not merely present.
        assertEquals(0, commands.indexOf("EVT_GCMD_SHUTDOWN"));

        // Hidden screens with the widget allowed: the floating widget's service is started.
        supervision.setWidgetEnabled(true);
        supervision.setWidgetTextEnabled(false);
        waitFor(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            return started != null && WidgetPrService.class.getName().equals(started.getComponent().getClassName());
        });
    }

    @Test
    public void dayNightFollowsTheTwilightAtThePosition() throws Exception {
        ConfigStore.setValue("day_night_manage", "true");
        // Threads alive before install, so a tracker thread left over from an earlier test cannot
        // satisfy the wait below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        SupervisionService supervision = (SupervisionService) AppModules.install().getModule("calcul_supervision");
        // As in the program, the first fix comes once the day/night tracker's thread waits on its looper.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof TwilightManager
                && !before.contains(t) && (t.getState() == Thread.State.WAITING || t.getState() == Thread.State.TIMED_WAITING)));
        // Latitude 45 at the longitude where it is now local solar midnight: night.
        double utcHours = (System.currentTimeMillis() % 86400000L) / 3600000.0;
        // Local solar time is about UTC plus longitude/15, so midnight falls at -15·utcHours.
        // Java's % can be negative, so adding 540 and then subtracting 180 folds the value into
        // [-180, 180). For example, utcHours 6 gives -90, and -90 + 540 = 450, which % 360 gives
        // 90, minus 180 gives -90. For utcHours 18 the result is 90.
        double longitude = ((-utcHours * 15) % 360 + 540) % 360 - 180;
        Map<String, Object> fix = new HashMap<>();
        fix.put("GPS_PARAM_GPS_OK", true);
        fix.put("GPS_PARAM_LATITUDE", 45.0);
        fix.put("GPS_PARAM_LONGITUDE", longitude);
        // Sent as if from "gestiongps", with the fix marked valid.
        supervision.onEvent(ServiceLocator.getInstance().getModule("gestiongps"), "GPS_NEW_POSITION", fix);
        UiModeManager uiMode = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        // Night mode must become yes within waitFor's 5 s.
        waitFor(() -> uiMode.getNightMode() == UiModeManager.MODE_NIGHT_YES);
    }
}
