/*
 * A big-icon module tile with a fixed icon and the key "calculcdb"; it ignores every event passed
 * to it.
 */
package app.logbook;

import app.shortcut.ShortcutRow;
import app.tiles.ModuleTile;

import fr.evvolia.king.R;

import java.util.Map;

public class CalculCdbItem extends ModuleTile {
    public CalculCdbItem(ShortcutRow insetProvider) {
        super(DisplayMode.BIG_ICON, insetProvider);
        setIconRes(R.drawable.ic_regpat_registre);
    }

    @Override
    public String getTileKey() {
        // Fixed string key that identifies this tile.
        return "calculcdb";
    }

    @Override
    public void handleEvent(String key, Map<String, Object> param) {

    }
}
