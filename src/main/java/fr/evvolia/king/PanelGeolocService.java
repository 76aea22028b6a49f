/*
 * Service that shows a small draggable overlay panel above other apps and stops itself when the
 * terminal shuts down. onCreate inflates the panel, adds it to the WindowManager at the top-left
 * corner and registers a StandBy receiver; onDestroy undoes both steps. onTouch moves the panel
 * with the finger by updating its layout parameters.
 */
package fr.evvolia.king;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.cache2.GlobalLogger;

import app.log.LogListener.LogLevel;

public class PanelGeolocService extends Service implements View.OnTouchListener {
	private View panelView;
	private WindowManager windowManager;
	private float offsetX;
	private float offsetY;
	private int posxInit;
	private int posyInit;
	private boolean isOnClick;
	private BroadcastReceiver standbyReceiver;

	private void registerStopReceiver() {
		IntentFilter reqFilter = new IntentFilter("com.parrot.asteroid.StandBy");
		standbyReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// A StandBy broadcast with extras means shutdown: the extras are logged as
				// name=value pairs and the service stops itself. Without extras, the broadcast is
				// only logged as a start-up.
				if (intent.getExtras() != null) {
					String extras = "";
					for (String name : intent.getExtras().keySet()) {
						extras += name + "=" + intent.getStringExtra(name) + ";";
					}
					GlobalLogger.log(LogLevel.info, "Arret du terminal: " + extras);
					Intent iServiceGeo = new Intent(PanelGeolocService.this, PanelGeolocService.class);
					stopService(iServiceGeo);
				} else {
					GlobalLogger.log(LogLevel.info, "Demarrage du terminal");
				}
			}

		};
		registerReceiver(standbyReceiver, reqFilter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		panelView = inflater.inflate(R.layout.king_panel_geoloc_compact, null);
		panelView.setOnTouchListener(this);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The panel is drawn over other apps and never takes focus, so touches outside it reach
		// whatever lies below.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
		// With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner, which
		// onTouch changes while dragging.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = 0;
		params.y = 0;
		windowManager.addView(panelView, params);
		registerStopReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(standbyReceiver);
		if (panelView != null) {
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			wm.removeView(panelView);
			panelView = null;
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		WindowManager.LayoutParams p = (WindowManager.LayoutParams) panelView.getLayoutParams();
		float rawX = event.getRawX();
		float rawY = event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isOnClick = false;
			// save the view's initial position
			posxInit = p.x;
			posyInit = p.y;
			// Stores the offset between the panel's corner and the finger, so the panel keeps the
			// same grip point. Example: panel at (100, 50) and finger down at (130, 70) give an
			// offset of (-30, -20). A move to (160, 90) then puts the panel at (130, 70).
			offsetX = posxInit - rawX;
			offsetY = posyInit - rawY;
			break;
		case MotionEvent.ACTION_UP:
			// consume the release that ends a drag
			if (isOnClick) {
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int x = (int) (offsetX + rawX);
			int y = (int) (offsetY + rawY);
			// Because positions are ints, this check means the panel hasn't moved. Such events are
			// ignored until the first real move.
			if (Math.abs(x - posxInit) < 1 && Math.abs(y - posyInit) < 1 && !isOnClick) {
				// Don't set a new location
				return false;
			}
			p.x = x;
			p.y = y;
			windowManager.updateViewLayout(panelView, p);
			// isOnClick becomes true once the panel has been dragged, and stays true until the
			// next ACTION_DOWN. This lets ACTION_UP consume that release.
			isOnClick = true;
			break;
		}
		return false;
	}
}
