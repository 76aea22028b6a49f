/*
 * Keeps three running distance totals: one summed from successive GPS fixes, and two (raw and
 * corrected) summed from deltas sent by the OBD distance module. onStart subscribes this module as
 * a listener. onEvent routes each event by comparing the emitter with the stored module
 * references, and the private add methods grow the totals. snapshot copies the totals, rounded,
 * into a DistanceTotals. The GPS total depends on the last fixed position, which is kept between
 * calls.
 */
package app.calc;

import app.cache2.Command;
import app.config3.ConfigStore;
import app.text.CommonUtils;
import app.module.Module;
import java.util.Map;

public class DistanceModule extends Module {

	/**
	 * Holds one snapshot: index 0 is the GPS total, 1 the raw OBD total and 2 the corrected OBD
	 * total; an index outside 0..2 throws ArrayIndexOutOfBoundsException.
	 */
	public class DistanceTotals {
		private final long values[] = {
				// Distance parcourue calculée par GPS
				0,
				// Distance brute récupérée par le module OBD
				0,
				// Distance brute récupérée par le module OBD, avec correction
				0 };

		public long getValue(int i) {
			return values[i];
		}

		protected void setValue(int i, long v) {
			values[i] = v;
		}
	}

	private final int fixedValue = 0;

	/**
	 * Marked volatile so each write is visible to a thread that later reads the totals in
	 * snapshot.
	 */
	private volatile double obdDistance = 0;
	private volatile double correctedDistance = 0;
	private volatile double topoDistance = 0;

	/** Dernière latitude */
	private double lastLatitude = 0;
	/** Dernière longitude */
	private double lastLongitude;

	private SpeedCalibrator distanceGestion;

	private GpsManager gpsGestion;

	/** Indique s'il faut compter la distance via OBD */
	private boolean useObd = true;

	@Override
	public void onEvent(Object emitterUnit, String eventName, Map<String, Object> eventData) {
		// Emitters are compared by reference, so only events from the two modules fetched in
		// onStart are handled.
		if (emitterUnit == distanceGestion) {
			if (eventName.equals("EVT_GD_OBD_DISTANCE")) {
				// Both parameters must be present Doubles; a missing one makes the unboxing throw
				// NullPointerException.
				double dDeltaDistance = (Double) eventData.get("PARAM_EVT_GD_DISTANCE_OBD");
				double dDeltaDistanceCorrige = (Double) eventData.get("PARAM_EVT_GD_DISTANCE_CORRIGE");
				addObdDistance(dDeltaDistance, dDeltaDistanceCorrige);
			}
		} else if (emitterUnit == gpsGestion) {
			if ("GPS_NEW_POSITION".equalsIgnoreCase(eventName)) {
				// Positions without a fix are skipped, so the next fixed position is measured from
				// the last fixed one.
				boolean bFix = ((Boolean) eventData.get("GPS_PARAM_GPS_OK")).booleanValue();
				if (bFix) {
					double latitude = ((Double) eventData.get("GPS_PARAM_LATITUDE")).doubleValue();
					double longitude = ((Double) eventData.get("GPS_PARAM_LONGITUDE")).doubleValue();
					updateGpsPosition(latitude, longitude);
				}
			}
		}
	}

	@Override
	protected void onStop() {
	}

	@Override
	protected boolean onStart() {
		// Any value other than oui, ignoring case, disables OBD counting and leaves the distance
		// module unsubscribed.
		String sUseObd = ConfigStore.getStoredString("zennodor_with_obd", "oui");
		useObd = sUseObd.equalsIgnoreCase("oui");

		if (useObd) {
			distanceGestion = (SpeedCalibrator) getModule("gestiondistance");
			distanceGestion.addListener(this);
		}

		gpsGestion = (GpsManager) getModule("gestiongps");
		gpsGestion.addListener(this);

		return true;
	}

	@Override
	protected void onTick() {
	}

	@Override
	protected void onCommand(Command command) {
	}

	/**
	 * Each total is rounded with Math.round: for example, 1234.5 becomes 1235 and 1234.4 becomes
	 * 1234.
	 */
	public DistanceTotals snapshot() {
		DistanceTotals totals = new DistanceTotals();
		totals.setValue(0, Math.round(topoDistance));

		totals.setValue(1, Math.round(obdDistance));
		totals.setValue(2, Math.round(correctedDistance));

		return totals;
	}

	private void updateGpsPosition(double latitude, double longitude) {
		// A last latitude of exactly 0 means there is no previous position, so the first fix only
		// records the position and adds nothing.
		if (lastLatitude == 0) {
			lastLatitude = latitude;
			lastLongitude = longitude;
		} else {
			double deltaDistance = CommonUtils.distanceMeters(lastLatitude, lastLongitude, latitude, longitude);

			// A step of zero adds nothing and keeps the old reference point.
			if (deltaDistance > 0) {
				lastLatitude = latitude;
				lastLongitude = longitude;

				topoDistance += deltaDistance;
			}
		}
	}

	private void addObdDistance(double dDeltaDistance, double dDeltaDistanceCorrige) {
		obdDistance += dDeltaDistance;
		correctedDistance += dDeltaDistanceCorrige;
	}

}
