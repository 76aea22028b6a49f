/*
 * Checks that ServiceLocator builds modules through the factory set by setCreator, keeps one
 * instance per name whatever its case, runs their ticks and commands, carries events between them,
 * and stops them on release. Source and Client are created reflectively by the locator, so they
 * report through static latches that the test awaits. The test reaches Source through its
 * ContentListener side. Source turns that event into a command posted to itself and answers it
 * with a "DONE" event that Client, listening since its own start, stores.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.cache2.Command;
import app.callback.ContentListener;
import app.callback.EventSource;
import app.callback.Keyed;
import app.module.Module;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceLocatorTest {

    /**
     * The latches are static because the locator, not the test, creates the module instances, and
     * shared state is all those instances can reach. The counts are two ticks, one command, and
     * two stops, one for each module.
     */
    static final CountDownLatch ticks = new CountDownLatch(2);
    static final CountDownLatch commands = new CountDownLatch(1);
    static final CountDownLatch stops = new CountDownLatch(2);

    public static class Source extends Module {
        /**
         * Returns true to let the start go on, and asks for ticks with a short period of 20 so
         * that two ticks come well inside the two-second wait.
         */
        @Override protected boolean onStart() { setPeriod(20); return true; }
        @Override protected void onStop() { stops.countDown(); }
        @Override protected void onTick() { ticks.countDown(); }
        @Override protected void onCommand(Command command) {
            // The value travels from the event's params, through the command's extras, into the
            // notified event, so the client receives exactly what the test sent.
            notifyEvent("DONE", "value", command.getExtra("value"));
            commands.countDown();
        }
        @Override public void onEvent(Object source, String event, Map<String, Object> params) {
            // Every event becomes a command carrying the same params, so event handling moves onto
            // the module's own command path.
            postCommand(new Command(event).putExtras(params));
        }
    }

    public static class Client extends Module {
        /**
         * It is volatile because onEvent writes it on a module thread while the test thread polls
         * it.
         */
        volatile Object received;
        @Override protected boolean onStart() {
            // The source is fetched by name through getModule, so asking for the client first also
            // creates the source. The client subscribes to events and registers as a client, and
            // releasing the client must later undo the listener.
            Module source = getModule("source");
            source.addListener(this);
            source.registerClient(this);
            return true;
        }
        @Override protected void onStop() { stops.countDown(); }
        @Override protected void onTick() { }
        @Override protected void onCommand(Command command) { }
        @Override public void onEvent(Object source, String event, Map<String, Object> params) {
            received = params.get("value");
        }
    }

    static class Registry extends ServiceLocator {
        @Override public void onReset() { }
        @Override public EventSource createPanel(String type, Context context) { return null; }
        @Override public Module createComponent(Object sender, String type, Keyed config) {
            // The match ignores case, so "SOURCE" and "source" build the same kind. Any other type
            // returns null, which getModule passes back for "unknown".
            if (type.equalsIgnoreCase("source")) return createInstance(sender, Source.class);
            if (type.equalsIgnoreCase("client")) return createInstance(sender, Client.class);
            return null;
        }
    }

    @After
    public void tearDown() {
        // Shuts down the locator after the test, so its modules and the creator set here do not
        // carry into another test.
        ServiceLocator.shutdown();
    }

    @Test
    public void modulesRunTickCommandsAndEventsUntilReleased() throws Exception {
        ServiceLocator.setCreator(name -> new Registry());
        ServiceLocator locator = ServiceLocator.getInstance();
        Client client = (Client) locator.getModule("client");
        Module source = locator.getModule("SOURCE");
        // assertSame shows the locator caches the instance made under the upper-case name and
        // returns it for the lower-case one.
        assertSame(source, locator.getModule("source"));
        assertNull(locator.getModule("unknown"));

        assertTrue(ticks.await(2, TimeUnit.SECONDS));
        // An event from a screen reaches the source as a command; its answer reaches the client.
        ContentListener toSource = source;
        toSource.onContentUpdate(this, "EVT_ACT_TEST", new java.util.HashMap<>(Map.of("value", 7)));
        assertTrue(commands.await(2, TimeUnit.SECONDS));
        // The commands latch falls before the client's onEvent can run on its own thread, so the
        // test polls up to 100 × 10 ms, about one second, for the value.
        for (int i = 0; i < 100 && client.received == null; i++) Thread.sleep(10);
        assertEquals(7, client.received);

        locator.release(client);
        assertTrue(client.isStopped());
        // Releasing the client must have removed it from the source's listeners before the source
        // itself is released.
        assertTrue(source.getListeners().isEmpty());
        locator.release(source);
        assertTrue(source.isStopped());
        assertTrue(stops.await(1, TimeUnit.SECONDS));
    }
}
