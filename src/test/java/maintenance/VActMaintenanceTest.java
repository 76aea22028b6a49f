/*
 * Drives the maintenance screens against an app that BehindGate builds in the temporary folder.
 * The first test feeds a definition table through the update directory and watches the BDD tab
 * show its version. It then resets the table through a confirmation dialog and opens the
 * configuration list, which shows local and server values side by side and reloads on change. The
 * second test checks the log viewer's row colours per category and that unchecking a category
 * hides its rows and saves the choice. Screens work in the background, so waitFor and idle pump
 * the main looper between checks.
 */
package maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import app.activity.LogManager;
import app.cache2.Config;
import app.calc.ConfigDefinitionLoader;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.factory.BehindGate;
import app.text.CommonUtils;
import fr.evvolia.king.R;
import services.ServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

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

/** The maintenance tabs with logic, opened from the tab host that the menu opens. */
@RunWith(RobolectricTestRunner.class)
public class VActMaintenanceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A new one for each test; closed in tearDown.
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

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 30 s, idling the main looper each time, then asserts once more
     * so that a timeout fails instead of passing silently.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aTableResetGoesThroughTheUpdateModuleAndTheConfigListShowsLocalAndServerValues() throws Exception {
        // The configuration definition table arrives as an update file; it gives password 7777.
        new File(AppConfig.updateDirectory).mkdirs();
        // The file's first line carries version 5, which the BDD tab must later show.
        Files.write(new File(AppConfig.updateDirectory, "table_def_conf.txt").toPath(),
                "VERSION:5\nparametre\tmdp\nnumradio\t7777\n".getBytes("UTF-8"));
        ConfigStore.setValue("acces_maintenance_connexion", "false");
        final ConfigDefinitionLoader definitions = (ConfigDefinitionLoader) ServiceLocator.getInstance().getModule("gestiondefconf");
        // The keys hold the hashed password, so the test hashes "7777" with the same algorithm
        // before looking for it.
        final String password = CommonUtils.hash("7777", CommonUtils.customHashAlgorithm);

        TabHost tabs = Robolectric.buildActivity(VAct_Maintenance.class, new Intent()).setup().get().getTabHost();
        assertNull(shadowOf(tabs).getSpecByTag("ip"));
        // The BDD screen is built from the intent that the "BDD" tab spec holds.
        final VAct_Bdd bdd = Robolectric.buildActivity(VAct_Bdd.class,
                shadowOf(shadowOf(tabs).getSpecByTag("BDD")).getContentAsIntent()).setup().get();
        waitFor(() -> definitions.getKeys().contains(password) && text(bdd, R.id.bdd_lblVersionTableConfDef).equals("5"));
        // A table with no version shows "NC"; the same label is expected for the definition table
        // after the reset.
        assertEquals("NC", text(bdd, R.id.bdd_lblVersionTableZad));

        bdd.findViewById(R.id.bdd_lblVersionTableConfDef).performLongClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains(bdd.getString(R.string.content_reset_def_conf)));
        // The reset runs only after the positive button is pressed; the wait below covers its
        // asynchronous work.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The table is emptied and the settings password that it gave is gone.
        waitFor(() -> definitions.getKeys().isEmpty() && text(bdd, R.id.bdd_lblVersionTableConfDef).equals("NC"));

        // Per row(), the first part is the local value and the second the server value, so
        // "1234|1000" means ConfigStore holds the local value and Config the server one.
        Config.setValue("numradio", "1000");
        ConfigStore.setValue("numradio", "1234");
        bdd.onClickBtnShowConfig(null);
        Intent list = shadowOf(bdd).getNextStartedActivity();
        VAct_MaintenanceConfiguration configuration = Robolectric.buildActivity(VAct_MaintenanceConfiguration.class, list).setup().get();
        assertEquals("1234|1000", row(configuration, "numradio"));
        // A change while the list is shown reloads it.
        ConfigStore.setValue("numradio", "1235");
        // One looper pass is enough for the change to show in the list.
        idle();
        assertEquals("1235|1000", row(configuration, "numradio"));
    }

    /** The local and server values of one setting in the configuration list. */
    private static String row(VAct_MaintenanceConfiguration screen, String name) {
        // Each row is built with getAdapter().getView and matched on its name; null means no row
        // names this setting.
        ListView list = findList(screen.findViewById(R.id.confMaint_layoutMain));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.txt_conf_name)).getText().toString().equals(name)) {
                return ((TextView) row.findViewById(R.id.txt_local_value)).getText() + "|"
                        + ((TextView) row.findViewById(R.id.txt_serveur_value)).getText();
            }
        }
        return null;
    }

    private static ListView findList(android.view.View view) {
        // Expects the list to be the last child of the given layout; any other layout fails the
        // cast.
        return (ListView) ((android.view.ViewGroup) view).getChildAt(((android.view.ViewGroup) view).getChildCount() - 1);
    }

    @Test
    public void theLogViewerColoursEntriesByCategoryAndHidesTheUncheckedOnes() {
        // Logged under categories 2 and 1, which the checks below expect in two different colours.
        LogManager.getInstance().log("Position GPS recue", 2);
        LogManager.getInstance().log("Connexion au serveur", 1);
        ActivityController<VAct_Traces> controller = Robolectric.buildActivity(VAct_Traces.class).setup();
        VAct_Traces traces = controller.get();
        ListView list = findList(traces.findViewById(R.id.Traces_layoutMain));
        assertEquals(Color.rgb(255, 128, 255), colourOf(list, "Connexion au serveur"));
        assertEquals(Color.rgb(183, 255, 183), colourOf(list, "Position GPS recue"));

        traces.onClickBtnTraces(null);
        AlertDialog categories = ShadowAlertDialog.getLatestAlertDialog();
        int gps = -1;
        // Looks up the row index of the "GPS" entry by its text and leaves -1 when there is none.
        for (int i = 0; i < categories.getListView().getAdapter().getCount(); i++) {
            if ("GPS".equals(categories.getListView().getAdapter().getItem(i).toString())) {
                gps = i;
            }
        }
        idle();
        shadowOf(categories).clickOnItem(gps);
        // The positive button applies the change, and idle lets the list redraw before it is
        // checked.
        categories.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // -1 from colourOf means no row shows the text any more.
        assertEquals(-1, colourOf(list, "Position GPS recue"));
        assertEquals(Color.rgb(255, 128, 255), colourOf(list, "Connexion au serveur"));
        // Torlania (5) is hidden from the start and stays so.
        assertEquals("2,5,", ConfigStore.getString("log_conf_visibility", ""));
        // The manager is the app's one log: its categories are shown again for the other tests.
        LogManager.getInstance().setVisibility(Collections.singletonMap(2, true));
    }

    /** The background colour of the row showing this text, or -1 when no row shows it. */
    private static int colourOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            TextView item = row.findViewById(R.id.item);
            // Matched on the ending, so any text the row puts before the message does not matter.
            if (item.getText().toString().endsWith(text)) {
                // The item's background must be a plain colour drawable; any other kind fails the
                // cast.
                return ((ColorDrawable) item.getBackground()).getColor();
            }
        }
        return -1;
    }
}
