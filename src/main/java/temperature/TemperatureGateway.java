/*
 * Relays events from the "gestiontemperature" module to this module's own listeners. New readings
 * are republished as EVT_CTEMP_TEMPERATURE_INFO, and dialogue-state changes are republished under
 * the same name. onStart must run before any event arrives, since module stays null until then.
 */
package temperature;

import app.cache2.Command;
import app.module.Module;

import java.util.Map;

public class TemperatureGateway extends Module {

	private TemperatureModule module;

	public TemperatureGateway() {
	}

	@Override
	public void onEvent(Object source, String event, Map<String, Object> donnees) {
		// An identity check, so events from any other source are ignored.
		if (source==module) {

			if (event.equals("EVT_GTEMP_NEW_DATA")) {
				// Passes the same TemperatureData instance on, so receivers share the object the
				// module built.
				notifyEvent("EVT_CTEMP_TEMPERATURE_INFO",
				"EVT_CTEMP_TEMPERATURE_INFO_VALUES", (TemperatureData)donnees.get("EVT_GTEMP_NEW_DATA_PARAM_DATA"));
			} else if (event.equals("EVT_GTEMP_DIALOGUE_STATE_CHANGE")) {
				notifyEvent("EVT_GTEMP_DIALOGUE_STATE_CHANGE", "EVT_GTEMP_DIALOGUE_STATE_CHANGE_PARAM_STATE", ((Boolean)donnees.get("EVT_GTEMP_DIALOGUE_STATE_CHANGE_PARAM_STATE")).booleanValue());
			}
		}
	}

	@Override
	protected void onTick() {
	}

	@Override
	protected void onCommand(Command command) {

	}

	@Override
	protected void onStop() {
	}

	@Override
	protected boolean onStart() {
		// The module registered as "gestiontemperature" must be a TemperatureModule, or this cast
		// throws.
		module = (TemperatureModule) getModule("gestiontemperature");
		module.addListener(this);
		return true;
	}

}
