package app.tiles;

import android.graphics.Color;

import fr.evvolia.king.R;

import app.shortcut.ShortcutRow;

import java.util.Map;

/**
 * Représente une tuile pour la gestion des appels
 */
public class PhoneTile extends ModuleTile
{
	/**
	 * Parsed once, when the class loads.
	 */
	private static final int missedColor = Color.parseColor("#F7BE45");

	/**
	 * Constructeur
	 * 
	 * @param row the Shortcut associé à la case
	 */
	public PhoneTile(ShortcutRow row)
	{
		super(DisplayMode.BIG_ICON, row);

		setIconRes(R.drawable.ic_phone_missed);
	}

	/**
	 * Renvoie l'identifiant du module ("calcultopometre", ...)
	 * 
	 * @return l'identifiant
	 */
	@Override
	public String getTileKey()
	{
		return "gestion_appel";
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
		if (event.equalsIgnoreCase("GAP_MAJ_APPEL_ABSENCE"))
		{
			// Unboxed directly, so a missing parameter throws NullPointerException.
			int count = (Integer) data.get("GAP_MAJ_APPEL_ABSENCE_PARAM_LIST");
			
			// A positive count is shown as an orange-ish title under a small icon. Zero or less
			// goes back to the big icon, and the old title stays stored.
			if (count > 0)
			{
				setDisplayMode(DisplayMode.TITLE_AND_SMALL_ICON);
				setTitleWithColor(count + "", missedColor);
			}
			else
				setDisplayMode(DisplayMode.BIG_ICON);
		}
	}
}
