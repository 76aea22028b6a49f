/*
 * Lets a view be dragged inside its RelativeLayout parent after a click or long click, and
 * optionally recolors it while it is selected. Either callback installs a one-shot touch listener
 * on the clicked view. Move events shift the weakly referenced view's margins by the finger's
 * travel, clamped to the parent's bounds. The up event removes the listener and restores the
 * normal color. The constructor's view is moved while it is still reachable; otherwise the touched
 * view itself is moved.
 */
package photo.incrust;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

/**
 * relative layout listen touch event by dragging :
 * <ol>
 * <li>change background</li>
 * <li> change position</li>
 * </ol>
 */
public class DragHighlightListener implements OnLongClickListener, OnClickListener {

    private int normalColor;
    private int selectedColor;
    private final boolean highlight;
    /**
     * Held weakly, and checked for null before each use.
     */
    private final WeakReference<View> viewRef;

    public DragHighlightListener(View view, int normalColor, int selectedColor) {
        this(view, true, normalColor, selectedColor);
    }

    @SuppressWarnings("SameParameterValue")
    @SuppressLint("ClickableViewAccessibility")
    private DragHighlightListener(View view, final boolean highlight, int normalColor, int selectedColor) {
        viewRef = new WeakReference<>(view);
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        this.highlight = highlight;
        // The starting color is applied only when highlighting is on and a view was given.
        if (highlight)
            if (view != null)
                view.setBackgroundColor(normalColor);
    }


    @SuppressLint("ClickableViewAccessibility")
    private boolean enableDrag(final View vw) {
        // The referenced view is cleared to transparent before the clicked view gets the selected
        // color. When both are the same view, the selected color wins.
        if (highlight) {
            if (viewRef.get() != null)
                viewRef.get().setBackgroundColor(Color.TRANSPARENT);
            vw.setBackgroundColor(selectedColor);
        }
        vw.setOnTouchListener(new OnTouchListener() {

            private float downX = -1;
            private float downY = -1;
            // The raw touch point and the view's position are captured on the first move; -1 means
            // nothing has been captured yet.
            private int startLeft, startTop;

            public boolean onTouch(View v, MotionEvent event) {
                View cv = v;
                if (viewRef.get() != null)
                    cv = viewRef.get();
                int eventaction = event.getAction();
                switch (eventaction) {
                    case MotionEvent.ACTION_MOVE:
                        float xx = event.getRawX();
                        float yy = event.getRawY();
                        // Only RelativeLayout margins can place the view. With any other layout
                        // params, the event is reported as unhandled.
                        if (cv.getLayoutParams() != null
                                && cv.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                            // save first position
                            if (downX == -1) {
                                downX = xx;
                                downY = yy;
                                startLeft = cv.getLeft();
                                startTop = cv.getTop();
                            }

                            // The new margin is the starting position plus the finger's raw
                            // offset. For example, startLeft 40 and a move from x 100 to 130 gives
                            // leftMargin 70.
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cv.getLayoutParams());
                            layoutParams.leftMargin = (int) (startLeft + (xx - downX));
                            layoutParams.topMargin = (int) (startTop + (yy - downY));
                            if (layoutParams.leftMargin < 0)
                                layoutParams.leftMargin = 0;
                            if (layoutParams.topMargin < 0)
                                layoutParams.topMargin = 0;
                            // Clamps the right and bottom edges so the view stays within the
                            // parent's width and height.
                            if (layoutParams.leftMargin > (((View) cv.getParent()).getWidth() - cv.getWidth()))
                                layoutParams.leftMargin = ((View) ((cv).getParent())).getWidth() - cv.getWidth();
                            if (layoutParams.topMargin > (((View) cv.getParent()).getHeight() - cv.getHeight()))
                                layoutParams.topMargin = ((View) ((cv).getParent())).getHeight() - cv.getHeight();

                            cv.setLayoutParams(layoutParams);
                        } else
                            return false;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Removing the touch listener ends the drag, so another click is needed to
                        // start a new one. The case then falls through to break.
                        vw.setOnTouchListener(null);
                        if (highlight)
                            vw.setBackgroundColor(normalColor);
                    case MotionEvent.ACTION_DOWN:
                    default:
                        break;
                }
                // Returning true consumes every event, including down and up, so the view's own
                // touch handling does not run while the drag is active.
                return true;
            }
        });

        return true;
    }

    @Override
    public void onClick(View vw) {
        enableDrag(vw);
    }

    @Override
    public boolean onLongClick(View v) {
        // Always true, so the long click is consumed.
        return enableDrag(v);
    }
}
