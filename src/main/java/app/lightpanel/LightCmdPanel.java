/*
 * Tile that shows one light output as a series of icons. The module name's id selects both the
 * icon set and the output to follow. State notifications swap the icon by numeric state, and
 * automatic-mode notifications switch between a big icon and a small icon titled "auto".
 */
package app.lightpanel;

import android.graphics.Color;

import fr.evvolia.king.R;

import java.util.Map;

import app.shortcut.ModuleShortcut;

class LightCmdPanel extends CmdPanel {

    private int panelType;

    /**
     * Icons indexed by the numeric state reported for this output; the array is empty for unknown
     * types.
     */
    private int[] iconIds;

    public LightCmdPanel(ModuleShortcut shortcut) {
        super(shortcut);

        int type = parseType(shortcut.getModuleName());
        switch (type) {
            case 0:
                iconIds = new int[]{R.drawable.ic_cmd_feux_0, R.drawable.ic_cmd_feux_1, R.drawable.ic_cmd_feux_2};
                break;

            case 1:
                iconIds = new int[]{R.drawable.ic_cmd_light_0, R.drawable.ic_cmd_light_1,
                        R.drawable.ic_cmd_light_2, R.drawable.ic_cmd_light_3};
                break;

            // An unknown or missing id (-1 from parseType) leaves no icons, so state notifications
            // never change the icon set by the base class.
            default:
                iconIds = new int[0];
        }

        if (iconIds.length > 0) {
            setIconRes(iconIds[0]);
        }
        this.panelType = type;
    }

    @Override
    public void handleEvent(String eventname, Map<String, Object> eventData) {
        if (eventname.equals("EVT_CCP_STATE_NOTIFICATION")) {
            int id = (int) eventData.get("EVT_CCP_STATE_NOTIFICATION_PARAM_ID_SORTIE");
            int state = (int) eventData.get("EVT_CCP_STATE_NOTIFICATION_PARAM_STATE");

            if (id == panelType) {
                // States beyond the icon set are ignored. For example, state 3 on the three-icon
                // type 0 leaves both the icon and the title colour unchanged.
                if (state < iconIds.length) {
                    setIconRes(iconIds[state]);

                    if (id == 0) {
                        // Output 0 also colours the title: white for state 0, yellow for any other
                        // state.
                        final int color = state == 0 ? Color.WHITE : Color.YELLOW;
                        setTitleColor(color);
                    }
                }
            }
        } else if (eventname.equals("EVT_CCP_INFO_MODE_AUTOMATIQUE")) {
            int id = (int) eventData.get("EVT_CCP_STATE_NOTIFICATION_PARAM_ID_SORTIE");
            boolean enabled = (boolean) eventData.get("EVT_CCP_INFO_MODE_AUTOMATIQUE_STATE");

            if (id == panelType) {
                String title;
                if (enabled) {
                    setDisplayMode(DisplayMode.TITLE_AND_SMALL_ICON);
                    title = "auto";
                } else {
                    setDisplayMode(DisplayMode.BIG_ICON);
                    title = "";
                }
                setTitle(title);
            }
        }
    }

}
