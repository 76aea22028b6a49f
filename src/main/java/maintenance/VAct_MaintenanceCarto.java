/*
 * Shows the map tile cache status (bytes used against capacity, tiles downloaded against possible
 * tiles) and lets the user clear the cache or start a tile download. On each resume, loadCacheInfo
 * copies a snapshot from the state observer, cast to CartoCalculator, into the fields. Download
 * events received later update the same fields and post a message to refreshHandler, whose
 * handleMessage calls refreshViews. refreshViews is the one method that writes the views, and it
 * derives the progress percentage and the button state from the fields. onCreate must bind the
 * views before onResume reads them.
 */
package maintenance;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.evvolia.king.R;

import app.text.CommonUtils;

import carto.CartoCalculator;

import framework.affichage.desktop.EventFragmentActivity;

import java.util.Map;

public class VAct_MaintenanceCarto extends EventFragmentActivity
{
	private TextView cacheUsedText;
	private TextView cacheSizeText;
	private TextView tilesLoadedText;
	private TextView tilesTotalText;

	private ProgressBar progressBar;
	private LinearLayout progressLayout;

	private Button downloadButton;

	/**
	 * Mirrors whether a tile download is running; it drives both the progress layout's visibility
	 * and whether the download button is enabled.
	 */
	private boolean downloading;

	private long cacheUsage;
	private long cacheSize;
	private int currentZoom;
	private int tilesTotal;
	private int tilesLoaded;

	private void loadCacheInfo()
	{
		// Casting stateObserver to CartoCalculator throws ClassCastException if the observer is
		// any other type.
		CartoCalculator carto = (CartoCalculator) this.stateObserver;
		this.cacheUsage = carto.getCacheUsage();
		this.cacheSize = carto.getCacheCapacity();
		this.tilesTotal = carto.getPossibleTiles();
		this.tilesLoaded = carto.getDownloadedTiles();
		this.downloading = carto.isDownloadRunning();

		// Called only after every field is loaded, so the views show one consistent snapshot.
		refreshViews();
	}

	private void refreshViews()
	{
		this.cacheUsedText.setText(CommonUtils.formatBytes(this.cacheUsage));
		// The "/" prefix lets the two views read together as used/size; tilesTotalText below
		// follows the same pattern.
		this.cacheSizeText.setText("/" + CommonUtils.formatBytes(this.cacheSize));

		this.tilesLoadedText.setText(this.tilesLoaded + "");
		this.tilesTotalText.setText("/" + this.tilesTotal);

		// When no download runs, the progress layout is removed from the layout (GONE), not just
		// hidden.
		this.progressLayout.setVisibility(this.downloading ? View.VISIBLE : View.GONE);
		if (this.downloading)
		{
			// The 100. literal forces floating-point division; integer division would show 0 until
			// the end. Example: 250 of 1000 tiles gives 100.0*250/1000 = 25.0, which rounds to 25.
			this.progressBar.setProgress((int) Math.round(100. * this.tilesLoaded / this.tilesTotal));
		}

		// Disabled while downloading, so a second download cannot be started from this screen.
		this.downloadButton.setEnabled(!this.downloading);
	}

	@Override
	protected void setupContent()
	{
	}

	@Override
	public void releaseResources()
	{
	}

	@Override
	protected String getStateId()
	{
		return "calculcarto";
	}

