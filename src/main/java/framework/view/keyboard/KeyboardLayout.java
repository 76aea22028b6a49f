/*
 * Builds an on-screen keyboard from an XML resource. parseXml walks Keyboard, Row and Key tags in
 * order, so keyboard defaults are read first, rows inherit them and keys inherit their row's
 * values. Keys are laid out left to right with their gaps and rows top to bottom, and the widest
 * row sets the layout width. Touch lookup goes through getKeysAt, which on first use buckets key
 * indices into a 10 by 5 grid by distance from key centres; fitToWidth shrinks rows that overflow
 * a target width.
 */
package framework.view.keyboard;

import fr.evvolia.king.R;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.util.Xml;

import app.cache2.GlobalLogger;
import app.log.LogListener;
import app.text.ColorUtils;

import java.util.ArrayList;
import java.util.List;

public class KeyboardLayout {

	private static float keyAspect = 1.8f; // proximity radius, in key widths

	// grid dimensions for creating a bucketed lookup map
	private static final int GRID_WIDTH = 10;
	/**
	 * The grid always has 50 cells, stored row-major as row * GRID_WIDTH + column.
	 */
	private static final int GRID_HEIGHT = 5;

	// default key height when the keyboard tag does not define one
	private static final int DEFAULT_KEY_SIZE = 50; // in pixels

	private int cellWidth, cellHeight; // size of a grid cell

	/**
	 * grid-based lookup table which associates each grid cell with a list of
	 * indices of the keys near it
	 */
	private int[][] cells;
	/**
	 * Squared radius compared with distanceSquared; for keyWidth 108 the radius is (int)(108 *
	 * 1.8) = 194, giving 37636. If no Keyboard tag was read it stays zero and no key matches any
	 * cell.
	 */
	private int proximityThreshold;

	private List<KeyboardKey> keys;
	private ArrayList<KeyboardRow> rows = new ArrayList<KeyboardRow>();
	private KeyboardKey[] shiftKeys = { null, null };
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Set by parseXml; width is the end of the widest row until fitToWidth replaces it.
	 */
	private int height;
	private int width;
	/**
	 * Keyboard-level defaults that rows fall back on; the constructor seeds them and a Keyboard
	 * tag overrides them.
	 */
	private int keyWidth;
	private int keyHeight;
	private int horizontalGap;
	private int verticalGap;

	private boolean sticky; // latch

	/**
	 * Creates a keyboard layout. Default key dimension will be taken from the
	 * xml file attributes (keyWidth, keyHeight etc).
	 * 
	 * @param context
	 * @param xmlLayoutResId
	 *            the keyboard xml resource
	 */
	public KeyboardLayout(Context context, int xmlLayoutResId) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		// Defaults must exist before parsing because rows built during parseXml copy them; e.g. a
		// 1080-pixel-wide screen gives square 108-pixel keys until a Keyboard tag says otherwise.
		keyWidth = (screenWidth / GRID_WIDTH);
		keyHeight = keyWidth;
		horizontalGap = 0;
		verticalGap = 0;

		keys = new ArrayList<KeyboardKey>();

