package app.calc;

import android.content.Intent;

import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.log.LogListener.LogLevel;
import app.radio.GpsKeys;
import app.callback.ContentListener;
import app.module.Module;
import services.ServiceLocator;
import gps.NmeaGpsProvider;

import java.util.Map;

/**
 * Chooses the internal NMEA source or the Tetra source from module_gps, and forwards their events.
 * Event and key names live in static fields that onStart rewrites for the chosen source.
 */
public class GpsManager extends Module {

	/**
	 * Les noms des événements et des clés de paramètres GPS. Les clés
	 * d'activation et de satellites dépendent du module GPS configuré.
	 */
	public static String gpsNewPositionEvent = "GPS_NEW_POSITION";
	public static String gpsNewSpeedEvent = "GPS_NEW_SPEED";
	public static String gpsNewRssiEvent = "GPS_NEW_RSSI";
	public static String gpsStateChangeEvent = "GPS_STATE_CHANGE";
	public static String gpsSatellitesStateEvent = "GPS_SATELLITES_STATE_CHANGE";
	public static String paramGpsOk = "GPS_PARAM_GPS_OK";
	public static String paramHorodateGmt = "GPS_PARAM_HORODATE_GMT";
	public static String paramLatitude = "GPS_PARAM_LATITUDE";
	public static String paramLongitude = "GPS_PARAM_LONGITUDE";
	public static String paramNbSatellite = "GPS_PARAM_NB_SATELLITE";
	public static String paramHdop = "GPS_PARAM_HDOP";
	public static String paramAltitude = "GPS_PARAM_ALTITUDE";
	public static String paramRefInterne = "GPS_PARAM_REF_INTERNE";
	public static String paramSpeed = "GPS_PARAM_SPEED";
	public static String paramCap = "GPS_PARAM_CAP";
	/**
	 * In Tetra mode this key and the two satellite keys come from GpsKeys; other modules must read
	 * them after onStart.
	 */
	public static String gpsActivated = "GPS_ACTIVATED";
	public static String nbSatInVue = "NB_SAT_IN_VUE";
	public static String nbSatInFix = "NB_SAT_IN_FIX";
	/**
	 * Disponibilité du GPS : l'état du fournisseur de position (GPS_STATE_CHANGE) que la source relaie.
	 */
	public static final String EVT_GPS_AVAILABILITY = "GPS_STATE_CHANGE";
	public static final String PARAM_GPS_AVAILABLE = "GPS_ACTIVATED";

	/**
	 * valeurs internes de configuration du module GPS
	 */
	private static int internalParamA;
	private static int internalParamB;

	/**
	 * These match gpsType as set in onStart.
	 */
	private final int modeInternal = 0;
	private final int modeTetra = 1;
	/**
	 * Le gestionnaire GPS (associé au gestion GPS selon le paramétrage)
	 */
	private Module gpsSource;
	/**
	 * Le type de GPS à utiliser 0=contrôleur interne 1=contrôleur Tetra
	 */
	private int gpsType = 0;

	/**
	 * Must be called before onStart, which is the only place these values are handed to the GPS
	 * source.
	 */
	public static void setGpsParams(int paramA, int paramB) {
		internalParamA = paramA;
		internalParamB = paramB;
	}

	/**
	 * Utilise les noms d'événements du gestion GPS interne
	 */
	private void resetEventNames() {
		gpsNewPositionEvent = "GPS_NEW_POSITION";
		gpsNewSpeedEvent = "GPS_NEW_SPEED";
		gpsNewRssiEvent = "GPS_NEW_RSSI";
		gpsStateChangeEvent = "GPS_STATE_CHANGE";
		gpsSatellitesStateEvent = "GPS_SATELLITES_STATE_CHANGE";
		paramGpsOk = "GPS_PARAM_GPS_OK";
		paramHorodateGmt = "GPS_PARAM_HORODATE_GMT";
		paramLatitude = "GPS_PARAM_LATITUDE";
		paramLongitude = "GPS_PARAM_LONGITUDE";
		paramNbSatellite = "GPS_PARAM_NB_SATELLITE";
		paramHdop = "GPS_PARAM_HDOP";
		paramAltitude = "GPS_PARAM_ALTITUDE";
		paramRefInterne = "GPS_PARAM_REF_INTERNE";
		paramSpeed = "GPS_PARAM_SPEED";
		paramCap = "GPS_PARAM_CAP";
		gpsActivated = "GPS_ACTIVATED";

		nbSatInVue = "NB_SAT_IN_VUE";
		nbSatInFix = "NB_SAT_IN_FIX";
	}

	/**
	 * Utilise les noms d'événements et mappe les clés d'activation et de
	 * satellites sur celles de GpsKeys
	 */
	private void useLibraryEventNames() {
		gpsNewPositionEvent = "GPS_NEW_POSITION";
		gpsNewSpeedEvent = "GPS_NEW_SPEED";
		gpsNewRssiEvent = "GPS_NEW_RSSI";
		gpsStateChangeEvent = "GPS_STATE_CHANGE";
		gpsSatellitesStateEvent = "GPS_SATELLITES_STATE_CHANGE";
		paramGpsOk = "GPS_PARAM_GPS_OK";
		paramHorodateGmt = "GPS_PARAM_HORODATE_GMT";
		paramLatitude = "GPS_PARAM_LATITUDE";
		paramLongitude = "GPS_PARAM_LONGITUDE";
		paramNbSatellite = "GPS_PARAM_NB_SATELLITE";
		paramHdop = "GPS_PARAM_HDOP";
		paramAltitude = "GPS_PARAM_ALTITUDE";
		paramRefInterne = "GPS_PARAM_REF_INTERNE";
		paramSpeed = "GPS_PARAM_SPEED";
		paramCap = "GPS_PARAM_CAP";
		gpsActivated = GpsKeys.gpsActivatedKey;

		nbSatInVue = GpsKeys.nbSatInVueKey;
		nbSatInFix = GpsKeys.nbSatInFixKey;
	}

