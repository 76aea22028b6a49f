/*
 * Drives a four-layer synoptic picture of a position and relays the layers' events. initialize
 * builds the layers, all sized by the shared SynopticConfig window, then reloads theme colours and
 * sets ready; dispatch turns incoming type strings into layer actions, position updates and
 * redraws. position keeps the newest NEW_POSITION value while lastPosition is what is shown; in
 * scroll mode incoming positions are stored but not applied, and leaving scroll mode applies the
 * stored one. redraw paints a vertical gradient, composites the layers in array order and fires
 * the finished bitmap; lock serializes the scroll and position-setting branches.
 */
package app.lorvizo;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import app.cache2.GlobalLogger;
import app.callback.ContentListener;
import app.config3.ConfigStore;
import app.events.BroadcastSource;
import framework.affichage.desktop.ThemeManager;
import app.layer.BitmapLayer;
import app.layer.Layer;
import app.log.LogListener;
import app.mission.PkConverter;
import services.ServiceLocator;
import app.torlania.IntPair;
import app.torlania.SynopticMarkerLayer;
import app.torlania.TorlaniaPosition;
import app.torlania.WindowAllocator;

import java.util.HashMap;
import java.util.Map;

public class AutorouteSynoptic extends BroadcastSource implements ContentListener {
    private int bottomGradientColor;
    private Paint gradientPaint;
    private boolean hasLoopModule;
    private boolean ready;
    /**
     * Window allocator shared as size source by every layer; applyPosition configures it and
     * ON_SCROLL maps touch offsets through it.
     */
    private final WindowAllocator config;
    private PkConverter tableManager;
    /**
     * Position currently shown, possibly scrolled away from position; ON_SCROLL and setEnabled
     * rebuild or resend from it.
     */
    private TorlaniaPosition lastPosition;
    protected int layoutId;
    private Boolean lockScroll;
    private final Object lock;
    private TorlaniaPosition position;
    private boolean scrollMode;
    private int topGradientColor;

    private void sendPosition(TorlaniaPosition torlaniaPosition) {
        applyPosition(torlaniaPosition);
        // applyPosition runs first, so config and lastPosition are already updated when the event
        // fires.
        fireWith("GSYN_AC_MAJ_PK_SCROLL", "GSYN_AC_MAJ_PK_SCROLL_PARAM_POSITION", torlaniaPosition);
    }

    @Override
    public void setEnabled(boolean active) {
        super.setEnabled(active);
        // Re-enabling while scrolled resends the scrolled position so the view resumes where it
        // was.
        if (active && this.scrollMode) {
            sendPosition(this.lastPosition);
        }
    }

    private void deactivateScroll() {
        setScrollMode(false);
        fireWith("EVT_PSYN_DEACTIVATE_SCROLL_MODE", new Object[0]);
    }

    private synchronized void buildBitmap() {
        String message;
        // Nothing is built while the window has no size yet, e.g. before a NEW_SIZE event.
        if (this.config.getWidth() > 0 && this.config.getHeight() > 0) {
            LogListener.LogLevel logLevel = LogListener.LogLevel.debug;
            long currentTimeMillis = System.currentTimeMillis();
            try {
                this.target = BitmapLayer.create(this.config.getWidth(), this.config.getHeight());
                this.gradientPaint = new Paint();
                // Layer buffers are created only once ready is set; during initialize, reloadTheme
                // runs this before ready becomes true, so that pass creates only the target and
                // paint and logs at error level.
                if (this.ready) {
                    for (Layer layer : this.listeners) {
                        layer.initialize();
                    }
                    long currentTimeMillis2 = System.currentTimeMillis() - currentTimeMillis;
                    message = getClass().getName() + "-> Création des " + this.listeners.length + " couches graphique en " + currentTimeMillis2 + " ms";
                } else {
                    logLevel = LogListener.LogLevel.erreur;
                    message = "******** Echec du chargement des layout ROI. Layout non initialisé ********";
                }
                GlobalLogger.logWithCode(logLevel, message, this.layoutId);
            } catch (OutOfMemoryError e) {
                GlobalLogger.logWithCode(LogListener.LogLevel.erreur, getClass().getName() + " -> Impossible de créer le bitmap du torlania autoroute. details:OutOfMemoryError (" + e.getMessage() + ")", this.layoutId);
            }
        }
    }

    @Override
    public void onContentEvent(Object source, String type, Map<String, Object> params, ContentListener.ContentAction contentAction) {
        onContentUpdate(source, type, params);
    }

