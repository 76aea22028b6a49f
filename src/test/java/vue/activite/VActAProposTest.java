/*
 * Sets up the settings, writes ANDROID_ID and reads the device information, then opens the About
 * activity and checks four texts: the version, the application name, an empty licence label and
 * the device id.
 */
package vue.activite;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;
import android.widget.TextView;

import app.cache2.Config;
import app.config.DeviceInfo;
import app.config3.ConfigStore;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import fr.evvolia.king.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The About screen, as the menu opens it once MainService has read the device information. */
@RunWith(RobolectricTestRunner.class)
public class VActAProposTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsVersionAppNameLicenceAndDeviceId() throws Exception {
        // Both settings sources are set up in the temporary folder before the activity reads from
        // them.
        Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        // The id must be written before DeviceInfo.init reads the device information; the screen
        // must show the same string unchanged.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        DeviceInfo.init(RuntimeEnvironment.getApplication());

        // setup runs the activity through create, start and resume, so every label is filled in
        // before the assertions read it.
        VAct_APropos screen = Robolectric.buildActivity(VAct_APropos.class).setup().get();

        assertEquals("1.7.5.0 du 18/05/2022", ((TextView) screen.findViewById(R.id.Apropos_txtVersion)).getText().toString());
        assertEquals("Wayking", ((TextView) screen.findViewById(R.id.Apropos_txtAppName)).getText().toString());
        // The registration stand-in refuses: no licence type is stored, none is shown.
        assertEquals("", ((TextView) screen.findViewById(R.id.Apropos_lblLicence)).getText().toString());
        assertEquals("9774d56d682e549c", ((TextView) screen.findViewById(R.id.Apropos_lblIdmateriel)).getText().toString());
    }
}