	@Override
	public void onEventReceived(Object stateObserverSender, String event, Map<String, Object> params)
	{
		// Event names are compared case-insensitively. Each cast below unboxes a map value, so a
		// missing key gives null and a NullPointerException.
		if ("CCARTO_TILE_DL_STARTED".equalsIgnoreCase(event))
		{
			this.downloading = true;
		}
		else if ("CCARTO_TILE_DL_PROGRESS".equalsIgnoreCase(event))
		{
			this.cacheUsage = (long) params.get("CCARTO_TILE_DL_PROGRESS_CACHE_USAGE");
			this.currentZoom = (int) params.get("EVT_CCARTO_TILE_DL_PROGRESS_CURRENT_ZOOM");
			this.tilesLoaded = (int) params.get("EVT_CCARTO_TILE_DL_PROGRESS_VALUE");
			// A progress event can also report that the download is no longer started, which hides
			// the progress bar on the next refresh.
			this.downloading = (boolean) params.get("CCARTO_TILE_DL_PROGRESS_STARTED");
		}
		else if ("CCARTO_TILE_DL_FAILED".equalsIgnoreCase(event))
		{
			int errors = (int) params.get("EVT_CCARTO_TILE_DL_FAILED_ERRORS");
			// A failure and a completion both clear downloading and take the final cache usage and
			// tile count, which re-enables the download button.
			this.downloading = false;
			this.cacheUsage = (long) params.get("CCARTO_TILE_DL_PROGRESS_CACHE_USAGE");
			this.tilesLoaded = (int) params.get("EVT_CCARTO_TILE_DL_PROGRESS_VALUE");
		}
		else if ("CCARTO_TILE_DL_COMPLETE".equalsIgnoreCase(event))
		{
			this.downloading = false;
			this.cacheUsage = (long) params.get("CCARTO_TILE_DL_PROGRESS_CACHE_USAGE");
			this.tilesLoaded = (int) params.get("EVT_CCARTO_TILE_DL_PROGRESS_VALUE");
		}
		else
		{
			// Unrecognised events return here, so no refresh is posted for them.
			return;
		}

		// Views are refreshed on the UI thread
		this.refreshHandler.sendEmptyMessage(VAct_MaintenanceCarto.refreshWhat);
	}

	@SuppressLint("HandlerLeak")
	private Handler refreshHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == VAct_MaintenanceCarto.refreshWhat)
			{
				VAct_MaintenanceCarto.this.refreshViews();
			}
		}
	};
	/**
	 * Never assigned, so it is 0; the sender and handleMessage both read this same field, which is
	 * all the match needs.
	 */
	private static int refreshWhat;

	public void onClickClearCache(View v)
	{
		CartoCalculator carto = (CartoCalculator) this.stateObserver;
		carto.requestClearCache(this);
	}

	@SuppressLint("NewApi")
	public void onClickLaunchDlCache(View v)
	{
		AlertDialog.Builder builder = null;
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = conMan.getActiveNetworkInfo();
		// With no active network, or one that is not connected, the user only sees an error dialog
		// and nothing is downloaded.
		if ((ni == null) || (!ni.isConnected()))
		{
			builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.carto_maintenance_erreur_reseau_title);
			builder.setCancelable(false);

			builder.setMessage(R.string.carto_maintenance_erreur_reseau_desc);
			builder.setPositiveButton(R.string.ok, null);
		}
		else if ((ni.getType() == ConnectivityManager.TYPE_WIFI)
				|| (ni.getType() == ConnectivityManager.TYPE_WIMAX))
		{
			((CartoCalculator) this.stateObserver).scheduleDownload(false);
			// On Wi-Fi or WiMAX the download is scheduled at once with no dialog; returning here
			// also skips builder.show while builder is still null.
			return;
		}
		else
		{
			// Mobile network: ask before downloading
			builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.carto_maintenance_no_wifi_reseau_title);
			// This dialog can be dismissed; the download starts only from the yes button.
			builder.setCancelable(true);

			builder.setMessage(R.string.carto_maintenance_no_wifi_reseau_desc);
			builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					((CartoCalculator) VAct_MaintenanceCarto.this.stateObserver).scheduleDownload(false);
				}
			});
			builder.setNegativeButton(R.string.no_text, null);

		}

		// Reached only from the two dialog branches, and both of them assign builder.
		builder.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activite_maintenance_carto);

		this.cacheUsedText = (TextView) this.findViewById(R.id.carto_maintenance_cache_info_used);
		this.cacheSizeText = (TextView) this.findViewById(R.id.carto_maintenance_cache_info_size);
		this.tilesLoadedText = (TextView) this.findViewById(R.id.carto_maintenance_tile_info_loaded);
		this.tilesTotalText = (TextView) this.findViewById(R.id.carto_maintenance_tile_info_total);
		this.progressBar = (ProgressBar) this.findViewById(R.id.carto_maintenance_progress_dl_value);
		this.progressLayout = (LinearLayout) this.findViewById(R.id.carto_maintenance_progress_dl_layout);
		this.downloadButton = (Button) this.findViewById(R.id.carto_maintenance_btn_dl_cache);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Reloads from the observer every time the screen comes back to the foreground, so values
		// are current even before any event arrives.
		this.loadCacheInfo();
	}
}
