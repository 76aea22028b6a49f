/*
 * Builds a TimedAlertDialog with two buttons on a Robolectric activity, checks that each label is
 * in its own slot, and checks that pressing the positive button runs its listener with
 * BUTTON_POSITIVE as the which argument.
 */
package app.call;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The builder puts each button where it was asked for, and a press reaches its own listener. */
@RunWith(RobolectricTestRunner.class)
public class TimedAlertDialogTest {

    @Test
    public void buttonsKeepTheirPlaceAndListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> pressed = new ArrayList<>();
        // show2 returns the AlertDialog it shows, so its buttons can be looked up right away.
        AlertDialog dialog = new TimedAlertDialog.Builder(activity)
                .setPositiveButton("Valider", (d, which) -> pressed.add("valider " + which))
                .setNegativeButton("Fermer", (d, which) -> pressed.add("fermer " + which))
                .show2();

        assertEquals("Valider", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Fermer", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work posted to the main looper by the click before the list is checked.
        ShadowLooper.idleMainLooper();
        // Only the first entry is checked, so this proves the positive listener ran first.
        assertEquals("valider " + DialogInterface.BUTTON_POSITIVE, pressed.get(0));
    }
}
