package app.tiles;

import fr.evvolia.king.R;

import app.shortcut.ShortcutRow;

import java.util.Map;

/**
 * La classe TopometerTile définit le comportement de la tuile du topomètre
 */
public class TopometerTile extends ModuleTile
{
	/**
	 * Constructeur de la classe
	 */
	public TopometerTile(ShortcutRow row)
	{
		super(DisplayMode.BIG_ICON, row);

		setIconRes(R.drawable.ic_zennodor_distance);
	}

	/**
	 * Renvoie l'identifiant du module ("calcultopometre", ...)
	 * 
	 * @return l'identifiant
	 */
	@Override
	public String getTileKey()
	{
		return "calcultopometre";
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
		if (event.equalsIgnoreCase("EVT_CAL_TOPO_DECOMPTE_MAJ"))
		{
			// A null count throws in toString, and a null color throws when unboxed for
			// setTitleWithColor.
			Integer decompte = (Integer) data.get("DECOMPTE_MAJ_VALUE");
			Integer color = (Integer) data.get("DECOMPTE_MAJ_COLOR");

			// The count is shown as a title in the color sent with the event, under a small icon.
			setDisplayMode(DisplayMode.TITLE_AND_SMALL_ICON);
			setTitleWithColor(decompte.toString(), color);
		}
		else if (event.equalsIgnoreCase("EVT_CAL_TOPO_DECOMPTE_STOP"))
			setDisplayMode(DisplayMode.BIG_ICON);
	}
}
