/*
 * Feeds a map display with three kinds of data: typed point items, the vehicle's own position and
 * a locally cached set of osmdroid tiles for a configured area. onStart looks up the table,
 * position, Torlania and update modules and listens to them, loads the two item tables, reads the
 * area file and builds the tile cache manager. A download is requested by setting scheduledTime;
 * onTick starts it once that time passes and the network allows it. The download callbacks update
 * the tile and usage counters, which are read through the getters and sent out as progress events.
 * The tick, the callbacks and the connectivity receiver all read and write downloadRunning.
 */
package carto;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import app.cache2.Command;
import app.cache2.Database;
import app.cache2.GlobalLogger;

import app.calc.GpsTableAccess;
import app.calc.PositionTracker;

import app.config.AppConfig;
import app.config3.ConfigListener;
import app.config3.ConfigStore;

import app.flu.table.UpdateManager;

import app.log.LogListener;

import app.torlania.AmaLayer;
import app.torlania.TorlaniaAutoController;
import app.torlania.TorlaniaPosition;

import app.text.CommonUtils;

import app.tracker.GeolocData;

import autoroute.PathResult;

import app.module.Module;

import quarolix.AmaGroup;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;

public class CartoCalculator extends Module {
	private GpsTableAccess tableManager; // gestion de la table de pk
	private PositionTracker positionManager; // gestion de la position
	private TorlaniaAutoController synopticManager; // gestion du torlania
	/**
	 * Position built from the PK reported by scroll events; null when the last scrolled PK had no
	 * valid record.
	 */
	private GeolocData lastPosition;
	private CacheManager cacheManager;
	private UpdateManager updateManager = null;
	private int radioNumber = -1;
	private boolean scrollActivated = false;
	/**
	 * Item groups keyed by typeid, rebuilt from the type table on each reload and then filled from
	 * the item table.
	 */
	private Map<Integer, AmaGroup> typeItems = new TreeMap<Integer, AmaGroup>();
	/**
	 * Selected set from AmaLayer; null means every group passes isTypeDisplayed.
	 */
	private Set<Integer> displayedTypes = null;

	private ArrayList<GeoPoint> areaPoints = new ArrayList<GeoPoint>();

	private int possibleTiles;
	private int downloadedTiles;
	private int currentZoom;
	private long cacheCapacity;
	private long cacheUsage;

	/**
	 * Marker for an unparseable coordinate in the item table; rows carrying it are skipped.
	 */
	private static int invalidCoord = -1000;
	private static int iconSize = 64;
	/**
	 * Defaults only; onStart replaces both zoom bounds from the stored config before the cache is
	 * built, and being static they are shared by every instance.
	 */
	private static int cacheZoomMax = 13;
	private static int cacheZoomMin = 0;

	private boolean downloadRunning = false;
	/**
	 * Deadline set by scheduleDownload; 0 means no download is pending.
	 */
	private long scheduledTime = 0;
	private boolean requireWifi = true;
	private long lastProgressTime = 0;
	private boolean active = true;

	@Override
	public void onEvent(Object sender, String event, Map<String, Object> params) {
		if (sender == synopticManager) {
			if (event.equalsIgnoreCase("GSYN_AC_SCROLL_MODE_CHANGE")) {
				// While this is true and lastPosition is set, GPK_NEW_POSITION publishes the
				// scrolled position instead of the GPS one.
				scrollActivated = (Boolean) params.get("GSYN_AC_SCROLL_MODE_CHANGE_PARAM_ACTIVATED");
			} else if (event.equalsIgnoreCase("GSYN_AC_MAJ_PK_SCROLL")) {
				TorlaniaPosition synopPosition = (TorlaniaPosition) params
						.get("GSYN_AC_MAJ_PK_SCROLL_PARAM_POSITION");
				// Looks up the PK record from the scroll position's number and its two bornes.
				// Only a valid record yields a position, stamped with the current time and with
				// every other fix value at zero.
				PathResult svgposition = tableManager.getRecord(synopPosition.getNumber(),
						new int[] { synopPosition.getBornes()[0], synopPosition.getBornes()[1] });
				if (svgposition != null && svgposition.isValid()) {
					lastPosition = new GeolocData();
					lastPosition.setFix(new Date(), svgposition.getLatitude(), svgposition.getLongitude(), 0.0, 0, 0, 0L);
				} else {
					lastPosition = null;
				}
			}
		} else if (sender == updateManager) {
			if (event.equals("GMAJ_VERSION_RECEIVED")) {
				String id = (String) params.get("PARAM_ID_CONFIG");
				if ("table_type_ama".equalsIgnoreCase(id) || "icones_ama".equalsIgnoreCase(id)
						|| "table_ama".equalsIgnoreCase(id)) {
					// Both tables are reloaded together because items are only kept for types that
					// are already in typeItems.
					loadAllTables();
				} else if ("table_pr".equalsIgnoreCase(id) && active) {
					// Rereads the area file and asks for a new download, but only when the cache
					// was set up in onStart.
					refreshCacheArea();
				}
			}
		} else if (sender == positionManager) {
			if (event.equalsIgnoreCase("GPK_NEW_POSITION")) {
				GeolocData position = (scrollActivated && lastPosition != null ? lastPosition : positionManager.getGeolocation());

				notifyEvent("CCARTO_VEHICLE_NEW_DATA", "CCARTO_VEHICLE_NEW_DATA_PARAM_NUM_RADIO", radioNumber,
						"CCARTO_VEHICLE_NEW_DATA_PARAM_GEOLOC", position,
						"CCARTO_VEHICLE_NEW_DATA_PARAM_ME", true);

				if (position.isPositionOk()) {
					position.acknowledgePosition();
				}
			}
		} else if (event.equalsIgnoreCase("EVT_ACT_CARTO_INIT")) {
			// Any sender can trigger this one, so the map can ask for the filtered item list
			// again.
			dispatchAmaItems();
		}
	}

