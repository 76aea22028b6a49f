/*
 * Points the registration connection at a local RegistrationServerStub and puts a KingServerStub
 * in the server list, then installs the modules. It checks that the registration request carries
 * the device's command as idsoft, and that the refusal reaches gestionusers listeners with reason
 * auth_fail while the licence stays empty. It then checks that a reconnect without a licence goes
 * to the main server again and never to the listed server. Both stubs count their connections,
 * which is how "never tried" is shown.
 */
package app.config2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import app.cache2.Config;
import app.calc.ServerListConnector;
import app.callback.ContentListener;
import app.config.DeviceInfo;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.module.Module;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import services.ServiceLocator;

import java.io.File;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.KingServerStub;
import stubs.RegistrationServerStub;

@RunWith(RobolectricTestRunner.class)
public class InscriptionManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RegistrationServerStub registration;
    private KingServerStub secondary;

    @After
    public void tearDown() throws Exception {
        AppModules.shutdown();
        registration.close();
        secondary.close();
    }

    @Test
    public void registrationIsRefusedAndNoOtherServerIsTried() throws Exception {
        registration = new RegistrationServerStub();
        secondary = new KingServerStub();
        Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        // The main server is set through Config, while the list of other servers is a ConfigStore
        // value in host:port form.
        Config.setValue("IP_ECOUTE_SERVEUR", "127.0.0.1");
        Config.setValue("PORT_ECOUTE_SERVEUR", String.valueOf(registration.getPort()));
        ConfigStore.setValue("serveur_list", "127.0.0.1:" + secondary.getPort());
        AppModules.install();

        final LinkedBlockingQueue<Map<String, Object>> replies = new LinkedBlockingQueue<>();
        Module users = ServiceLocator.getInstance().getModule("gestionusers");
        // Only refusal or acceptance replies are queued. Other events from the module are ignored.
        users.addListener(new ContentListener() {
            @Override
            public void onContentUpdate(Object source, String event, Map<String, Object> params) {
                if (event.equals("GU_REP_INSCRIPTION")) {
                    replies.add(params);
                }
            }
        });

        // Waits up to 10000 for the first registration request; a timeout gives null and fails the
        // next check.
        JSONObject inscription = registration.await("inscription", 10000);
        assertNotNull(inscription);
        assertEquals(DeviceInfo.getInstance().getCommand(), inscription.getString("idsoft"));

        // poll returns null after 10 s without a reply, which fails the assertNotNull below.
        Map<String, Object> reply = replies.poll(10, TimeUnit.SECONDS);
        assertNotNull(reply);
        assertEquals(Boolean.FALSE, reply.get("GU_INSCRIPTION_PARAM_AUTORISED"));
        assertEquals("auth_fail", reply.get("GU_INSCRIPTION_PARAM_RAISON_REFUS"));
        // An empty string, the default, shows that the refusal stored no licence.
        assertEquals("", ConfigStore.getString("licence", ""));

        // Without a licence a new attempt goes to the main server again, never to the list.
        ((ServerListConnector) ServiceLocator.getInstance().getModule("gestionip")).reconnect();
        assertNotNull(registration.await("inscription", 10000));
        // At least two: the first attempt and the one after reconnect; more retries are allowed.
        assertTrue(registration.getConnectionCount() >= 2);
        // The listed server must never have been contacted, neither at first nor after reconnect.
        assertEquals(0, secondary.getConnectionCount());
    }
}
