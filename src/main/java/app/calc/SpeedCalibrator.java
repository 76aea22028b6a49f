package app.calc;

import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.config3.ConfigStore;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;
import app.module.Module;
import obd.ObdManager;
import params.value.ParamValue;

import java.util.Map;

/**
 * Un module de gestion de la vitesse. S'inscrit auprès du gestion Gps,
 * et du gestion OBD pour implémenter un mécanisme de calibration de la
 * vitesse OBD.
 * Expose aussi la réinitialisation de la calibration.
 */

public class SpeedCalibrator extends Module {
	/**
	 * Le vitesse minimum à atteindre pour que les données GPS soient
	 * prises en compte
	 */
	private final int speedLimit = 65;
	/**
	 * Le delai maximum (ms) autorisé entre la dernière vitesse OBD et la
	 * position GPS
	 */
	private final int maximumDelay = 2000;
	/** le dernier vitesse remontée par le GPS */
	private int speedGps;
	/** le dernier vitesse remontée par l'OBD */
	private volatile int speedObd;
	/** l'instant de la dernière position GPS traitée */
	private long lastTimeMs;
	private GpsManager gpsManager = null;
	private ObdManager obdManager = null;
	/** le flag permettant d'activer ou de bloquer le mécanisme de calibration */
	private boolean calibrationActive = true;
	/** le coefficient de correction de la vitesse OBD */
	private double coefficient2 = 1.0;
	/** l'instant de réception de la dernière vitesse OBD */
	private volatile long lastObdTime = 0;
	/**
	 * Latitude 0 means no previous position; positions at latitude 0 or below never accumulate
	 * distance.
	 */
	private double latitude = 0;
	/**
	 * La dernier longitude connue. ne conserver la valeur qu'avec latitude
	 */
	private double longitude = 0;
	/**
	 * La distance accumulée par le GPS, avant de mettre à jour le coefficient
	 * de calibration
	 */
	private int distanceGps = 0;
	/**
	 * La distance accumulée par l'OBD, calculé depuis l'historique de vitesse
	 */
	private int distanceObd = 0;

	/** le dernier instant de cumul de la distance obd */
	private volatile long lastObdDistanceTime = 0;

	/**
	 * remise à zéro des compteurs de calibration de la vitesse
	 */
	private void resetSpeedParameters() {
		distanceGps = 0;
		distanceObd = 0;
	}

	/**
	 * Accumulates GPS and OBD distances over contemporaneous samples above the speed threshold.
	 * Once the GPS total exceeds 2000 it stores the coefficient, GPS over OBD. It then stops
	 * calibrating until resetCalibration.
	 */
	private void updateCalibration(double nouvlleLat, double nouvlleLong,
			int vitesseGps) {
		// Si la vitesse GPS dépasse le seuil, que la position précédente est
		// connue et que la dernière vitesse OBD est contemporaine (moins de
		// 2 secondes), on cumule les distances GPS et OBD
		long newTimeMs = System.currentTimeMillis();
		// Any sample failing a condition resets both totals, so the 2000 must be covered without
		// interruption.
		if (vitesseGps > speedLimit && latitude > 0
				&& (newTimeMs - lastObdTime) < maximumDelay) {
			distanceGps += CommonUtils.distanceMeters(latitude, longitude, nouvlleLat,
					nouvlleLong);

			long tempsEcoule = newTimeMs - lastTimeMs;

			// Speed over 3600 times elapsed ms: 90 over 1000 ms adds 25. The compound assignment
			// truncates to int, so 70 over 1000 ms adds 19, not 19.44.
			distanceObd += ((double) speedObd / 3600.0) * (double) tempsEcoule;

			// distance GPS minimum pour calculer le coefficient
			if (distanceGps > 2000) {
				// For example, GPS 2010 and OBD 2000 give a coefficient of 1.005.
				coefficient2 = (double) distanceGps / (double) distanceObd;
				calibrationActive = false;
				ConfigStore.setValueSilently("coeff_calibration",
						Double.toString(coefficient2));
				notifyEvent("EVT_GD_OBD_COEF_CALIBRATION",
						"PARAM_EVT_GD_OBD_COEF_CALIBRATION", coefficient2);

				GlobalLogger.logWithCode(LogLevel.debug,"Coefficient calculé: " + coefficient2
						+ " (distance GPS=" + distanceGps
						+ " distance OBD=" + distanceObd + ")",logCode);
			}
		} else {
			// On remet les compteurs à zéro si le seuil de vitesse n'a pas été
			// dépassé, ou si le calcul n'est plus contemporain
			resetSpeedParameters();
		}
		latitude = nouvlleLat;
		longitude = nouvlleLong;
		lastTimeMs = newTimeMs;
	}

