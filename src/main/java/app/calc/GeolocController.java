/*
 * Enables the "gestiongeoloc" module each time that module emits "CALCUL_INIT"; onStart looks it
 * up, listens to it and registers as its client.
 */
package app.calc;

import app.cache2.Command;
import app.module.Module;
import java.util.Map;

public class GeolocController extends Module {
	private GeolocReporter geoloc;

	@Override
	public void onEvent(Object s, String eventType, Map<String, Object> params) {
		if (s==geoloc && eventType.equals("CALCUL_INIT")) {
			geoloc.setEnabled(true);
		}
	}

	@Override
	protected void onTick() {
	}

	@Override
	protected void onCommand(Command m) {
	}

	@Override
	protected void onStop() {
	}

	@Override
	protected boolean onStart() {
		logCode = 12;
		geoloc = (GeolocReporter) getModule("gestiongeoloc");
		geoloc.addListener(this);
		geoloc.registerClient(this);
		return true;
	}
}
