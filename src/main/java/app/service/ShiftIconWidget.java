/*
 * Shows the service state as a big icon tile and switches between the on and off drawables when
 * the service module posts a state notification.
 */
package app.service;

import app.shortcut.ModuleShortcut;
import app.tiles.ModuleTile;
import fr.evvolia.king.R;

import java.util.Map;

public class ShiftIconWidget extends ModuleTile {

    private int offIconRes = R.drawable.ic_prise_service_off;
    private int currentState = -1;

    public ShiftIconWidget(ModuleShortcut moda) {
    	super(DisplayMode.BIG_ICON, moda);
        updateIcon(0);
    }

    /**
     * Only states 1 and 0 change the icon; any other value is recorded, and the icon already shown
     * stays.
     */
    private void updateIcon(int state) {
    	this.currentState = state;
        int resId;
        switch (state) {
            case 1: resId = R.drawable.ic_prise_service_on; break;
            case 0: resId = offIconRes; break;
            default: return;
        }
        setIconRes(resId);
    }

	@Override
	public String getTileKey() {
		return "gestionpriseservice";
	}

	@Override
    public void handleEvent(String action, Map<String, Object> parameters) {
        if (action.equals("EVT_GPS_STATE_NOTIFICATION")) {
            updateIcon((Integer)parameters.get("EVT_GPS_STATE_NOTIFICATION_PARAM_STATE"));
        }
    }
}
