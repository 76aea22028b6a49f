/*
 * Shows a caller-supplied icon in FULL_ICON mode, edge to edge without padding; its null key means
 * it never receives events.
 */
package app.tiles;

import app.shortcut.ShortcutRow;

import java.util.Map;

public class FullIconTile extends ModuleTile
{
	/**
	 * Constructeur de la classe
	 */
	public FullIconTile(ShortcutRow row, int icon)
	{
		super(ModuleTile.DisplayMode.FULL_ICON, row);

		setIconRes(icon);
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
