/*
 * Runs the light panel screen over a Bluetooth RFCOMM link with RfcommChannelDevice shadowing. An
 * AccessoryBox serves the app's side of a BluetoothDeviceLink for the configured MAC. The modules
 * are installed, then the screen is opened, one output toggled, and the screen closed and
 * reopened. waitFor polls a condition while idling the main looper, and the box's list of received
 * commands shows what the app sent.
 */
package vue.activite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.ToggleButton;

import app.bluetooth.ConnectionManager;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import fr.evvolia.king.R;
import stubs.BluetoothDeviceLink;
import stubs.RfcommChannelDevice;
import stubs.devices.AccessoryBox;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The light panel screen with "calculcmdpanneau" driving the box's RB outputs over "gestionaccessoire". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RfcommChannelDevice.class)
public class VActCmdPanneauTest {

    /**
     * The same address goes into the accessory Bluetooth module setting and into the link attach
     * call, so the two must match.
     */
    private static final String MAC = "00:11:22:33:44:77";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        AppModules.shutdown();
    }

    /**
     * Up to 200 rounds of 50 ms each, about 10 seconds, idling the main looper after each sleep;
     * it returns the condition's final value for the caller to assert.
     */
    private static boolean waitFor(BooleanSupplier shown) throws InterruptedException {
        for (int i = 0; i < 200 && !shown.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shown.getAsBoolean();
    }

    @Test
    public void anOutputToggledIsReadBackFromTheBox() throws Exception {
        app.cache2.Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        ConfigStore.setValue("PARAM_CONFIG_ACCESSOIRE_MODULE_BT", MAC);
        AppConfig.initDirectories(RuntimeEnvironment.getApplication());
        // The process-wide Bluetooth connection manager starts afresh, as in a new app process
        // (an earlier test of this JVM may have left its own).
        ReflectionHelpers.setStaticField(ConnectionManager.class, "instance", null);
        // The link is attached and the box is serving before install, so the connection the
        // modules open finds a peer on the other end.
        BluetoothDeviceLink link = BluetoothDeviceLink.attach(MAC);
        AccessoryBox box = new AccessoryBox();
        box.serve(link.fromApp(), link.toApp());
        AppModules.install();

        ActivityController<VAct_CmdPanneau> screen = Robolectric.buildActivity(VAct_CmdPanneau.class).setup();
        ToggleButton rb4 = screen.get().findViewById(R.id.cmdpanneau_btn_rb4);
        // The Bluetooth connection manager connects once the adapter's discovery has finished;
        // opened, the screen asks for the outputs' states.
        assertTrue(waitFor(() -> {
            // The discovery-finished broadcast goes out on every round until the box has received
            // ETAT.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            return box.getReceived().contains("ETAT");
        }));
        // Clicking RB4 must send RB4_ON to the box.
        rb4.performClick();
        assertTrue(waitFor(() -> box.getReceived().contains("RB4_ON")));

        // Opened again, the screen shows the state the box reports.
        screen.pause().stop().destroy();
        ActivityController<VAct_CmdPanneau> again = Robolectric.buildActivity(VAct_CmdPanneau.class).setup();
        ToggleButton rb4Again = again.get().findViewById(R.id.cmdpanneau_btn_rb4);
        // RB4 shows as checked once the box reports it on, while RB1, never toggled, stays
        // unchecked.
        assertTrue(waitFor(rb4Again::isChecked));
        assertEquals(false, ((ToggleButton) again.get().findViewById(R.id.cmdpanneau_btn_rb1)).isChecked());
    }
}
