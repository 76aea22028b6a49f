/*
 * Supervises the device for a module that the host drives through onStart, periodic onTick calls,
 * onCommand and onStop. Events from the GPS and update modules arrive in onEvent. A first GPS fix
 * may correct the system clock and logs how long the device was off, and table-update events drive
 * the progress notifications. Power, Bluetooth, screen and config callbacks only store deadlines
 * or flags, and onTick later acts on them. A zero deadline means nothing is pending: some
 * deadlines use nanoTime (nanoTimePlus) and others wall-clock time (currentTimeMillisPlus).
 * onStart must run first because it sets logCode, notificationManager and the module references.
 */
package app.calc;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import app.config.AppConfig;
import app.config2.InscriptionManager;
import app.config3.ConfigListener;
import app.config3.ConfigStore;
import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.module.Module;
import services.ServiceLocator;
import app.flu.table.UpdateManager;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;
import app.tracker.ConfigLoader;
import app.tracker.PairingManager;
import app.twilight.DayNightListener;
import app.twilight.TwilightManager;
import app.twilight.TwilightState;
import framework.affichage.desktop.ThemeManager;
import fr.evvolia.king.LaunchActivity;
import fr.evvolia.king.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A Module subclass that also listens for config changes; the host calls its lifecycle hooks.
 */
@SuppressLint("DefaultLocale")
public class SupervisionService extends Module implements ConfigListener {
	
	/**
	 * Set in onStart; onEvent matches events from it by identity (==), not by equals.
	 */
	protected UpdateManager updateManager;
	/**
	 * Null unless setWidgetEnabled(true) was called; onTick checks for null before using it.
	 */
	private WidgetServiceController widgetManager;
	/**
	 * Set in onStart; buildNotification and the notifications with ids 8 and 9 depend on it.
	 */
	private NotificationManager notificationManager;

	// broadcast de détection de la présence du bluetooth
	private BroadcastReceiver btReceiver;
	// broadcast de détection de perte de l'alimentation
	private BroadcastReceiver powerReceiver;
	// notification de mise à jour
	private NotificationCompat.Builder updateNotificationBuilder;
	/**
	 * Built lazily by the first progress update and dropped again by finishUpdateNotification.
	 */
	private RemoteViews updateNotificationView;

	private boolean pendingFlag = false;
	private final List<Object> pendingEvents = new ArrayList<Object>();
	
	// commande de vérification du bluetooth
	private final String btCheckCommand = "CMD_CHECK_BT";
	private final int btCheckDelay = 10000;
	/**
	 * Makes the Bluetooth receiver and showBluetoothDisabled post or cancel notification 4 one at
	 * a time.
	 */
	private final Object btLock = new Object();
	/**
	 * Holds the Bluetooth watch requests; hasRequests() decides whether the state receiver stays
	 * registered.
	 */
	private PairingManager bluetoothModules = new PairingManager();
	/**
	 * nanoTime deadline for refreshUsers; 0 means none. Each config change pushes it 30 s ahead.
	 */
	private long resetBtTime = 0;
	
	// supervision du gps
	private final int gpsTimeout = 60000;
	private final int gpsRetryDelay = 120000;
	private final int gpsCheckDelay = 120000;
	private final Map<String, Object> gpsParams = new HashMap<String, Object>();
	/**
	 * Set to true on the first valid fix and never reset here, so clock correction and reboot
	 * logging run at most once per instance.
	 */
	private boolean gpsFixed = false;
	private GpsManager gpsManager;
	/**
	 * True when the module_gps setting is "tetra"; only then is the system clock corrected from
	 * the GPS time.
	 */
	private boolean gpsIsTetra = false;
	
	// CodeActivite reboot
	private long rebootCodeTime;
	
	// echeance de la prochaine mise a jour de la notification de progression
	private long notifUpdateTime;
	/**
	 * In milliseconds; onStart replaces it with the configured seconds times 1000 (default 5 gives
	 * 5000).
	 */
	private int bringToFrontDelay = 10000;
	/**
	 * Wall-clock deadline; onScreenStateChanged sets it, and 0 stops the bring-to-front check.
	 */
	private long bringToFrontTime = 0;
	private boolean bringToFrontEnabled = true;
	
	// cumul memoire
	private long memoryLogTime = 0;
	
	private final Map<String, String> stringParams = new HashMap<String, String>();
	
