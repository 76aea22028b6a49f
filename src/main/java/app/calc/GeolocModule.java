/*
 * Forwards activity codes to the module registered as gestiongeoloc once started; its event, tick,
 * command and stop hooks do nothing.
 */
package app.calc;

import app.cache2.Command;
import app.module.Module;
import java.util.Map;

public class GeolocModule extends Module {

	private GeolocReporter geolocModule;

	@Override
	public void onEvent(Object emitterUnit, String eventName, Map<String, Object> eventData) {
	}

	@Override
	protected void onStop() {
	}

	@Override
	protected boolean onStart() {
		geolocModule = (GeolocReporter) getModule("gestiongeoloc");

		return true;
	}

	@Override
	protected void onTick() {
	}

	@Override
	protected void onCommand(Command command) {
	}

	/**
	 * Calling this before onStart throws NullPointerException, because the reporter is fetched
	 * there.
	 */
	public void setGeolocMode(int code) {
		geolocModule.sendActivityCode(code);
	}

}
