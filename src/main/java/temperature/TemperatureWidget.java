/*
 * Shows one of the four temperature readings as a tile, choosing which one from the "type" value
 * in its module name. Data events set the title to the rounded value in the colour picked by the
 * thresholds. A dialogue-lost event puts back the "..." placeholder.
 */
package temperature;

import android.graphics.Color;

import app.shortcut.ModuleShortcut;
import app.shortcut.ShortcutRow;
import app.text.CommonUtils;

import app.tiles.ModuleTile;

import fr.evvolia.king.R;

import java.util.HashMap;
import java.util.Map;

import dalvitec.VAct_Temperature;

public class TemperatureWidget extends ModuleTile {

	private String type;
	private static final int yellowColor = Color.parseColor("#FFFF00");


	public TemperatureWidget(ShortcutRow shortcut) {
		super(DisplayMode.BIG_ICON, shortcut);
		// This local value selects the icon; the field is set from it further down, and an unknown
		// type leaves the icon id at 0.
		String type=parseType(((ModuleShortcut)shortcut).getModuleName());
		int icondId=0;
		switch (type) {
		case "sol":
			icondId=R.drawable.temp_chaussee;
			break;
		case "air":
			icondId=R.drawable.temp_air;
			break;
		case "humidite":
			icondId=R.drawable.temp_humidite;
			break;
		case "pointRosee":
			icondId=R.drawable.temp_point_rosee;
			break;
		}

		this.setIconRes(icondId);
		this.type=type;
		this.setDisplayMode(DisplayMode.TITLE_AND_SMALL_ICON);
		this.setTitleWithColor("...",VAct_Temperature.NO_COLOR);
	}

	/**
	 * Returns the value under the key "type" that CommonUtils.parseKeyValues extracts from the
	 * module name, or null if there is none.
	 */
	public static String parseType(String moduleName) {
		Map<String, String> temperature_params = new HashMap<String, String>();
		CommonUtils.parseKeyValues(moduleName,
				temperature_params);
		return temperature_params.get("type");
	}

	@Override
	public String getTileKey() {
		return "calcultemperature";
	}

	@Override
	public void handleEvent(String event, Map<String, Object> donnees) {
		if (event.equals("EVT_CTEMP_TEMPERATURE_INFO")) {
			TemperatureData data = (TemperatureData) donnees.get("EVT_CTEMP_TEMPERATURE_INFO_VALUES");
			String valText = "";
			int color=VAct_Temperature.NO_COLOR;

			switch (type) {
			case "sol":
				// "%01.0f" rounds to a whole number, so 21.6 is shown as "22 °C"; humidity uses a
				// "%" suffix instead.
				valText = String.format("%01.0f",  data.getValue(TemperatureData.TEMP_SOL))+" °C";
				// getRawValue returns the threshold colour, not the measurement.
				color = data.getRawValue(TemperatureData.TEMP_SOL);
				break;
			case "air":
				valText = String.format("%01.0f",  data.getValue(TemperatureData.TEMP_AIR))+" °C";
				color = data.getRawValue(TemperatureData.TEMP_AIR);
				break;
			case "humidite":
				valText = String.format("%01.0f",  data.getValue(TemperatureData.TEMP_HUM_AIR))+" %";
				color = data.getRawValue(TemperatureData.TEMP_HUM_AIR);
				break;
			case "pointRosee":
				valText = String.format("%01.0f",  data.getValue(TemperatureData.TEMP_PTROSEE))+" °C";
				color = data.getRawValue(TemperatureData.TEMP_PTROSEE);
				break;
			}
			setTitleWithColor(valText, color);
		} else if (event.equals("EVT_GTEMP_DIALOGUE_STATE_CHANGE")) {
			// A true state keeps the current title until the next data event replaces it.
			if (!(Boolean)donnees.get("EVT_GTEMP_DIALOGUE_STATE_CHANGE_PARAM_STATE")) {
				setTitleWithColor("...",VAct_Temperature.NO_COLOR);
			}
		}

	}


}
