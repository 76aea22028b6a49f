/*
 * Big-icon tile that switches between two configured icons on display-change events. The
 * constructor parses key-value pairs from the module name into the two icon choices, then starts
 * on the impluvium icon. On a display-change event, a type equal to
 * TorlaniaAutoController.scrollModeCount selects the standard icon and any other type the
 * impluvium one; the second standard icon is shown full size.
 */
package app.tiles;

import fr.evvolia.king.R;

import java.util.HashMap;
import java.util.Map;

import app.shortcut.ModuleShortcut;
import app.shortcut.ShortcutRow;
import app.torlania.TorlaniaAutoController;
import app.text.CommonUtils;

/**
 * Icône roi
 */
public class KingTile  extends ModuleTile
{
	private int impluviumIcon = R.drawable.ic_impluvium1;

	private int standardIcon = R.drawable.ic_affichage_std;

	/**
	 * Constructeur de la classe
	 * 
	 * @param row
	 */
	public KingTile(ShortcutRow row)
	{
		super(DisplayMode.BIG_ICON, row);

		ModuleShortcut shortcut = (ModuleShortcut) row;
		loadConfig(shortcut.getModuleName());

		setIconRes(impluviumIcon);
	}

	private void loadConfig(String dataStr)
	{
		Map<String, String> data = new HashMap<>();
		CommonUtils.parseKeyValues(dataStr, data);

		// parseIntOrDefault is given 1 as the default; any value other than 1 or 2 keeps the
		// field's initial icon.
		switch (CommonUtils.parseIntOrDefault(data.get("ic_impluvium"), 1))
		{
        case 1:
            impluviumIcon = R.drawable.ic_impluvium1;
            break;
        case 2:
        	impluviumIcon = R.drawable.ic_impluvium2;
            break;
        }
		
		switch (CommonUtils.parseIntOrDefault(data.get("ic_std"), 1))
		{
			case 1:
				standardIcon = R.drawable.ic_affichage_std;
				break;
			case 2:
				standardIcon = R.drawable.ic_affichage_std2;
				break;
		}
	}

	/**
	 * Renvoie l'identifiant du module ("calcultopometre", ...)
	 * 
	 * @return l'identifiant
	 */
	@Override
	public String getTileKey()
	{
		return "calculking";
	}

	/**
	 * Gère un événement
	 * 
	 * @param key nom de l'événement
	 * @param data paramètres de l'événement
	 */
	@Override
	public void handleEvent(String key, Map<String, Object> data)
	{
		if (key.equalsIgnoreCase("CKA_CHGT_AFFICHAGE"))
		{
			int type = (Integer) data.get("CKA_CHGT_AFFICHAGE_PARAM_TYPE");
	        int icon;
	        
	        if (type == TorlaniaAutoController.scrollModeCount)
	        	icon = standardIcon;
	        else
	        	icon = impluviumIcon;

	        // Only ic_affichage_std2 goes FULL_ICON; every other icon returns to BIG_ICON, so an
	        // earlier full-size switch is undone.
	        setDisplayMode(icon == R.drawable.ic_affichage_std2 ? DisplayMode.FULL_ICON : DisplayMode.BIG_ICON);
	        setIconRes(icon);
		}
	}
}
