/*
 * Base class for one layer of a composed image, drawn into its own transparent buffer and copied
 * onto a shared target. attach records the class name, the size source and the context from the
 * map's context entry, then calls configure. initialize then sizes the buffer from that source,
 * runs onBufferCreated and draws once, so attach has to come first. redraw clears the buffer and
 * calls the subclass's draw, and render copies the buffer at the origin while the layer is
 * visible. Listeners added with addListener receive every event sent through fireEvent.
 */
package app.layer;

import android.content.ContextWrapper;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.callback.ContentListener;
import app.text.ListenerRegistry;

public abstract class Layer {
    /**
     * Cleared before each draw and sorted by SortedDrawItem's key afterwards.
     */
    private final List<SortedDrawItem> drawItems;
    private BitmapLayer buffer;
    protected ContextWrapper context;
    protected String name;
    private final ListenerRegistry listeners;
    protected final int priority;
    protected SizeSource sizeSource;
    private boolean visible;

    protected abstract void configure(Map<String, Object> map);

    protected abstract void draw(BitmapLayer bitmapLayer);

    public abstract void handleEvent(String event, Map<String, Object> map);

    public abstract void rebuild();

    protected static void applyFillStyle(Paint paint, float strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.FILL);
    }

    protected static void applyStrokeStyle(Paint paint, float strokeWidth, Paint.Cap cap, Paint.Join join, float miter, float[] dashIntervals) {
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(cap);
        paint.setStrokeJoin(join);
        paint.setStrokeMiter(miter);
        // DashPathEffect needs at least two intervals, so dashIntervals must hold an even count of
        // two or more.
        paint.setPathEffect(new DashPathEffect(dashIntervals, 0.0f));
        paint.setStyle(Paint.Style.STROKE);
    }

    public void addListener(ContentListener contentListener) {
        this.listeners.add(ContentListener.class, contentListener);
    }

    /**
     * Hook deciding which layer render copies; by default it is the layer's own buffer.
     */
    protected BitmapLayer selectTarget(BitmapLayer bitmapLayer) {
        return bitmapLayer;
    }

    public void initialize() {
        BitmapLayer newBuffer = BitmapLayer.createWithBackground(this.sizeSource.getWidth(), this.sizeSource.getHeight(), 0);
        this.buffer = newBuffer;
        newBuffer.setContext(this.context);
        onBufferCreated(this.buffer);
        redraw();
    }

    protected ContentListener[] getListeners() {
        return this.listeners.getListeners(ContentListener.class);
    }

    public Layer() {
        this.priority = 0;
        this.visible = true;
        this.drawItems = new ArrayList<>();
        this.listeners = new ListenerRegistry();
    }

    public void attach(SizeSource sizeSource, Map<String, Object> map) {
        this.name = getClass().getSimpleName();
        this.sizeSource = sizeSource;
        this.context = (ContextWrapper) map.get("context");
        configure(map);
    }

    // Arguments are key/value pairs; a trailing key without value is ignored.
    protected void fireEvent(String event, Object... keyValues) {
        // Example: ("x", 5, "y", 7) gives {x=5, y=7}; keys go through toString, and a repeated key
        // keeps its last value.
        Map<String, Object> hashMap = new HashMap<>(keyValues.length / 2);
        for (int i = 1; i < keyValues.length; i += 2) {
            hashMap.put(keyValues[i - 1].toString(), keyValues[i]);
        }
        for (ContentListener contentListener : getListeners()) {
            // Each listener receives the same map instance.
            contentListener.onContentUpdate(this, event, hashMap);
        }
    }

    protected void onBufferCreated(BitmapLayer bitmapLayer) {
    }

    public void render(BitmapLayer bitmapLayer) {
        if (this.visible) {
            // A null key means the target's default paint controls the copy.
            bitmapLayer.drawLayer(selectTarget(this.buffer), 0, 0, null);
        }
    }

    public void redraw() {
        BitmapLayer bitmapLayer = this.buffer;
        // A hidden layer keeps its previous buffer content instead of redrawing.
        if (bitmapLayer == null || !this.visible) {
            return;
        }
        bitmapLayer.clear();
        this.drawItems.clear();
        draw(this.buffer);
        Collections.sort(this.drawItems);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
