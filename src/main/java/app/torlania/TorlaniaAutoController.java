/*
 * Routes events between a position tracker, an update manager, an optional loop-counter module and
 * the synoptic display handlers this controller creates. Each new geolocation becomes a
 * TorlaniaPosition carrying the highway bounds and direction label, and is broadcast as
 * NEW_POSITION. Unless scroll mode is active, a debounced MAJ_TORLANIA follows from onTick. Table
 * version notices become RELOAD_* events, resizes schedule INIT_BMP followed by an update, and
 * dialog data from handlers is queued until the expected number of parts arrives. A
 * ScrollModeTimer thread ends scroll mode after the configured visit delay unless it is paused,
 * restarted or cancelled; onStart must run first because it fetches the modules the other methods
 * use.
 */
package app.torlania;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.lorvizo.AutorouteSynoptic;
import app.cache3.CacheListener;
import app.cache3.CacheManager2;
import app.calc.PositionTracker;
import app.callback.EventSource;
import app.config.AppConfig;
import app.cache2.Command;
import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.events.BroadcastSource;
import app.events.EventRouter;
import app.events.EventSink;
import framework.affichage.desktop.ThemeListener;
import framework.affichage.desktop.ThemeManager;
import app.log.LogListener;
import app.mission.PkConverter;
import services.ServiceLocator;
import app.config3.ConfigListener;
import app.config3.ConfigStore;
import app.text.CommonUtils;
import app.tracker.GeolocData;
import app.flu.table.UpdateManager;

public class TorlaniaAutoController extends EventRouter implements CacheListener, ThemeListener, ConfigListener {

    public static int instanceCount = 0;
    public static int scrollModeCount = 1;

    // état du scrolling
    private static int visitDelayMs = ConfigStore.getInt("torlania_delay_visite_s", 20) * 1000;
    /**
     * Start bound as a {km, m} pair taken from entries 0 and 1 of the tracker's bounds array.
     */
    private Integer[] autorouteStartBounds;
    /**
     * End bound as a {km, m} pair taken from entries 2 and 3 of the same array.
     */
    private Integer[] autorouteEndBounds;
    /**
     * Zero means no update is pending; otherwise it holds the deadline that onTick checks before
     * dispatching MAJ_TORLANIA.
     */
    private long torlaniaUpdateDueTime = 0;
    /**
     * Zero means no bitmap init is pending; onNewSize sets it and onTick clears it when INIT_BMP
     * is sent.
     */
    private long bmpInitDueTime = 0;
    /**
     * Starts at -1 so the first position always loads bounds.
     */
    private int currentAutorouteNum = -1;
    private PositionTracker pkManager = null;

    private UpdateManager majManager = null;
    private SdsFrameHandler bouclesManager = null;

    private PkConverter tablePkManager = null;

    private boolean scrollModeActive = false;
    /**
     * Collects ItemList parts from handlers until the count required for the sending sink is
     * reached, then is replaced with a fresh list.
     */
    private List<ItemList> dialogDataQueue = new ArrayList<>();
    /**
     * Last position reported by a handler through GSYN_AC_MAJ_PK_SCROLL; it stays null until the
     * first such event.
     */
    private TorlaniaPosition scrollPosition;
    /**
     * Null while no countdown runs; the thread sets it back to null itself when it ends, if it is
     * still the current timer.
     */
    private ScrollModeTimer scrollModeTimer;

    /**
     * Cancelling makes run() leave at its next one-second check without sending
     * DEACTIVATE_SCROLL_MODE. Clearing the field lets a later start create a new thread.
     */
    private void stopScrollModeTimer() {
        if (scrollModeTimer != null)
            scrollModeTimer.cancel();
        scrollModeTimer = null;
    }


    private void reloadTheme() {
        dispatchEvent(null, "RELOAD_THEME");
    }

    /**
     * A paused timer keeps sleeping past its deadline until restart clears the flag.
     */
    private void pauseScrollModeTimer() {
        if (scrollModeTimer != null)
            scrollModeTimer.pause();
    }

