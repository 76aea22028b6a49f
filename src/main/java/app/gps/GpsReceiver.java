package app.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import app.cache2.GlobalLogger;
import app.cache2.ResultStatusCodec;
import app.cache2.ResultStatusCodec.ResultStatus;
import app.callback.ObjectListener;
import app.connection.AbstractConnection;
import app.log.LogListener.LogLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs GPS reception on its own looper thread and sends positions, satellite counts and provider
 * state to listeners as maps.
 */
public class GpsReceiver extends AbstractConnection
{
	/** Le listener à utiliser pour avoir les MAJ de localisation */
	private LocationListener locationListener;
	private GpsThread thread;
	private Context context;

	/** La trame NMEA a t-elle été validée ? */
	private boolean nmeaOn = true;

	/** Le nombre de satellites visibles ou -1 si pas de GPS */
	private int nb_sat_in_vue = -1;

	/** Le nombre de satellites utilisés dans le FIX ou -1 si pas de GPS */
	private int nb_sat_in_fix = -1;

	/** Vrai si le GPS est activé, vrai par défaut */
	private boolean gpsActivated = true;

	public GpsReceiver()
	{
	}

	public GpsReceiver(int code)
	{
		super(code);
	}

	public boolean getGpsActivated()
	{
		return gpsActivated;
	}

	private LocationManager locationManager;

	private boolean running = false;

	/**
	 * configure() must run first, because the context it stores is read here. A thread is only
	 * created when none is alive, so a repeated connect never registers a second receiver.
	 */
	@Override
	public boolean connect()
	{
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (thread == null || !thread.isAlive())
		{
			// Démarrage du thread de reception
			thread = new GpsThread();
			thread.start();
		}
		running = true;
		return true;
	}

	@Override
	public void disconnect()
	{
		// Cleared first, so isConnected() already reports false while the listeners are being
		// removed.
		running = false;
		if (locationListener != null && locationManager != null && hasLocationPermission()) {
			locationManager.removeUpdates(locationListener);
		}
		thread.shutdown();
		thread =  null;
	}

	/**
	 * Before Android M, permissions are granted at install. From M on, fine and coarse location
	 * must both be granted at runtime.
	 */
	private boolean hasLocationPermission() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| ((android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				&& (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED));
	}

	@Override
	public void configure(Map<String, Object> params)
	{
		// Si on se sert des trames NMEA
		nmeaOn = "oui".equalsIgnoreCase(((String) params.get("TRAME_NMEA")));
		this.context = (Context) params.get("CONTEXT");
	}

	/**
	 * Un thread pour la réception des données de la part du système Android ;
	 * il a un looper qui est arrêté par shutdown()
	 */
	class GpsThread extends Thread
	{
		Looper looper;
		GpsStatus.Listener statusListener;
		GnssStatus.Callback gnssCallback;
		boolean stopped;

		public void shutdown()
		{
			synchronized (this) {
				stopped = true;
				// Ends Looper.loop() in run(), which lets the thread finish.
				if (looper != null) looper.quit();
			}
			if (hasLocationPermission()) {
				if (gnssCallback != null) locationManager.unregisterGnssStatusCallback(gnssCallback);
				else if (statusListener != null) locationManager.removeGpsStatusListener(statusListener);
				if (locationListener != null) locationManager.removeUpdates(locationListener);
			}
		}

		@Override
		public void run()
		{
			setName("ThreadReceptionGps");
			// Création du Looper
			synchronized (this) {
				Looper.prepare();
				looper = Looper.myLooper();
				if (stopped) return;
			}

			if (hasLocationPermission()) {
				// The GPS provider needs fine location. If it is refused, the thread returns
				// without looping.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					GlobalLogger.logWithCode(LogLevel.debug, "!!! La permission GPS n'a pas été acceptée !!!", logCode);
					return;
				}

				// Pour suivre les trames NMEA
				final boolean nmeaBabel = nmeaOn;

				// Démarrage du GPS
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						1000L,	// ms entre chaque demande de position
						0.0F,	// pas de delta pour la distance
						locationListener = new LocationListener()
				{
					@Override
					public void onLocationChanged(Location location)
					{
						// With NMEA on, positions are not forwarded from here. The attached count
						// is -1 until the first satellite status event.
						if (!nmeaOn) {
							location.getExtras().putInt("satellites", nb_sat_in_fix);
							notifyLocation(location);
						}
					}

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) { }

					@Override
					public void onProviderDisabled(String provider) { notifyGpsState(false, provider); }

					@Override
					public void onProviderEnabled(String provider) { notifyGpsState(true, provider); }
				});