	// config
	private int powerCheckDelay = 600000, updateDelay = 1000;
	/**
	 * Used only to format the GPS and system times in the clock-drift warning.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	/**
	 * Wall-clock deadline set by setWidgetTextEnabled(false); once it is reached, onTick checks
	 * the widget service on every tick.
	 */
	private long widgetTextTime = 0;
	/**
	 * nanoTime deadline of the heartbeat that writes time_fct; first armed by onGpsFixed.
	 */
	private long timeSyncTime = 0;
	/**
	 * nanoTime deadline for shutting down after power loss; 0 means no shutdown is pending.
	 */
	private long powerOffTime = 0;
	/**
	 * nanoTime deadline of the periodic battery-state poll; only registerPowerReceivers arms it.
	 */
	private long powerCheckTime = 0;
	private final Object positionLock = new Object();
	
	// table de mise a jour
	private int updateTotal = 0, tablesLoaded = 0;
	/**
	 * Static, so every instance sees the same value; it is compared only for inequality, so the
	 * wrap to 0 is harmless.
	 */
	private static volatile int generation = 0;
	/**
	 * Copy of generation taken when power is lost; onTick compares it to detect a later change.
	 */
	private int lastGeneration = 0;
	private Map<String, List<String>> tableFiles;
	/**
	 * In milliseconds; 0 (the default) means the power receivers are never registered.
	 */
	private int powerLossDelay;
	
	// element pour les etats du suivi jour/nuit
	private TwilightManager dayNightTracker;
	private final Properties properties = new Properties();
	
	public SupervisionService() {
	}
	
