/*
 * Robolectric tests of the settings activities. Each tab activity is built from the intent that
 * VAct_Configuration's tab host holds under that tab's tag, so it gets the same extras, including
 * the password, that the tab host gives it. The tests cover the general tab loading and saving its
 * values, the user mode hiding rows, one radio tab per radio module, technician switches bound to
 * the settings, and the licence buttons that talk to the registration stub and restart the app. A
 * new BehindGate is built on the temporary folder before each test and closed after it.
 */
package configurations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;

import app.cache2.Config;
import app.config3.ConfigStore;
import app.factory.BehindGate;
import app.tags.SimpleTag;
import app.technician.binding.ConfigOptionsBindingBase;
import fr.evvolia.king.LaunchActivity;
import fr.evvolia.king.MainService;
import fr.evvolia.king.R;
import services.ServiceLocator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings tabs, opened from VAct_Configuration's tab specs as the tab host opens them. */
@RunWith(RobolectricTestRunner.class)
public class VActConfigurationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Built fresh for every test; its registration field lets the tests wait for the requests sent
     * to the registration server.
     */
    private BehindGate app;

    @Before
    public void setUp() throws Exception {
        app = new BehindGate(folder.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** The intent of one tab, from the settings screen opened with the configuration password. */
    private static Intent tab(String tag) {
        return tab(tag, "");
    }

    /** The intent of one tab, from the settings screen opened with this password (hashed, as the menu passes it). */
    private static Intent tab(String tag, String password) {
        VAct_Configuration settings = Robolectric.buildActivity(VAct_Configuration.class,
                new Intent().putExtra("mdp", password)).setup().get();
        // Takes the tab host's spec for the tag and reads its content as the intent the tab host
        // would launch.
        return shadowOf(shadowOf(settings.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
    }

    private static void confirm() {
        // Accepts the most recent alert dialog and runs the main looper so that work posted by the
        // button runs before the caller checks anything. A dialog must have been shown first, or
        // getLatestAlertDialog gives null.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void generalTabShowsTheStoredValuesAndSavesTheEditsOnPause() {
        ConfigStore.setValue("username", "jean");
        ConfigStore.setValue("numradio", "1234");
        ActivityController<VAct_Configuration_Generale> general =
                Robolectric.buildActivity(VAct_Configuration_Generale.class, tab("User")).setup();
        EditText name = general.get().findViewById(R.id.Configuration_editNomTech);
        EditText radio = general.get().findViewById(R.id.Configuration_editNumRadio);
        assertEquals("jean", name.getText().toString());
        assertEquals("1234", radio.getText().toString());

        name.setText("paul dupont");
        // Pausing the activity is what saves the fields. The space in "paul dupont" is stored as
        // an underscore, and the untouched radio number is kept as it was.
        general.pause();
        assertEquals("paul_dupont", ConfigStore.getString("username", ""));
        assertEquals("1234", ConfigStore.getString("numradio", ""));
    }

    @Test
    public void theUserModeHidesTheRowsItLeavesOutWithTheirLabels() {
        // The user mode's password gives the technician name only.
        VAct_Configuration_Generale general = Robolectric.buildActivity(VAct_Configuration_Generale.class,
                tab("User", "6339d9e321446263d45a14d7b3040c50c969c7b1e2ff2f9816587dac38eb0a5a")).setup().visible().get();
        // The row is GONE, so its label child and the edit field inside it report false from
        // isShown. isShown looks at ancestors as well as the view's own visibility.
        ViewGroup radioRow = general.findViewById(R.id.Configuration_layoutNumRadio);
        assertEquals(View.GONE, radioRow.getVisibility());
        assertFalse(radioRow.getChildAt(0).isShown());
        assertFalse(general.findViewById(R.id.Configuration_editNumRadio).isShown());
        View name = general.findViewById(R.id.Configuration_editNomTech);
        // A non-zero width and height need a real layout pass, which is why this activity was
        // built with visible().
        assertTrue(name.isShown() && name.getWidth() > 0 && name.getHeight() > 0);
        assertTrue(general.findViewById(R.id.Configuration_lblNomTech).isShown());
    }

    @Test
    public void theRadioSettingsOpenWithOneTabPerRadio() {
        // The default radio module and a second one tagged 2 are created first, so the radio
        // screen has two radios to make tabs for.
        ServiceLocator.getInstance().getModule("gestionradio");
        ServiceLocator.getInstance().getModule("gestionradio", new SimpleTag(2));
        TabHost tabs = Robolectric.buildActivity(VAct_Configuration_Radio.class).setup().get().getTabHost();
        // The default module's tab is tagged with the string form of Integer.MIN_VALUE and passes
        // that value as tag_id; the tagged module's tab uses "2".
        assertEquals(Integer.MIN_VALUE, shadowOf(shadowOf(tabs).getSpecByTag("" + Integer.MIN_VALUE)).getContentAsIntent().getIntExtra("tag_id", 0));
        assertEquals(2, shadowOf(shadowOf(tabs).getSpecByTag("2")).getContentAsIntent().getIntExtra("tag_id", 0));
    }

    @Test
    public void technicianSwitchesFollowAndWriteTheSettingsThroughDataBinding() {
        // The maintenance switch starts off and full logging on, so the first binding pass must
        // show one box unchecked and one checked.
        ConfigStore.setValue("acces_maintenance", "false");
        ConfigStore.setValue("full_log", "true");
        VAct_Configuration_Technicien tech =
                Robolectric.buildActivity(VAct_Configuration_Technicien.class, tab("Tech")).setup().get();
        // The binding is fetched from the first child of the activity's content frame, which is
        // the inflated layout root.
        ConfigOptionsBindingBase binding = DataBindingUtil.getBinding(
                ((ViewGroup) tech.findViewById(android.R.id.content)).getChildAt(0));
        // Applies the bound values at once instead of on the next frame, so the checks read the
        // stored settings.
        binding.executePendingBindings();
        assertTrue(binding.fullLogCheckBox.isChecked());
        assertFalse(binding.accesMaintenanceCheckBox.isChecked());
        assertEquals(View.GONE, binding.maintenanceLayout.getVisibility());

        // Each click toggles its box and writes the new state back as "true" or "false". Turning
        // maintenance on also shows the maintenance layout after the pending bindings run.
        binding.accesMaintenanceCheckBox.performClick();
        binding.executePendingBindings();
        assertEquals("true", ConfigStore.getString("acces_maintenance", ""));
        assertEquals(View.VISIBLE, binding.maintenanceLayout.getVisibility());
        binding.accesMaintenanceBddCheckBox.performClick();
        assertEquals("false", ConfigStore.getString("acces_maintenance_bdd", ""));
        binding.fullLogCheckBox.performClick();
        assertEquals("false", ConfigStore.getString("full_log", ""));
    }

    @Test
    public void licenceButtonsGoToTheRegistrationServerAndRestartTheApp() throws Exception {
        // The refused registration of the start, so that the link to the server is up.
        assertNotNull(app.registration.await("inscription", 10000));
        VAct_Configuration_Generale general =
                Robolectric.buildActivity(VAct_Configuration_Generale.class, tab("User")).setup().get();

        // The click handlers are called directly with a null view, and each opens a confirmation
        // dialog that confirm() accepts.
        general.onClickBtnReinitAuth(null);
        confirm();
        JSONObject reinit = app.registration.await("reinit_auth", 10000);
        assertNotNull(reinit);
        // While the reset is pending, the raw setting reads "oui".
        assertEquals("oui", Config.getRawValue("reinit_licence_in_progress"));

        general.onClickBtnDelAuth(null);
        confirm();
        assertNotNull(app.registration.await("remove_auth", 10000));
        // Deleting the licence stops MainService, starts LaunchActivity and leaves the stored
        // licence empty.
        assertEquals(MainService.class.getName(), shadowOf(general).getNextStoppedService().getComponent().getClassName());
        assertEquals(LaunchActivity.class.getName(), shadowOf(general).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", ConfigStore.getString("licence", ""));
    }
}
