/*
 * Builds a ColorStateList from an XML pull parser. parseColorStateList skips to the first start
 * tag, parseSelector requires that tag to be a selector, and parseItems reads its direct item
 * children into parallel color and state-spec arrays. Each item's color and alpha are resolved
 * against the theme when one is given, and every other attribute becomes a state requirement.
 * Items keep their document order, which is the order ColorStateList tests them in.
 */
package res.xml;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import fr.evvolia.king.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ColorStateLists
{
	public static ColorStateList parseColorStateList(Resources r, XmlPullParser parser, Resources.Theme theme)
			throws XmlPullParserException, IOException
	{

		AttributeSet attrs = Xml.asAttributeSet(parser);

		int type;
		// Advances past anything before the root element, so the parser must be positioned at or
		// before that element when this is called.
		while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT)
		{
			// Empty loop
		}
		// Reached when the document ends before any start tag.
		if (type != XmlPullParser.START_TAG)
		{
			throw new XmlPullParserException("No start tag found");
		}

		return parseSelector(r, parser, attrs, theme);
	}

	public static ColorStateList parseSelector(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
			throws XmlPullParserException, IOException
	{

		ColorStateList colorStateList;

		final String name = parser.getName();

		if (!name.equals("selector"))
		{
			throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
		}

		colorStateList = parseItems(r, parser, attrs, theme);

		return colorStateList;
	}

	private static ColorStateList parseItems(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
			throws XmlPullParserException, IOException
	{

		// Only tags one level below the selector are read; the loop ends on the selector's own end
		// tag, whose depth is below innerDepth, or at the end of the document.
		final int innerDepth = parser.getDepth() + 1;
		int depth;
		int type;

		int listAllocated = 20;
		int listSize = 0;
		int[] colorList = new int[listAllocated];
		int[][] stateSpecList = new int[listAllocated][];

		while ((type = parser.next()) != XmlPullParser.END_DOCUMENT && ((depth = parser.getDepth()) >= innerDepth || type != XmlPullParser.END_TAG))
		{

			// Non-item tags and anything nested inside an item are skipped without error.
			if (type != XmlPullParser.START_TAG || depth > innerDepth || !parser.getName().equals("item"))
			{
				continue;
			}

			// An item with no color attribute falls back to magenta.
			int color = Color.MAGENTA;
			float alphaMod = 1.0f;

			final TypedArray a = ColorStateLists.obtainAttributes(r, theme, attrs, R.styleable.ColorStateListItem);
			color = a.getColor(R.styleable.ColorStateListItem_android_color, color);

			// Extract alpha modulation value if available
			if (a.hasValue(R.styleable.ColorStateListItem_alpha))
			{
				// The app's own alpha attribute takes precedence over android:alpha when both are
				// set.
				alphaMod = a.getFloat(R.styleable.ColorStateListItem_alpha, alphaMod);
			}
			else if (a.hasValue(R.styleable.ColorStateListItem_android_alpha))
			{
				alphaMod = a.getFloat(R.styleable.ColorStateListItem_android_alpha, alphaMod);
			}
			a.recycle();

			// Parse all unrecognized attributes as state specifiers.
			int j = 0;
			final int numAttrs = attrs.getAttributeCount();
			int[] stateSpec = new int[numAttrs];
			for (int i = 0; i < numAttrs; i++)
			{
				final int stateResId = attrs.getAttributeNameResource(i);
				if (stateResId != android.R.attr.color && stateResId != android.R.attr.alpha && stateResId != R.attr.alpha)
				{
					// A true attribute adds its resource id and a false one its negated id, so
					// state_pressed="false" requires the view not to be pressed.
					stateSpec[j++] = attrs.getAttributeBooleanValue(i, false) ? stateResId : -stateResId;
				}
			}
			// Drops the unused tail of slots left by the color and alpha attributes that were
			// skipped.
			stateSpec = StateSet.trimStateSet(stateSpec, j);

			// Apply alpha modulation.
			color = modulateColor(color, alphaMod);

			if (listSize != 0)
			{
				int length = stateSpec.length;
			}

			// The arrays returned by the helper are kept in place of the old ones, and listSize
			// counts the filled slots.
			colorList = MessageHandler.appendInt(colorList, listSize, color);
			stateSpecList = MessageHandler.appendArray(stateSpecList, listSize, stateSpec);
			listSize++;

		}

		// Copies only the filled slots, so an empty selector yields a ColorStateList with no
		// entries.
		final int[] colors = new int[listSize];
		final int[][] stateSpecs = new int[listSize][];
		System.arraycopy(colorList, 0, colors, 0, listSize);
		System.arraycopy(stateSpecList, 0, stateSpecs, 0, listSize);

		return new ColorStateList(stateSpecs, colors);
	}

	/**
	 * Modulates the alpha of a color.
	 */
	private static int modulateColor(int color, float alphaMod)
	{
		// Scales the existing alpha and keeps the RGB bits: alpha 128 with alphaMod 0.5 rounds to
		// 64, so 0x80FF0000 becomes 0x40FF0000.
		int colorAlpha = Math.round(Color.alpha(color) * alphaMod);
		return (color & 0xFFFFFF) | (colorAlpha << 24);
	}

	private static TypedArray obtainAttributes(Resources res, Resources.Theme theme, AttributeSet set, int[] attrs)
	{
		// Without a theme, theme attribute references in the item cannot be resolved, so a plain
		// resource lookup is used.
		if (theme == null)
		{
			return res.obtainAttributes(set, attrs);
		}
		else
		{
			return theme.obtainStyledAttributes(set, attrs, 0, 0);
		}
	}

}
