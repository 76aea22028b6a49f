/*
 * Shows a draggable floating bubble over other apps with route, direction and PR values taken from
 * geolocation broadcasts. onCreate adds the overlay at its saved position and registers the data
 * receiver and a config listener. The text views are configured only on the first received
 * broadcast, which also applies the wake-lock setting. Touch handling moves the bubble and saves
 * its position, and a double tap opens an overlay dialog to stop the widget, open the app or stop
 * the main service. onDestroy undoes the registrations and removes the overlay.
 */
package widget;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.evvolia.king.LaunchActivity;
import fr.evvolia.king.MainService;
import fr.evvolia.king.R;

import framework.affichage.desktop.ThemeManager;

import app.config.AppConfig;

import app.calc.WidgetServiceController;

import app.tracker.GeolocData;

import app.config3.ConfigListener;
import app.config3.ConfigStore;

import vue.activite.fragments.VFrag_Panel_Geoloc;

public class WidgetPrService extends Service implements ConfigListener {


    // tailles disponibles pour le widget
    public static SizeOption[] sizes = {
                                        new SizeOption(R.string.widget_size_no_widget, -1, -1),
                                        new SizeOption(R.string.widget_size_small, 20, 40),
                                        new SizeOption(R.string.widget_size_medium, 30, 60),
                                        new SizeOption(R.string.widget_size_big, 40, 80)};

    private WindowManager windowManager;
    /**
     * Inflated bubble root. It stays null when overlay permission is missing, which onDestroy
     * checks before removing it.
     */
    private View bubbleView;

    /**
     * These views are assigned in setupBubbleViews, so they are null until the first broadcast
     * arrives.
     */
    private TextView routeText;
    private TextView directionText;
    private TextView prIntegerText;
    private TextView prDecimalText;
    private LinearLayout bubbleLayout;

