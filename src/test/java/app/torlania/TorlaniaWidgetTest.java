/*
 * A Robolectric test that builds the "panel_torlania_auto_std" panel through the service locator,
 * gives it a 300 by 200 layout, and checks the size it reports to its listeners. It then hands the
 * panel one bitmap update and checks that the image view shows that exact bitmap. The setup steps
 * must run before the panel is created: modules, settings source, config store and theme. tearDown
 * shuts the modules down so the next test starts from a fresh install.
 */
package app.torlania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.cache2.Config;
import app.callback.ContentListener;
import app.config.DefaultStyleProvider;
import app.config3.ConfigStore;
import app.factory.AppModules;
import framework.affichage.desktop.ThemeManager;
import app.layer.BitmapLayer;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import fr.evvolia.king.R;
import services.ServiceLocator;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The panel side: "panel_torlania_auto_std" as ScreenFactory.createPanel builds it. */
@RunWith(RobolectricTestRunner.class)
public class TorlaniaWidgetTest {

    /**
     * Each run gets an empty folder for the properties, params and theme files, so no stored value
     * from another run reaches the panel.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Runs after the test whether it passed or failed, so the modules installed by the test
        // never carry over into the next one.
        AppModules.shutdown();
    }

    @Test
    public void thePanelTellsItsSizeAndShowsTheSynopticBitmapItReceives() {
        AppModules.install();
        // As MainService sets the settings and the theme up.
        Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        ThemeManager.initialize(folder.getRoot().getPath() + "/", null, new DefaultStyleProvider());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As EventRouter.openSession opens it (ScreenFactory.createPanel).
        TorlaniaWidget panel = (TorlaniaWidget) ServiceLocator.getInstance().createEventSource("panel_torlania_auto_std", activity);
        // The listener is attached after init and before layout, so it records the events that the
        // layout below triggers.
        panel.init();
        // A CopyOnWriteArrayList lets the loop below iterate without a
        // ConcurrentModificationException even if the listener appends at the same time.
        List<Object[]> sent = new CopyOnWriteArrayList<>();
        panel.addListener(new ContentListener() {
            @Override public void onContentUpdate(Object source, String event, Map<String, Object> params) {
                sent.add(new Object[]{event, params});
            }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(panel, new FrameLayout.LayoutParams(300, 200));
        // Measuring and laying out with EXACTLY specs fixes the panel at 300 by 200 whatever size
        // the activity window has, and that size change is what sends NEW_SIZE.
        panel.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 300, 200);

        // The size goes out as first = width, second = height (WindowAllocator's capacity and step).
        IntPair size = null;
        // Only the last NEW_SIZE event is kept, so if several arrive the final size is checked; if
        // none arrives, size stays null and the next line throws NullPointerException.
        for (Object[] e : sent) {
            if (e[0].equals("NEW_SIZE")) size = (IntPair) ((Map<?, ?>) e[1]).get("PSYN_PARAM_DIMENSION");
        }
        assertEquals(300, size.first);
        assertEquals(200, size.second);

        // Until a bitmap arrives the loading view shows.
        assertEquals(View.GONE, panel.findViewById(R.id.kingSynopt_torlaniaView).getVisibility());
        // A 300 by 200 layer, matching the panel's reported size, goes under the image key with
        // scroll mode off.
        BitmapLayer image = BitmapLayer.create(300, 200);
        Map<String, Object> params = new HashMap<>();
        params.put("GSYN_AC_PARAM_IMG_TORLANIA", image);
        params.put("GSYN_AC_PARAM_SCROLL_MODE", false);
        // The panel is set active before the update arrives, so it receives the bitmap in its
        // active state.
        panel.setActif(true);
        panel.onContentUpdate(this, "AC_MAJ_TORLANIA", params);
        // Running the main looper's pending tasks applies any view changes the update posted
        // before the visibility checks read them.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, panel.findViewById(R.id.kingSynopt_torlaniaView).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.kingSynopt_loadingView).getVisibility());
        ImageView shown = panel.findViewById(R.id.kingSynopt_torlaniaImageView);
        // assertSame demands the very Bitmap instance held by the layer, not an equal copy.
        assertSame(image.getBitmap(), ((BitmapDrawable) shown.getDrawable()).getBitmap());
    }
}
