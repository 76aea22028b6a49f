/*
 * Draws a signal-strength indicator as a row of filled bars into a bitmap that the view shows as
 * its image. The bar count and two colors come from styled attributes, and createBars sizes the
 * path and color arrays. Each size change rebuilds the bitmap and bar shapes and paints them.
 * setSignalStrength only recolors the array, so drawBars must be called afterwards to repaint.
 */
package framework.view;

import fr.evvolia.king.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Cette classe permet d'afficher un indicateur de signal
 */
public class SignalIndicator extends ImageView {

	private Bitmap bitmap;
	private Canvas canvas;
	private Paint paint;
	private Path[] barPaths;
	private int[] barColors;

	private int backgroundColor, signalColor;

	public SignalIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray ta = context.getTheme().obtainStyledAttributes(
		                attrs,
		                R.styleable.SignalIndicator,
		                0, 0);

		int barresCount;
		try {
			barresCount = ta.getInteger(R.styleable.SignalIndicator_nbBarres, 4);
			backgroundColor = ta.getInteger(R.styleable.SignalIndicator_backgroundColor, Color.DKGRAY);
			signalColor = ta.getInteger(R.styleable.SignalIndicator_signalColor, Color.WHITE);
		} finally {
			ta.recycle();
		}

		createBars(barresCount);
	}

	/**
	 * Integer proportional scaling that truncates toward zero. For example, value 49, max 100 and
	 * total 40 give 1960/100 = 19. Bar heights grow with x, so the bar tops follow one rising
	 * slope.
	 */
	private int scaleValue(int value, int max, int totalValue) {
		return (value*totalValue)/max;
	}

	private void createBars(int nb) {
		barPaths = new Path[nb];
		barColors = new int[nb];

		for (int i=0; i<barPaths.length; i++) {
			barPaths[i] = new Path();
			barColors[i] = backgroundColor;
		}
	}

	private void buildBarPaths(int left, int top, int width, int height) {

		// Integer division happens before widening. With width 100 and 4 bars each slot is 25.0;
		// with 3 bars it is 33.0.
		double barresWidth = width/barPaths.length;
		int barresLeft = left, barresRight;
		int barreHeight;
		double xBas;
		double shift;

		// Trace with width 100, height 40 and 4 bars. Bar 0 spans x 0 to 24 with right height 9.
		// Bar 1 starts at 26 and ends at 49, with heights 10 and 19. Each next bar starts 2 pixels
		// after the previous right edge.
		for (int i=0; i<barPaths.length; i++) {
			if (i == 0 || i == barPaths.length-1) {
				shift = 1;
			} else {
				shift = 2;
			}

			xBas = barresLeft+barresWidth;
			barresRight = (int)Math.round(xBas-shift);
			barreHeight = scaleValue(barresRight, width, height);

			barPaths[i].reset();
			barPaths[i].moveTo(barresLeft, top+height);
			barPaths[i].lineTo(barresRight, top+height);
			barPaths[i].lineTo(barresRight, top+height-barreHeight);
			// The first bar starts where the slope is at zero height, so its left-edge point is
			// skipped and it is drawn as a triangle. The other bars are trapezoids.
			if (i != 0) {
				barPaths[i].lineTo(barresLeft, top+height-scaleValue(barresLeft, width, height));
			}
			barPaths[i].lineTo(barresLeft, top+height);

			barresLeft = barresRight + 2;
		}
	}

	private void initBitmap(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		paint = new Paint();

		buildBarPaths(0, 0, width, height);

		setImageBitmap(bitmap);

		drawBars();
	}

	public void drawBars() {

		// Paint is only created on the first size change, so calls made before layout draw
		// nothing.
		if (paint != null) {
			paint.setStyle(Style.FILL);
			for (int i=0; i<barPaths.length; i++) {
				paint.setColor(barColors[i]);
				canvas.drawPath(barPaths[i], paint);
			}
		}
	}

	public int getNbBarres() {
		return barPaths.length;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		initBitmap(w, h);
	}

	public void setBackGroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setNbBarres(int nbBarres) {
		createBars(nbBarres);
	}

	public void setSignalColor(int signalColor) {
		this.signalColor = signalColor;
	}

	public void setSignalStrength(int strength) {

		int max = barColors.length;
		for (int i=0; i<max; i++) {
			// Strength is read as a percentage. With 4 bars the thresholds are 0, 25, 50 and 75,
			// so strength 60 lights bars 0 to 2 and strength 0 lights none.
			if ((strength) > ((i*100)/max)) {
				barColors[i] = signalColor;
			} else {
				barColors[i] = backgroundColor;
			}
		}
	}
}