		parseXml(context, context.getResources().getXml(xmlLayoutResId));
	}

	/**
	 * Runs only once, from the first getKeysAt, so the buckets reflect key positions at that
	 * moment. A cell lists every key whose centre is within the proximity radius of at least one
	 * of the cell's four corner pixels. Cell sizes are rounded up so the grid covers the whole
	 * layout, e.g. 1080 by 230 gives 108 by 46 cells.
	 */
	private void buildGrid() {
		int rm1;
		cellWidth = (getWidth() + GRID_WIDTH - 1) / GRID_WIDTH; // ceil
		cellHeight = (getHeight() + GRID_HEIGHT - 1) / GRID_HEIGHT; // ceil
		cells = new int[GRID_WIDTH * GRID_HEIGHT][];
		// Scratch buffer sized for the case where every key is near one cell; each cell keeps a
		// trimmed copy.
		int[] indices = new int[keys.size()];
		int width = GRID_WIDTH * cellWidth;
		int height = GRID_HEIGHT * cellHeight;
		for (int x = 0; x < width; x += cellWidth) {
			for (int y = 0; y < height; y += cellHeight) {
				rm1 = 0;
				for (int i = 0; i < keys.size(); i++) {
					KeyboardKey key = keys.get(i);
					// The four corners are assumed to register the key
					if (key.distanceSquared(x, y) < proximityThreshold || key.distanceSquared(x + cellWidth - 1, y) < proximityThreshold
							|| key.distanceSquared(x + cellWidth - 1, y + cellHeight - 1) < proximityThreshold
							|| key.distanceSquared(x, y + cellHeight - 1) < proximityThreshold) {
						indices[rm1++] = i;
					}
				}
				int[] cell = new int[rm1];
				System.arraycopy(indices, 0, cell, 0, rm1);
				cells[(y / cellHeight) * GRID_WIDTH + (x / cellWidth)] = cell;
			}
		}
	}

	/**
	 * Resolves an attribute to pixels: absent or of another type gives defValue, a dimension
	 * becomes a pixel offset, and a fraction is taken of baseValue, e.g. 10%p of a 1080-pixel
	 * screen gives 108.
	 */
	static int readDimension(TypedArray a, int attr, int baseValue, int defValue) {
		TypedValue tv = a.peekValue(attr);
		if (tv == null)
			return defValue;
		if (tv.type == TypedValue.TYPE_DIMENSION) {
			return a.getDimensionPixelOffset(attr, defValue);
		} else if (tv.type == TypedValue.TYPE_FRACTION) {
			return Math.round(a.getFraction(attr, baseValue, baseValue, defValue));
		}
		return defValue;
	}

	/**
	 * Single pass over the XML events: x restarts at each Row, and y accumulates each row's height
	 * plus its vertical gap. Any exception is logged and ends parsing, and the rows and keys read
	 * so far are kept.
	 */
	private void parseXml(Context context, XmlResourceParser parser) {
		KeyboardRow currentRow = null;
		KeyboardKey key = null;
		Resources res = context.getResources();
		boolean inKey = false;
		boolean inRow = false;
		int x = 0;
		int y = 0;

		try {
			int event;
			while ((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
				if (event == XmlResourceParser.START_TAG) {
					String tag = parser.getName();
					if ("Row".equals(tag)) {
						inRow = true;
						x = 0;
						currentRow = createRow(res, parser);
						rows.add(currentRow);
					} else if ("Key".equals(tag)) {
						inKey = true;
						key = createKey(context, currentRow, x, y, parser);
						keys.add(key);
						// The key joins the most recently opened row, which fitToWidth later
						// walks.
						currentRow.keys.add(key);
					} else if ("Keyboard".equals(tag)) {
						readKeyboardAttributes(res, parser);
					}
				} else if (event == XmlResourceParser.END_TAG) {
					// An end tag closes the open Key if there is one, otherwise the open Row; the
					// Keyboard end tag matches neither and changes nothing.
					if (inKey) {
						// The key's x already includes its gap, so this moves x to the key's right
						// edge, where the next key's gap begins.
						x += key.gap + key.width;
						if (x > width) {
							width = x;
						}
						inKey = false;
					} else if (inRow) {
						y += currentRow.verticalGap;
						y += currentRow.height;
						inRow = false;
					}
				}
			}
		} catch (Exception e) {
			GlobalLogger.logError(LogListener.LogLevel.erreur, this.getClass().getName(), e, "Parse error");
			e.printStackTrace();
		}
		// Subtracts the keyboard-level vertical gap; e.g. two 50-pixel rows with 10-pixel gaps
		// give y = 120, and a keyboard gap of 10 leaves height 110.
		height = y - verticalGap;
	}

	/**
	 * Width defaults to a tenth of the screen, and fractions are taken of the screen size.
	 * keyHeight falls back to DEFAULT_KEY_SIZE, which replaces the constructor's square default.
	 */
	private void readKeyboardAttributes(Resources res, XmlResourceParser parser) {
		TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.KeyboardLayout);

		keyWidth = readDimension(a, R.styleable.KeyboardLayout_android_keyWidth, screenWidth, screenWidth / GRID_WIDTH);
		keyHeight = readDimension(a, R.styleable.KeyboardLayout_android_keyHeight, screenHeight, DEFAULT_KEY_SIZE);
		horizontalGap = readDimension(a, R.styleable.KeyboardLayout_android_horizontalGap, screenWidth, 0);
		verticalGap = readDimension(a, R.styleable.KeyboardLayout_android_verticalGap, screenHeight, 0);

		// Precompute proximity threshold
		int threshold = (int) (keyWidth * keyAspect);
		proximityThreshold = threshold * threshold;

		// The TypedArray is recycled only after all reads, since it cannot be used once recycled.
		a.recycle();
	}

	/**
	 * Factory hooks called by parseXml, so subclasses can substitute their own key and row types.
	 */
	protected KeyboardKey createKey(Context context, KeyboardRow parent, int x, int y, XmlResourceParser parser) {
		return new KeyboardKey(context, parent, x, y, parser);
	}

	protected KeyboardRow createRow(Resources parserRes,  XmlResourceParser parser) {
		return new KeyboardRow(parserRes, this, parser);
	}

	public int getHeight() {
		return height;
	}

	public List<KeyboardKey> getKeys() {
		return keys;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Returns indices into getKeys for keys near the point, and an empty array for points outside
	 * the layout. The array held by the grid is returned directly, so callers share it.
	 */
	public int[] getKeysAt(int x, int y) {
		if (cells == null)
			buildGrid();
		if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight())
			return new int[0];
		int cellIndex = (y / cellHeight) * GRID_WIDTH + (x / cellWidth);
		// Guards against an index past the 50 cells.
		if (cellIndex < GRID_WIDTH * GRID_HEIGHT) {
			return cells[cellIndex];
		}
		return new int[0];
	}

	public boolean isSticky() {
		return sticky;
	}

	/**
	 * Any row whose key widths plus inner gaps exceed width has all its key widths scaled by one
	 * factor and its keys repositioned from x = 0; rows that fit are left alone. The layout width
	 * becomes width either way. E.g. ten 120-pixel keys without gaps and a target of 1080 scale by
	 * 0.9 to 108 each.
	 */
	public void fitToWidth(int width, int availableHeight) {
		final int rcount = rows.size();
		for (int j = 0; j < rcount; j++) {
			KeyboardRow row = rows.get(j);
			int rw = 0;
			final int kcount = row.keys.size();
			int minimalWidth = 0;
			for (int i = 0; i < kcount; i++) {
				KeyboardKey key = row.keys.get(i);
				// The first key's gap is not counted toward the row's minimal width.
				if (i > 0)
					minimalWidth += key.gap;
				rw += key.width;
			}
			if (minimalWidth + rw > width) {
				float needDecrease = ((float) (width - minimalWidth)) / rw;
				for (int i = 0, x = 0; i < kcount; i++) {
					KeyboardKey key = row.keys.get(i);
					// The compound assignment truncates the scaled float back to an int.
					key.width *= needDecrease;
					key.x = x;
					x += key.width + key.gap;
				}
			}
		}
		this.width = width;
	}

	/**
	 * Geometry, codes, label and drawables for one key; x and y give its top-left corner, which
	 * lies after its leading gap.
	 */
	public static class KeyboardKey {
		private static final int[] checkableCheckedState = { android.R.attr.state_checkable, android.R.attr.state_checked };
		private static final int[] pressedCheckableCheckedState = { android.R.attr.state_pressed, android.R.attr.state_checkable,
				android.R.attr.state_checked };
		private static final int[] checkableState = { android.R.attr.state_checkable };
		private static final int[] pressedCheckableState = { android.R.attr.state_pressed, android.R.attr.state_checkable };
		private static final int[] emptyState = {};
		private static final int[] pressedState = { android.R.attr.state_pressed };

		public int height;
		public int width;
		public int gap;
		private int defaultColor = Color.rgb(0x46, 0x46, 0x46);

		/**
		 * the hint text of the key, can be null.
		 */
		public CharSequence hintText;

		/**
		 * Background drawable for the pressed and normal states.
		 */
		public Drawable background;
		/**
		 * All the key codes (unicode or custom code) that this key could
		 * generate, zero'th being the most important.
		 */
		public int[] codes;

		/**
		 * Label to display
		 */
		public CharSequence label;

		/**
		 * Icon to display
		 */
		public Drawable icon;

		/**
		 * Icon for a popup feedback
		 */
		public Drawable previewIcon;

		/**
		 * Pressed or not
		 */
		public boolean pressed;

		/**
		 * Characters offered by the popup
		 */
		public String popupCharacters = null;
		public int popupResId = 0;
		public boolean repeatable;
		public int repeatCount;
		public int x;
		public int y;
		private KeyboardLayout keyboard;

		private Context context;

		/**
		 * Starts from the parent row's size and gap, with the background built from the default
		 * colour.
		 */
		public KeyboardKey(Context ctx, KeyboardRow parent) {
			this.keyboard = parent.keyboard;
			height = parent.height;
			width = parent.width;
			gap = parent.horizontalGap;
			this.context = ctx;
			buildBackground(defaultColor);
		}

		public KeyboardKey(Context context, KeyboardRow rowParent, int x, int y, XmlResourceParser parser) {
			this(context, rowParent);
			this.x = x;
			this.y = y;
			Resources res = context.getResources();

			TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.KeyboardLayout);
			// Key attributes override the row values, with fractions measured against the screen
			// size.
			width = readDimension(a, R.styleable.KeyboardLayout_android_keyWidth, keyboard.screenWidth, rowParent.width);
			height = readDimension(a, R.styleable.KeyboardLayout_android_keyHeight, keyboard.screenHeight, rowParent.height);
			gap = readDimension(a, R.styleable.KeyboardLayout_android_horizontalGap, keyboard.screenWidth, rowParent.horizontalGap);
			a.recycle();

			a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.KeyboardLayout_Key);
			// Shifts the key right by its own gap, so the gap sits to its left.
			this.x += gap;
			TypedValue codesValue = new TypedValue();
			boolean hasCodes = a.getValue(R.styleable.KeyboardLayout_Key_android_codes, codesValue);
			// Only the first value of the codes attribute is kept, as a single-element array.
			codes = hasCodes ? new int[] { codesValue.data } : null;
			icon = a.getDrawable(R.styleable.KeyboardLayout_Key_android_keyIcon);
			if (icon != null) {
				icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
			}
			previewIcon = null;

			label = a.getText(R.styleable.KeyboardLayout_Key_android_keyLabel);
			hintText = a.getText(R.styleable.KeyboardLayout_Key_keyHint);

			// Without a codes attribute, the label's first character becomes the code, e.g. label
			// "q" gives 113.
			if (codes == null && !TextUtils.isEmpty(label)) {
				codes = new int[] { label.charAt(0) };
			}
			repeatCount = 0;
			repeatable = false;
			a.recycle();

			buildBackground(defaultColor);
		}

		/**
		 * Top-to-bottom gradient with five stops: the two outer stops use the colour shifted by
		 * ColorUtils.adjustBrightness with 40, the middle three use the base colour. Corners are
		 * rounded by 10 pixels.
		 */
		private Drawable createGradient(int baseColor) {
			int d = ColorUtils.adjustBrightness(baseColor, 40);
			GradientDrawable dr = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { d, baseColor, baseColor, baseColor, d });

			dr.setShape(GradientDrawable.RECTANGLE);
			dr.setCornerRadius(10.f);

			return dr;
		}

		private void buildBackground(int baseColor) {
			StateListDrawable background = new StateListDrawable();

			// The pressed look starts from the base colour shifted by adjustBrightness with 60.
			int d = ColorUtils.adjustBrightness(baseColor, 60);
			Drawable d1 = createGradient(d);
			// The pressed entry must come before the empty one, because a StateListDrawable uses
			// the first matching entry and the empty state set matches every state.
			background.addState(pressedState, d1);
			Drawable d2 = createGradient(baseColor);
			background.addState(emptyState, d2);
			this.background = background;
		}

		/**
		 * Returns one of the two state arrays the background was built with, chosen by the pressed
		 * flag.
		 */
		public int[] getCurrentState() {
			return pressed ? pressedState : emptyState;
		}

		/**
		 * Half-open bounds: for x = 10 and width 100, column 109 is inside and column 110 is not.
		 */
		public boolean contains(int clickX, int clickY) {
			return clickX >= x && clickX < x + width && clickY >= y && clickY < y + height;
		}

		public void toggle() {
			pressed = !pressed;
		}

		public void setPressed(boolean p) {
			pressed = p;
		}

		/**
		 * A null colour keeps the current background.
		 */
		public void setBaseColor(Integer color) {
			if (color != null) {
				buildBackground(color);
			}
		}

		public void setPopup(String chars, int resId) {
			popupCharacters = chars;
			popupResId = resId;
		}

		/**
		 * Measured from the key's centre with integer halving; a 100 by 50 key at (0, 0) gives 50²
		 * + 25² = 3125 for the point (0, 0).
		 */
		public int distanceSquared(int x, int y) {
			int dx = this.x + width / 2 - x;
			int dy = this.y + height / 2 - y;
			return dx * dx + dy * dy;
		}
	}

	/**
	 * Values read from a Row tag, each falling back to the keyboard's current default; keys
	 * created in this row start from them.
	 */
	public static class KeyboardRow {
		public int width;
		public int height;
		public int horizontalGap;
		public int verticalGap;
		/**
		 * Filled by parseXml in document order, and walked by fitToWidth.
		 */
		ArrayList<KeyboardKey> keys = new ArrayList<KeyboardKey>();
		private KeyboardLayout keyboard;

		/**
		 * 
		 * @param res
		 * @param keyboard
		 * @param parser
		 */
		public KeyboardRow(Resources res, KeyboardLayout keyboard,  XmlResourceParser parser) {
			this.keyboard = keyboard;

			TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.KeyboardLayout);
			width = readDimension(a, R.styleable.KeyboardLayout_android_keyWidth, keyboard.screenWidth, keyboard.keyWidth);
			height = readDimension(a, R.styleable.KeyboardLayout_android_keyHeight, keyboard.screenHeight, keyboard.keyHeight);
			horizontalGap = readDimension(a, R.styleable.KeyboardLayout_android_horizontalGap, keyboard.screenWidth, keyboard.horizontalGap);
			verticalGap = readDimension(a, R.styleable.KeyboardLayout_android_verticalGap, keyboard.screenHeight, keyboard.verticalGap);
			a.recycle();
		}
	}
}