    /**
     * Builds the position from the tracker's current geolocation. The flag passed after the police
     * label is true when AppConfig.mapStatusCode changed the raw direction value.
     */
    private void refreshPosition() {
        GeolocData geoloc = pkManager.getGeolocation();
        Integer[] pkPair = geoloc.getPrPair();
        // Fewer than two entries means no usable position, so an empty TorlaniaPosition is sent
        // instead.
        if (pkPair.length > 1) {
            int sens;
            String autorouteLbl;
            String lblPolice;
            // Bounds are reloaded only on the first call or when the highway number changes;
            // otherwise the cached pairs are reused.
            if (currentAutorouteNum < 0 || currentAutorouteNum != geoloc.getNumAuto()) {
                loadAutorouteBounds(geoloc.getNumAuto());
            }
            // A missing highway name is shown as "?".
            autorouteLbl = geoloc.getAutoroute() != null ? geoloc.getAutoroute() : "?";
            sens = AppConfig.mapStatusCode(geoloc.getSens());
            lblPolice = tablePkManager.getLabel(geoloc.getNumAuto(), sens);
            TorlaniaPosition pos = new TorlaniaPosition(
                    autorouteLbl,
                    geoloc.getNumAuto(),
                    autorouteStartBounds,
                    autorouteEndBounds,
                    pkPair,
                    geoloc.getLongueurPr(),
                    sens,
                    lblPolice,
                    sens != geoloc.getSens(),
                    geoloc.getSensorSpeed(),
                    geoloc.getSensorMode()
            );
            sendNewPosition(pos);
        } else {
            sendNewPosition(new TorlaniaPosition());
        }
    }

    /**
     * With a delay of zero or less no timer is created. An existing timer gets a new deadline and
     * is unpaused instead of a second thread being started; for example, a configured value of 20
     * s gives a 20000 ms countdown.
     */
    private void startScrollModeTimer() {
        if (visitDelayMs > 0) {
            if (scrollModeTimer != null)
                scrollModeTimer.restart();
            else {
                scrollModeTimer = new ScrollModeTimer("timerScrollModeTorlania", visitDelayMs);
                scrollModeTimer.start();
            }
        }
    }

    /**
     * Expects four entries: start km, start m, end km, end m. For example, {12, 300, 45, 0} gives
     * a start of {12, 300} and an end of {45, 0}, logged as "12+300 -> 45+0".
     */
    private void loadAutorouteBounds(int autorouteNum) {
        Integer[] bornes = pkManager.getPkForIndex(autorouteNum);
        if (bornes != null) {
            autorouteStartBounds = new Integer[]{bornes[0], bornes[1]};
            autorouteEndBounds = new Integer[]{bornes[2], bornes[3]};
            GlobalLogger.logWithCode(LogListener.LogLevel.debug, "Bornes de l'autoroute num " + autorouteNum + " : " + autorouteStartBounds[0] + "+" + autorouteStartBounds[1] + " -> " + autorouteEndBounds[0] + "+" + autorouteEndBounds[1], logCode);
        }
        // The number is recorded even when no bounds were found, so later positions on the same
        // highway keep the previous bounds and do not look them up again.
        currentAutorouteNum = autorouteNum;
    }

