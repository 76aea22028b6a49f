/*
 * Wraps an ARGB_8888 bitmap and a Canvas bound to it, plus a map of Paint objects addressed by
 * integer keys that createPaint hands out. Every draw and style call takes such a key and resolves
 * it through getPaint, so a null, removed or never-issued key silently uses and modifies the
 * shared defaultPaint. Once the bitmap is recycled, drawing calls do nothing and the bitmap and
 * canvas getters return null. setContext must come before setTextSize, because the dp to pixel
 * conversion reads the stored context.
 */
package app.layer;

import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import app.text.CommonUtils;

public class BitmapLayer {
    /**
     * Colour written to every pixel by clear; create passes 0, which as an ARGB int is fully
     * transparent.
     */
    public int backgroundColor;
    private Bitmap bitmap;
    private final Canvas canvas;
    private ContextWrapper context;
    Paint defaultPaint = new Paint();
    private final Map<Integer, Paint> paints = new HashMap<>();
    /**
     * Starts at 0 and only grows, so a key freed by removePaint is never issued again.
     */
    private int nextPaintKey;

    public BitmapLayer(int width, int height, int backgroundColor) {
        this.backgroundColor = backgroundColor;
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(this.bitmap);
    }

    public static BitmapLayer create(int width, int height) {
        return createWithBackground(width, height, 0);
    }

    public static BitmapLayer createWithBackground(int width, int height, int backgroundColor) {
        return new BitmapLayer(width, height, backgroundColor);
    }

    public void setTypeface(Typeface typeface, Integer paintKey) {
        getPaint(paintKey).setTypeface(typeface);
    }

    public void setTextSize(int size, Integer paintKey) {
        // The size is taken as dp and converted to pixels with the stored context, so a layer that
        // never received setContext hands null to the conversion.
        getPaint(paintKey).setTextSize(CommonUtils.dpToPx(this.context, size));
    }

    public void removePaint(Integer paintKey) {
        if (paintKey == null || !this.paints.containsKey(paintKey)) {
            return;
        }
        // Later calls with this key fall back to defaultPaint instead of failing.
        this.paints.remove(paintKey);
    }

    public void drawLayer(BitmapLayer bitmapLayer, int left, int top, Integer paintKey) {
        Bitmap bitmap = this.bitmap;
        // Both this layer and the source layer must still hold a live bitmap; otherwise the call
        // is ignored.
        if (bitmap == null || bitmap.isRecycled() || bitmapLayer == null || bitmapLayer.isReleased()) {
            return;
        }
        this.canvas.drawBitmap(bitmapLayer.bitmap, left, top, getPaint(paintKey));
    }

    public void drawLine(int startX, int startY, int stopX, int stopY, Integer paintKey) {
        if (this.bitmap.isRecycled()) {
            return;
        }
        this.canvas.drawLine(startX, startY, stopX, stopY, getPaint(paintKey));
    }

    public void drawPath(Path path, Integer paintKey) {
        if (this.bitmap.isRecycled()) {
            return;
        }
        this.canvas.drawPath(path, getPaint(paintKey));
    }

    public void drawText(int x, int y, String text, Integer paintKey) {
        if (this.bitmap.isRecycled()) {
            return;
        }
        this.canvas.drawText(text, x, y, getPaint(paintKey));
    }

    public void clear() {
        if (this.bitmap.isRecycled()) {
            return;
        }
        // eraseColor replaces every pixel rather than blending, so earlier drawing is wiped even
        // where backgroundColor is transparent.
        this.bitmap.eraseColor(this.backgroundColor);
    }

    public void drawRect(int left, int top, int right, int bottom, Integer paintKey) {
        if (this.bitmap.isRecycled()) {
            return;
        }
        this.canvas.drawRect(left, top, right, bottom, getPaint(paintKey));
    }

    public Bitmap getBitmap() {
        if (this.bitmap.isRecycled()) {
            return null;
        }
        return this.bitmap;
    }

    public Canvas getCanvas() {
        if (this.bitmap.isRecycled()) {
            return null;
        }
        return this.canvas;
    }

    // Falls back to the default paint when no paint is registered under the key.
    public Paint getPaint(Integer paintKey) {
        return (paintKey == null || !this.paints.containsKey(paintKey)) ? this.defaultPaint : this.paints.get(paintKey);
    }

    // Horizontal offset for the alignment mode: 4 shifts by the full text width, 3 by half of it.
    public int getAlignedTextX(String text, int mode, Integer paintKey) {
        // The width is truncated to whole pixels first, e.g. 81.7 becomes 81, and mode 3 then
        // gives -40 because integer division truncates toward zero; mode 5 and unknown modes give
        // 0.
        int measureText = (int) getPaint(paintKey).measureText(text);
        if (mode != 4) {
            if (mode != 5) {
                return mode == 3 ? (-measureText) / 2 : 0;
            }
            return 0;
        }
        return -measureText;
    }

    // Vertical offset derived from the font metrics for the alignment mode (1, 2 or 3).
    public int getTextBaseline(String text, int mode, Integer paintKey) {
        Paint paint = getPaint(paintKey);
        if (mode == 1) {
            // Android reports ascent as negative and descent as positive, so with ascent -28 and
            // descent 7, mode 1 gives -7 and mode 2 gives 28.
            return Math.round(-paint.getFontMetrics().descent);
        }
        if (mode == 2) {
            return Math.round(-paint.getFontMetrics().ascent);
        }
        if (mode != 3) {
            return 0;
        }
        // With the same metrics, (-28 - 7) / 2 - 7 is -24.5, which Math.round turns into -24.
        return Math.round(((paint.getFontMetrics().ascent - paint.getFontMetrics().descent) / 2.0f) - paint.getFontMetrics().descent);
    }

    public Integer createPaint() {
        // Post-increment hands out the current counter, so the first key is 0, then 1, and so on.
        Integer paintKey = Integer.valueOf(this.nextPaintKey++);
        this.paints.put(paintKey, new Paint());
        return paintKey;
    }

    public boolean isReleased() {
        Bitmap bitmap = this.bitmap;
        return bitmap == null || bitmap.isRecycled();
    }

    public void setSolidColor(int color, Integer paintKey) {
        Paint paint = getPaint(paintKey);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // Dropping the shader lets the solid colour show even after setBitmapShader; setColor also
        // replaces alpha, so call setAlpha after this, not before.
        paint.setShader(null);
    }

    public void setAlpha(int alpha, Integer paintKey) {
        getPaint(paintKey).setAlpha(alpha);
    }

    public void setHighQuality(boolean z, Integer num) {
        // setFlags replaces every flag: true sets only these two, false clears them all.
        getPaint(num).setFlags(z ? Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG : 0);
    }

    public void setContext(ContextWrapper contextWrapper) {
        this.context = contextWrapper;
    }

    public void setBitmapShader(Bitmap bitmap, Integer paintKey) {
        Shader.TileMode tileMode = Shader.TileMode.REPEAT;
        // The bitmap tiles in both directions, so a shape larger than it shows repeated copies.
        getPaint(paintKey).setShader(new BitmapShader(bitmap, tileMode, tileMode));
    }
}
