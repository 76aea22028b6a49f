/*
 * Parses a font-family XML resource into one of two FontEntry kinds: a ProviderFontEntry when the
 * root carries a provider authority, package and query, or otherwise a FontFileFamily listing its
 * font children. parseFontResource finds the root start tag, and parseFontFamily reads the family
 * attributes. It then either skips all children or hands each font tag to parseFont, while skip
 * consumes any subtree that is not used. readCertificates turns the provider certificate array
 * resource into lists of Base64-decoded byte arrays. Each TypedArray is recycled once its values
 * are read.
 */
package res.xml;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.util.Xml;

import android.support.v4.provider.FontRequest;

import fr.evvolia.king.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FontResourceParser
{


	/**
	 * Local font-file form of a family; it is built only when at least one font child was found.
	 */
	public final static class FontFileFamily implements FontEntry
	{
		private final FontFile[] fonts;

		public FontFileFamily(final FontFile[] fonts) {
			this.fonts = fonts;
		}

		public FontFile[] getFonts()
		{
			return fonts;
		}
	}

	/**
	 * Downloadable form of a family: the FontRequest plus the fetch strategy and timeout read from
	 * the root tag.
	 */
	public final static class ProviderFontEntry implements FontEntry
	{
		private final FontRequest request;
		private final int fetchStrategy;
		private final int timeoutMs;

		public ProviderFontEntry(FontRequest request,
				int fetchStrategy, int timeoutMs)
		{
			this.request = request;
			this.fetchStrategy = fetchStrategy;
			this.timeoutMs = timeoutMs;
		}

		public int getFetchStrategy() {
			return fetchStrategy;
		}

		public FontRequest getRequest() {
			return request;
		}

		public int getTimeoutMs() {
			return timeoutMs;
		}
	}

	public static FontEntry parseFontResource(XmlPullParser parser, Resources resources)
			throws XmlPullParserException, IOException
	{
		int type;
		while ((type = parser.next()) != XmlPullParser.START_TAG
				&& type != XmlPullParser.END_DOCUMENT)
		{
			// Empty loop
		}
		if (type != XmlPullParser.START_TAG)
		{
			throw new XmlPullParserException("No start tag found");
		}

		return parseFontFamilyTag(parser, resources);
	}

	/**
	 * Accepts either a single string array of Base64 certificates, giving a list with one entry,
	 * or an array of references to such arrays, giving one entry per non-zero reference; an id of
	 * 0 or an empty array gives an empty list.
	 */
	public static List<List<byte[]>> readCertificates(Resources resources, int certsId)
	{
		if (certsId == 0) {
			return Collections.emptyList();
		}
		final TypedArray typedArray = resources.obtainTypedArray(certsId);
		try
		{
			if (typedArray.length() == 0) {
				return Collections.emptyList();
			}

			final List<List<byte[]>> certList = new ArrayList<>();

			// The type of the first element decides the form for the whole array.
			if (getAttributeType(typedArray, 0) == TypedValue.TYPE_REFERENCE)
			{
				for (int i = 0; i < typedArray.length(); i++) {
					final int certId = typedArray.getResourceId(i, 0);
					if (certId != 0) {
						certList.add(decodeCertificates(resources.getStringArray(certId)));
					}
				}
			} else
			{
				certList.add(decodeCertificates(resources.getStringArray(certsId)));
			}
			return certList;

		} finally
		{
			// Runs on every return path, including the early return for an empty array.
			typedArray.recycle();
		}
	}

	/**
	 * getType exists only from Lollipop on, so older releases read the full TypedValue to get the
	 * same type field.
	 */
	private static int getAttributeType(TypedArray typedArray, int index)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return typedArray.getType(index);
		}
		final TypedValue value = new TypedValue();
		typedArray.getValue(index, value);
		return value.type;
	}

	private static FontEntry parseFontFamilyTag(XmlPullParser parser, Resources resources)
			throws XmlPullParserException, IOException
	{
		// Throws XmlPullParserException unless the current event is a font-family start tag.
		parser.require(XmlPullParser.START_TAG, null, "font-family");
		final String tag = parser.getName();
		if (tag.equals("font-family"))
		{
			return parseFontFamily(parser, resources);
		}
		skip(parser);
		return null;
	}

	private static FontEntry parseFontFamily(XmlPullParser parser, Resources resources)
			throws XmlPullParserException, IOException
	{
		AttributeSet attrs = Xml.asAttributeSet(parser);
		TypedArray array = resources.obtainAttributes(attrs, R.styleable.FontFamily);

		String authority = array.getString(R.styleable.FontFamily_fontProviderAuthority);
		String providerPackage = array.getString(R.styleable.FontFamily_fontProviderPackage);
		String query = array.getString(R.styleable.FontFamily_fontProviderQuery);
		int certsId = array.getResourceId(R.styleable.FontFamily_fontProviderCerts, 0);
		// The fetch strategy defaults to 1 and the timeout to 500 ms when these attributes are
		// absent.
		int strategy = array.getInteger(R.styleable.FontFamily_fontProviderFetchStrategy, 1);
		int timeoutMs = array.getInteger(R.styleable.FontFamily_fontProviderFetchTimeout, 500);

		array.recycle();
		// All three provider attributes must be present; with any one missing, the tag is treated
		// as a list of font files.
		if (authority != null && providerPackage != null && query != null)
		{
			// Font children are ignored in provider mode; the loop stops at the family's end tag.
			while (parser.next() != XmlPullParser.END_TAG)
			{
				skip(parser);
			}

			final List<List<byte[]>> certs = readCertificates(resources, certsId);

			return new ProviderFontEntry(new FontRequest(
					authority, providerPackage, query, certs), strategy, timeoutMs);
		}

		final List<FontFile> filesEntries = new ArrayList<>();
		while (parser.next() != XmlPullParser.END_TAG)
		{

			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}

			final String tag = parser.getName();
			if (tag.equals("font"))
			{
				final FontFile fontFile = parseFont(parser, resources);
				filesEntries.add(fontFile);
			}
			else
			{
				skip(parser);
			}
		}

		// A family with no font children yields null rather than an empty family.
		if (filesEntries.isEmpty())
		{
			return null;
		}

		return new FontFileFamily(filesEntries.toArray(new FontFile[filesEntries.size()]));
	}

	private static FontFile parseFont(XmlPullParser parser, Resources resources) throws XmlPullParserException, IOException
	{
		TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.FontFamilyFont);

		// For each attribute the app-namespace form wins when present, otherwise the android form
		// is read; the weight defaults to 400, and italic is set only when the style value is 1.
		int weight = array.getInt(array.hasValue(R.styleable.FontFamilyFont_fontWeight)? R.styleable.FontFamilyFont_fontWeight: R.styleable.FontFamilyFont_android_fontWeight, 400);
		boolean italic = 1 == array.getInt(array.hasValue(R.styleable.FontFamilyFont_fontStyle)? R.styleable.FontFamilyFont_fontStyle: R.styleable.FontFamilyFont_android_fontStyle, 0);
		int ttcIndex = array.getInt(array.hasValue(R.styleable.FontFamilyFont_ttcIndex)? R.styleable.FontFamilyFont_ttcIndex: R.styleable.FontFamilyFont_android_ttcIndex, 0);
		String variationSettings = array.getString(array.hasValue(R.styleable.FontFamilyFont_fontVariationSettings)? R.styleable.FontFamilyFont_fontVariationSettings: R.styleable.FontFamilyFont_android_fontVariationSettings);
		// The same font attribute gives both the resource id and its string form, which becomes
		// the file name.
		int resourceId = array.getResourceId(array.hasValue(R.styleable.FontFamilyFont_font)? R.styleable.FontFamilyFont_font: R.styleable.FontFamilyFont_android_font, 0);
		String filename = array.getString(array.hasValue(R.styleable.FontFamilyFont_font)? R.styleable.FontFamilyFont_font: R.styleable.FontFamilyFont_android_font);
		array.recycle();

		// Consumes everything up to the font tag's end tag, so the caller's loop resumes at the
		// next sibling.
		while (parser.next() != XmlPullParser.END_TAG)
		{
			skip(parser);
		}
		return new FontFile(filename, weight, italic, variationSettings, ttcIndex, resourceId);
	}


	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// Expects the parser on a start tag; depth counts open tags, and the method returns right
		// after the matching end tag, so nested children are consumed whole.
		int depth = 1;
		while (depth > 0) {
			switch (parser.next())
			{
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	private static List<byte[]> decodeCertificates(String[] strings)
	{
		final List<byte[]> result = new ArrayList<>();
		for (String certString: strings)
		{
			// Base64.DEFAULT decoding throws IllegalArgumentException on malformed input.
			result.add(Base64.decode(certString, Base64.DEFAULT));
		}
		return result;
	}

	public final static class FontFile
	{
		private final String fileName;
		private int weight;
		private boolean italic;
		/**
		 * Holds the font variation settings string, not a style flag.
		 */
		private String style;
		private int ttcIndex;
		private int resourceId;

		public FontFile(String fileName, int weight,
				boolean isItalic, String style, int ttcIndex, int resourceId) {
			this.fileName = fileName;
			this.weight = weight;
			this.italic = isItalic;
			this.style = style;
			this.ttcIndex = ttcIndex;
			this.resourceId = resourceId;
		}

		public String getFileName()
		{
			return fileName;
		}

		public int getResourceId()
		{
			return resourceId;
		}

		public int getTtcIndex()
		{
			return ttcIndex;
		}

		public String getStyle()
		{
			return style;
		}

		public int getWeight()
		{
			return weight;
		}

		public boolean isItalic()
		{
			return italic;
		}
	}

	/**
	 * Marker type with no methods, implemented by FontFileFamily and ProviderFontEntry.
	 */
	public interface FontEntry
	{
	}
}
