/*
 * Maps each shortcut row to the tile that displays it. create switches on the row's numeric type;
 * type 3 goes through createNamedTile, which matches the module id ignoring case, type 6 through
 * createActionTile and type 7 through getLegendIcon. Each helper casts the row to the subclass its
 * type implies.
 */
package app.tiles;

import fr.evvolia.king.R;

import app.shortcut.ActionShortcut;
import app.shortcut.ModuleShortcut;
import app.shortcut.ShortcutRow;
import app.shortcut.SpacerShortcut;
import app.config.AppConfig;
import app.lightpanel.CmdPanel;
import app.logbook.CalculCdbItem;
import app.service.ShiftIconWidget;
import temperature.TemperatureWidget;

/**
 * Fabrique d'icones qui choisit la bonne icône et le bon texte à afficher en fonction des données 
 * du raccourci
 */
public class TileFactory
{
	/**
	 * Méthode statique qui renvoie la tuile
	 * correspondant au raccourci passé en argument
	 * 
	 * @param row raccourci associé à une case du panneau des modules
	 * @return la tuile associée au raccourci, ou null
	 */
	public static ModuleTile create(ShortcutRow row)
	{
		ModuleTile tile;

		switch (row.getType())
		{
			case 0:
			case 5:
			case 8:
			case 9:
				tile = new TitleTile(row);
				break;
			case 1:
				tile = new BigIconTile(row, R.drawable.ic_portail);
				break;
			case 2:
				tile = new BigIconTile(row, R.drawable.ic_alert_msg);
				break;
			case 3:
				tile = createNamedTile(row);
				break;
			case 4:
				tile = new BigIconTile(row, R.drawable.ic_appel_rapide);
				break;
			case 6:
				tile = createActionTile((ActionShortcut)row);
				break;
			case 7:
				// Type 7 rows must be SpacerShortcut; the icon comes from their value.
				tile = new FullIconTile(row, getLegendIcon(row));
				break;
			case 10:
				tile = new IncidentTile(row);
				break;
			// Unknown types yield null, as does a module id refused in createNamedTile.
			default:
				tile = null;
		}

		return tile;
	}

	private static ModuleTile createNamedTile(ShortcutRow row)
	{
		ModuleShortcut shortcut = (ModuleShortcut) row;
		String name = shortcut.getModuleId();

		// Module ids refused by AppConfig get no tile at all, rather than a title tile.
		if (!AppConfig.isAllowedName(name))
			return null;

		if (name.equalsIgnoreCase("dashcam") || name.equalsIgnoreCase("photo"))
			return new VideoTile(row);
		else if (name.equalsIgnoreCase("zennodor"))
			return new TopometerTile(row);
		else if (name.equalsIgnoreCase("cartographie"))
			return new CartoTile(row);
		else if (name.equalsIgnoreCase("maincourante"))
			return new LogbookTile(row);
		else if (name.equalsIgnoreCase("roi"))
			return new KingTile(row);
		else if (name.equalsIgnoreCase("jalnevia"))
			return new PhoneTile(row);
		else if (name.equalsIgnoreCase("cmdpanneau"))
			return CmdPanel.create(shortcut);
		else if (name.equalsIgnoreCase("temperature"))
			return new TemperatureWidget(row);

		if (name.equalsIgnoreCase("zad"))
			return new BigIconTile(row, R.drawable.ic_zad);

		if (name.equalsIgnoreCase("carnetbord"))
			return new CalculCdbItem(shortcut);

		if (name.equalsIgnoreCase("prise_service"))
			return new ShiftIconWidget(shortcut);
		
		// Any allowed id not matched above falls back to a plain title tile showing the row's
		// label.
		return new TitleTile(row);
	}

	private static ModuleTile createActionTile(ActionShortcut row)
	{
		ModuleTile tile;

		// Send-GPS and config-access actions get their own icons; every other action shows the
		// dialpad.
		if (row.getAction().equals(ActionShortcut.ShortcutAction.SendGps))
			tile = new BigIconTile(row, R.drawable.ic_position);
		else if (row.getAction().equals(ActionShortcut.ShortcutAction.ConfigAccess))
			tile = new BigIconTile(row, R.drawable.ic_filter);
		else
			tile = new BigIconTile(row, R.drawable.ic_dialpad);

		return tile;
	}

	private static int getLegendIcon(ShortcutRow row)
	{
		SpacerShortcut sp = (SpacerShortcut) row;

		// Values match case-sensitively, unlike module ids; any other value gives resource id 0,
		// which ModuleTile also uses to clear an icon.
		if (sp.getValue().equals("BAU"))
			return R.drawable.ic_legende_bau;
		else if (sp.getValue().equals("IMPLUVIUM"))
			return R.drawable.ic_legende_impluvium;
		else
			return 0;
	}
}
