/*
 * Draws RoadBackgroundLayer into a 300 by 200 bitmap with Robolectric's native graphics and checks
 * single pixels. It checks both ends of the road's gradient, an empty spot beside the band, and
 * the red position line. Config, ConfigStore and ThemeManager are set up first over an empty
 * temporary folder, as at app start.
 */
package app.torlania;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import app.cache2.Config;
import app.config.DefaultStyleProvider;
import app.config3.ConfigStore;
import app.layer.BitmapLayer;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import framework.affichage.desktop.ThemeManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The synoptic's road band: drawn over the allocator's width and height, position line at its target. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoadBackgroundLayerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theRoadFillsTheBottomAndThePositionLineCrossesAtTheTarget() {
        // Settings come from files in the temporary folder, which does not yet hold them.
        Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        ThemeManager.initialize(folder.getRoot().getPath() + "/", null, new DefaultStyleProvider());
        // The panel's size as TorlaniaView applies it: first = width, second = height.
        DefaultWindowAllocator allocator = new DefaultWindowAllocator(false, 0.1);
        IntPair size = new IntPair(300, 200);
        // The allocator's capacity and step are the panel's width (300) and height (200).
        allocator.setCapacityAndStep(size.first, size.second);

        RoadBackgroundLayer road = new RoadBackgroundLayer();
        Map<String, Object> params = new HashMap<>();
        params.put("context", RuntimeEnvironment.getApplication());
        // The layer needs the context in its params. It is then attached, rebuilt and initialised
        // before it renders.
        road.attach(allocator, params);
        road.rebuild();
        road.initialize();
        BitmapLayer image = BitmapLayer.create(300, 200);
        road.render(image);

        // The road's gradient runs from its top colour at y 0 to its bottom colour at the height.
        assertEquals(Color.rgb(80, 80, 80), image.getBitmap().getPixel(120, 0));
        assertEquals(Color.rgb(150, 150, 150), image.getBitmap().getPixel(120, 199));
        // Beside the band nothing is drawn.
        assertEquals(0, image.getBitmap().getPixel(290, 199));
        // The position line: target 200 - 200 * 0.2 / 1.2 = 167, drawn 6 px wide 3 px above it.
        assertEquals(Color.RED, image.getBitmap().getPixel(10, 164));
    }
}
