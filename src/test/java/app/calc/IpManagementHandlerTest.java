package app.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import app.cache2.Config;
import app.config.DeviceInfo;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import services.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.KingServerStub;

@RunWith(RobolectricTestRunner.class)
public class IpManagementHandlerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Created inside the test and closed in tearDown, after the modules have shut down.
     */
    private KingServerStub server;

    @After
    public void tearDown() throws Exception {
        AppModules.shutdown();
        server.close();
    }

    @Test
    public void serverActionsBecomeLocalEventsAndAreAcknowledged() throws Exception {
        server = new KingServerStub();
        Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        Config.setValue("IP_ECOUTE_SERVEUR", "127.0.0.1");
        Config.setValue("PORT_ECOUTE_SERVEUR", String.valueOf(server.getPort()));
        DeviceInfo.init(RuntimeEnvironment.getApplication());
        AppModules.install();

        final List<String> events = new ArrayList<>();
        // The receiver is registered before the module is fetched, so no event is missed. Its
        // filter action is IpManagementHandler's class name, and each event name travels in the
        // "action" extra.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra("action"));
            }
        }, new IntentFilter(IpManagementHandler.class.getName()));
        ServiceLocator.getInstance().getModule("gestioncmdsrv");

        // Waits up to 10 s of real time for the module to connect; a command sent before that
        // would reach no one.
        long end = System.currentTimeMillis() + 10000;
        while (server.getConnectionCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Reboot, shutdown and re-authentication (which reboots) each become their local event and are acknowledged.
        for (String id : new String[] {"reboot", "shutdown", "reauth"}) {
            Map<String, Object> command = new HashMap<>();
            command.put("MessageID", "dem_action");
            command.put("id", id);
            server.send(command);
            // Each ack must echo the command's id and carry idsoft "king" before the next command
            // is sent, which keeps the three exchanges in order.
            JSONObject ack = server.await("ack_action", 10000);
            assertNotNull(ack);
            assertEquals(id, ack.getString("id"));
            assertEquals("king", ack.getString("idsoft"));
        }
        // LocalBroadcastManager delivers through the main looper, so the looper is idled before
        // the recorded events are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("EVT_GCMD_REBOOT", "EVT_GCMD_SHUTDOWN", "EVT_GCMD_REBOOT"), events);
    }
}
