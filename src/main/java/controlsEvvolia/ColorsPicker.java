/*
 * A clickable square view whose background is the selected colour. Each tap moves to the next
 * palette colour through c, and getStringColorSelect reports the choice as hex.
 */
package controlsEvvolia;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/** Colour swatch: shows the selected colour; a tap moves to the next colour of the palette. */
public class ColorsPicker extends View {

    private static final int[] PALETTE = {Color.WHITE, Color.GREEN, Color.YELLOW, 0xFFFF8000, Color.RED, Color.BLUE, Color.BLACK};

    private int colorSelect = Color.WHITE;

    public ColorsPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // These are 48 raw pixels, not dp; onMeasure uses them as the wanted size.
        setMinimumWidth(48);
        setMinimumHeight(48);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int next = 0;
                // A colour not in the palette leaves next at 0, so the tap goes back to white.
                // From the last entry, the modulo also wraps round to white.
                for (int i = 0; i < PALETTE.length; i++) {
                    if (PALETTE[i] == colorSelect) {
                        next = (i + 1) % PALETTE.length;
                    }
                }
                c(PALETTE[next]);
            }
        });
        // Paints the initial white before any tap.
        c(colorSelect);
    }

    /** Wraps to its minimum size (a View's own measuring would take all the room it is offered). */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /** Selects a colour. */
    public void c(int color) {
        colorSelect = color;
        setBackgroundColor(color);
    }

    /** The selected colour as "#RRGGBB". */
    public String getStringColorSelect() {
        // The alpha byte is masked off; for example, Color.GREEN, 0xFF00FF00, gives "#00FF00".
        return String.format("#%06X", colorSelect & 0xFFFFFF);
    }
}
