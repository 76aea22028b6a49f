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

/**
 * Offscreen ARGB_8888 bitmap with its own canvas and paints looked up by integer key. A null or
 * unknown key selects the shared default paint, so setters called with such a key change that one
 * paint.
 */
public class BitmapLayer {
    public int backgroundColor;
    private Bitmap bitmap;
    private final Canvas canvas;
    private ContextWrapper context;
    Paint defaultPaint = new Paint();
    private final Map<Integer, Paint> paints = new HashMap<>();
    private int nextPaintKey;

    /**
     * Arguments are width, height and the colour that clear() fills with.
     */
    public BitmapLayer(int i, int i2, int i3) {
        this.backgroundColor = i3;
        this.bitmap = Bitmap.createBitmap(i, i2, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(this.bitmap);
    }

    public static BitmapLayer create(int i, int i2) {
        return createWithBackground(i, i2, 0);
    }

    public static BitmapLayer createWithBackground(int i, int i2, int i3) {
        return new BitmapLayer(i, i2, i3);
    }

    public void setTypeface(Typeface typeface, Integer num) {
        getPaint(num).setTypeface(typeface);
    }

    public void setTextSize(int i, Integer num) {
        // The size is in dp and is converted through the context from setContext, which stays null
        // until that is called.
        getPaint(num).setTextSize(CommonUtils.dpToPx(this.context, i));
    }

    public void removePaint(Integer num) {
        if (num == null || !this.paints.containsKey(num)) {
            return;
        }
        this.paints.remove(num);
    }

    public void drawLayer(BitmapLayer bitmapLayer, int i, int i2, Integer num) {
        // Unlike the other draw methods, this also accepts a null or released source layer and
        // then draws nothing.
        Bitmap bitmap = this.bitmap;
        if (bitmap == null || bitmap.isRecycled() || bitmapLayer == null || bitmapLayer.isReleased()) {
            return;
        }
        this.canvas.drawBitmap(bitmapLayer.bitmap, i, i2, getPaint(num));
    }

    public void drawLine(int i, int i2, int i3, int i4, Integer num) {
        if (this.bitmap.isRecycled()) {
            return;
        }
        this.canvas.drawLine(i, i2, i3, i4, getPaint(num));
    }

    public void drawPath(Path path, Integer num) {
        if (this.bitmap.isRecycled()) {
            return;
        }
        this.canvas.drawPath(path, getPaint(num));
    }

    public void drawText(int i, int i2, String str, Integer num) {
        if (this.bitmap.isRecycled()) {
            return;
        }
        this.canvas.drawText(str, i, i2, getPaint(num));
    }

    public void clear() {
        if (this.bitmap.isRecycled()) {
            return;
        }
        this.bitmap.eraseColor(this.backgroundColor);
    }

    public void drawRect(int i, int i2, int i3, int i4, Integer num) {
        if (this.bitmap.isRecycled()) {
            return;
        }
        this.canvas.drawRect(i, i2, i3, i4, getPaint(num));
    }

    /**
     * Returns null once the bitmap is recycled, so callers must check the result.
     */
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
    public Paint getPaint(Integer num) {
        return (num == null || !this.paints.containsKey(num)) ? this.defaultPaint : this.paints.get(num);
    }

    // Horizontal offset for the alignment mode: 4 shifts by the full text width, 3 by half of it.
    public int getAlignedTextX(String str, int i, Integer num) {
        // Example: text 120 px wide gives -120 for mode 4, -60 for mode 3, and 0 for mode 5 or any
        // other mode.
        int measureText = (int) getPaint(num).measureText(str);
        if (i != 4) {
            if (i != 5) {
                return i == 3 ? (-measureText) / 2 : 0;
            }
            return 0;
        }
        return -measureText;
    }

    // Vertical offset derived from the font metrics for the alignment mode (1, 2 or 3).
    public int getTextBaseline(String str, int i, Integer num) {
        // Example: ascent -20 and descent 5 give -5 for mode 1, 20 for mode 2, and round(-12.5 -
        // 5) = -17 for mode 3.
        Paint paint = getPaint(num);
        if (i == 1) {
            return Math.round(-paint.getFontMetrics().descent);
        }
        if (i == 2) {
            return Math.round(-paint.getFontMetrics().ascent);
        }
        if (i != 3) {
            return 0;
        }
        return Math.round(((paint.getFontMetrics().ascent - paint.getFontMetrics().descent) / 2.0f) - paint.getFontMetrics().descent);
    }

    public Integer createPaint() {
        Integer valueOf = Integer.valueOf(this.nextPaintKey++);
        this.paints.put(valueOf, new Paint());
        return valueOf;
    }

    public boolean isReleased() {
        Bitmap bitmap = this.bitmap;
        return bitmap == null || bitmap.isRecycled();
    }

    public void setSolidColor(int i, Integer num) {
        Paint paint = getPaint(num);
        paint.setColor(i);
        paint.setStyle(Paint.Style.FILL);
        // Clearing the shader lets the colour show; otherwise a shader from setBitmapShader would
        // be painted instead.
        paint.setShader(null);
    }

    public void setAlpha(int i, Integer num) {
        getPaint(num).setAlpha(i);
    }

    public void setHighQuality(boolean z, Integer num) {
        // setFlags replaces every flag: true sets only these two, false clears them all.
        getPaint(num).setFlags(z ? Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG : 0);
    }

    public void setContext(ContextWrapper contextWrapper) {
        this.context = contextWrapper;
    }

    public void setBitmapShader(Bitmap bitmap, Integer num) {
        Shader.TileMode tileMode = Shader.TileMode.REPEAT;
        // The bitmap tiles by repetition in both directions.
        getPaint(num).setShader(new BitmapShader(bitmap, tileMode, tileMode));
    }
}
