/*
 * ImageView subclass with the two standard constructors and no added behaviour, so it can be named
 * in layouts.
 */
package controlsEvvolia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image button of the King layouts (the delete button of an identifier row).
 */
public class KImageView extends ImageView {

    public KImageView(Context context) {
        super(context);
    }

    public KImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