	@Override
	protected void onTick() {
		if (scheduledTime > 0 && CommonUtils.isTimeoutElapsedNanos(scheduledTime)) {
			// Cleared before the network check, so each schedule fires at most once. If there is
			// no suitable connection, nothing runs until scheduleDownload is called again, for
			// example by the connectivity receiver.
			scheduledTime = 0;
			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connManager.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				// With requireWifi set, only Wi-Fi or WiMAX counts; a mobile connection drops this
				// scheduled download.
				if (!requireWifi || (info.getType() == ConnectivityManager.TYPE_WIFI
						|| info.getType() == ConnectivityManager.TYPE_WIMAX)) {
					downloadArea();
				}
			}
		}
	}

	@Override
	protected void onCommand(Command c) {
		if (c.matchesAction("CLEAR_CACHE")) {
			// osmdroid's clean shows its toast and progress dialog: it starts on the activity's thread.
			final Activity activity = (Activity) c.getExtra("PARAM_ACTIVITY");
			activity.runOnUiThread(() -> cleanCache(activity));
		}
	}

	private void dispatchAmaItems() {
		TreeMap<Integer, AmaGroup> filtered = new TreeMap<Integer, AmaGroup>();
		int count = 0;
		for (Map.Entry<Integer, AmaGroup> e : typeItems.entrySet()) {
			// The filter checks the group's priority (its familleid column), not the typeid key.
			// The count sums the items of the groups that pass, e.g. two groups with 4 and 7 items
			// give 11.
			if (isTypeDisplayed(e.getValue().getPriority())) {
				filtered.put(e.getKey(), e.getValue());
				count += e.getValue().getCount();
			}
		}
		notifyEvent("CCARTO_AMA_ITEMS", "CCARTO_AMA_ITEMS_PARAM_ITEMS_LIST",
				filtered, "EVT_CCARTO_AMA_ITEMS_PARAM_ITEMS_NB", count);
	}

	private void refreshCacheArea() {
		loadCacheArea();
		// true keeps downloads on Wi-Fi/WiMAX only.
		scheduleDownload(true);
	}

	private void resetCacheInfo() {
		GlobalLogger.logWithCode(LogListener.LogLevel.debug, "resetCacheInfo", logCode);
		// Zeroing the counters and sending progress lets the display show an empty cache after a
		// clean.
		cacheUsage = cacheManager.currentCacheUsage();
		downloadedTiles = 0;
		currentZoom = 0;
		dispatchProgress();
	}

	private void cleanCache(Activity activity) {
		// Jobs are cancelled first so a running download does not refill the tiles being removed.
		cacheManager.cancelAllJobs();
		downloadRunning = false;
		cacheManager.cleanAreaAsync(activity, areaPoints,
				cacheZoomMin, cacheZoomMax)
				.addCallback(new CacheManager.CacheManagerCallback() {

					@Override
					public void downloadStarted() {
					}

					@Override
					public void updateProgress(int progress, int currentZoomLevel, int zoomMin, int zoomMax) {
					}

					@Override
					public void setPossibleTilesInArea(int total) {
					}

					@Override
					public void onTaskFailed(int errors) {
						// Counters are reset whether or not the clean succeeded.
						resetCacheInfo();
					}

					@Override
					public void onTaskComplete() {
						resetCacheInfo();
					}
				});
	}

	private void downloadArea() {
		// Only one download runs at a time; a new schedule replaces the jobs in progress.
		cacheManager.cancelAllJobs();
		cacheManager.downloadAreaAsyncNoUI(context, areaPoints,
				cacheZoomMin, cacheZoomMax, new CacheManager.CacheManagerCallback() {

					@Override
					public void downloadStarted() {
						downloadRunning = true;
						notifyEvent("CCARTO_TILE_DL_STARTED");
					}

					@Override
					public void updateProgress(int progress, int currentZoomLevel, int zoomMin, int zoomMax) {
						// Progress that arrives after a cancel, failure or completion does not
						// touch the counters.
						if (downloadRunning) {
							downloadedTiles = progress;
							// Cache usage is only re-read when more than 1000 nanoTimePlus units
							// have passed since the previous progress call, because the deadline
							// is pushed forward on every call.
							if (CommonUtils.isTimeoutElapsedNanos(lastProgressTime)) {
								cacheUsage = cacheManager.currentCacheUsage();
							}
							lastProgressTime = CommonUtils.nanoTimePlus(1000);
							currentZoom = 0;
							dispatchProgress();
						}
						GlobalLogger.logWithCode(LogListener.LogLevel.debug,
								"Chargement tuile: " + downloadedTiles + "/" + possibleTiles, logCode);
					}

					@Override
					public void setPossibleTilesInArea(int total) {
						possibleTiles = total;
					}

					@Override
					public void onTaskFailed(int errors) {
						downloadRunning = false;
						// Failed tiles are subtracted from the total, e.g. 500 possible with 20
						// errors gives 480.
						downloadedTiles = possibleTiles - errors;
						cacheUsage = cacheManager.currentCacheUsage();
						notifyEvent("CCARTO_TILE_DL_FAILED", "EVT_CCARTO_TILE_DL_FAILED_ERRORS", errors,
								"EVT_CCARTO_TILE_DL_PROGRESS_VALUE", downloadedTiles,
								"CCARTO_TILE_DL_PROGRESS_CACHE_USAGE", cacheUsage);
					}

					@Override
					public void onTaskComplete() {
						downloadRunning = false;
						downloadedTiles = possibleTiles;
						cacheUsage = cacheManager.currentCacheUsage();
						notifyEvent("CCARTO_TILE_DL_COMPLETE",
								"EVT_CCARTO_TILE_DL_PROGRESS_VALUE", downloadedTiles,
								"CCARTO_TILE_DL_PROGRESS_CACHE_USAGE", cacheUsage);
					}
				});
	}

	@Override
	protected void onStarted() {
	}

	@Override
	protected void onStop() {
	}

	@Override
	protected boolean onStart() {
		AppConfig.addChannel("calculcarto");

		// The module names must match those registered elsewhere; the casts fail if another type
		// is returned.
		tableManager = (GpsTableAccess) getModule("gestiontablepk");
		positionManager = (PositionTracker) getModule("gestionpk");
		positionManager.addListener(this);
		synopticManager = (TorlaniaAutoController) getModule("gestionsynoptiqueauto");
		synopticManager.addListener(this);
		updateManager = (UpdateManager) getModule("gestionmaj");
		updateManager.addListener(this);
		logCode = 17;

		try {
			// A missing or non-numeric setting gives -1, which is logged below and sent as-is in
			// vehicle events.
			radioNumber = Integer.parseInt(ConfigStore.getStoredString("numradio", "-1"));
		} catch (NumberFormatException nfe) {
			radioNumber = -1;
		}
		if (radioNumber == -1) {
			GlobalLogger.log(LogListener.LogLevel.erreur,
					"Calcul_Carto::init() - Impossible de récupérer le numéro radio du véhicule");
		}

		// The listener only refreshes the selected set; the filtered list is sent again on the
		// next dispatchAmaItems call.
		ConfigStore.registerListener(context, new ConfigListener() {

			@Override
			public void onChanged(String key) {
				if (key.equals("TORLANIA_AMA_TYPE_AFFICHAGE")) {
					displayedTypes = AmaLayer.loadSelectedTypes();
				}
			}
		});
		displayedTypes = AmaLayer.loadSelectedTypes();

		// Read before initCache because the CacheManager, possibleTiles and cleanCache all use
		// these bounds.
		cacheZoomMin = ConfigStore.getStoredInt("carto_cache_zoom_min", 0);
		cacheZoomMax = ConfigStore.getStoredInt("carto_cache_zoom_max", 13);

		loadAllTables();

		if (active) {
			// The area must be loaded before initCache, which counts the tiles covering
			// areaPoints.
			loadCacheArea();
			initCache();
		}

		return true;
	}

	private void loadAllTables() {
		// The type table goes first: it clears typeItems, and loadAmaTable drops rows whose typeid
		// is not in it.
		loadAmaTypeTable();
		loadAmaTable();
		dispatchAmaItems();
	}

	private void loadAmaTable() {
		try {
			ResultSet rs = Database.query("select affichage, latitude, longitude, description, fichier_doc, typeid " +
					" from evvolia$locale_table_ama");
			if (rs != null) {
				while (rs.next()) {
					int affichage = rs.getInt("affichage");
					// A NULL affichage counts as 1 (visible). Otherwise bit 0 decides, e.g. 3 is
					// shown and 2 is hidden.
					if (isVisibleFlag(rs.wasNull() ? 1 : affichage)) {
						int typeId = rs.getInt("typeid");
						if (typeItems.containsKey(typeId)) {
							double latitude = CommonUtils.parseDoubleOrDefault(rs.getString("latitude"), invalidCoord);
							double longitude = CommonUtils.parseDoubleOrDefault(rs.getString("longitude"), invalidCoord);
							if (latitude != invalidCoord && longitude != invalidCoord) {
								typeItems.get(typeId).addItem(latitude, longitude, rs.getString("description"),
										rs.getString("fichier_doc"));
							}
						}
					}
				}
				rs.close();
			}
		} catch (SQLException e) {
			GlobalLogger.logError(LogListener.LogLevel.erreur,
					getClass().getName(), e, "Pb à la lecture de la table Ama");
		}
	}

	private void loadAmaTypeTable() {
		try {
			// Clearing before the query also removes all items from earlier loads, since they live
			// inside the old groups.
			typeItems.clear();
			ResultSet rs = Database.query("select * from evvolia$locale_table_type_ama where familleid<>-1");
			if (rs != null) {
				while (rs.next()) {
					Drawable icon = null;
					String icoPath = AppConfig.cacheDirectory + "ama/" + rs.getString("iconesc");
					int typeId = rs.getInt("typeid");
					int priority = rs.getInt("familleid");
					// An icon that is missing or cannot be decoded gives a null Drawable, which is
					// still stored in the group.
					icon = loadScaledIcon(icoPath, iconSize);
					AmaGroup amaType = new AmaGroup(typeId, priority, icon);
					typeItems.put(typeId, amaType);
				}
				rs.close();
			}
		} catch (SQLException e) {
			GlobalLogger.logError(LogListener.LogLevel.erreur, getClass().getName(), e,
					"Pb à la lecture de la table de Type Ama");
		}
	}

	private Drawable loadScaledIcon(String path, int maxSize) {
		BitmapDrawable img;
		Bitmap bmp = BitmapFactory.decodeFile(path, new BitmapFactory.Options());
		if (bmp != null) {
			int w, h;
			// The longer side becomes maxSize and the other keeps the aspect ratio, e.g. 200x100
			// with 64 gives 64x32. A square image takes the else branch and becomes 64x64.
			if (bmp.getWidth() > bmp.getHeight()) {
				w = maxSize;
				h = (int) Math.round((double) bmp.getHeight() * ((double) maxSize * 1.0 / bmp.getWidth()));
			} else {
				h = maxSize;
				w = (int) Math.round((double) bmp.getWidth() * ((double) maxSize * 1.0 / bmp.getHeight()));
			}
			Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, false);
			img = new BitmapDrawable(context.getResources(), scaled);
			// createScaledBitmap can return the source bitmap when the size is unchanged;
			// recycling it then would free the bitmap the drawable holds.
			if (scaled != bmp) {
				bmp.recycle();
			}
		} else {
			img = null;
		}
		return img;
	}

	private void initCache() {
		File cacheDir = new File(AppConfig.cacheDirectory + "/osm");
		Context ctx = context.getApplicationContext();
		// Paths are set before the SqlTileWriter is created, because the writer takes its database
		// location from the osmdroid Configuration.
		Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
		Configuration.getInstance().setOsmdroidTileCache(cacheDir);
		Configuration.getInstance().setOsmdroidBasePath(cacheDir);
		SqlTileWriter writer = new SqlTileWriter();
		cacheManager = new CacheManager(getTileSource(), writer, cacheZoomMin, cacheZoomMax);
		// This only sets the deadline; the download itself starts on a later tick.
		scheduleDownload(true);
		cacheCapacity = cacheManager.cacheCapacity();
		cacheUsage = cacheManager.currentCacheUsage();
		possibleTiles = cacheManager.possibleTilesCovered(areaPoints, cacheZoomMin, cacheZoomMax);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver acts only while some tiles are still missing. Losing Wi-Fi during a
				// download cancels it, and regaining Wi-Fi while idle schedules a new one.
				if (downloadedTiles < possibleTiles) {
					boolean isWifi = AppConfig.isWifiConnected(context);
					if (downloadRunning && !isWifi && cacheManager.getPendingJobs() > 0) {
						downloadRunning = false;
						cacheManager.cancelAllJobs();
						dispatchProgress();
					} else if (!downloadRunning && isWifi) {
						scheduleDownload(true);
					}
				}
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * The tile server: the setting "carto_tiles_url" (base URL of z/x/y.png tiles) when set, else
	 * osmdroid's default source.
	 */
	public static ITileSource getTileSource() {
		// The configured URL becomes the only base URL, for zoom levels 0 to 19 with 256-pixel PNG
		// tiles.
		String url = ConfigStore.getString("carto_tiles_url", "");
		if (url.isEmpty()) {
			return TileSourceFactory.DEFAULT_TILE_SOURCE;
		}
		return new XYTileSource("King", 0, 19, 256, ".png", new String[] { url });
	}

	private boolean isTypeDisplayed(int typeId) {
		return (displayedTypes == null || displayedTypes.contains(typeId));
	}

	private boolean isVisibleFlag(int flags) {
		return ((flags & 0x1) == 0x1);
	}

	private void loadCacheArea() {
		try {
			// Expected content is "lat,lng;lat,lng;…". If the read fails, the previous points are
			// kept, because clear comes after it.
			String cacheAreaString = CommonUtils.readFileText(new File(AppConfig.confDirectory + "cache_list.txt"));
			String[] tmp = cacheAreaString.split(";");
			areaPoints.clear();
			for (String coord : tmp) {
				String[] latlng = coord.split(",");
				if (latlng.length > 1) {
					double latitude = CommonUtils.parseDoubleOrDefault(latlng[0], 1000.0);
					double longitude = CommonUtils.parseDoubleOrDefault(latlng[1], 1000.0);
					// Unparseable values fall back to 1000 and are rejected, so "48.8,2.3;x,y;5"
					// keeps one point. A piece with fewer than two fields is skipped.
					if (latitude < 1000 && longitude < 1000) {
						areaPoints.add(new GeoPoint(latitude, longitude, 0.0));
					}
				}
			}
		} catch (IOException e) {
			GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e, "", logCode);
		}
	}

	public void requestClearCache(Activity activity) {
		if (active) {
			Command c = new Command("CLEAR_CACHE").putExtra("PARAM_ACTIVITY", activity);
			// Posted as a command so cleanCache runs from onCommand, which switches to the given
			// activity's UI thread.
			postCommand(c);
		}
	}

	public long getCacheCapacity() {
		return cacheCapacity;
	}

	public long getCacheUsage() {
		return cacheUsage;
	}

	public int getDownloadedTiles() {
		return downloadedTiles;
	}

	public int getPossibleTiles() {
		return possibleTiles;
	}

	private void dispatchProgress() {
		// The same values are available to polling callers through getDownloadedTiles,
		// getCacheUsage and isDownloadRunning.
		notifyEvent("CCARTO_TILE_DL_PROGRESS", "EVT_CCARTO_TILE_DL_PROGRESS_VALUE", downloadedTiles,
				"EVT_CCARTO_TILE_DL_PROGRESS_CURRENT_ZOOM", currentZoom,
				"CCARTO_TILE_DL_PROGRESS_CACHE_USAGE", cacheUsage,
				"CCARTO_TILE_DL_PROGRESS_STARTED", downloadRunning);
	}

	public void scheduleDownload(boolean requireWifi) {
		if (active) {
			// Only the deadline is set here; onTick checks the connection and starts the download
			// about 100 nanoTimePlus units later. Passing false lets any connected network be
			// used.
			scheduledTime = CommonUtils.nanoTimePlus(100);
			this.requireWifi = requireWifi;
		}
	}

	public boolean isDownloadRunning() {
		return downloadRunning;
	}
}