    /**
     * Cette fonction crée les tables locales absentes utilisées par le torlania
     */
    private void createLocalTables() {
        // Si la table table_flu n'est pas présente, on la crée
        if (!Database.tableExists("evvolia$locale_table_flu")) {
            // Each table is created only when it is missing. Existing tables are never altered, so
            // column changes made here do not reach databases where the table already exists.
            String requete = "create table " + "evvolia$locale_table_flu" + "(" +
                    "num_auto INT," +
                    "sens INT," +
                    "pr_debut_km INT," +
                    "pr_debut_m INT," +
                    "pr_fin_km INT," +
                    "pr_fin_m INT," +
                    "type VARCHAR(20)," +
                    "position VARCHAR(30)," +
                    "couleur VARCHAR(30)," +
                    "renderer_order INT" +
                    ");";
            Database.execute(requete);
        }
        // Si la table ama n'est pas présente, on la crée
        if (!Database.tableExists("evvolia$locale_table_ama")) {
            String requete = "create table " + "evvolia$locale_table_ama" + "(" +
                    "typeid INT," +
                    "num_auto INT," +
                    "pr_debut_km INT," +
                    "pr_debut_m INT," +
                    "pr_fin_km INT," +
                    "pr_fin_m INT," +
                    "sens INT," +
                    "position VARCHAR(20)," +
                    "description VARCHAR(100)," +
                    "fichier_doc VARCHAR(150)," +
                    "affichage INT," +
                    "fixe VARCHAR(3)," +
                    "latitude VARCHAR(15)," +
                    "longitude VARCHAR(15)," +
                    "cliquable VARCHAR(3)," +
                    "id_ama VARCHAR(100)," +
                    "ama_associated VARCHAR(500)" +
                    ");";
            Database.execute(requete);
        }
        if (!Database.tableExists("evvolia$locale_table_type_ama")) {
            // The type tables are keyed on typeid, so a duplicate type id is rejected on insert.
            String requete = "create table " + "evvolia$locale_table_type_ama" + "(" +
                    "typeid INT," +
                    "typename VARCHAR(20)," +
                    "iconesc VARCHAR(50)," +
                    "iconesi VARCHAR(50)," +
                    "description VARCHAR(100)," +
                    "familleid int," +
                    "position_defaut VARCHAR(20)," +
                    "PRIMARY KEY (typeid)" +
                    ");";
            Database.execute(requete);
        }
        // ROI
        if (!Database.tableExists("evvolia$locale_table_roi")) {
            String requete = "create table " + "evvolia$locale_table_roi" + "(" +
                    "typeid INT," +
                    "num_auto INT," +
                    "pr_debut_km INT," +
                    "pr_debut_m INT," +
                    "pr_fin_km INT," +
                    "pr_fin_m INT," +
                    "sens INT," +
                    "description VARCHAR(100)," +
                    "extras VARCHAR(100)," +
                    "ama_associated VARCHAR(500)" +
                    ");";
            Database.execute(requete);
        }
        if (!Database.tableExists("evvolia$locale_table_type_roi")) {
            String requete = "create table " + "evvolia$locale_table_type_roi" + "(" +
                    "typeid INT," +
                    "typename VARCHAR(20)," +
                    "couleur INT," +
                    "description VARCHAR(100)," +
                    "PRIMARY KEY (typeid)" +
                    ");";
            Database.execute(requete);
        }
    }