	/**
	 * Only events from gpsManager and updateManager are handled; events from any other sender are
	 * ignored.
	 */
	@Override
	public void onEvent(Object sender, String msg, Map<String, Object> params) {
		if (sender == gpsManager) {
			if ("GPS_NEW_POSITION".equalsIgnoreCase(msg)) {
				// Only the first fix copies the parameters; later positions still update the
				// day/night location below.
				if (!gpsFixed) {
					gpsParams.clear();
					gpsParams.putAll(params);
					onGpsFixed();
				}
				if (dayNightTracker != null) {
					// Unboxing casts: a missing key throws NullPointerException, and a non-Double
					// value throws ClassCastException.
					double lat = (double) params.get("GPS_PARAM_LATITUDE");
					double lon = (double) params.get("GPS_PARAM_LONGITUDE");
					dayNightTracker.setLocation(lat, lon);
				}
			}
		} else if (sender == updateManager) {
			if (msg.equals("EVT_GTK_START_UNZIP")) {
				showUnzipNotification();
			} else if (msg.equals("EVT_GTK_FINISHED_UNZIP")) {
				cancelUnzipNotification();
			} else if (msg.equals("EVT_GTK_MAJ_START")) {
				// Resetting tablesLoaded restarts the "n of total" count for the new run.
				updateTotal = (int) params.get("EVT_GTK_MAJ_START_PARAM_NB_MAJ");
				tablesLoaded = 0;
				startUpdateNotification();
			} else if (msg.equals("GTK_TABLE_LOADING_START")) {
				String type = (String) params.get("PARAM_EVT_GTK_TABLE_TYPE");
				String name = (String) params.get("PARAM_EVT_GTK_TABLE_NAME");
				// Counted before the notification, so the first table shows as 1 of total.
				tablesLoaded++;
				// Progress 0 skips the one-second throttle, so every table start is shown.
				updateUpdateNotification(0, type, name, 0);
			} else if (msg.equals("GTK_TABLE_LOADING_PROGRESS")) {
				String type = (String) params.get("PARAM_EVT_GTK_TABLE_TYPE");
				int nb = (int) params.get("PARAM_EVT_GTK_TABLE_NB_RECORD");
				int adv = (int) params.get("PARAM_EVT_GTK_TABLE_AVANCEMENT");
				String name = (String) params.get("PARAM_EVT_GTK_TABLE_NAME");
				// Intermediate progress is shown at most once per second (see
				// updateUpdateNotification).
				updateUpdateNotification(adv, type, name, nb);
			} else if (msg.equals("GTK_TABLE_LOADING_FINISH")) {
				String type = (String) params.get("PARAM_EVT_GTK_TABLE_TYPE");
				int nb = (int) params.get("PARAM_EVT_GTK_TABLE_NB_RECORD");
				String name = (String) params.get("PARAM_EVT_GTK_TABLE_NAME");
				boolean success = (boolean) params.get("PARAM_EVT_GTK_TABLE_SUCCES");
				// Forced to 100 so the finish always gets past the throttle.
				updateUpdateNotification(100, type, name, nb);
			} else if (msg.equals("EVT_GTK_MAJ_FINISH")) {
				finishUpdateNotification();
			}
			// A separate if rather than another branch of the chain: the APK update case is tested
			// for every event from updateManager.
			if (msg.equals("GMAJ_MAJ_APP_UPDATE")) {
				// l'installation de l'apk est declenchee par une alarme 2 secondes plus tard
				String file = (String) params.get("GMAJ_MAJ_APP_UPDATE_APK_PATH");
				Intent i = new Intent("fr.evvolia.king.MAJ_KING_ACTION");
				i.setPackage(context.getPackageName());
				i.putExtra("fr.evvolia.king.MAJ_KING_EXTRAS_APKPATH", file);
				// FLAG_CANCEL_CURRENT with request code 0 replaces any install broadcast still
				// pending from an earlier update.
				PendingIntent p = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// RTC does not wake the device, so the broadcast waits until it is awake if it
				// sleeps past the 2-second delay.
				alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, p);
			}
		}
	}
	
	/**
	 * Trace l'utilisation de la memoire (VM globale, Dalvik et native)
	 */
	@SuppressWarnings("deprecation")
	public void logMemoryUsage() {
		// dalvikAllocated starts at -1 so that a failure before the runtime is read shows a
		// non-zero value instead of 0.
		long maxMemory = 0, totalMemory = 0, dalvikAllocated = -1, allocated = 0, vmHeapSize = 0, vmAllocatedSize = 0;
		double perTotal = 0, perDalvik = 0, perAllocated = 0;
		
		try {
			Runtime runtime = Runtime.getRuntime();
			maxMemory = runtime.maxMemory();
			long freeMemory = runtime.freeMemory();
			totalMemory = runtime.totalMemory();
			// Used Java heap is total minus free, e.g. 64 MB total and 16 MB free gives 48 MB.
			dalvikAllocated = totalMemory - freeMemory;
			
			// All percentages are taken against the heap limit maxMemory, e.g. 48 MB of 256 MB
			// gives 18.75%.
			perDalvik = dalvikAllocated * 100.0 / maxMemory;
			vmHeapSize = Debug.getNativeHeapSize();
			Debug.getNativeHeapFreeSize();
			vmAllocatedSize = Debug.getNativeHeapAllocatedSize();
			perAllocated = vmAllocatedSize * 100.0 / maxMemory;
			vmHeapSize = Debug.getNativeHeapSize();
			Debug.getNativeHeapFreeSize();
			vmAllocatedSize = Debug.getNativeHeapAllocatedSize();
			// The total counts both the Java heap in use and the native heap allocated.
			allocated = vmAllocatedSize + dalvikAllocated;
			perTotal = allocated * 100.0 / maxMemory;
			perAllocated = vmAllocatedSize * 100.0 / maxMemory;
		} catch (Exception e) {
			e.printStackTrace();
		}
		String infoMemory = String.format("Infos mémoire [VM Max:%.1f MB VM Allocated:%.1f MB (%02.2f%%)]\n" +
				"Dalvik[VM Heap Size:%.1f MB, VM Allocated:%.1f MB (%02.2f%%)]\n" +
				"Native[VM Heap Size:%.1f MB, VM Allocated:%.1f MB (%02.2f%%)]", bytesToMb(maxMemory), bytesToMb(allocated), perTotal, bytesToMb(totalMemory), bytesToMb(dalvikAllocated), perDalvik, bytesToMb(vmHeapSize), bytesToMb(vmAllocatedSize), perAllocated);
		GlobalLogger.logWithCode(LogLevel.info, infoMemory, logCode);
	}
	
	/**
	 * Converts bytes to binary megabytes, e.g. 1572864 bytes gives 1.5.
	 */
	private float bytesToMb(long nb) {
		return nb * 1.0F / 1024.0F / 1024.0F;
	}
	
	/**
	 * Matches known ids ignoring case; any other id is only bracketed, e.g. "foo" gives "[foo]".
	 */
	private String tableLabel(String id) {
		if ("table_pr".equalsIgnoreCase(id))
			return "[Table PR]";
		else if ("table_auto".equalsIgnoreCase(id))
			return "[Table Autoroute]";
		else if ("table_pr_size".equalsIgnoreCase(id))
			return "[Table des tailles de vecteurs]";
		else if ("table_flu".equalsIgnoreCase(id))
			return "[Table FLU]";
		else if ("table_type_ama".equalsIgnoreCase(id))
			return "[Table type ama]";
		else if ("table_ama".equalsIgnoreCase(id))
			return "[Table ama]";
		else if ("table_referentiel_pr".equalsIgnoreCase(id))
			return "[Table references]";
		else if ("fichier_raccourcis".equalsIgnoreCase(id))
			return "[Raccourcis]";
		else if ("table_type_roi".equalsIgnoreCase(id))
			return "[Table type roi]";
		else if ("table_roi".equalsIgnoreCase(id))
			return "[Table roi]";
		else if ("doc_ama".equalsIgnoreCase(id))
			return "[Table doc ama]";
		else if ("icones_ama".equalsIgnoreCase(id))
			return "[Table icones ama]";
		else if ("table_zad".equalsIgnoreCase(id))
			return "[Table ZAD]";
		else
			return "[" + id + "]";
	}
	
	/**
	 * Any call changes generation, which cancels a pending power-loss shutdown on the next tick; a
	 * value of 100001 wraps to 0.
	 */
	public static void indiquerChangementEtat() {
		generation++;
		if (generation > 100000)
			generation = 0;
	}
	
	/**
	 * Registers a second, anonymous config listener besides the one onStart registers.
	 */
	private void loadTables() {
		ConfigLoader loader = new ConfigLoader(AppConfig.configDefinitionFile);
		tableFiles = loader.getGroups();
		ConfigStore.registerListener(context, new ConfigListener() {
			@Override
			public void onChanged(String field) {
				// The reset_bt value is passed to the pairing manager, default true.
				if (field.equals("reset_bt")) {
					bluetoothModules.setResetBt(ConfigStore.getBoolean("reset_bt", true));
				}
				// Every field except time_fct re-arms the 30-second countdown, so a burst of
				// changes ends in one refreshUsers call, 30 s after the last change.
				if (!"time_fct".equals(field)) {
					resetBtTime = CommonUtils.nanoTimePlus(30000);
				}
			}
		});
	}

	/**
	 * On loss the deadline is armed only if none is pending, so repeated disconnects do not put
	 * off the shutdown. Restored power clears the deadline and cancels the shutdown.
	 */
	private void onPowerStateChanged(boolean present) {
		if (!present) {
			notifyPowerLoss();
			if (powerOffTime == 0)
				powerOffTime = CommonUtils.nanoTimePlus(powerLossDelay);
			// The generation snapshot is taken at each loss, even when the deadline was already
			// armed.
			lastGeneration = generation;
		} else {
			powerOffTime = 0;
			cancelPowerLossStop();
		}
	}

	/**
	 * Registering a null receiver returns the sticky battery broadcast. EXTRA_PLUGGED is 0 on
	 * battery, and the default -1 also counts as unplugged.
	 */
	private void checkPowerSource() {
		IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent intent = context.registerReceiver(null, batteryFilter);
		int val = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean present = val > 0;
		String msg = present ? "branché (" : "débranché";
		if (present) {
			if (val == BatteryManager.BATTERY_PLUGGED_USB)
				msg += "USB)";
			else if (val == BatteryManager.BATTERY_PLUGGED_AC)
				msg += "AC)";
			else if (val == BatteryManager.BATTERY_PLUGGED_WIRELESS)
				msg += "WIRELESS)";
		}
		GlobalLogger.logWithCode(LogLevel.info, "Etat de l'alimentation: " + msg, logCode);
		onPowerStateChanged(present);
	}
	
	/**
	 * One receiver handles both actions; the null check stops it being registered twice.
	 */
	private void registerPowerReceivers() {
		if (powerReceiver == null) {
			powerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Any action other than POWER_CONNECTED counts as power lost.
					boolean present = intent.getAction().equals(Intent.ACTION_POWER_CONNECTED);
					GlobalLogger.logWithCode(LogLevel.info, "Changement de l'etat de charge: " + (present ? "present" : "non present"), logCode);
					onPowerStateChanged(present);
				}
			};
			context.registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
			context.registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
		}
		// The first battery poll comes 30 s later; later polls come every powerCheckDelay.
		if (powerCheckDelay > 0)
			powerCheckTime = CommonUtils.nanoTimePlus(30000);
	}
	
	/**
	 * The toast is posted to the main looper because Toast needs a Looper thread; the delay is
	 * shown in seconds, e.g. 300000 ms shows 300.
	 */
	private void notifyPowerLoss() {
		try {
			GlobalLogger.logWithCode(LogLevel.info, "Lancement de l'arret de King suite a un changement de l'alimentation", logCode);
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, context.getString(R.string.notif_perte_alim, CommonUtils.formatDuration(powerLossDelay / 1000)), Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception e) {
			GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), e, "notifiePerteAlim()", logCode);
		}
	}
	
	/**
	 * time_fct holds the wall-clock time last written by the onTick heartbeat, so now minus that
	 * value is about the downtime. For example 90000 ms is under 120000, so the reboot code is
	 * scheduled 5 s later if enabled and suivigeo is allowed.
	 */
	private void logRebootDuration() {
		long ti = CommonUtils.parseLongOrDefault(ConfigStore.getString("time_fct", null), 0);
		if (ti > 0) {
			long nm = System.currentTimeMillis();
			int delai = (int) (nm - ti);
			GlobalLogger.logWithCode(LogLevel.info, "Duree de l'arret: " + CommonUtils.formatTimestamp(delai), logCode);
			int uptime = (int) SystemClock.elapsedRealtime();
			GlobalLogger.logWithCode(LogLevel.info, "Uptime système " + CommonUtils.formatTimestamp(uptime), logCode);
			if (ConfigStore.getBoolean("send_codeact_reboot", false)) {
				if (delai < 120000 && AppConfig.isAllowedName("suivigeo")) {
					rebootCodeTime = CommonUtils.nanoTimePlus(5000);
				}
			}
		}		
	}
	
	/**
	 * Posting to the main looper means the receiver is always registered and unregistered on the
	 * main thread, whatever thread asked.
	 */
	private void checkBluetooth() {
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				updateBluetoothReceiver();
			}
		});
	}
	
	private void stopOnPowerLoss() {
		GlobalLogger.logWithCode(LogLevel.info, "Arret de King suite a un changement de l'alimentation", logCode);
		// The gestioncmdsrv module is expected to be an IpManagementHandler; any other type throws
		// ClassCastException.
		IpManagementHandler gc = (IpManagementHandler) getModule("gestioncmdsrv");
		gc.requestShutdown();
	}
	
	/**
	 * Called whenever power returns, even when no shutdown was requested.
	 */
	private void cancelPowerLossStop() {
		GlobalLogger.logWithCode(LogLevel.info, "Annulation de l'arret de King suite a un changement de l'alimentation", logCode);
		IpManagementHandler gc = (IpManagementHandler) getModule("gestioncmdsrv");
		gc.cancelShutdown();
	}
	
	/**
	 * Does nothing before startUpdateNotification or after finishUpdateNotification, because the
	 * builder is null then.
	 */
	private void updateUpdateNotification(int progress, String type, String loadedTable, int nbElements) {
		if (updateNotificationBuilder != null) {
			// Progress 0 and 100 always pass; other values pass only once the one-second gap set
			// below has elapsed.
			if (progress != 0 && progress != 100 && !CommonUtils.isTimeoutElapsedNanos(notifUpdateTime))
				return;
			notifUpdateTime = CommonUtils.nanoTimePlus(1000);
			if (updateNotificationView == null) {
				updateNotificationView = new RemoteViews(context.getPackageName(), R.layout.update_notification_layout);
				updateNotificationBuilder.setContent(updateNotificationView);
			}
			updateNotificationView.setImageViewResource(R.id.updateNotifIcone, R.drawable.icone_notification_king_update);
			updateNotificationView.setTextViewText(R.id.updateNotifText1, context.getString(R.string.supervision_update_notification1, tablesLoaded, updateTotal));
			updateNotificationView.setTextViewText(R.id.updateNotifText2, context.getString(R.string.supervision_update_notification2, tableLabel(type), loadedTable, nbElements));
			updateNotificationView.setProgressBar(R.id.updateNotifProgress, 100, progress, false);
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Id 7 matches the one startUpdateNotification uses, so the same notification is
			// updated in place.
			mNotificationManager.notify(7, updateNotificationBuilder.build());
		}
	}
	
	/**
	 * Dropping the builder makes any late progress events no-ops; the ongoing notification 7 gives
	 * way to a dismissible notification 8.
	 */
	private void finishUpdateNotification() {
		if (updateNotificationBuilder != null) {
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(7);
			updateNotificationBuilder = null;
			updateNotificationView = null;
		
			buildNotification(8, R.drawable.icone_notification_fin_chargement, context.getString(R.string.supervision_king_a_jour), "", true);
		}	
	}
	
	/**
	 * Cancels any completion notification 8 left over from an earlier run.
	 */
	private void startUpdateNotification() {
		updateNotificationBuilder = buildNotification(7, R.drawable.icone_notification_king_update, context.getString(R.string.supervision_maj_en_cours), "", false);
		notificationManager.cancel(8);
	}
	
	/**
	 * Posts the notification at once and returns the builder for reuse. autoCancel only sets
	 * setOngoing here, so true makes the notification dismissible.
	 */
	private NotificationCompat.Builder buildNotification(int id, int icon, String title, String subtitle, boolean autoCancel) {
		NotificationCompat.Builder builder = AppConfig.createNotificationBuilder(context)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(subtitle)
				.setWhen(System.currentTimeMillis())
				.setOngoing(!autoCancel);
		notificationManager.notify(id, builder.build());
		return builder;
	}
	
	/**
	 * Ongoing notification 9; cancelUnzipNotification removes it when unzipping ends.
	 */
	private void showUnzipNotification() {
		buildNotification(9, R.drawable.icone_notification_unzip, context.getString(R.string.supervision_start_unzip_maj), "", false);
	}
	
	/**
	 * With requests present, the receiver is registered once. With none, notification 4 is
	 * cancelled and the receiver removed. It must run on the main thread (see checkBluetooth).
	 */
	private void updateBluetoothReceiver() {
		//gestion de la réception des broadcast de changement d'état du bluetooth
		if (bluetoothModules.hasRequests()) {
			if (btReceiver == null) {
				btReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						synchronized (btLock) {
							// Any state other than STATE_ON, including the turning-on or
							// turning-off states, shows the warning.
							boolean enabled = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) == BluetoothAdapter.STATE_ON;
							if (enabled) {
								NotificationManager mNotificationManager = (NotificationManager) SupervisionService.this.context.getSystemService(Context.NOTIFICATION_SERVICE);
								mNotificationManager.cancel(4);
							} else {
								showBluetoothDisabled();
							}
						}
					}
				};
				context.registerReceiver(btReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
				// The receiver only hears later changes, so the current state is checked once
				// here.
				boolean actif = AppConfig.isBluetoothEnabled();
				if (!actif) {
					showBluetoothDisabled();
				}
			}
		} else {
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(4);
			if (btReceiver != null) {
				context.unregisterReceiver(btReceiver);
				btReceiver = null;
			}
		}
	}
	
	/**
	 * The gestionusers module must be an InscriptionManager; it is asked to send its config.
	 */
	private void refreshUsers() {
		InscriptionManager ins = (InscriptionManager) getModule("gestionusers");
		ins.requestConfigSend();
	}
	
	private void cancelUnzipNotification() {
		notificationManager.cancel(9);
	}
	
	private void onGpsFixed() {
		// GPS_PARAM_GPS_OK must be present and true; a missing value throws NullPointerException
		// when unboxed.
		if (gpsParams != null && (Boolean) gpsParams.get("GPS_PARAM_GPS_OK") && !gpsFixed) {
			gpsFixed = true;
			GlobalLogger.logWithCode(LogLevel.debug, "GPS fixed", logCode);
			// il peut etre utile de synchroniser l'horloge du systeme
			if (gpsIsTetra) {
				long nm = CommonUtils.toLocalMillis(((Date) (gpsParams.get("GPS_PARAM_HORODATE_GMT"))).getTime());
				long sysTime = System.currentTimeMillis();
				// Tolerates 10 s of drift: a GPS time of 12:00:15 against a system time of
				// 12:00:00 is 15 s off, so the clock is set.
				if (nm > sysTime + 10000 || nm < sysTime - 10000) {
					boolean ok = CommonUtils.setSystemDate(new Date(nm));
					String msg = "Decalage entre l'heure du gps et l'heure systeme: gps=" + dateFormat.format(nm) + " systeme=" + dateFormat.format(sysTime) +
							". Mise a l'heure du systeme " + (ok ? "reussie" : "echouee");
					GlobalLogger.logWithCode(LogLevel.warn, msg, logCode);
				}
			}
			// Must run before the heartbeat below overwrites time_fct, or the downtime would be
			// measured from the new value.
			logRebootDuration();
			timeSyncTime = CommonUtils.nanoTimePlus(100);
		}
	}
	
	/**
	 * Each block tests its own deadline independently; the bring-to-front, memory and widget
	 * deadlines are wall-clock, the others nanoTime.
	 */
	@Override
	protected void onTick() {
		if (bringToFrontEnabled) {
			// on verifie si l'activité principale doit etre remise au premier plan
			if (bringToFrontTime > 0 && CommonUtils.isTimeoutElapsed(bringToFrontTime)) {
				bringToFrontTime = CommonUtils.currentTimeMillisPlus(bringToFrontDelay);
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				boolean interactive = pm.isScreenOn();
				if (interactive) {
					// cas ou l'écran est allumé
					Intent iLaunch = new Intent(context, LaunchActivity.class);
					iLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(iLaunch);
					GlobalLogger.logWithCode(LogLevel.debug, "Remise en premier plan de l'activité principale", logCode);
				}
			}
		}
		// One-shot: cleared before the refresh, so it runs once per countdown.
		if (resetBtTime > 0 && CommonUtils.isTimeoutElapsedNanos(resetBtTime)) {
			resetBtTime = 0;
			refreshUsers();
		}
		// Called on every tick, whatever the deadlines.
		bluetoothModules.poll();
		if (memoryLogTime > 0 && CommonUtils.isTimeoutElapsed(memoryLogTime)) {
			// on loge cette info toutes les 10 secondes
			memoryLogTime = CommonUtils.currentTimeMillisPlus(10000);
			logMemoryUsage();
		}
		if (widgetTextTime > 0 && CommonUtils.isTimeoutElapsed(widgetTextTime)) {
			int ligne = ConfigStore.getStoredInt("widget_text_size", 1);
			if (widgetManager != null && !widgetManager.isRunning()) {
				// Starts the widget service only if it is not already running and widget_text_size
				// is above 0 (default 1).
				if (!WidgetServiceController.serviceRunning && ligne > 0) {
					widgetManager.setRunning(true);
				}
			}
		}
		if (timeSyncTime > 0 && CommonUtils.isTimeoutElapsedNanos(timeSyncTime)) {
			// Heartbeat every 60 s; logRebootDuration reads this value after the next boot.
			timeSyncTime = CommonUtils.nanoTimePlus(60000);
			ConfigStore.setValueSilently("time_fct", "" + System.currentTimeMillis());
		}
		if (rebootCodeTime > 0 && CommonUtils.isTimeoutElapsedNanos(rebootCodeTime)) {
			rebootCodeTime = 0;
			int code = 1223;
			// code specifique si le reboot s'est fait rapidement
			if (SystemClock.elapsedRealtime() < 120000)
				code = 1228;
			GlobalLogger.logWithCode(LogLevel.info, "Envoi du code d'activité de reboot " + code, logCode);
			sendActivityCode(code);
		}
		if (powerOffTime > 0 && CommonUtils.isTimeoutElapsedNanos(powerOffTime)) {
			powerOffTime = 0;
			stopOnPowerLoss();
		}
		// Runs after the expiry check, so a generation change seen on the same tick the deadline
		// expires does not stop the shutdown.
		if (powerOffTime > 0 && lastGeneration != generation) {
			// on annule l'arret si un changement d'etat a ete signale
			powerOffTime = 0;
		}
		// verification de l'alimentation de l'appareil
		if (powerCheckTime > 0 && CommonUtils.isTimeoutElapsedNanos(powerCheckTime)) {
			// Re-armed before polling, so the polling keeps going even if checkPowerSource throws.
			powerCheckTime = CommonUtils.nanoTimePlus(powerCheckDelay);
			checkPowerSource();
		}
	}
	
	@Override
	protected boolean onStart() {
		// Must be set first, because every log call below uses logCode.
		logCode = 18;
		ConfigStore.registerListener(context, this);
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		bringToFrontDelay = ConfigStore.getStoredInt("TEMPO_BRING_TO_FRONT_ACTIVITY", 5) * 1000;
		
		gpsManager = (GpsManager) ServiceLocator.getInstance().getModule("gestiongps");
		gpsManager.addListener(this);
		
		updateDayNight();
		updateManager = (UpdateManager) getModule("gestionmaj");
		updateManager.addListener(this);
		
		loadTables();
		
		String gps = ConfigStore.getStoredString("module_gps", "interne");
		gpsIsTetra = gps.equals("tetra");
		
		memoryLogTime = CommonUtils.currentTimeMillisPlus(10000);
		// Configured in seconds; the default 600 gives 600000 ms, i.e. a poll every ten minutes.
		powerCheckDelay = ConfigStore.getStoredInt("tempo_check_power_state_s", 600) * 1000;
		// Read before registerPowerReceivers, which depends on both this value and
		// powerCheckDelay.
		powerLossDelay = ConfigStore.getStoredInt("tempo_ext_perte_apc", 0) * 1000;
		if (powerLossDelay > 0)
			registerPowerReceivers();

		bluetoothModules.register(context, logCode);
		// After a restart, requests kept from before get their Bluetooth receiver back.
		checkBluetooth();
		return true;
	}
	
	private void updateDayNight() {
		boolean enabled = ConfigStore.getBoolean("day_night_manage", false);
		// The setting is multiplied by 60, e.g. the default 30 gives 1800.
		int twilightOffset = ConfigStore.getInt("twilight_offset", 30) * 60;
		// Parsed as (dayNightTracker != null) != enabled, so it acts only when the running state
		// differs from the setting. A null tracker with the setting on creates one; a running
		// tracker with the setting off is stopped.
		if (dayNightTracker != null != enabled) {
			if (dayNightTracker != null)
				dayNightTracker.requestStop();
			if (enabled) {
				dayNightTracker = new TwilightManager(context);
				dayNightTracker.enableDebug();
				dayNightTracker.setTwilightOffset(twilightOffset);
				dayNightTracker.addListener(new DayNightListener() {
					@Override
					public void onDayNightChanged(TwilightState state) {
						GlobalLogger.logWithCode(LogLevel.info, "Mise a jour de l'info jour/nuit (" + (state.isNight() ? "nuit" : "jour") + ")", logCode);
						// Updates both the app theme and the system UI night mode.
						ThemeManager.getInstance().setNightRequested(state.isNight());
						UiModeManager uiManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
						uiManager.setNightMode(state.isNight() ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_NO);
					}
				});
				dayNightTracker.start();
			} else {
				dayNightTracker = null;
			}
		}
	}
	
	/**
	 * A command is posted only when addRequest reports a change; onCommand then refreshes the
	 * receiver on the main thread.
	 */
	public void addBluetoothModule(String name, boolean force, String logLevel, String logPath) {
		if (bluetoothModules.addRequest(name, force, logLevel, logPath)) {
			GlobalLogger.logWithCode(LogLevel.info, "Ajout du module " + name + " a la surveillance bluetooth", logCode);
			postCommand(new Command(btCheckCommand));
		}
	}
	
	/**
	 * Like addBluetoothModule: the receiver is refreshed only when a request was actually removed.
	 */
	public void removeBluetoothModule(String name) {
		if (bluetoothModules.removeRequest(name)) {
			GlobalLogger.logWithCode(LogLevel.info, "Suppression du module " + name + " a la surveillance bluetooth", logCode);
			postCommand(new Command(btCheckCommand));
		}
	}
	
	@Override
	protected void onCommand(Command command) {
		if (command.matchesAction(btCheckCommand))
			checkBluetooth();
	}
	
	/**
	 * Clears the receiver fields so a later onStart can register them again.
	 */
	@Override
	protected void onStop() {
		if (btReceiver != null) {
			context.unregisterReceiver(btReceiver);
			btReceiver = null;
		}
		if (powerReceiver != null) {
			context.unregisterReceiver(powerReceiver);
			powerReceiver = null;
		}
		ConfigStore.unregisterListener(context, this);
	}
	
	public void onModuleConnectionChanged(String name, boolean connected) {
		GlobalLogger.logWithCode(LogLevel.info, "Changement de l'etat de connexion du module " + name + ": " + (connected ? "connecté" : "dé-connecté"), logCode);
		// Passes the module's connection state to the pairing manager, which onTick polls.
		bluetoothModules.setPresence(name, connected);
	}
	
	/**
	 * Ongoing notification 4 with priority 2 and when 0; tapping it opens the system request to
	 * turn Bluetooth on.
	 */
	private void showBluetoothDisabled() {
		synchronized (btLock) {
			NotificationCompat.Builder mBuilder = AppConfig.createNotificationBuilder(context)
					.setSmallIcon(R.drawable.icone_notification_warn)
					.setContentTitle(context.getString(R.string.supervision_bt_non_actif))
					.setContentText(context.getString(R.string.supervision_active_bt))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.supervision_bt_active_desc)))
					.setOngoing(true)
					.setWhen(0)
					.setPriority(2);
			Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
			mBuilder.setContentIntent(pendingIntent);
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(4, mBuilder.build());
		}
	}
	
	public void setWidgetEnabled(boolean value) {
		// Passing false drops the reference, so onTick stops managing the widget service.
		widgetManager = value ? (WidgetServiceController) getModule("gestionwidget") : null;
	}
	
	/**
	 * The context parameter hides the field and is not used. Screen off arms the bring-to-front
	 * deadline; screen on clears it.
	 */
	public void onScreenStateChanged(String context, boolean on) {
		bringToFrontTime = !on ? CommonUtils.currentTimeMillisPlus(bringToFrontDelay) : 0;
	}
	
	public void setBringToFrontEnabled(boolean enabled) {
		bringToFrontEnabled = enabled;
	}
	
	public void setWidgetTextEnabled(boolean enabled) {
		// Disabling arms the widget check updateDelay (1000 ms) later; enabling clears it and
		// stops any running widget service.
		widgetTextTime = !enabled ? CommonUtils.currentTimeMillisPlus(updateDelay) : 0;
		if (enabled) {
			WidgetServiceController.serviceRunning = false;
			if (widgetManager != null && widgetManager.isRunning()) {
				widgetManager.setRunning(false);
			}
		}
	}
	
	@Override
	public void onChanged(String field) {
		// Only day_night_manage and twilight_offset are handled; a new offset goes straight to a
		// running tracker.
		if ("day_night_manage".equals(field))
			updateDayNight();
		else if ("twilight_offset".equals(field)) {
			int twilightOffset = ConfigStore.getInt("twilight_offset", 30) * 60;
			if (dayNightTracker != null)
				dayNightTracker.setTwilightOffset(twilightOffset);
		}
	}
	
	public void sendActivityCode(int code) {
		String complement = "";
		// The code is delegated only when suivigeo is allowed; otherwise it is only logged, with a
		// note.
		if (AppConfig.isAllowedName("suivigeo")) {
			GeolocReporter geoloc = (GeolocReporter) getModule("gestiongeoloc");
			geoloc.sendActivityCode(code);
		} else {
			complement = " (fonction suivi geoloc non active)";
		}
		GlobalLogger.logWithCode(LogLevel.info, "Envoi du code d'activité " + code + complement, logCode);
	}
	
}
