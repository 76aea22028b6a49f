/*
 * Renders each key as a filled rectangle with a centred label and turns touches into listener
 * calls. downKey and longFired are the state shared between the touch handler and the long-press
 * runnable. A definition found under a key's first code overrides that key's label and colour.
 */
package framework.view.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws the keys of a KeyboardLayout and reports touches: press on down, key and release on up, a
 * held key reports onKeyClick before its release. Key definitions (KeyTag) replace a key's label
 * and colour.
 */
public class KeyboardView2 extends View {

    public interface OnKeyboardActionListener {
        void onPress(int primaryCode);
        void onRelease(int primaryCode);
        void onKey(int primaryCode, int[] keyCodes);
        void onText(CharSequence text);
        void swipeLeft();
        void swipeRight();
        void swipeDown();
        void swipeUp();
        void onKeyClick(int primaryCode);
    }

    private KeyboardLayout keyboard;
    private OnKeyboardActionListener listener;
    /**
     * Keyed by a key's first code and looked up on every draw.
     */
    private Map<Integer, KeyTag> keyDefinitions = new HashMap<Integer, KeyTag>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private KeyboardLayout.KeyboardKey downKey;
    private boolean longFired;
    /**
     * Runs after the long-press timeout while the finger is still down. longFired then makes the
     * following up skip onKey, so the key is not reported twice.
     */
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            if (downKey != null && listener != null) {
                longFired = true;
                listener.onKeyClick(downKey.codes[0]);
            }
        }
    };

    public KeyboardView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyboard(KeyboardLayout keyboard) {
        this.keyboard = keyboard;
        requestLayout();
        invalidate();
    }

    public KeyboardLayout getKeyboard() {
        return keyboard;
    }

    public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
        this.listener = listener;
    }

    public void setKeyDefinition(Map<Integer, KeyTag> definitions) {
        // A copy is kept, so later changes to the caller's map are not seen until this is called
        // again.
        keyDefinitions = new HashMap<Integer, KeyTag>(definitions);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (keyboard == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only a layout wider than the offered width is refitted; a width of zero leaves it
        // unchanged.
        if (width > 0 && width < keyboard.getWidth())
            keyboard.fitToWidth(width, MeasureSpec.getSize(heightMeasureSpec));
        // The measured width never drops below the layout width, so an unfitted layout keeps its
        // own size.
        setMeasuredDimension(Math.max(width, keyboard.getWidth()), keyboard.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (keyboard == null)
            return;
        paint.setTextAlign(Paint.Align.CENTER);
        for (KeyboardLayout.KeyboardKey key : keyboard.getKeys()) {
            KeyTag tag = key.codes != null && key.codes.length > 0 ? keyDefinitions.get(key.codes[0]) : null;
            // Background colour wins over colour when both are set; keys without a definition are
            // dark grey.
            int colour = tag != null ? (tag.getBackgroundColor() != null ? tag.getBackgroundColor() : tag.getColor()) : Color.DKGRAY;
            paint.setColor(key.pressed ? Color.LTGRAY : colour);
            canvas.drawRect(key.x + 1, key.y + 1, key.x + key.width - 1, key.y + key.height - 1, paint);
            CharSequence label = tag != null ? tag.getLabel() : key.label;
            if (label != null) {
                paint.setColor(Color.WHITE);
                // Text is a third of the key height, with its baseline at 60% of the height; a
                // 90-pixel key gets 30-pixel text drawn at y + 54.
                paint.setTextSize(key.height / 3f);
                canvas.drawText(label.toString(), key.x + key.width / 2f, key.y + key.height * 0.6f, paint);
            }
        }
    }

    private KeyboardLayout.KeyboardKey keyAt(int x, int y) {
        List<KeyboardLayout.KeyboardKey> keys = keyboard.getKeys();
        // getKeysAt gives candidate indices, and contains picks the first key really under the
        // point; null means no key was hit.
        for (int index : keyboard.getKeysAt(x, y)) {
            KeyboardLayout.KeyboardKey key = keys.get(index);
            if (key.contains(x, y))
                return key;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a layout or listener, touches go to the default View handling.
        if (keyboard == null || listener == null)
            return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downKey = keyAt((int) event.getX(), (int) event.getY());
                longFired = false;
                if (downKey != null && downKey.codes != null && downKey.codes.length > 0) {
                    downKey.pressed = true;
                    listener.onPress(downKey.codes[0]);
                    postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                    invalidate();
                } else {
                    // A key without codes counts as no key, so the following up reports nothing.
                    downKey = null;
                }
                // Returning true on down keeps the rest of the gesture coming here.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancels a pending long press so it cannot fire after the finger is lifted.
                removeCallbacks(longPress);
                if (downKey != null) {
                    KeyboardLayout.KeyboardKey key = downKey;
                    downKey = null;
                    key.pressed = false;
                    // A cancel still releases the key but never sends onKey.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && !longFired)
                        listener.onKey(key.codes[0], key.codes);
                    listener.onRelease(key.codes[0]);
                    invalidate();
                }
                return true;
            default:
                // Moves are consumed without changing downKey, so sliding off a key and lifting
                // still reports the key first pressed.
                return true;
        }
    }
}
