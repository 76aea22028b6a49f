/*
 * Checks the -6° sun crossings that SunTimes computes for Paris at midsummer, each within five
 * minutes. It then checks that TwilightManager, whose clock is Robolectric's SystemClock, tells a
 * listener first of day and then of night once that clock passes the evening crossing. As the
 * assertions show, setTime holds the morning crossing and riseTime the evening one.
 */
package app.twilight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.os.SystemClock;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.twilight"}) // the manager's clock follows Robolectric's
public class TwilightManagerTest {

    /** Paris, 21 June 2024: the sun crosses -6° at about 03:05 and 20:41 UTC. */
    @Test
    public void crossingsForParisAtMidsummer() {
        long noon = 1718971200000L; // 2024-06-21 12:00 UTC
        SunTimes sun = new SunTimes();
        sun.compute(noon, 48.8566, 2.3522, 0);
        assertEquals(0, sun.polarStatus);
        // The third argument is the tolerance: 5 × 60000 = 300000 ms, five minutes either way of
        // the expected instant.
        assertEquals(1718939100000L, sun.setTime, 5 * 60000);  // morning crossing, 03:05 UTC
        assertEquals(1719002460000L, sun.riseTime, 5 * 60000); // evening crossing, 20:41 UTC
    }

    /** At midsummer noon in the default place it is day; just past the evening crossing it is night. */
    @Test
    public void listenerToldOfTheFirstStateThenAtTheFlip() throws Exception {
        long noon = 1718971200000L; // 2024-06-21 12:00 UTC
        SystemClock.setCurrentTimeMillis(noon); // the manager's clock
        TwilightManager manager = new TwilightManager(RuntimeEnvironment.getApplication());
        BlockingQueue<TwilightState> states = new LinkedBlockingQueue<>();
        manager.addListener(states::add);
        manager.start();
        try {
            // poll waits up to 10 s and returns null on timeout, so a state that never arrives
            // makes the next line throw NullPointerException.
            TwilightState first = states.poll(10, TimeUnit.SECONDS);
            assertFalse(first.isNight());

            SunTimes sun = new SunTimes();
            // The crossing is recomputed at 46.5, 2.5, the default place used by the manager, and
            // the clock is moved two minutes past its evening crossing.
            sun.compute(noon, 46.5, 2.5, 0);
            SystemClock.setCurrentTimeMillis(sun.riseTime + 2 * 60000); // riseTime: the evening crossing
            TwilightState second = states.poll(10, TimeUnit.SECONDS);
            assertTrue(second.isNight());
        } finally {
            // In finally, so the manager is stopped even when an assertion or a timeout fails the
            // test.
            manager.requestStop();
        }
    }
}
