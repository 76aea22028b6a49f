/*
 * Base for the command-panel tiles. It picks a concrete tile from the stored panel type and reads
 * a numeric "id" from the module name, which each subclass uses to choose its icons and the output
 * it follows.
 */
package app.lightpanel;

import java.util.HashMap;
import java.util.Map;

import app.config3.ConfigStore;
import app.shortcut.ModuleShortcut;
import app.shortcut.ShortcutRow;
import app.tiles.ModuleTile;
import app.text.CommonUtils;

/**
 * Infobulle de commande du panneau de signalisation.
 */
public abstract class CmdPanel extends ModuleTile {

    public CmdPanel(ShortcutRow shortcutRow) {
        super(DisplayMode.BIG_ICON, shortcutRow);
    }

    public static int parseType(String moduleName) {

        // The module name is parsed as key/value pairs, and -1 is passed as the fallback for a
        // missing or unreadable id.
        Map<String, String> params = new HashMap<>();
        CommonUtils.parseKeyValues(moduleName, params);
        return CommonUtils.parseIntOrDefault(params.get("id"), -1);
    }

    public static CmdPanel create(ModuleShortcut shortcutRow) {
        // A stored type of 1 gives the multi-state light tile. Any other value, including the
        // default 0, gives the simple on/off tile.
        if (ConfigStore.getStoredInt("cmd_panneau_type", 0) == 1) {
            return new LightCmdPanel(shortcutRow);
        }
        return new SimpleCmdPanel(shortcutRow);
    }

    @Override
    public String getTileKey() {
        return "calculcmdpanneau";
    }

}