				// From Android 12 (target 31+) the GpsStatus calls throw: the satellites come from GnssStatus.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					locationManager.registerGnssStatusCallback(gnssCallback = new GnssStatus.Callback()
					{
						@Override
						public void onSatelliteStatusChanged(GnssStatus status)
						{
							int in_fix = 0;
							for (int i = 0; i < status.getSatelliteCount(); i++) {
								if (status.usedInFix(i)) {
									in_fix++;
								}
							}
							if (status.getSatelliteCount() != nb_sat_in_vue || in_fix != nb_sat_in_fix) {
								nb_sat_in_vue = status.getSatelliteCount();
								nb_sat_in_fix = in_fix;
								notifySatellites(nb_sat_in_vue, in_fix);
							}
						}
					});
				} else
				locationManager.addGpsStatusListener(statusListener = new GpsStatus.Listener()
				{
					GpsStatus gpsStatus = null;

					@Override
					public void onGpsStatusChanged(int event)
					{
						// Satellites are only recounted on status events. Start, stop and
						// first-fix events are ignored.
						if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
							if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
								return;
							}

							int in_vue = 0;
							int in_fix = 0;

							// Passing the previous object lets getGpsStatus refill it. The first
							// call passes null and gets a new one.
							gpsStatus = locationManager.getGpsStatus(gpsStatus);//returns updated status every time while call back function is invoked
							for (GpsSatellite sat : gpsStatus.getSatellites()) {
								in_vue++;
								if (sat.usedInFix()) {
									in_fix++;
								}
							}
							// si modification de l'état des satellites
							if (in_vue != nb_sat_in_vue || in_fix != nb_sat_in_fix) {
								nb_sat_in_vue = in_vue;
								nb_sat_in_fix = in_fix;
								notifySatellites(in_vue, in_fix);
							}
						}
					}
				});
			}

			// Blocks until shutdown() quits the looper, then logs the exit.
			Looper.loop();
			GlobalLogger.logWithCode(LogLevel.debug, "GPS -> sortie thread", logCode);
		}
	}

	/** Transmet la position reçue aux listeners */
	private void notifyLocation(Location locData)
	{
		for (final ObjectListener listener : getListeners()) {
			// A fresh map for each listener, so no listener sees another's changes.
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("PARAM_DATA_OBJ", locData);
			data.put("code_etat", ResultStatusCodec.toText(ResultStatus.ok));
			listener.onObjectUpdated(this, data);
		}
	}

	private void notifySatellites(int nbInView, int nbInFix)
	{
		for (final ObjectListener listener : getListeners()) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("PARAM_TYPE", "TYPE_STATUS_SATELLITE");
			data.put("NB_SAT_IN_VUE", nbInView);
			data.put("NB_SAT_IN_FIX", nbInFix);
			listener.onObjectUpdated(this, data);
		}
	}

	private void notifyGpsState(boolean active, String provider)
	{
		for (final ObjectListener listener : getListeners()) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("PARAM_TYPE", "TYPE_STATUS_GPS");
			data.put("GPS_ACTIVATED", active);
			listener.onObjectUpdated(this, data);
		}
	}

	/** Positionne l'etat GPS (activé / désactivé) */
	private void setGpsActivated(boolean etat) {
		this.gpsActivated = etat;

		for (final ObjectListener listener : getListeners()) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("PARAM_TYPE", "PARAM_TYPE_GPS_ACTIVATION_STATE");
			data.put("PARAM_TYPE_GPS_ACTIVATION_STATE_GPS_VALIDE", etat);

			listener.onObjectUpdated(this, data);
		}
	}

	@Override
	public boolean isConnected()
	{
		return running;
	}

	@Override
	public boolean send(Map<String, Object> commandParams) {
		// Pas de commande spécifique
		return false;
	}

	@Override
	public void handleEvent(String event, Map<String, Object> extras) {
		// Action sur l'activation
		if (event.equals("ACTION_GPS_ACTIVATION")) {
			// Toggles reception. A start failure is logged and the activation state is not
			// reported.
			if (running) {
				disconnect();
				setGpsActivated(false);
			} else {
				try {
					connect();
					setGpsActivated(true);
				} catch (Exception ex) {
					GlobalLogger
							.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), ex, "Changement de l'activation du GPS",
									logCode);
				}
			}
		}
	}
}