    /**
     * Holds the lock only while acquired and is reset to null on release.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * wakeLockEnabled records whether the wake-lock setting was last applied as on. firstUpdate
     * makes the view setup run once, on the first broadcast.
     */
    private boolean wakeLockEnabled = false, firstUpdate = true;
    private BroadcastReceiver dataReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without overlay permission the service returns early, leaving the window manager, bubble
        // and receiver unset. onDestroy relies on its null checks for this case.
        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(this)) {
                return;
            }
        }
        windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        bubbleView = View.inflate(this, R.layout.layout_bulle, null);

        // TYPE_APPLICATION_OVERLAY replaces TYPE_PHONE for overlays from Android O onward.
        // getTypeOverlay makes the same choice for the dialog.
        int LAYOUT_FLAG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Not focusable, so key input keeps going to the window underneath while the bubble still
        // receives touches.
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.TRANSPARENT);

        // Top-start gravity makes x and y offsets from the top-left corner, which the drag handler
        // clamps at zero.
        layoutParams.gravity  = Gravity.TOP | Gravity.START;
        // lecture des valeur de position x / y dans la configuration
        layoutParams.x = ConfigStore.getStoredInt("widget_x_pos", 0);
        // Both positions default to 0, placing the bubble at the top-left on first use.
        layoutParams.y = ConfigStore.getStoredInt("widget_y_pos", 0);

        // gestionnaire de touché sur le widget
        // ici gére ue detection de double tap
        final GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Consumes the double tap to open the options dialog.
                showOptionsMenu();
                return true;
            }
        });

        bubbleView.setOnTouchListener( new View.OnTouchListener() {
            // Start values are captured on ACTION_DOWN, so each move is measured from the gesture
            // origin instead of being added up event by event.
            private int startParamX, startParamY;
            private float startRawX, startRawY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int diffX, diffY;
                switch(event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // calcule la nouvelle position et repositionne le widget
                        diffX = (int)(event.getRawX()-startRawX);
                        diffY = (int)(event.getRawY()-startRawY);
                        layoutParams.x = diffX + startParamX;
                        // Example: a touch down at raw (100, 200) with the bubble at (10, 20),
                        // then a move to raw (130, 150), gives offsets (30, -50). So x becomes 40
                        // and y becomes -30 before clamping.
                        layoutParams.y = diffY +startParamY;

                        // Only the top and left edges are bounded. In the example, y -30 is raised
                        // to 0.
                        if(layoutParams.x < 0) layoutParams.x = 0;
                        if(layoutParams.y < 0) layoutParams.y = 0;
                        // Applies the new position at once so the bubble follows the finger.
                        windowManager.updateViewLayout(bubbleView, layoutParams);
                        break;

                    case MotionEvent.ACTION_UP:
                        // sauvegarde la position dans la configuration
                        ConfigStore.setValue("widget_x_pos", layoutParams.x+"");
                        // The position is saved only on release, as strings that getStoredInt
                        // reads back on the next onCreate.
                        ConfigStore.setValue("widget_y_pos", layoutParams.y+"");
                        break;

                    case MotionEvent.ACTION_DOWN:
                        // mémorise la position de départ du widget et du doigt
                        startParamX = layoutParams.x;
                        startParamY = layoutParams.y;
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();
                        break;

                }
                // Every event is also passed to the gesture detector, so double taps are
                // recognised alongside dragging. Returning true keeps the later move and up events
                // of the gesture coming to this listener.
                gd.onTouchEvent(event);
                return true;
            }
        });

        // ajout du widget à l'ecran pour prendre en compte
        windowManager.addView(bubbleView, layoutParams);

        //creer un brodcastreceiver pour recevoir les messages donnée
        dataReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra may be absent. updateFromGeoloc handles a null loc as a GPS status
                // case.
                GeolocData loc = (GeolocData)intent.getParcelableExtra("data_geoloc");
                // mis a jour du widget avec les données
                updateFromGeoloc(loc);
            }
        };

        // ajout du broadcast receiver, les mess seront recu dés appel a onReceive
        registerReceiver(dataReceiver, new IntentFilter("fr.evvolia.king.APKS_ACTION"));
        // Config changes are then delivered to onChanged.
        ConfigStore.registerListener(this, this);
    }

    @Override
    public void onChanged(String param) {
        // Only the wake-lock key is acted on here; other keys are ignored.
        if ("widget_wakelock".equals(param)) {
            refreshWakeLock();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // enleve le listener
        ConfigStore.unregisterListener(this, this);

        // wakeLockEnabled is true only after a lock was requested, so any held lock is released
        // before the service goes away.
        if (wakeLockEnabled)
            releaseWakeLock();

        // supprime le broadcastreceiver
        if (dataReceiver != null) {
            unregisterReceiver(dataReceiver);
        }

        // supprime le widget
        if(bubbleView != null) {
            windowManager.removeView(bubbleView);
        }
    }

    /**
     * Switches to the single-line status layout and picks the message by whether GPS is available.
     */
    private void showGpsStatus() {
        setDetailsVisible(true);
        if (AppConfig.isGpsAvailable(this))
            prDecimalText.setText(R.string.attente_gps);
        else
            prDecimalText.setText(R.string.gps_inactif);
    }

    /**
     * SCREEN_BRIGHT_WAKE_LOCK keeps the screen on and bright. It is acquired with no timeout and
     * held until releaseWakeLock.
     */
    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
        wakeLock.acquire();
    }

    /**
     * Compares the stored setting (default true) with the applied state and acts only on a change.
     * On the first call wakeLockEnabled is false, so with the default the lock is acquired. Any
     * held lock is released before a new one is taken, so none is left behind.
     */
    private void refreshWakeLock() {
        // update the wake lock only when the setting changed
        boolean enabled = ConfigStore.getStoredBoolean("widget_wakelock", true);
        if (wakeLockEnabled != enabled) {
            wakeLockEnabled = enabled;
            releaseWakeLock();
            if (wakeLockEnabled) {
                acquireWakeLock();
            }
        }
    }

    /**
     * Can be called when no lock is held; the null check skips the release.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
        }
        wakeLock = null;
    }

    /**
     * Despite the parameter name, true hides the route, direction and integer views and leaves
     * only prDecimalText, with no margin, for status messages. False restores the full PR layout
     * with an 8 dp bottom gap.
     */
    private void setDetailsVisible(boolean show) {
        LinearLayout.LayoutParams p;
        if (show) {
            prIntegerText.setVisibility(View.GONE);
            routeText.setVisibility(View.GONE);
            directionText.setVisibility(View.GONE);
            p = (LinearLayout.LayoutParams) prDecimalText.getLayoutParams();
            p.setMargins(0, 0, 0, 0);
        } else {
            prIntegerText.setVisibility(View.VISIBLE);
            routeText.setVisibility(View.VISIBLE);
            directionText.setVisibility(View.VISIBLE);
            p = (LinearLayout.LayoutParams) prDecimalText.getLayoutParams();
            p.setMargins(0, 0, 0, dpToPx(8));
        }
        prDecimalText.setLayoutParams(p);
    }

    private int dpToPx(int dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel. For example, 8 dp at density
        // 1.33 gives 10.64, plus 0.5 is 11.14, so 11 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5);
    }

    private void setupBubbleViews() {
        // The stored value is an index into sizes, default 1 (small, 20 and 40).
        int textSizeVal = ConfigStore.getStoredInt("widget_text_size", 1);
        int smallSize = 0;
        int largeSize = 0;

        // Indices outside the array fall back to the first entry instead of throwing.
        if (textSizeVal < sizes.length && textSizeVal >= 0) {
            smallSize = sizes[textSizeVal].smallTextSize;
            largeSize = sizes[textSizeVal].largeTextSize;
        } else {
            smallSize = sizes[0].smallTextSize;
            largeSize = sizes[0].largeTextSize;

        }

        // construit le widget pour l'affichage
        Typeface tfRegular = Typeface.createFromAsset(getAssets(), ThemeManager.getString("font_familly_default"));

        bubbleLayout = (LinearLayout)bubbleView.findViewById(R.id.layout_bulle_rs);
        bubbleLayout.setVisibility(View.VISIBLE);

        //assigne les typos
        routeText = (TextView) bubbleView.findViewById(R.id.textview_bulle_route);
        routeText.setText("");
        routeText.setTypeface(tfRegular);
        routeText.setTextSize(smallSize);

        directionText = (TextView) bubbleView.findViewById(R.id.textview_bulle_sens);
        directionText.setText("--");
        directionText.setTypeface(tfRegular);
        directionText.setTextSize(smallSize);

        prIntegerText = (TextView) bubbleView.findViewById(R.id.textview_bulle_pr_entier);
        prIntegerText.setText("0");
        prIntegerText.setTypeface(tfRegular);
        prIntegerText.setTextSize(largeSize);

        prDecimalText = (TextView) bubbleView.findViewById(R.id.textview_bulle_pr_decimal);
        prDecimalText.setText("+0");
        prDecimalText.setTypeface(tfRegular);
        prDecimalText.setVisibility(View.VISIBLE);
        prDecimalText.setTextSize(smallSize);

        // So the wake-lock setting is first applied only once the first broadcast has arrived.
        refreshWakeLock();
    }

    /**
     * Appends two spaces per pass, so the result is at least three characters long but can be
     * four. "" becomes four spaces, "A" becomes "A" plus two spaces, and "AB" becomes "AB" plus
     * two spaces.
     */
    private String padTo3(String text) {
        // complète le texte par des espaces jusqu'à au moins 3 caractères
        while (text.length() < 3) {
            text += "  ";
        }
        return text;
    }

    private void updateFromGeoloc(GeolocData loc) {
        if (firstUpdate) {
            firstUpdate = false;
            // View setup is deferred to here, so it happens on the first broadcast.
            setupBubbleViews();
        }

        if (loc != null) {
            if (loc.isPositionOk()) {
                // A position fix with an empty PR pair leaves the display unchanged.
                if (loc.getPrPair().length > 0) {
                    setDetailsVisible(false);
                    routeText.setText(loc.getAutoroute());
                    // The first part goes in the large integer view and the second in the decimal
                    // view.
                    String[] prParts = AppConfig.formatRoundedParts(loc);
                    prIntegerText.setText(prParts[0]);
                    prDecimalText.setText(prParts[1]);
                    directionText.setText(padTo3(VFrag_Panel_Geoloc.getSourceLabel(loc.getSens(), loc.getRouteLabel())));
                }
            }
            else if (loc.isGpsOk()) {
                // GPS works but there is no position. The status layout shows a message chosen
                // from the speed value when the detail flag is off.
                setDetailsVisible(true);
                if (!loc.isDetailFlag()) {
                    // The speed values -1, 1 and -10 each select their own message and return. Any
                    // other value, or a set detail flag, falls through to the loading message.
                    if (loc.getSpeed() == -1) {
                        prDecimalText.setText(R.string.acq_donnees);
                        return;
                    }
                    if (loc.getSpeed() == 1) {
                        prDecimalText.setText(R.string.hors_zone);
                        return;
                    }
                    if (loc.getSpeed() == -10) {
                        prDecimalText.setText(R.string.non_autorise);
                        return;
                    }
                }
                prDecimalText.setText(R.string.chargement);
            }
            else
                showGpsStatus();
        }
        else {
            // No data at all is treated like a missing fix.
            showGpsStatus();
        }
    }

    /**
     * A dialog started from a Service has no activity window, so it is shown as an overlay of the
     * same type as the bubble.
     */
    private int getTypeOverlay() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_PHONE
                : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

    }

    private void showOptionsMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        // Items are handled by position in R.array.widget_option_menu, so reordering that array
        // changes which action each entry runs.
        builder.setItems(R.array.widget_option_menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Stops only the widget service.
                        stopSelf();
                        WidgetServiceController.serviceRunning = true;
                        break;
                    case 1:
                        // ouvre l'application
                        Intent intentApp = new Intent(WidgetPrService.this, LaunchActivity.class);
                        // This flag is needed to start an activity from a non-activity context.
                        intentApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentApp);
                        break;
                    case 2:
                        Intent svc = new Intent(WidgetPrService.this, MainService.class);
                        // Stops the main service as well as this widget.
                        stopService(svc);
                        stopSelf();
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setType(getTypeOverlay());
        dialog.show();
    }

    /**
     * Pairs a label resource with small and large text sizes, which setTextSize reads as sp.
     */
    public static class SizeOption {
        private int smallTextSize;
        private int largeTextSize;
        private int labelRes;

        public SizeOption(int labelRes, int smallTextSize, int largeTextSize) {
            this.labelRes = labelRes;
            this.smallTextSize = smallTextSize;
            this.largeTextSize = largeTextSize;
        }

        /**
         * Resolves the label with the caller's context.
         */
        public String getLabel(Context ctx) {
            return ctx.getString(labelRes);
        }
    }
}
