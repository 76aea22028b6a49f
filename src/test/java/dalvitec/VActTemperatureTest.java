/*
 * Tests the temperature screen fed by the "gestiontemperature" module. It sets up the settings,
 * directories and theme, gives each of the four values the same colour thresholds, installs the
 * modules and opens the screen. It then hands the module one frame as its reader would, waits for
 * the screen to show the values, checks each text colour against the thresholds, and checks that a
 * tap opens the details dialog tagged "temperature".
 */
package dalvitec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import app.cache2.Config;
import app.config.AppConfig;
import app.config.DefaultStyleProvider;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import fr.evvolia.king.R;
import framework.affichage.desktop.ThemeManager;
import services.ServiceLocator;
import temperature.TemperatureModule;
import temperature.TemperatureReader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The temperature screen with "calcultemperature" over "gestiontemperature". The sensor's frames
 * reach the module as its reader hands them over (the Bluetooth frames: TemperatureReaderTest).
 */
@RunWith(RobolectricTestRunner.class)
public class VActTemperatureTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        AppModules.shutdown();
    }

    /**
     * Polls up to 100 times at 50 ms intervals, about 5 s, running the main looper each round, and
     * returns the condition's final value so a timeout shows up as false.
     */
    private static boolean waitFor(BooleanSupplier shown) throws InterruptedException {
        for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shown.getAsBoolean();
    }

    @Test
    public void valuesShownInTheirThresholdColoursAndATapShowsTheDetails() throws Exception {
        Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        AppConfig.initDirectories(RuntimeEnvironment.getApplication());
        ThemeManager.initialize(folder.getRoot().getPath() + "/", null, new DefaultStyleProvider());
        // Blue up to 0, green up to 20, red above, for each of the four values.
        for (String value : new String[] {"TEMPSOL", "TEMPAIR", "TAUXHUM", "PTROSEE"}) {
            // Worked against the frame below: -1.5 and -3.0 are at most 0 and show blue, 12.0 lies
            // between 0 and 20 and shows green, and 81.2 is above 20 and shows red.
            ConfigStore.setValue("PARAM_CONFIG_TEMPERATURE_BORNE_" + value, "#0000FF,0,#00FF00,20,#FF0000");
        }
        // Modules are installed after the thresholds are written so that the module and screen
        // start with them.
        AppModules.install();
        VAct_Temperature screen = Robolectric.buildActivity(VAct_Temperature.class).setup().get();

        TemperatureModule module = (TemperatureModule) ServiceLocator.getInstance().getModule("gestiontemperature");
        Map<String, Object> frame = new HashMap<>();
        frame.put("DATA_ID", "DATA_ID_TEMPERATURE");
        // TemperatureValues is an inner class and needs an enclosing TemperatureReader instance.
        // Its four arguments land in the road, air, humidity and dew point fields, in that order,
        // as the checks below show.
        frame.put("TEMPERATURE_VALUE", new TemperatureReader().new TemperatureValues(-1.5, 12.0, 81.2, -3.0));
        module.onObjectUpdated(null, frame);

        TextView road = screen.findViewById(R.id.temp_chaussee_value);
        // The update reaches the screen asynchronously, so the test waits for the road value. The
        // other fields are then checked without waiting, as parts of the same update.
        assertTrue(waitFor(() -> road.getText().toString().equals("-1.5 °C")));
        assertEquals(Color.BLUE, road.getCurrentTextColor());
        TextView air = screen.findViewById(R.id.temp_air_value);
        assertEquals("12.0 °C", air.getText().toString());
        assertEquals(Color.GREEN, air.getCurrentTextColor());
        TextView humidity = screen.findViewById(R.id.temp_humidite_value);
        assertEquals("81.2 %", humidity.getText().toString());
        assertEquals(Color.RED, humidity.getCurrentTextColor());
        assertEquals(Color.BLUE, ((TextView) screen.findViewById(R.id.temp_point_rosee_value)).getCurrentTextColor());

        road.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The details dialog is found by its fragment tag and must be showing after the tap is
        // processed.
        DialogFragment details = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("temperature");
        assertTrue(details.getDialog().isShowing());
    }
}
