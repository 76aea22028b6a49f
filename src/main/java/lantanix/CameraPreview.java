/*
 * Sizes a SurfaceView to a fixed aspect ratio. While ratioWidth is -1 it measures like a plain
 * SurfaceView; otherwise it shrinks one side of the box the parent allows so that the ratio fits.
 */
package lantanix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

public class CameraPreview extends SurfaceView {
    private double ratioWidth = -1;
    private double ratioHeight = -1;
    private int displayOrientation = -1;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A value of -1 means no ratio is set, so the parent class does the measuring.
        if (ratioWidth == -1) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int originalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int originalHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            final double adptedRatioHeight;
            // At 90 or 270 degrees the ratio is inverted, because the image is turned a quarter.
            if (displayOrientation == 90 || displayOrientation == 270) {
                adptedRatioHeight = ratioWidth / ratioHeight;
            } else {
                adptedRatioHeight = ratioHeight / ratioWidth;
            }
            // Shrinks whichever side overflows, and adding 0.5 rounds to the nearest pixel. With a
            // ratio of 1.5 and a 1000x500 spec, 1000 > 750, so the width becomes 750.
            if (originalWidth > originalHeight * adptedRatioHeight) {
                originalWidth = (int) (originalHeight * adptedRatioHeight + 0.5);
            } else {
                originalHeight = (int) (originalWidth / adptedRatioHeight + 0.5);
            }
            setMeasuredDimension(originalWidth, originalHeight);
        }
    }

}
