/*
 * Drives the activity log screen under Robolectric, with settings kept in files in a per-test
 * temporary folder that JUnit deletes afterwards. The test feeds the "calculmaincourante" module
 * two activity codes, sent as if they came from "calculking", and then opens the screen twice. The
 * first screen picks code 30 through its keypad listener and starts it, which shows up in the
 * stored "act_en_cours_code_act". The second screen is a fresh instance, so only that stored value
 * can tell it to show the stop label. Stopping is checked before and after the confirmation
 * dialog. Modules are installed before any screen is built and shut down after each test.
 */
package melnevel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;

import app.cache2.Config;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.module.Module;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import app.shortcut.SortedEntry;
import fr.evvolia.king.R;
import services.ServiceLocator;

import java.io.File;
import java.util.Arrays;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The activity log screen with its "calculmaincourante" module, as KingActivityBase opens it. */
@RunWith(RobolectricTestRunner.class)
public class VActMainCouranteTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        AppModules.shutdown();
    }

    /**
     * Polls up to 60 rounds. Each round sleeps 50 ms of real time for other threads, then runs 100
     * ms of main-looper time, which bounds the wait at about 3 s real and 6 s looper time. The
     * last assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier shown) throws InterruptedException {
        for (int i = 0; i < 60 && !shown.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertEquals(true, shown.getAsBoolean());
    }

    /**
     * The same button starts and stops, and its label is the only sign of which state the screen
     * is in, so the waits below compare its text.
     */
    private static Button startStop(ActivityController<VAct_MainCourante> screen) {
        return screen.get().findViewById(R.id.startStopButton);
    }

    @Test
    public void anActivityPickedOnTheKeypadIsStartedThenStoppedAfterConfirmation() throws Exception {
        // Both the Config source and ConfigStore are file-backed inside the temporary folder, so
        // each run starts with no stored activity.
        Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        AppModules.install();
        Module tracker = ServiceLocator.getInstance().getModule("calculmaincourante");
        Map<String, Object> codes = new HashMap<>();
        // Keys 12 and 30 are the numbers the keypad selects by. The list goes under
        // "CKA_CODES_ACTIVITE_PARAM_LIST", with event "CKA_CODES_ACTIVITE" and the "calculking"
        // module as source.
        codes.put("CKA_CODES_ACTIVITE_PARAM_LIST", Arrays.asList(new SortedEntry(12, "Patrouille"), new SortedEntry(30, "Salage", "tonnes")));
        tracker.onEvent(ServiceLocator.getInstance().getModule("calculking"), "CKA_CODES_ACTIVITE", codes);

        ActivityController<VAct_MainCourante> screen = Robolectric.buildActivity(VAct_MainCourante.class).setup();
        // Waiting for the start label lets pending main-looper work settle, so the codes are in
        // the spinner before any key is typed.
        waitFor(() -> startStop(screen).getText().toString().equals(screen.get().getString(R.string.demarer_activite)));
        // Code 30 typed on the keypad picks "Salage".
        KeyboardView keypad = screen.get().findViewById(R.id.clavierKeyboardView);
        // KeyboardView's getter for its action listener is not public, so it is reached by
        // reflection and its callbacks are invoked directly.
        KeyboardView.OnKeyboardActionListener keys = ReflectionHelpers.callInstanceMethod(keypad, "getOnKeyboardActionListener");
        // The two digit releases '3' then '0' form code 30. The spinner then selects the entry
        // with key 30, not its position.
        keys.onRelease('3');
        keys.onRelease('0');
        Spinner activities = screen.get().findViewById(R.id.choixActiviteSpinner);
        assertEquals(30, ((SortedEntry) activities.getSelectedItem()).getKey());
        startStop(screen).performClick();
        // The default of -1 is not a code in the list, so reading 30 proves the start click stored
        // the choice.
        assertEquals(30, ConfigStore.getInt("act_en_cours_code_act", -1));

        // Opened again, the screen shows the activity running; stopping it without a value asks first.
        ActivityController<VAct_MainCourante> again = Robolectric.buildActivity(VAct_MainCourante.class).setup();
        waitFor(() -> startStop(again).getText().toString().equals(again.get().getString(R.string.fin_activite)));
        startStop(again).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The click only opened the dialog. The code is still 30, which shows stopping without a
        // value waits for confirmation.
        assertEquals(30, ConfigStore.getInt("act_en_cours_code_act", -1));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default here is 0, not -1. A result of -1 therefore comes from a stored -1, not from
        // a missing key.
        assertEquals(-1, ConfigStore.getInt("act_en_cours_code_act", 0));
    }
}