	/**
	 * Diffuse l'activation ou la désactivation du récepteur GPS
	 * 
	 * @param activated
	 *            true --> activate. false --> deactivate
	 */

	private void broadcastGpsEnabled(boolean activated) {
		// Broadcast only when AppConfig.isParrotDevice() holds; elsewhere nothing is sent.
		if (AppConfig.isParrotDevice()) {
			// gestion parrot
			Intent envoi = new Intent("android.location.GPS_ENABLED_CHANGE");
			envoi.putExtra("enabled", activated);
			context.sendBroadcast(envoi);
		}
	}

	public GpsManager() {

	}

	@Override
	public void onEvent(Object sender, String action, Map<String, Object> params) {
		notifyEvent(action, params);

	}

	@Override
	protected void onTick() {

	}

	@Override
	public synchronized void onContentUpdate(Object sender, String action,
			Map<String, Object> params) {
		boolean status ;
		// A validation change is logged and re-fired, then broadcast as the enabled state below.
		// Every other action is forwarded and returns before the broadcast.
		if (action.equals("GPS_VALIDATION_CHANGE")) {
			status = (Boolean) params.get("GPS_VALIDATED");
			GlobalLogger
					.logWithCode(LogLevel.info,
							"Changement de la validation GPS: "
									+ (status ? "Actif" : "Non actif"),
							logCode);
			notifyEvent("EVT_GPS_VALIDATION_CHANGE",
					"GPS_VALIDATED", status);

		}else
		if (action.equals("GPS_VALIDATION_CHANGE")){
			status = (Boolean) params.get("GPS_VALIDATED");
			GlobalLogger
					.logWithCode(LogLevel.info,
							"Changement de la validation GPS: "
									+ (status ? "Actif" : "Non actif"),
							logCode);
			notifyEvent("EVT_GPS_VALIDATION_CHANGE",
					"GPS_VALIDATED", status);
				}
		else{
			// Fills missing fields in the caller's map, so subscribers always find these keys; -1
			// and NaN mark absent values.
			if (action.equals("GPS_NEW_POSITION")) {
				if (!params.containsKey("GPS_PARAM_NB_SATELLITE"))
					params.put("GPS_PARAM_NB_SATELLITE", -1);
				if (!params.containsKey("GPS_PARAM_HDOP"))
					params.put("GPS_PARAM_HDOP", -1);
				if (!params.containsKey("GPS_PARAM_ALTITUDE"))
					params.put("GPS_PARAM_ALTITUDE", Double.NaN);
				if (!params.containsKey("GPS_PARAM_REF_INTERNE"))
					params.put("GPS_PARAM_REF_INTERNE",
							System.currentTimeMillis());

			}

			notifyEvent(action, params);
			
			return;
		}

		broadcastGpsEnabled(status);
	}

	@Override
	protected void onCommand(Command command) {

	}

	/**
	 * Réinitialisation du lien GPS
	 */
	public void resetGps() {
		// The internal source is stopped, while the Tetra source has its enabled state toggled.
		if (gpsType == modeInternal)
			((NmeaGpsProvider) gpsSource).toggleGps();
		else if (gpsType == modeTetra)
			((GpsTetraManager) gpsSource).toggleEnabled();
	}

	/**
	 * Retourne le nombre de satellites en vue si le gestion de GPS interne
	 * est utilisé, -1 sinon
	 */
	public int getSatelliteCount() {
		if (gpsType == modeInternal)
			return ((NmeaGpsProvider) gpsSource).getSatelliteCount();
		else
			return -1;
	}

	/**
	 * Indique si le GPS est actif
	 */
	public boolean isGpsFixed() {
		if (gpsType == modeInternal)
			return ((NmeaGpsProvider) gpsSource).isRunning();
		else if (gpsType == modeTetra)
			return ((GpsTetraManager) gpsSource).isEnabled();
		return false;
	}

	@Override
	protected void onStop() {

	}

	@Override
	protected boolean onStart() {

		// Any value other than "tetra", including an unset one, selects the internal source.
		if (ConfigStore.getStoredString("module_gps", "").equals("tetra")) {
			useLibraryEventNames();
			// The port must be set before the Tetra module is looked up and subscribed.
			AbstractGpsReceiver.setPortNumber(internalParamA);

			gpsSource = (GpsTetraManager) ServiceLocator.getInstance()
					.getModule("gestiongpstetra");
			gpsType = 1;

		} else {
			resetEventNames();
			NmeaGpsProvider.setConfig(internalParamA, internalParamB);
			gpsSource = (NmeaGpsProvider) ServiceLocator.getInstance().getModule("gestiongpsinterne");
			gpsType = 0;
		}
		gpsSource.registerClient(this);
		gpsSource.addListener(this);
		// Marked started only after subscribing to the source.
		markStarted();
		return true;
	}

	/**
	 * Registers the given listener on the current source; before onStart gpsSource is null and nothing
	 * happens.
	 */
	public void addContentListener(ContentListener listener) {
		Module source = gpsSource;
		if (source != null)
			source.addListener(listener);
		
	}

	
	
}
