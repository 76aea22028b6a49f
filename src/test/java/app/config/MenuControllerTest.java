/*
 * Exercises MenuController's menu actions inside a BehindGate set up in a temporary folder: the
 * maintenance and configuration password prompts, the configuration screen's tabs, the about
 * screen, and the two quit choices. Passwords are stored only in hashed form and read by the
 * static loadPasswords, so each test stores its hash first and then calls it. The type helper
 * fills the latest prompt, validates it and idles the main looper, so the next assertion sees the
 * error dialog or the started activity.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import app.cache2.Database;
import app.calc.ConfigDefinitionLoader;
import app.config3.ConfigStore;
import app.factory.BehindGate;
import app.text.CommonUtils;
import configurations.VAct_Configuration;
import fr.evvolia.king.BootLoader;
import fr.evvolia.king.MainService;
import fr.evvolia.king.R;
import maintenance.VAct_Maintenance;
import services.ServiceLocator;
import vue.activite.VAct_APropos;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The menu's password gates, quit, restart and about, behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class MenuControllerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BehindGate app;
    private Activity host;
    private MenuController menu;

    @Before
    public void setUp() throws Exception {
        // The gate lives in this test's temporary folder and is closed in tearDown.
        app = new BehindGate(folder.getRoot());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        menu = new MenuController(host);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * Stored passwords are written in this form, with the same hash function and algorithm the
     * test uses for every value it stores or compares.
     */
    private static String hash(String typed) {
        return CommonUtils.hash(typed, CommonUtils.customHashAlgorithm);
    }

    /** Types into the password prompt that is showing and validates it. */
    private void type(String password) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the handling of the click has run before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void configurationAndMaintenanceOpenOnlyWithTheirPasswords() throws Exception {
        ConfigStore.setValue("maint_pwd", hash("4321"));
        // Must run after setValue, because the menu checks the passwords loaded here, not the
        // store itself.
        MenuController.loadPasswords();
        // A password of the configuration definition table gives the settings it lists.
        Database.execute("create table evvolia$locale_table_def_configuration(parametre VARCHAR(50),mdp VARCHAR(100))");
        // A single row: the setting NumRadio, opened by the hash of "7777".
        Database.execute("insert into evvolia$locale_table_def_configuration values ('NumRadio', '" + hash("7777") + "')");
        ConfigDefinitionLoader definitions = (ConfigDefinitionLoader) ServiceLocator.getInstance().getModule("gestiondefconf");
        // The definition loader fills its keys in the background. The test polls every 10 ms for
        // up to 10 s, and the configuration steps below need those keys.
        long end = System.currentTimeMillis() + 10000;
        while (definitions.getKeys().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }

        menu.onMenuItemSelected(new RoboMenuItem(R.id.menu_maintenance));
        type("1234");
        assertEquals(host.getString(R.string.mdp_incorrect), latestMessage());
        // A wrong password shows the error message and starts nothing. getNextStartedActivity
        // removes each intent it returns, so every check sees only starts made since the last one.
        assertNull(shadowOf(host).getNextStartedActivity());
        menu.onMenuItemSelected(new RoboMenuItem(R.id.menu_maintenance));
        type("4321");
        assertEquals(VAct_Maintenance.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // The maintenance password does not open the configuration.
        menu.onMenuItemSelected(new RoboMenuItem(R.id.menu_configuration));
        type("4321");
        assertEquals(host.getString(R.string.mdp_incorrect), latestMessage());
        assertNull(shadowOf(host).getNextStartedActivity());
        menu.onMenuItemSelected(new RoboMenuItem(R.id.menu_configuration));
        type("7777");
        Intent opened = shadowOf(host).getNextStartedActivity();
        // The started intent carries the hash of the password, never the typed text.
        assertEquals(hash("7777"), opened.getStringExtra("mdp"));

        // The settings screen shows only the tab holding the listed setting.
        VAct_Configuration settings = Robolectric.buildActivity(VAct_Configuration.class, opened).setup().get();
        TabHost tabs = settings.getTabHost();
        // NumRadio is the only setting listed, so only the User tab is built and Tech does not
        // exist.
        assertEquals("User", tabs.getCurrentTabTag());
        assertNull(shadowOf(tabs).getSpecByTag("Tech"));
        // A password that is in no list shows the error instead of the tabs.
        VAct_Configuration refused = Robolectric.buildActivity(VAct_Configuration.class,
                new Intent().putExtra("mdp", hash("0000"))).setup().get();
        // The hash of "0000" opens no settings, so the error text is shown and the tab layout is
        // hidden.
        assertEquals(View.VISIBLE, refused.findViewById(R.id.actConf_TextErreur).getVisibility());
        assertEquals(View.GONE, refused.findViewById(R.id.actConf_TabLayout).getVisibility());
    }

    @Test
    public void quitAsksTheExitPasswordRestartArmsTheBootLoaderAboutOpens() throws Exception {
        ConfigStore.setValue("exit_pwd", hash("0000"));
        MenuController.loadPasswords();
        Context context = RuntimeEnvironment.getApplication();

        menu.onMenuItemSelected(new RoboMenuItem(R.id.menu_a_propos));
        assertEquals(VAct_APropos.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        menu.onMenuItemSelected(new RoboMenuItem(R.id.menu_quitter));
        // Item 1 of the quit dialog restarts: an alarm is set for BootLoader and MainService is
        // stopped.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped to the Intent it was built from, so its target
        // component can be checked.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(BootLoader.class.getName(), restart.getComponent().getClassName());
        assertEquals(MainService.class.getName(), shadowOf(host).getNextStoppedService().getComponent().getClassName());

        // A fresh activity and controller, so the stopped service recorded by the restart above
        // cannot be mistaken for one stopped by quit.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        menu = new MenuController(host);
        menu.onMenuItemSelected(new RoboMenuItem(R.id.menu_quitter));
        // Item 0 is quit, which first asks for the exit password.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        type("1111");
        assertEquals(host.getString(R.string.mdp_incorrect), latestMessage());
        // A wrong exit password shows the error and stops no service.
        assertNull(shadowOf(host).getNextStoppedService());
        menu.onMenuItemSelected(new RoboMenuItem(R.id.menu_quitter));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        type("0000");
        assertEquals(MainService.class.getName(), shadowOf(host).getNextStoppedService().getComponent().getClassName());
        // The right password stops MainService and finishes the activity.
        assertTrue(host.isFinishing());
    }
}
