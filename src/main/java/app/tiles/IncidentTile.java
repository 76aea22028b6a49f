/*
 * Big-icon tile whose picture follows the selected synoptic filter: the constructor uses the row's
 * current filter index, and each filter-change event picks the icon again from the index it
 * carries. The row must be a SynopticShortcut, since both paths cast it.
 */
package app.tiles;

import fr.evvolia.king.R;

import app.shortcut.ShortcutRow;
import app.shortcut.SynopticShortcut;

import java.util.Map;

public class IncidentTile extends ModuleTile
{
    /**
     * Constructeur
     *
     */
    public IncidentTile(ShortcutRow row)
    {
        super(DisplayMode.BIG_ICON, row);

        SynopticShortcut shortcut = (SynopticShortcut) row;
        setIconRes(iconForIncident(shortcut.getCurrentIndex()));
    }

    private int iconForIncident(int index)
    {
        SynopticShortcut.SynopticFilter filter = ((SynopticShortcut) tileData).getFilter(index);
        // Fallback when the filter is null or its type id is outside 1 to 4.
        int resId = R.drawable.ico_incident;

        if (filter != null)
        {
            switch (filter.getTypeId())
            {
                case 1:
                    resId = R.drawable.ic_impluvium1;
                    break;
                case 2:
                    resId = R.drawable.ic_impluvium2;
                    break;
                case 3:
                    resId = R.drawable.ic_affichage_std;
                    break;
                case 4:
                    resId = R.drawable.ic_affichage_std2;
                    break;
            }
        }

        return resId;
    }

    @Override
    public String getTileKey()
    {
        // Shared with KingTile, so TileAdapter delivers this key's events to both tiles.
        return "calculking";
    }

    @Override
    public void handleEvent(String event, Map<String, Object> data)
    {
        if (event.equals("CKA_CHGT_FILTRE_TORLANIA"))
            setIconRes(iconForIncident((Integer) data.get("EVT_CKA_CHGT_FILTRE_TORLANIA_PARAM_ID_FILTRE")));
    }
}
