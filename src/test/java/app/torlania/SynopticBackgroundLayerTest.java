/*
 * Checks that SynopticBackgroundLayer draws its veil until it is sent a real position. Each case
 * sends the position as an ACTION_NEW_POSITION event, renders into a fresh 300 by 200 bitmap and
 * reads the centre pixel.
 */
package app.torlania;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import app.layer.BitmapLayer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Without a position the veil covers the synoptic; a position takes it away. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SynopticBackgroundLayerTest {

    /**
     * Returns the pixel at (150, 100); 0 means nothing was drawn there.
     */
    private static int renderAfter(SynopticBackgroundLayer veil, TorlaniaPosition position) {
        Map<String, Object> params = new HashMap<>();
        params.put("ACTION_PARAM_POSITION", position);
        veil.handleEvent("ACTION_NEW_POSITION", params);
        BitmapLayer image = BitmapLayer.create(300, 200);
        veil.render(image);
        return image.getBitmap().getPixel(150, 100);
    }

    @Test
    public void theVeilShowsWithoutPositionAndGoesWithOne() {
        DefaultWindowAllocator allocator = new DefaultWindowAllocator(false, 0.1);
        allocator.setCapacityAndStep(300, 200);
        SynopticBackgroundLayer veil = new SynopticBackgroundLayer();
        Map<String, Object> params = new HashMap<>();
        params.put("context", RuntimeEnvironment.getApplication());
        veil.attach(allocator, params);
        veil.initialize();

        // An empty TorlaniaPosition counts as no position, and the centre is covered with dark
        // grey at alpha 192.
        assertEquals(Color.argb(192, 32, 32, 32), renderAfter(veil, new TorlaniaPosition()));
        // A position on the A7 at PR 12+0; once it is received, the centre pixel stays
        // transparent.
        TorlaniaPosition a7 = new TorlaniaPosition("A7", 7, null, null, new Integer[]{12, 0}, 1200, 1, "Lyon", false, 0, 0);
        assertEquals(0, renderAfter(veil, a7));
    }
}
