package app.tiles;

import android.graphics.Color;

import fr.evvolia.king.R;

import app.shortcut.ShortcutRow;

import java.util.Map;

public class LogbookTile extends ModuleTile
{
	/**
	 * Constructeur de la classe
	 */
	public LogbookTile(ShortcutRow row)
	{
		super(DisplayMode.BIG_ICON, row);

		setIconRes(R.drawable.ic_cone_chantier);
	}

	/**
	 * Renvoie l'identifiant du module ("calcultopometre", ...)
	 * 
	 * @return l'identifiant
	 */
	@Override
	public String getTileKey()
	{
		return "calculmaincourante";
	}

	/**
	 * Gère un événement
	 * 
	 * @param event nom de l'événement
	 * @param data paramètres de l'événement
	 */
	@Override
	public void handleEvent(String event, Map<String, Object> data)
	{
		if (event.equalsIgnoreCase("CMAINCOUR_DEBUT_ACTIVITE"))
		{
			// Unboxed directly, so a missing parameter throws. The activity code is shown as a
			// green title.
			int prio = (Integer) data.get("CMAINCOUR_DEBUT_ACTIVITE_PARAM_CODE_ACTIVITE");

			setDisplayMode(DisplayMode.TITLE_AND_SMALL_ICON);
			setTitleWithColor(prio + "", Color.GREEN);
		}
		else if (event.equalsIgnoreCase("CMAINCOUR_FIN_ACTIVITE"))
			setDisplayMode(DisplayMode.BIG_ICON);
	}

}