    /**
     * Senders are matched by identity against the three managers first. Events from those managers
     * never reach the name-based branches below, and an unexpected event from them is ignored.
     */
    @Override
    public void onEvent(Object sender, String event, Map<String, Object> parameters) {
        if (sender == pkManager) {
            if (event.equals("GPK_NEW_POSITION"))
                refreshPosition();
        } else if (sender == majManager) {
            if (event.equals("GMAJ_VERSION_RECEIVED")) {
                // table_type_ama and icones_ama both trigger RELOAD_TYPE_AMA. Ids with no matching
                // branch are ignored.
                String idTable = (String) parameters.get("PARAM_ID_CONFIG");
                if ("table_flu".equalsIgnoreCase(idTable))
                    dispatchEvent(null, "RELOAD_FLU");
                else if ("table_ama".equalsIgnoreCase(idTable))
                    dispatchEvent(null, "RELOAD_AMA");
                else if ("table_type_ama".equalsIgnoreCase(idTable) || "icones_ama".equalsIgnoreCase(idTable))
                    dispatchEvent(null, "RELOAD_TYPE_AMA");
                else if ("table_roi".equalsIgnoreCase(idTable))
                    dispatchEvent(null, "RELOAD_ROI");
                else if ("table_type_roi".equalsIgnoreCase(idTable))
                    dispatchEvent(null, "RELOAD_TYPE_ROI");
            }
        } else if (sender == bouclesManager) {
            if (event.equals("GCPT_BOUCLES_CPT")) {
                dispatchEvent(null, "BOUCLES_CPT", "GSYN_BOUCLES_CPT_PARAM_LIST", parameters.get("GCPT_BOUCLES_CPT_PARAM_LIST"));
            }
        } else if (event.equalsIgnoreCase("CHGT_ETAT")) {
            // événement particulier pour changer l'état d'un BroadcastSource ou d'une source d'évènements
            if (sender instanceof EventSource) {
                // PARAMETRE_ACTIF must be present, because the cast unboxes it to a primitive.
                boolean activer = (boolean) parameters.get("PARAMETRE_ACTIF");
                // on cherche le broadcastSource associé à la source
                EventSink sinkLie = getHandler((EventSource) sender);
                if (sinkLie instanceof BroadcastSource)
                    ((BroadcastSource) sinkLie).setEnabled(activer);
            }
        } else if (event.equalsIgnoreCase("NEW_SIZE")) {
            onNewSize(sender, (IntPair) parameters.get("PSYN_PARAM_DIMENSION"));
        } else if (event.equalsIgnoreCase("EVT_PSYN_ON_SL12_CLICK")) {
            dispatchEvent(null, "ON_CLICK", "GSYN_ON_CLICK_PARAM_X", parameters.get("PSYN_ON_SL12_CLICK_PARAM_X"), "GSYN_ON_CLICK_PARAM_Y", parameters.get("PSYN_ON_SL12_CLICK_PARAM_Y"));
        } else if (event.equalsIgnoreCase("EVT_PSYN_ON_SL12_SCROLL")) {
            dispatchEvent(null, "ON_SCROLL", "GSYN_ON_SCROLL_PARAM_Y", parameters.get("PSYN_ON_SL12_SCROLL_PARAM_Y"));
            // Each scroll restarts the countdown, so scroll mode ends only after visitDelayMs
            // passes with no scrolling.
            startScrollModeTimer();
        } else if (event.equalsIgnoreCase("EVT_PSYN_DEACTIVATE_SCROLL_MODE")) {
            stopScrollModeTimer();
            dispatchEvent(null, "DEACTIVATE_SCROLL_MODE");
        } else if (event.equalsIgnoreCase("EVT_PSYN_SET_POSITION_VISU")) {
            // Posted as a command, so the work happens later in onCommand rather than inside this
            // event.
            postCommand(new Command("MAJ_POSITION_VISU").putExtras(parameters));
        } else if (event.equalsIgnoreCase("ACT_KING_SYN_DIALOG_CLOSED")) {
            // Dialogue fermé, on relance le minuteur du mode défilement s'il existe
            if (scrollModeTimer == null) return;
            // No new timer is created here; only an existing one is restarted.
            startScrollModeTimer();
        } else if (event.equalsIgnoreCase("EVT_ACT_KING_SYN_DIALOG_OPEN_DOC")) {
            // Dialogue doc ouvert, on suspend le minuteur et on bloque le mode défilement
            if (scrollModeTimer != null) pauseScrollModeTimer();
            // Scroll mode is locked even when no timer exists, so the document dialog cannot be
            // interrupted by scrolling.
            dispatchEvent(null, "EVT_GSYN_LOCK_SCROLL_MODE", "EVT_GSYN_LOCK_SCROLL_MODE_PARAM_ON", true);
        }
    }

    /**
     * The two deadlines chain. When INIT_BMP fires, scheduleTorlaniaUpdate sets MAJ_TORLANIA about
     * 200 ms later, so a resize yields an init and then a refresh.
     */
    @Override
    protected void onTick() {
        super.onTick();
        // Doit on mettre à jour le torlania
        if (bmpInitDueTime > 0)
            if (CommonUtils.isTimeoutElapsed(bmpInitDueTime)) {
                // Cleared before dispatching, so a resize triggered during the dispatch can
                // schedule a new init.
                bmpInitDueTime = 0;
                dispatchEvent(null, "INIT_BMP");
                scheduleTorlaniaUpdate();
            }
        if (torlaniaUpdateDueTime > 0)
            if (CommonUtils.isTimeoutElapsed(torlaniaUpdateDueTime)) {
                torlaniaUpdateDueTime = 0;
                dispatchEvent(null, "MAJ_TORLANIA");
            }

    }