	/**
	 * The first sample only stamps the time. Later samples report the distance since the previous
	 * one, raw and scaled by the coefficient.
	 */
	private void sendObdDistance(int vitesseObd) {
		if (lastObdDistanceTime == 0L)
			lastObdDistanceTime = System.currentTimeMillis();
		else {
			long oldLastTime = lastObdDistanceTime;
			lastObdDistanceTime = System.currentTimeMillis();
			long ecartTemps = lastObdDistanceTime - oldLastTime;
			double distanceObd = ((double) vitesseObd / 3600.0) * (double) ecartTemps;
			double distanceCorrrige = (coefficient2 * (double) vitesseObd / 3600.0)
					* (double) ecartTemps;
			notifyEvent("EVT_GD_OBD_DISTANCE", "PARAM_EVT_GD_DISTANCE_OBD", distanceObd,
					"PARAM_EVT_GD_DISTANCE_CORRIGE", distanceCorrrige,
					"PARAM_EVT_GD_VITESSE_OBD", vitesseObd,
					"PARAM_EVT_GD_VITESSE_CORRIGE",
					(int) Math.round(coefficient2 * (double) vitesseObd));

		}
	}

	private void onObdData(Map<String, Object> params) {
		ParamValue pid = (ParamValue) params
				.get("PARAM_EVT_OBD_DATA_RECEIVED_PID_OBJ");
		// Only values with zero digits are taken as the OBD speed.
		if (pid != null && 0 == pid.getDigits()) {
			lastObdTime = System.currentTimeMillis();
			speedObd = (Integer) pid.getValue();
			sendObdDistance(speedObd);
		}
	}

	private void onGpsPosition(Map<String, Object> params) {
		int vitesse;
		// Falls back to the last GPS_NEW_SPEED value when the position carries no speed.
		if (params.containsKey("GPS_PARAM_SPEED"))
			vitesse = (int) Math
					.round(((Double) params.get("GPS_PARAM_SPEED")));
		else
			vitesse = speedGps;
		Double lat = (Double) params.get("GPS_PARAM_LATITUDE");
		Double lon = (Double) params.get("GPS_PARAM_LONGITUDE");
		// After a coefficient is computed, positions are no longer tracked until resetCalibration.
		if (calibrationActive)
			updateCalibration(lat, lon, vitesse);
	}

	@Override
	public void onEvent(Object sender, String action, Map<String, Object> params) {
		if (sender == gpsManager) {
			if ("GPS_NEW_POSITION".equalsIgnoreCase(action))
				onGpsPosition(params);
			else if ("GPS_NEW_SPEED".equalsIgnoreCase(action))
				speedGps = (int) Math.round(((Double) params
						.get("GPS_PARAM_SPEED")));
		} else if (sender == obdManager) {
			if (action.equals("OBD_DATA_RECEIVED"))
				onObdData(params);
			else if ((action.equals("OBD_CONNEXON_LOST_SATE"))
					|| (action.equals("OBD_DIALOGUE_CONNEXION_STATE_CHANGE")))
				notifyEvent(action, params);
		}

	}

	@Override
	protected void onTick() {

	}

	@Override
	protected void onCommand(Command command) {

	}
	
	/**
	 * Reset the calibration to factory values
	 */
	public void resetCalibration(){
		resetSpeedParameters();
		latitude = 0;
		longitude = 0;
		calibrationActive=true;
		coefficient2=1.0;
		ConfigStore.setValueSilently("coeff_calibration",
				Double.toString(coefficient2));
		notifyEvent("EVT_GD_OBD_COEF_CALIBRATION",
				"PARAM_EVT_GD_OBD_COEF_CALIBRATION", coefficient2);

		GlobalLogger.logWithCode(LogLevel.debug,"Reinitialisation du coefficient de correction",logCode);
	}

	@Override
	protected void onStop() {

	}

	@Override
	protected boolean onStart() {
		gpsManager = (GpsManager) getModule("gestiongps");
		gpsManager.addListener(this);
		gpsManager.registerClient(this);

		obdManager = (ObdManager) getModule("gestionobd");
		obdManager.addListener(this);
		// interrogation du PID 0 toutes les 500 ms
		obdManager.setPidPeriod(0, 500);

		// An unparsable stored coefficient falls back to 1.
		coefficient2 = CommonUtils.parseDoubleOrDefault(ConfigStore.getStoredString("coeff_calibration", "1"), 1);
		return true;
	}

}
