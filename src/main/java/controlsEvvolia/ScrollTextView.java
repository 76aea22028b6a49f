/*
 * Scrolls its text horizontally with a linear Scroller. Each pass covers the view width plus the
 * text width, and computeScroll starts a new pass from 0 whenever one finishes while scrolling is
 * set.
 */
package controlsEvvolia;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * Single-line text that scrolls horizontally across the view: startScroll(x) starts from offset x,
 * each pass takes the round duration (setRndDuration, ms) and starts again until stopScroll.
 */
public class ScrollTextView extends TextView {

    private Scroller scroller;
    private int rndDuration = 10000;
    private boolean scrolling;

    public ScrollTextView(Context context) {
        this(context, null);
    }

    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Single line with no ellipsis, so the full text width is drawn and can scroll.
        setSingleLine();
        setEllipsize(null);
    }

    public void setRndDuration(int duration) {
        this.rndDuration = duration;
    }

    public void startScroll(int startX) {
        scroller = new Scroller(getContext(), new LinearInterpolator());
        setScroller(scroller);
        scrolling = true;
        // The distance covers the view width plus the text width, less what startX has already
        // covered.
        int distance = textWidth() + getWidth() - startX;
        // Uses long arithmetic to avoid overflow. Example: width 200, text 600, startX 200 gives
        // distance 600 and duration 10000*600/800 = 7500 ms, so the scrolling speed is the same
        // whatever the start offset.
        int duration = getWidth() + textWidth() > 0 ? (int) ((long) rndDuration * distance / (getWidth() + textWidth())) : rndDuration;
        // The scroll x starts at startX - width, so with startX 0 the text enters from the right
        // edge.
        scroller.startScroll(startX - getWidth(), 0, distance, 0, duration);
        invalidate();
    }

    public void stopScroll() {
        scrolling = false;
        if (scroller != null) {
            scroller.abortAnimation();
            // Returns the text to its unscrolled position.
            scrollTo(0, 0);
        }
    }

    private int textWidth() {
        Rect bounds = new Rect();
        CharSequence text = getText();
        // Measured with the view's own paint, so the width follows the current text size and font.
        getPaint().getTextBounds(text.toString(), 0, text.length(), bounds);
        return bounds.width();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Restarts only while scrolling is set, so after stopScroll the finished scroller is left
        // alone.
        if (scroller != null && scrolling && scroller.isFinished())
            startScroll(0);
    }
}
