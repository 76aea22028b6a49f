package app.calc;

import app.cache2.Command;
import app.module.Module;
import java.util.Map;

public class GeolocController extends Module {
	private GeolocManager geoloc;

	@Override
	public void onEvent(Object s, String eventType, Map<String, Object> params) {
		// Enables geolocation each time the managed component reports CALCUL_INIT; events from
		// other emitters are ignored.
		if (s==geoloc && eventType.equals("CALCUL_INIT")) {
			geoloc.setEnabled(true);
		}
	}

	@Override
	protected void onPoll() {
	}

	@Override
	protected void onMessage(Command m) {
	}

	@Override
	protected void onStop() {
	}

	@Override
	protected boolean onStart() {
		moduleId = 12;
		geoloc = (GeolocManager) getComponent("gestiongeoloc");
		geoloc.addListener(this);
		geoloc.addDependent(this);
		return true;
	}
}