    private void setScrollMode(boolean scroll) {
        // Repeated calls with the current mode do nothing, so no duplicate events are sent.
        if (this.scrollMode != scroll) {
            this.scrollMode = scroll;
            if (this.ready) {
                notifyListeners("ACTION_SCROLL_MODE", "ACTION_SCROLL_MODE_PARAM_ACTIVATED", Boolean.valueOf(scroll));
                // Leaving scroll mode snaps back to the last received position and repaints at
                // once.
                if (!this.scrollMode) {
                    applyPosition(this.position);
                    redraw();
                }
            }
            // This change event is fired even before ready, whereas the layer notification above
            // waits for it.
            fireWith("GSYN_AC_SCROLL_MODE_CHANGE", "GSYN_AC_SCROLL_MODE_CHANGE_PARAM_ACTIVATED", Boolean.valueOf(this.scrollMode));
        }
    }

    private void reloadTheme() {
        this.bottomGradientColor = ThemeManager.getColor("fond_torlania_bas");
        this.topGradientColor = ThemeManager.getColor("fond_torlania_haut");
        Layer[] layerArr = this.listeners;
        // listeners stays null until initialize fills it, so a theme reload before that only
        // updates the colours.
        if (layerArr != null) {
            for (Layer layer : layerArr) {
                layer.rebuild();
            }
            buildBitmap();
        }
    }

    private void updatePositionVisu(String label, int number, Integer[] borne, int prLength, int sens, String sensLabel, Integer[] bornes) {
        Integer[] points;
        Integer[] secondaryBornes;
        // bornes needs four entries: the first two become points and the last two secondaryBornes,
        // the lower and upper limits ON_SCROLL clamps to; null leaves both null, which turns
        // clamping off.
        if (bornes != null) {
            points = new Integer[2];
            points[0] = bornes[0];
            points[1] = bornes[1];
            secondaryBornes = new Integer[2];
            secondaryBornes[0] = bornes[2];
            secondaryBornes[1] = bornes[3];
        } else {
            points = null;
            secondaryBornes = null;
        }
        // Scroll mode is entered first so a later NEW_POSITION does not replace this position.
        setScrollMode(true);
        this.lastPosition = new TorlaniaPosition(label, number, points, secondaryBornes, borne, prLength, sens, sensLabel, false, 0, 0);
        sendPosition(this.lastPosition);
    }

    private void applyPosition(TorlaniaPosition torlaniaPosition) {
        if (torlaniaPosition == null) {
            return;
        }
        this.lastPosition = torlaniaPosition;
        if (this.tableManager == null) {
            this.tableManager = (PkConverter) ServiceLocator.getInstance().getModule("gestiontablepk");
        }
        // The window is reconfigured only for a valid position with a non-zero sens; otherwise the
        // previous window stays in force.
        if (torlaniaPosition.isValid() && torlaniaPosition.getSens() != 0) {
            // Two ranges are stepped from the position, one with offsets -200 and 200 and one with
            // 1000 and 1000; each is passed twice to configure along with sens narrowed to a byte.
            Integer[] nearRange = this.tableManager.stepPkPosition(torlaniaPosition.getNumber(), torlaniaPosition.getSens(), torlaniaPosition.getBornes(), -200, 200);
            Integer[] farRange = this.tableManager.stepPkPosition(torlaniaPosition.getNumber(), torlaniaPosition.getSens(), torlaniaPosition.getBornes(), 1000, 1000);
            this.config.configure(torlaniaPosition.getNumber(), nearRange, farRange, nearRange, farRange, (byte) torlaniaPosition.getSens());
        }
        // Layers are told only once a target bitmap exists, and the time they take is logged.
        if (this.target != null) {
            long currentTimeMillis = System.currentTimeMillis();
            notifyListeners("ACTION_NEW_POSITION", "ACTION_PARAM_POSITION", torlaniaPosition);
            long currentTimeMillis2 = System.currentTimeMillis() - currentTimeMillis;
            GlobalLogger.logWithCode(LogListener.LogLevel.debug, getClass().getName() + "-> Mise a jour de la position en " + currentTimeMillis2 + " ms", this.layoutId);
        }
    }

    private void resize(IntPair intPair) {
        // The pair's first value becomes the capacity and the second the step.
        this.config.setCapacityAndStep(intPair.first, intPair.second);
    }

