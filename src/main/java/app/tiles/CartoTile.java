package app.tiles;

import fr.evvolia.king.R;

import app.shortcut.ShortcutRow;

import java.util.Map;

/**
 * Big-icon tile for "cartographie". It ignores every event, but events sent to its key still
 * trigger a redraw.
 */
public class CartoTile extends ModuleTile
{

	/**
	 * Constructeur de la classe
	 */
	public CartoTile(ShortcutRow row)
	{
		super(ModuleTile.DisplayMode.BIG_ICON, row);

		setIconRes(R.drawable.ic_carto);
	}

	/**
	 * Renvoie l'identifiant du module ("calcultopometre", ...)
	 * 
	 * @return l'identifiant
	 */
	@Override
	public String getTileKey()
	{
		return "calculcarto";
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
		
	}

}
