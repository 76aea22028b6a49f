/*
 * Runs the app start path under Robolectric against a local registration server stub. setUp grants
 * permissions, reports external storage as mounted and writes the app's XML properties so the
 * server address and port point at the stub. start() builds LaunchActivity and idles the main
 * looper until MainService is requested. It then builds that service from the recorded intent and
 * idles again until an AlertDialog shows. The tests check the dialog title and the stored
 * materiel_autorised value. The last test calls MainService.loadModules and
 * LaunchActivity.startTargetActivity by reflection. tearDown destroys the service, shuts
 * AppModules down and closes the stub, in that order.
 */
package fr.evvolia.king;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import app.config.AppConfig;
import app.config3.ConfigStore;
import app.calc.SensorModule;
import app.factory.AppModules;
import app.module.Module;
import bravatro.CarnetDeBordManager;
import lantanix.CameraModule;
import vue.activite.VAct_King_Escota;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.RegistrationServerStub;

/**
 * The start (README's start command): LaunchActivity grants permissions and starts MainService,
 * which asks the registration stand-in for its licence; the app shows what it is told. It prints
 * the dialog the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private Application app;
    private RegistrationServerStub registration;
    /**
     * Set only inside start(), so it stays null if a test fails before the service is built;
     * tearDown checks for that.
     */
    private ServiceController<MainService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The stub listens on a port of its own, and that port is written into the settings below.
        registration = new RegistrationServerStub();
        // The settings point the app at the stand-in on this machine.
        AppConfig.initDirectories(app);
        Properties settings = new Properties();
        settings.setProperty("IP_ECOUTE_SERVEUR", "127.0.0.1");
        settings.setProperty("PORT_ECOUTE_SERVEUR", String.valueOf(registration.getPort()));
        // FileOutputStream cannot create missing parent directories, so the configuration
        // directory is made first.
        new File(AppConfig.confDirectory).mkdirs();
        try (OutputStream out = new FileOutputStream(AppConfig.appPropertiesFile)) {
            // storeToXML writes the Properties XML format, with no comment because of the null
            // argument.
            settings.storeToXML(out, null);
        }
    }

    @After
    public void tearDown() throws Exception {
        // Destroying the service first lets it stop its own work before the modules and the stub
        // go away.
        if (service != null) service.destroy();
        AppModules.shutdown();
        registration.close();
    }

    /** Runs LaunchActivity until MainService is asked for, then the service, until a dialog shows. */
    private AlertDialog start() throws Exception {
        // setup() runs the create, start and resume steps of the activity lifecycle.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent started = null;
        // Up to 100 tries 50 ms apart, about 5 s: each idle runs the tasks posted to the main
        // looper, and getNextStartedService pops the request once it has been made.
        for (int i = 0; i < 100 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
            if (started == null) Thread.sleep(50);
        }
        assertNotNull("LaunchActivity starts MainService", started);
        // Robolectric only records the start request, so the service is built here from the same
        // intent: created, then startCommand with flags 0 and start id 1.
        service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
        // Up to 300 tries 50 ms apart, about 15 s, for the exchange with the stub to end in a
        // dialog.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The latest dialog may be one already dismissed, so only a showing one counts.
            if (dialog != null && dialog.isShowing()) {
                TextView message = dialog.findViewById(android.R.id.message);
                System.out.println("The app shows: " + shadowOf(dialog).getTitle() + " - " + message.getText());
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog shown");
    }

    @Test
    public void theRegistrationIsRefusedAndTheAuthenticationErrorShown() throws Exception {
        AlertDialog dialog = start();
        assertEquals(app.getString(R.string.launchact_erreur_auth), shadowOf(dialog).getTitle().toString());
        // A non-null result shows that an "inscription" request reached the stub within 1000 ms.
        assertNotNull(registration.await("inscription", 1000));
        // The refusal is stored as such: nothing writes a grant.
        assertEquals("false", ConfigStore.getString("materiel_autorised", ""));

        // Pressing the positive button stops MainService, and the stop is recorded on the shadow.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkTheInitErrorIsShown() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device looks offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AlertDialog dialog = start();
        assertEquals(app.getString(R.string.launchact_erreur_init), shadowOf(dialog).getTitle().toString());
        // The empty default comes back, so no registration answer was stored.
        assertTrue(ConfigStore.getString("materiel_autorised", "").isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void behindTheGateTheNamedModulesLoadAndIdaffOpensItsHomeScreen() throws Exception {
        // The test begins where a grant leads: what MainService runs after an accepted reply.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, start() ends on the init error dialog; the module loading below is then called
        // directly on the built service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        Method loadModules = MainService.class.getDeclaredMethod("loadModules", String.class);
        loadModules.setAccessible(true);
        // Module names are separated by semicolons, 14 of them.
        loadModules.invoke(service.get(), "pti;suivigeo;obd;photo;zennodor;jalnevia;cartographie;maincourante;codeevent;widget;cmdpanneau;temperature;zad;carnetbord");
        Field field = MainService.class.getDeclaredField("modules");
        field.setAccessible(true);
        List<Module> modules = (List<Module>) field.get(service.get());
        // The always-loaded three, then one a name, "photo" bringing "calculvideo" too.
        assertEquals(3 + 15, modules.size());
        assertTrue(modules.stream().allMatch(module -> module != null && !module.isStopped()));
        assertTrue(modules.get(3) instanceof SensorModule);
        assertTrue(modules.get(7) instanceof CameraModule);
        // Index 17 is the last of the 18, matching the last name, carnetbord.
        assertTrue(modules.get(17) instanceof CarnetDeBordManager);

        // The idaff value picks the home activity that startTargetActivity opens.
        ConfigStore.setValue("idaff", "king_escota");
        // get() without setup() returns the activity without running its lifecycle, so only
        // startTargetActivity acts on it.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).get();
        Method startTarget = LaunchActivity.class.getDeclaredMethod("startTargetActivity", ArrayList.class);
        startTarget.setAccessible(true);
        startTarget.invoke(launch, new ArrayList<>(Arrays.asList("pti", "photo")));
        Intent home = shadowOf(launch).getNextStartedActivity();
        assertEquals(VAct_King_Escota.class.getName(), home.getComponent().getClassName());
        // The module name list given to startTargetActivity is passed on as the "modules" extra.
        assertEquals(Arrays.asList("pti", "photo"), home.getStringArrayListExtra("modules"));
        // The activity finishes itself once the home screen is started.
        assertTrue(launch.isFinishing());
    }
}