    @Override
    protected void onCommand(Command command) {
        // mise à jour des icones externes
        if (command.matchesAction("MAJ_TYPE_AMA"))
            dispatchEvent(null, "RELOAD_TYPE_AMA");
        else if (command.matchesAction("LOAD_THEME"))
            reloadTheme();
        else if (command.matchesAction("MAJ_POSITION_VISU")) {
            // Moving the visual position counts as activity and restarts the scroll countdown.
            startScrollModeTimer();
            // The direction is read from the SENS extra and used to look up its label through
            // tablePkManager.
            int numRoute = (int) command.getExtras().get("EVT_PSYN_SET_POSITION_VISU_PARAM_SENS");
            int autoNum = (int) command.getExtras().get("PSYN_SET_POSITION_VISU_PARAM_AUTOROUTE_NUM");
            String lblSens = tablePkManager.getLabel(autoNum, numRoute);
            int prRef = (Integer) command.getExtras().get("EVT_PSYN_SET_POSITION_VISU_PARAM_PR");
            // The index returned by indexOfPair is sent under the LONGUEUR_PR key.
            int ndxPr = tablePkManager.indexOfPair(autoNum, prRef);
            dispatchEvent(
                    null,
                    "SET_POSITION_VISU",
                    "EVT_GSYN_SET_POSITION_VISU_PARAM_AUTOROUTE_LBL", command.getExtras().get("PSYN_SET_POSITION_VISU_PARAM_AUTOROUTE_LBL"),
                    "EVT_GSYN_SET_POSITION_VISU_PARAM_AUTOROUTE_NUM", autoNum,
                    "EVT_GSYN_SET_POSITION_VISU_PARAM_BORNES", command.getExtras().get("EVT_PSYN_SET_POSITION_VISU_PARAM_BORNES"),
                    "EVT_GSYN_SET_POSITION_VISU_PARAM_PR", prRef,
                    "EVT_GSYN_SET_POSITION_VISU_PARAM_LONGUEUR_PR", ndxPr,
                    "EVT_GSYN_SET_POSITION_VISU_PARAM_SENS", numRoute,
                    "EVT_GSYN_SET_POSITION_VISU_PARAM_LBL_SENS", lblSens

            );
        }
    }

    /**
     * A null or unknown handler id yields no handler.
     */
    @Override
    protected EventSink createHandler(String handlerId) {
        if (handlerId != null) {
            if (handlerId.equals("panel_torlania_auto_std")) {
                return new TorlaniaView(logCode);
            } else if (handlerId.equals("panel_torlania_auto_roi")) {
                return new AutorouteSynoptic(logCode);
            }
        }
        return null;
    }

