/*
 * Shows a caller-supplied icon in BIG_ICON mode and reacts to no events.
 */
package app.tiles;

import app.shortcut.ShortcutRow;

import java.util.Map;

public class BigIconTile extends ModuleTile
{

	/**
	 * Constructeur de la classe
	 */
	public BigIconTile(ShortcutRow row, int icon)
	{
		super(ModuleTile.DisplayMode.BIG_ICON, row);

		setIconRes(icon);
	}

	@Override
	public String getTileKey()
	{
		// Null key: TileAdapter.dispatchEvent never matches it.
		return null;
	}

	@Override
	public void handleEvent(String event, Map<String, Object> data)
	{
		
	}

}
