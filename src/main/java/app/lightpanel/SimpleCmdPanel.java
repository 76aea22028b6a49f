/*
 * On/off tile for one output. The module name's id picks the icon and the output to follow. Each
 * state notification for that output shows either a yellow "ON" title with a small icon, or the
 * big icon alone when off.
 */
package app.lightpanel;

import android.graphics.Color;

import fr.evvolia.king.R;

import java.util.Map;

import app.shortcut.ModuleShortcut;

/**
 * Panneau de commande simple pour feux de route ou stickers
 */
class SimpleCmdPanel extends CmdPanel {

    private static final int activeColor;

    static {
        activeColor = Color.parseColor("#FFFF00");
    }

    private int panelType;

    public SimpleCmdPanel(ModuleShortcut shortcut) {
        super(shortcut);

        int type = parseType(shortcut.getModuleName());

        int resId;
        // Types 1 and 4 have their own icons. Every other id, including -1 from a missing id,
        // falls back to the default icon.
        switch (type) {
            default:
                resId = R.drawable.ic_cmd_default;
                break;
            case 1:
                resId = R.drawable.ic_cmd_stickers;
                break;
            case 4:
                resId = R.drawable.ic_cmd_feux;
                break;
        }
        setIconRes(resId);
        this.panelType = type;
    }

    @Override
    public void handleEvent(String eventname, Map<String, Object> eventData) {
        if (eventname.equalsIgnoreCase("EVT_CCP_STATE_NOTIFICATION")) {
            int id = (int) eventData.get("EVT_CCP_STATE_NOTIFICATION_PARAM_ID_SORTIE");
            // The state is read as a boolean here, matching the boolean that RbLightController
            // puts in its notifications.
            boolean enabled = (boolean) eventData.get("EVT_CCP_STATE_NOTIFICATION_PARAM_STATE");

            if (id == panelType) {
                if (enabled) {
                    setDisplayMode(DisplayMode.TITLE_AND_SMALL_ICON);
                    setTitleWithColor("ON", activeColor);
                } else {
                    setDisplayMode(DisplayMode.BIG_ICON);
                }
            }
        }
    }

}
