package app.tiles;

import fr.evvolia.king.R;

import app.shortcut.ShortcutRow;

import java.util.Map;

/**
 * Big camera icon for "dashcam" and "photo". Events sent to its key are ignored but still trigger
 * a redraw.
 */
public class VideoTile extends ModuleTile
{

	/**
	 * Constructeur de la classe
	 */
	public VideoTile(ShortcutRow row)
	{
		super(ModuleTile.DisplayMode.BIG_ICON, row);

		setIconRes(R.drawable.ic_camera);
	}

	/**
	 * Renvoie l'identifiant du module ("calcultopometre", ...)
	 * 
	 * @return l'identifiant
	 */
	@Override
	public String getTileKey()
	{
		return "calculvideo";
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