    /**
     * Dialog data is queued per event. Synoptic sinks need two parts, which are merged. Other
     * sinks need two parts when the loop module is loaded and one otherwise. For example, with
     * loops loaded, the first ACTION_SHOW_SYN_DIALOG only queues its data, and the second merges
     * both and clears the queue.
     */
    @Override
    public void onHandlerEvent(EventSink sink, String event, Map<String, Object> dataBundle) {
        if (event.equalsIgnoreCase("ACTION_SHOW_SYN_DIALOG")) {
            dialogDataQueue.add((ItemList) dataBundle.get("ACTION_SHOW_SYN_DIALOG_PARAM_DATA"));
            ItemList newData = null;
            if (sink instanceof AutorouteSynoptic) {
                //Autoroute synoptic
                if (dialogDataQueue.size() == 2) {
                    newData = dialogDataQueue.get(0).merge(dialogDataQueue.get(1));
                    dialogDataQueue = new ArrayList<>();
                }
            } else {
                if (bouclesManager != null) {
                    if (dialogDataQueue.size() == 2) {
                        newData = dialogDataQueue.get(0).merge(dialogDataQueue.get(1));
                        dialogDataQueue = new ArrayList<>();
                    }
                } else if (dialogDataQueue.size() == 1) {
                    //Normal synoptic
                    newData = dialogDataQueue.get(0);
                    dialogDataQueue = new ArrayList<>();
                }
            }
            if (newData != null) {
                // An empty result shows no dialog, but the queue has already been cleared.
                if (!newData.isEmpty()) {
                    ItemAdapter dataAdapter = new ItemAdapter(getContext(), newData);
                    // The countdown is paused so scroll mode does not end while the dialog is
                    // open; ACT_KING_SYN_DIALOG_CLOSED restarts it.
                    pauseScrollModeTimer();
                    notifyEvent("SHOW_SYN_DIALOG", "GSYN_SHOW_SYN_DIALOG_PARAM_ADAPTER", dataAdapter);
                }
            }
        } else {
            // Scroll state is recorded here before every non-dialog event is forwarded unchanged
            // to listeners.
            if (event.equalsIgnoreCase("GSYN_AC_SCROLL_MODE_CHANGE"))
                scrollModeActive = (boolean) dataBundle.get("GSYN_AC_SCROLL_MODE_CHANGE_PARAM_ACTIVATED");
            else if (event.equalsIgnoreCase("GSYN_AC_MAJ_PK_SCROLL"))
                scrollPosition = (TorlaniaPosition) dataBundle.get("GSYN_AC_MAJ_PK_SCROLL_PARAM_POSITION");
            notifyEvent(event, dataBundle);
        }
    }

    // méthodes de mise à jour

    public void scheduleTorlaniaUpdate() {
        // Requests arriving while an update is pending share it, so a burst within 200 ms gives a
        // single MAJ_TORLANIA.
        if (torlaniaUpdateDueTime == 0) {
            torlaniaUpdateDueTime = CommonUtils.currentTimeMillisPlus(200);
        }
    }


    /**
     * Only an existing timer is affected; no timer is created when scroll mode is switched on.
     */
    public void setScrollMode(boolean actif) {
        if (scrollModeTimer != null) {
            if (actif) startScrollModeTimer();
            else pauseScrollModeTimer();
        }
    }

    /**
     * The reset is sent only when a handler has reported scroll mode as active.
     */
    public void reinitScrollMode() {
        if (scrollModeActive) notifyEvent("EVT_GSYN_REINIT_SCROLL_MODE");

    }

    /**
     * Delegates to the update manager, so it is usable only after onStart.
     */
    public String localizeTableName(String id) {
        return majManager.getDocAmaText(id);
    }

    @Override
    public void onChanged(String key) {
        // A running timer keeps its own delay for restarts, but its loop reads this field, so
        // setting it to zero ends the timer at its next check and sends DEACTIVATE_SCROLL_MODE.
        if (key.equals("torlania_delay_visite_s"))
            visitDelayMs = ConfigStore.getInt("torlania_delay_visite_s", 20) * 1000;
    }

    public TorlaniaPosition getScrollPosition() {
        return scrollPosition;
    }

    /**
     * Posts a command, so the type reload runs through onCommand.
     */
    @Override
    public void onCacheCleared() {
        postCommand(new Command("MAJ_TYPE_AMA"));
    }


    public boolean isScrollModeActive() {
        return scrollModeActive;
    }


    /**
     * Unregisters from the theme, position and update managers, and from the loop module when it
     * was loaded.
     */
    @Override
    protected void onStop() {
        ThemeManager.getInstance().removeListener(this);

        pkManager.removeListener(this);

        majManager.removeListener(this);
        if (bouclesManager != null)
            bouclesManager.removeListener(this);
    }

