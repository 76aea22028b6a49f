/*
 * Checks that EventFragmentActivity and EventFragment attach to the module named by getStateId,
 * through ServiceLocator. setUp installs a Registry that builds StateModule for "etat" and fetches
 * that module. While a screen is resumed it is one of the module's listeners and receives VALEUR
 * events on the main thread. On pause it is removed. The module records the PARAMETRE_ACTIF value
 * of each CHGT_ETAT event, giving the true and false sequence the tests compare. emit posts a
 * command and idles the main looper for about a second so the event it produces can arrive.
 * tearDown shuts the locator down.
 */
package framework.affichage.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.cache2.Command;
import app.callback.EventSource;
import app.callback.Keyed;
import app.module.Module;
import fr.evvolia.king.R;
import services.ServiceLocator;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A screen and a hosted fragment joined to their state module "etat" through ServiceLocator. */
@RunWith(RobolectricTestRunner.class)
public class EventScreensTest {

    /** The state module: records what screens send, and sends what it is asked to on its thread. */
    public static class StateModule extends Module {
        /**
         * Written on the module's side and read by the test thread, hence a thread-safe list.
         */
        final List<Object> active = new CopyOnWriteArrayList<>();
        @Override protected boolean onStart() { return true; }
        @Override protected void onStop() { }
        @Override protected void onTick() { }
        /**
         * Each command becomes a VALEUR event whose "v" is the command's action, that is the
         * string emit was given.
         */
        @Override protected void onCommand(Command command) { notifyEvent("VALEUR", "v", command.getAction()); }
        @Override public void onEvent(Object source, String event, Map<String, Object> params) {
            // Only state changes are recorded; each adds one Boolean to the list.
            if (event.equals("CHGT_ETAT")) active.add(params.get("PARAMETRE_ACTIF"));
        }
    }

    static class Registry extends ServiceLocator {
        @Override public void onReset() { }
        @Override public EventSource createPanel(String type, Context context) { return null; }
        @Override public Module createComponent(Object sender, String type, Keyed config) {
            // Builds the state module only for "etat"; every other type gets null.
            return type.equals("etat") ? createInstance(sender, StateModule.class) : null;
        }
    }

    public static class Screen extends EventFragmentActivity {
        /**
         * Both fields are volatile so writes made during event delivery are seen by the test's
         * reads.
         */
        volatile Object value;
        volatile Thread thread;
        @Override protected void setupContent() { }
        @Override public void releaseResources() { }
        @Override protected String getStateId() { return "etat"; }
        @Override public void onEventReceived(Object source, String event, Map<String, Object> params) {
            // Other events are ignored, so only VALEUR changes the value and the recorded thread.
            if (!event.equals("VALEUR")) return;
            value = params.get("v");
            thread = Thread.currentThread();
        }
    }

    public static class Panel extends EventFragment {
        volatile Object value;
        @Override protected void setupContent() { }
        @Override public void releaseResources() { }
        @Override protected String getStateId() { return "etat"; }
        @Override protected int getLayoutId() { return R.layout.single_fragment; }
        @Override public void onEventReceived(Object source, String event, Map<String, Object> params) {
            if (event.equals("VALEUR")) value = params.get("v");
        }
    }

    public static class PanelHost extends SingleFragmentActivity {
        /**
         * The host shows the fragment returned here, and the test later reads it back from the
         * host's fragment field.
         */
        @Override protected EventFragment createFragment() { return new Panel(); }
    }

    private StateModule module;

    @Before
    public void setUp() {
        // The creator is set before getInstance so the locator built here is a Registry.
        ServiceLocator.setCreator(name -> new Registry());
        // This is the module instance the screens are compared against with assertSame.
        module = (StateModule) ServiceLocator.getInstance().getModule("etat");
    }

    @After
    public void tearDown() {
        ServiceLocator.shutdown();
    }

    private void emit(String value) throws InterruptedException {
        module.postCommand(new Command(value));
        // 50 rounds of 20 ms: the sleep gives the module time to handle the command, and each idle
        // delivers whatever it posted to the main looper.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void activityFollowsItsStateModuleWhileVisible() throws Exception {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        assertSame(module, screen.stateObserver);
        assertTrue(module.getListeners().contains(screen));
        // Resuming sent one state change with true.
        assertEquals(List.of(true), module.active);

        emit("12");
        assertEquals("12", screen.value);
        // The event was delivered on the main looper's thread, not on the module's.
        assertSame(Looper.getMainLooper().getThread(), screen.thread);

        controller.pause();
        assertFalse(module.getListeners().contains(screen));
        // Pausing sent false after the earlier true.
        assertEquals(List.of(true, false), module.active);
        emit("13");
        // The screen is no longer a listener, so "13" never reaches it and the value stays "12".
        assertEquals("12", screen.value);
    }

    @Test
    public void fragmentInSingleFragmentActivityFollowsItsStateModule() throws Exception {
        ActivityController<PanelHost> controller = Robolectric.buildActivity(PanelHost.class).setup();
        Panel panel = (Panel) controller.get().fragment;
        // The fragment is the one placed in fragment_container.
        assertSame(panel, controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        assertTrue(module.getListeners().contains(panel));
        assertEquals(List.of(true), module.active);

        emit("7");
        assertEquals("7", panel.value);

        controller.pause();
        assertFalse(module.getListeners().contains(panel));
        assertEquals(List.of(true, false), module.active);
    }

    @Test
    public void aRecreatedSingleFragmentActivityShowsOneFragment() {
        ActivityController<PanelHost> controller = Robolectric.buildActivity(PanelHost.class).setup();
        // Recreating rebuilds the activity; a restored fragment plus a newly created one would
        // make two, so the count of 1 shows only one is shown.
        controller.recreate();
        List<?> shown = controller.get().getSupportFragmentManager().getFragments();
        assertEquals(1, shown.size());
        assertSame(controller.get().fragment, shown.get(0));
    }
}
