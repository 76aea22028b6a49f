/*
 * Shows the row's label as text only; its null key means it never receives events.
 */
package app.tiles;

import app.shortcut.ShortcutRow;

import java.util.Map;

public class TitleTile extends ModuleTile
{
	/**
	 * Constructeur de la classe
	 */
	public TitleTile(ShortcutRow row)
	{
		super(DisplayMode.TITLE_ONLY, row);
		setTitle(tileData.getLabel());
	}

	@Override
	public String getTileKey()
	{
		return null;
	}

	@Override
	public void handleEvent(String event, Map<String, Object> data)
	{
		
	}

}