    @Override
    protected boolean onStart() {
        // configure runs first so logCode is set before any handler is created.
        configure();
        // on récupère le gestionnaire de position
        pkManager = (PositionTracker) getModule("gestionpk");
        // on déclare ce gestionnaire auprès du gestionnaire de positions
        pkManager.addListener(this);

        tablePkManager = (PkConverter) getModule("gestiontablepk");

        // on déclare ce gestionnaire auprès du gestionnaire de mises à jour
        majManager = (UpdateManager) getModule("gestionmaj");
        majManager.addListener(this);
        // The config value is split on ';'. An empty value yields a single empty name, which
        // matches nothing, so the loop module is not loaded.
        String[] listeFonctionnalites = ConfigStore.getString("modules_autorised", "").split(";");
        for (String nomFonctionnalite : listeFonctionnalites) {
            // The match ignores case, and the loop stops at the first match, so a repeated name
            // subscribes only once.
            if (nomFonctionnalite.equalsIgnoreCase("bouclescpt")) {
                bouclesManager = (SdsFrameHandler) ServiceLocator.getInstance().getModule("gestion_bouclescpt");
                bouclesManager.addListener(this);
                // The current loop entries are sent at once, so handlers do not wait for the first
                // GCPT_BOUCLES_CPT.
                dispatchEvent(null, "BOUCLES_CPT", "GSYN_BOUCLES_CPT_PARAM_LIST", bouclesManager.getLoopEntries());
                break;
            }
        }

        // création des tables par défaut
        createLocalTables();
        // on s'abonne aux événements du cache
        CacheManager2.getInstance().addListener(this);
        // on est prévenu des changements de thèmes
        ThemeManager.getInstance().addListener(this);
        return true;
    }


    /**
     * NEW_SIZE is forwarded immediately, but INIT_BMP is debounced. Resizes within 200 ms of the
     * first share that first deadline.
     */
    public void onNewSize(Object sender, IntPair dimension) {
        dispatchEvent(null, "NEW_SIZE", "GSYN_PARAM_DIMENSION", dimension);
        if (bmpInitDueTime == 0) {
            bmpInitDueTime = CommonUtils.currentTimeMillisPlus(200);
        }
    }


    /**
     * While scroll mode is active, only NEW_POSITION is sent and no MAJ_TORLANIA is scheduled.
     */
    public void sendNewPosition(TorlaniaPosition position) {
        dispatchEvent(null, "NEW_POSITION", "GSYN_PARAM_POSITION", position);
        if (!scrollModeActive) {
            scheduleTorlaniaUpdate();
        }
    }

    @Override
    public void onThemeReloaded() {
        // Posting a command defers the theme reload to onCommand.
        postCommand(new Command("LOAD_THEME"));
    }

    private void configure() {
        // logCode is set first so it is available to the handlers created later.
        logCode = 5;
        // canaux de communication gérés par ce service
        AppConfig.addChannel("gestionsynoptiqueauto");
        // enregistrement de l'observation des paramètres
        ConfigStore.registerListener(context, this);
    }

    /**
     * Polls once per second, so deactivation can come up to about a second after the deadline.
     */
    private class ScrollModeTimer extends Thread {
        /**
         * Captured at construction, so restart reuses this delay even if the configuration has
         * changed since.
         */
        private final int delayMs;
        private boolean cancelled = false;
        private boolean paused = false;
        /**
         * Set through CommonUtils.nanoTimePlus and compared with isTimeoutElapsedNanos.
         */
        private long deadlineTime;

        public ScrollModeTimer(String threadName, int delayMs) {
            super(threadName);
            this.delayMs = delayMs;
            this.deadlineTime = CommonUtils.nanoTimePlus(delayMs);
        }

        public void cancel() {
            cancelled = true;
        }

        public void pause() {
            paused = true;
        }

        public void restart() {
            deadlineTime = CommonUtils.nanoTimePlus(delayMs);
            paused = false;
        }


        @Override
        public void run() {
            // attend l'échéance tant que le minuteur est suspendu ou non annulé
            while (visitDelayMs > 0 && (!CommonUtils.isTimeoutElapsedNanos(deadlineTime) || paused) && !cancelled) {
                try {
                    // An interrupt is printed and the loop continues, so interrupting the thread
                    // does not stop it.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Cleared only if this thread is still current, so a newer timer stored in the field
            // is kept.
            if (scrollModeTimer == this)
                scrollModeTimer = null;
            // A cancelled timer exits silently; one that reached its deadline or saw a zero delay
            // ends scroll mode.
            if (!cancelled)
                dispatchEvent(null, "DEACTIVATE_SCROLL_MODE");
        }
    }
}
