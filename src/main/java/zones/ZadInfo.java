/*
 * Immutable value holding a zone's title and content strings and its background and text colour
 * ints. equals and hashCode both use all four fields and compare the strings in a null-tolerant
 * way, so two instances built from the same data are interchangeable as set members or map keys.
 */
package zones;

import java.util.Objects;

/**
 * One zone shown on the ZAD screen: its type description as title, its name as content, and the
 * colours of its type.
 */
public class ZadInfo
{
	private final String title;
	private final String content;
	private final int backgroundColor;
	private final int textColor;

	public ZadInfo(String title, String content, int backgroundColor, int textColor)
	{
		this.title = title;
		this.content = content;
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
	}

	public String getTitle()
	{
		return title;
	}

	public String getContent()
	{
		return content;
	}

	public int getBackgroundColor()
	{
		return backgroundColor;
	}

	public int getTextColor()
	{
		return textColor;
	}

	@Override
	public boolean equals(Object o)
	{
		// instanceof also returns false for null, so equals(null) is false without a separate
		// check.
		if (!(o instanceof ZadInfo))
		{
			return false;
		}
		ZadInfo other = (ZadInfo) o;
		return backgroundColor == other.backgroundColor && textColor == other.textColor
				&& Objects.equals(title, other.title) && Objects.equals(content, other.content);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(title, content, backgroundColor, textColor);
	}
}
