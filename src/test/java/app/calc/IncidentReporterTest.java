/*
 * Checks the SOS path of the incident module. With a GPS fix, it first sends a position SMS and
 * places the emergency call only after that SMS is reported sent; without a fix, it calls straight
 * away. Each test builds the same environment in order: permissions, ConfigStore on a temporary
 * params.xml, directories, logging and destination numbers, then AppModules.install. After that,
 * modules are fetched by name from the ServiceLocator, and AppModules.shutdown in tearDown clears
 * them so the next test can install afresh.
 */
package app.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import app.config.AppConfig;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.module.Module;
import fr.evvolia.king.AppLogger;
import fr.evvolia.king.MainService;
import services.ServiceLocator;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** An SOS ("gestionincident" over "gestiongsm") sends the position SMS, then the emergency call. */
@RunWith(RobolectricTestRunner.class)
public class IncidentReporterTest {

    /**
     * Gives each test its own folder, so params.xml starts empty every time.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        AppModules.shutdown();
    }

    @Test
    public void sosSendsThePositionSmsThenCalls() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front, since the flow under test both sends an SMS and
        // starts a call.
        shadowOf(application).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE);
        ConfigStore.initialize(application, new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        AppConfig.initDirectories(application);
        AppLogger.initialize(Robolectric.buildService(MainService.class).get()); // as MainService sets up logging
        // The SMS destination, the call number and the username set here are exactly the values
        // the assertions below look for in the SMS text and the call intent.
        ConfigStore.setValue("incident_sms_numero_dest", "0600000000");
        ConfigStore.setValue("appel_numero_dest", "0611111111");
        ConfigStore.setValue("username", "Patrouille 7");
        AppModules.install();
        IncidentReporter incident = (IncidentReporter) ServiceLocator.getInstance().getModule("gestionincident");

        // The GPS source reports a valid fix.
        GpsManager gps = (GpsManager) ServiceLocator.getInstance().getModule("gestiongps");
        Module source = ServiceLocator.getInstance().getModule("gestiongpsinterne");
        // Validation is reported first, then the fix whose coordinates and speed the SMS must
        // quote.
        Map<String, Object> valid = new HashMap<>();
        valid.put("GPS_VALIDATED", Boolean.TRUE);
        gps.onContentUpdate(source, "GPS_VALIDATION_CHANGE", valid);
        Map<String, Object> fix = new HashMap<>();
        fix.put("GPS_PARAM_GPS_OK", Boolean.TRUE);
        fix.put("GPS_PARAM_HORODATE_GMT", new Date());
        fix.put("GPS_PARAM_LATITUDE", 45.18756);
        fix.put("GPS_PARAM_LONGITUDE", 5.73569);
        fix.put("GPS_PARAM_SPEED", 0.0);
        gps.onContentUpdate(source, "GPS_NEW_POSITION", fix);

        incident.triggerIncident();
        SmsManager manager = application.getSystemService(SmsManager.class);
        ShadowSmsManager.TextMultipartParams sms = null;
        // The SMS goes out asynchronously, so the shadow is polled every 50 ms for up to 100
        // rounds, about 5 s. If nothing arrives, sms stays null and the next assertion fails.
        for (int i = 0; i < 100 && sms == null; i++) {
            Thread.sleep(50);
            sms = shadowOf(manager).getLastSentMultipartTextMessageParams();
        }
        assertNotNull(sms);
        assertEquals("0600000000", sms.getDestinationAddress());
        // The parts are joined so the checks see the whole text, however it was split for
        // multipart sending.
        String text = String.join("", sms.getParts());
        assertTrue(text, text.startsWith("SOS\n"));
        assertTrue(text, text.contains("Latitude: 45.18756") && text.contains("Longitude: 5.73569") && text.contains("Utilisateur: Patrouille 7"));
        // No call before the SMS has gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(application).getNextStartedActivity());

        // Firing the first sent PendingIntent with RESULT_OK plays the report that the SMS went
        // out; the call is expected only after this report. The looper is idled so the receiver of
        // that intent runs.
        sms.getSentIntents().get(0).send(application, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = null;
        // Same 5 s polling as for the SMS, since the call may be started off the test thread.
        for (int i = 0; i < 100 && call == null; i++) {
            Thread.sleep(50);
            call = shadowOf(application).getNextStartedActivity();
        }
        assertNotNull(call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0611111111", call.getDataString());
    }

    @Test
    public void sosWithoutAFixStillCalls() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE);
        ConfigStore.initialize(application, new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        AppConfig.initDirectories(application);
        AppLogger.initialize(Robolectric.buildService(MainService.class).get());
        ConfigStore.setValue("incident_sms_numero_dest", "0600000000");
        ConfigStore.setValue("appel_numero_dest", "0611111111");
        AppModules.install();
        // No GPS event is sent in this test, so the reporter has no position to put into an SMS.
        IncidentReporter incident = (IncidentReporter) ServiceLocator.getInstance().getModule("gestionincident");

        // No GPS fix, so no SMS and no SMS ack: the emergency call goes out at once.
        incident.triggerIncident();
        // Without an SMS there is no sent intent to fire, so the call must appear on its own
        // within the same 5 s polling window.
        Intent call = null;
        for (int i = 0; i < 100 && call == null; i++) {
            Thread.sleep(50);
            call = shadowOf(application).getNextStartedActivity();
        }
        assertNotNull(call);
        assertEquals("tel:0611111111", call.getDataString());
    }
}