    protected void redraw() {
        if (this.target != null && this.enabled && !this.target.isReleased()) {
            // The gradient runs top to bottom over the window height and MIRROR reflects it beyond
            // that; drawPaint covers the whole target, wiping the previous frame.
            this.gradientPaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, this.config.getHeight(), this.topGradientColor, this.bottomGradientColor, Shader.TileMode.MIRROR));
            this.target.getCanvas().drawPaint(this.gradientPaint);
            // Layers are composited in array order, so index 3 ends up on top.
            for (Layer layer : this.listeners) {
                layer.render(this.target);
            }
            fireWith("AC_MAJ_TORLANIA", "GSYN_AC_PARAM_IMG_TORLANIA", this.target, "GSYN_AC_PARAM_SCROLL_MODE", Boolean.valueOf(this.scrollMode));
        }
    }

    @Override
    public void onContentUpdate(Object source, String type, Map<String, Object> params) {
        // Events from the layers that registered this object are passed on unchanged through fire.
        fire(type, params);
    }

    @Override
    public void dispatch(Object source, String type, Map<String, Object> params) {
        // Most branches return; only ON_SCROLL and SET_POSITION_VISU fall through to the redraw at
        // the end.
        if (type.equals("NEW_SIZE")) {
            resize((IntPair) params.get("GSYN_PARAM_DIMENSION"));
            return;
        } else if (type.equals("INIT_BMP")) {
            buildBitmap();
            return;
        } else if (type.equals("NEW_POSITION")) {
            this.position = (TorlaniaPosition) params.get("GSYN_PARAM_POSITION");
            // The position is always stored but applied only when ready, enabled and not
            // scrolling; setScrollMode(false) applies it later.
            if (this.ready && !this.scrollMode && isEnabled()) {
                applyPosition(this.position);
            }
            return;
        } else if (type.equals("MAJ_TORLANIA")) {
            if (!this.ready || !isEnabled()) {
                return;
            }
            redraw();
            return;
        } else if (type.equals("RELOAD_TYPE_AMA")) {
            notifyListeners("ACTION_RELOAD_TYPE_AMA");
            return;
        } else if (type.equals("RELOAD_AMA")) {
            notifyListeners("ACTION_RELOAD_AMA");
            return;
        } else if (type.equals("RELOAD_ROI")) {
            notifyListeners("ACTION_RELOAD_ROI");
            return;
        } else if (type.equals("RELOAD_THEME")) {
            if (this.ready) {
                reloadTheme();
                return;
            }
            return;
        } else if (type.equals("ON_CLICK")) {
            if (isEnabled()) {
                notifyListeners("ACTION_ON_CLICK", "ACTION_ON_CLICK_PARAM_X", params.get("GSYN_ON_CLICK_PARAM_X"), "ACTION_ON_CLICK_PARAM_Y", params.get("GSYN_ON_CLICK_PARAM_Y"));
                return;
            }
            return;
        } else if (type.equals("ON_SCROLL")) {
            // Scrolling needs a valid shown position to move from.
            if (!this.ready || this.lastPosition == null || !this.lastPosition.isValid() || !isEnabled()) {
                return;
            }
            setScrollMode(true);
            // The touch y as a fraction of window height is scaled to the table size: y 150 on a
            // 600-pixel window with size 400 gives 100.
            float floatValue = (((Float) params.get("GSYN_ON_SCROLL_PARAM_Y")).floatValue() / this.config.getHeight()) * this.config.getTableSize();
            synchronized (this.lock) {
                Integer[] lookupRangeAt = this.config.lookupRangeAt(this.lastPosition.getBornes(), 1, Math.round(floatValue));
                Integer[] clampedRange = lookupRangeAt;
                // Keep the scrolled range within the limits of the current position.
                if (this.lastPosition.getPoints() != null) {
                    if (PkConverter.comparePk(lookupRangeAt, this.lastPosition.getPoints()) == -1) {
                        clampedRange = this.lastPosition.getPoints();
                    } else if (PkConverter.comparePk(lookupRangeAt, this.lastPosition.getSecondaryBornes()) == 1) {
                        clampedRange = this.lastPosition.getSecondaryBornes();
                    }
                }
                // Every path that sets lastPosition also runs applyPosition, which looks up
                // tableManager, so it can be used here.
                this.lastPosition = this.lastPosition.withBornes(clampedRange, this.tableManager.indexOfPair(this.lastPosition.getNumber(), clampedRange[0]));
                sendPosition(this.lastPosition);
            }
        } else if (type.equals("DEACTIVATE_SCROLL_MODE")) {
            if (isEnabled()) {
                deactivateScroll();
            }
            // The lock flag is cleared even when the view is disabled.
            this.lockScroll = false;
            return;
        } else if (type.equals("EVT_GSYN_LOCK_SCROLL_MODE")) {
            this.lockScroll = (Boolean) params.get("EVT_GSYN_LOCK_SCROLL_MODE_PARAM_ON");
            return;
        } else if (type.equals("SET_POSITION_VISU")) {
            String label = (String) params.get("EVT_GSYN_SET_POSITION_VISU_PARAM_AUTOROUTE_LBL");
            int number = ((Integer) params.get("EVT_GSYN_SET_POSITION_VISU_PARAM_AUTOROUTE_NUM")).intValue();
            Integer[] bornes = (Integer[]) params.get("EVT_GSYN_SET_POSITION_VISU_PARAM_BORNES");
            // The PR value becomes the first entry of a two-entry borne, with 0 as the second.
            Integer[] borne = {((Integer) params.get("EVT_GSYN_SET_POSITION_VISU_PARAM_PR")).intValue(), 0};
            int prLength = ((Integer) params.get("EVT_GSYN_SET_POSITION_VISU_PARAM_LONGUEUR_PR")).intValue();
            int sens = ((Integer) params.get("EVT_GSYN_SET_POSITION_VISU_PARAM_SENS")).intValue();
            String sensLabel = (String) params.get("EVT_GSYN_SET_POSITION_VISU_PARAM_LBL_SENS");
            synchronized (this.lock) {
                updatePositionVisu(label, number, borne, prLength, sens, sensLabel, bornes);
            }
        } else {
            return;
        }
        redraw();
    }

    @Override
    protected boolean initialize() {
        this.config.setAlphaBeta(0.2d, 1.0d);
        // Indices 0 to 3 hold SynopticRuler, RoiLayer, SynopticMarkerLayer and RoiSynopticConfig
        // in that order, which is also their drawing order.
        this.listeners = new Layer[4];
        createDataLayer(0);
        createTextLayer(1);
        createPlainLayer(2);
        createBaseLayer(3);
        // reloadTheme needs listeners filled, and it runs before ready is set.
        reloadTheme();
        this.ready = true;
        return true;
    }

    public AutorouteSynoptic(int layoutId) {
        this.lockScroll = false;
        this.ready = false;
        this.scrollMode = false;
        this.lock = new Object();
        this.hasLoopModule = false;
        this.layoutId = 0;
        // The second argument is the stored percentage divided by 100, so the default 10 gives
        // 0.1.
        this.config = new SynopticConfig(ConfigStore.getStoredBoolean("left_drive", false), ConfigStore.getStoredInt("coeff_largeur_bau", 10) / 100.0d);
        this.layoutId = layoutId;
        // An empty setting splits into one empty entry, which matches nothing.
        String[] split = ConfigStore.getString("modules_autorised", "").split(";");
        int length = split.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                break;
            } else if (split[i].equalsIgnoreCase("bouclescpt")) {
                this.hasLoopModule = true;
                break;
            } else {
                i++;
            }
        }
    }

    private void createBaseLayer(int i) {
        this.listeners[i] = new RoiSynopticConfig();
        // Registering routes this layer's events to onContentUpdate and out through fire; the
        // ruler and marker layers are not registered.
        this.listeners[i].addListener(this);
        Map<String, Object> hashMap = new HashMap<>();
        // Layer.attach reads this context entry into its context field.
        hashMap.put("context", this.context);
        this.listeners[i].attach(this.config, hashMap);
        this.listeners[i].setVisible(true);
    }

    private void createDataLayer(int i) {
        this.listeners[i] = new SynopticRuler();
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("context", this.context);
        this.listeners[i].attach(this.config, hashMap);
    }

    private void createPlainLayer(int i) {
        this.listeners[i] = new SynopticMarkerLayer();
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("context", this.context);
        this.listeners[i].attach(this.config, hashMap);
        this.listeners[i].setVisible(true);
    }

    private void createTextLayer(int i) {
        this.listeners[i] = new RoiLayer();
        this.listeners[i].addListener(this);
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("context", this.context);
        this.listeners[i].attach(this.config, hashMap);
        this.listeners[i].setVisible(true);
    }
}
