/*
 * Feeds raw angles to OrientationTracker and records what onRotationChanged reports. Angles near a
 * quarter-turn map to steps 0 to 3. Angles between steps, and -1, leave the last step unchanged. A
 * step equal to the last one is not reported again. prepare() clears the remembered step, so the
 * next angle is reported even when it matches.
 */
package orientation;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Quarter-turn steps are reported once each; dead zones keep the last one; prepare() forgets it. */
@RunWith(RobolectricTestRunner.class)
public class OrientationTrackerTest {

    @Test
    public void reportsEachStepOnceUntilPrepared() {
        List<Integer> steps = new ArrayList<>();
        // The anonymous subclass records every reported step in order.
        OrientationTracker tracker = new OrientationTracker(RuntimeEnvironment.getApplication()) {
            @Override
            public void onRotationChanged(int orientation) {
                steps.add(orientation);
            }
        };
        tracker.onOrientationChanged(5);    // step 0
        // Near 360 counts as step 0 too, so 350 after 5 reports nothing.
        tracker.onOrientationChanged(350);  // still 0
        tracker.onOrientationChanged(45);   // dead zone: nothing
        tracker.onOrientationChanged(95);   // step 1
        tracker.onOrientationChanged(-1);   // flat: nothing
        tracker.onOrientationChanged(100);  // still 1
        // prepare() is why 100 is reported again on the next line.
        tracker.prepare();
        tracker.onOrientationChanged(100);  // 1 again after prepare
        tracker.onOrientationChanged(270);  // step 3
        assertEquals(List.of(0, 1, 1, 3), steps);
    }
}
