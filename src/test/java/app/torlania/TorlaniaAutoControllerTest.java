/*
 * Drives the motorway synoptic module and its panel under Robolectric, with a local KingServerStub
 * and HttpFileServerStub. startApp sets up the app, and startSynoptic records each module event by
 * name for await to poll. The three panel tests share searchThenTapTheAma. It seeds the A7 with
 * one AMA, searches PR 12 in direction 1, works out where the panel puts the AMA, taps there, and
 * returns the item list the module asks to show. The last test runs the document download task
 * against a file served locally.
 */
package app.torlania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import app.cache2.Config;
import app.cache2.Database;
import app.cache3.CacheManager2;
import app.callback.ContentListener;
import app.config.AppConfig;
import app.config.DefaultStyleProvider;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.lorvizo.SynopticConfig;
import app.mission.PkConverter;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import framework.affichage.desktop.ThemeManager;
import fr.evvolia.king.AppLogger;
import fr.evvolia.king.R;
import services.ServiceLocator;
import stubs.HttpFileServerStub;
import stubs.KingServerStub;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The motorway synoptic through "gestionsynoptiqueauto" and its panel "panel_torlania_auto_std". */
@RunWith(RobolectricTestRunner.class)
public class TorlaniaAutoControllerTest {

    /**
     * Holds the settings files and the served folder that the file server reads from.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private KingServerStub king;
    private HttpFileServerStub files;
    /**
     * Keeps only the latest parameters for each event name. A newer event overwrites one that
     * await has not yet taken, and await removes what it returns, so each wait needs a fresh
     * event.
     */
    private final Map<String, Map<String, Object>> events = new ConcurrentHashMap<>();

    /**
     * Every test here goes through startSynoptic, so king and files are always set when tearDown
     * closes them.
     */
    @After
    public void tearDown() throws Exception {
        AppModules.shutdown();
        Database.close();
        king.close();
        files.stop();
    }

    /** As MainService sets the settings, the folders, the logs, the database, the theme and the module registry up. */
    public static void startApp(File root, KingServerStub king, HttpFileServerStub files) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Config gets its source before any setValue call; the server port and cache_url come from
        // the two servers passed in.
        Config.setSource(new Ui(new File(root, "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(app, new File(root, "params.xml").getPath(), new String[0]);
        Config.setValue("IP_ECOUTE_SERVEUR", "127.0.0.1");
        Config.setValue("PORT_ECOUTE_SERVEUR", String.valueOf(king.getPort()));
        Config.setValue("cache_url", files.getUrl() + "/");
        AppConfig.initDirectories(app);
        AppLogger.initialize(app);
        Database.open(app, "Wayking", 13, null);
        ThemeManager.initialize(root.getPath() + "/", null, new DefaultStyleProvider());
        // The static instance is cleared after init, so whatever init stored is dropped too;
        // install runs only after this reset.
        CacheManager2.init(RuntimeEnvironment.getApplication(), AppConfig.cacheDirectory, 9);
        // A new process: the cache manager is built anew and reads this run's cache_url.
        Field instance = CacheManager2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppModules.install();
    }

    /**
     * Polls for up to 10 seconds, idling the main looper every 20 ms so posted work runs. It
     * removes and returns the event's parameters, or null when the deadline passes first.
     */
    private Map<String, Object> await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!events.containsKey(event) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return events.remove(event);
    }

    /** The synoptic module as MainService loads it, with the King server and the HTTP file server stand-ins. */
    private TorlaniaAutoController startSynoptic() throws Exception {
        // TemporaryFolder.newFolder fails if "served" already exists, so each test can call this
        // method only once.
        king = new KingServerStub();
        files = new HttpFileServerStub(folder.newFolder("served"));
        startApp(folder.getRoot(), king, files);
        // The module registered as gestionsynoptiqueauto must be a TorlaniaAutoController, or this
        // cast fails.
        TorlaniaAutoController synoptic = (TorlaniaAutoController) ServiceLocator.getInstance().getModule("gestionsynoptiqueauto");
        // The listener is added before any panel opens, so the first AC_MAJ_TORLANIA event is
        // caught.
        synoptic.addListener(new ContentListener() {
            @Override public void onContentUpdate(Object source, String event, Map<String, Object> params) {
                events.put(event, params);
            }
        });
        return synoptic;
    }

    @Test
    public void theSearchMovesTheSynopticToThePrAndATapOnItsAmaOpensTheItemList() throws Exception {
        // The allocator passed must be built the way the panel's own view is, so that the computed
        // tap point falls on the drawn icon.
        ItemAdapter items = searchThenTapTheAma("panel_torlania_auto_std", new DefaultWindowAllocator(false, 0.1));
        assertEquals(1, items.getCount());
        assertEquals("PAU 12+300", items.getItem(0));
    }

    /** The ROI synoptic's item list joins its ROI zones' part (none here) to its AMA part. */
    @Test
    public void onTheRoiSynopticATapOpensTheJoinedItemList() throws Exception {
        ItemAdapter items = searchThenTapTheAma("panel_torlania_auto_roi", new SynopticConfig(false, 0.1));
        assertEquals(1, items.getCount());
        assertEquals("PAU 12+300", items.getItem(0));
    }

    /** A tap on a ROI zone lists the AMAs associated with it. */
    @Test
    public void onTheRoiSynopticATapOnAZoneListsItsAssociatedAma() throws Exception {
        // Adds ROI type 9 and a zone on the A7 from 12+200 to 12+400 in direction 0, associated
        // with id B1. It also adds a second AMA, Bassin 12+900, whose id_ama is B1.
        ItemAdapter items = searchThenTapTheAma("panel_torlania_auto_roi", new SynopticConfig(false, 0.1),
                "create table evvolia$locale_table_type_roi(typeid INT,typename VARCHAR(20),couleur INT,description VARCHAR(100),PRIMARY KEY (typeid))",
                "insert into evvolia$locale_table_type_roi values (9, 'IMPLUVIUM', 0, 'Impluvium')",
                "create table evvolia$locale_table_roi(typeid INT,num_auto INT,pr_debut_km INT,pr_debut_m INT,pr_fin_km INT,pr_fin_m INT,sens INT,description VARCHAR(100),extras VARCHAR(100),ama_associated VARCHAR(500))",
                "insert into evvolia$locale_table_roi values (9, 7, 12, 200, 12, 400, 0, 'Impluvium A7', '', 'B1')",
                "insert into evvolia$locale_table_ama (typeid, num_auto, pr_debut_km, pr_debut_m, pr_fin_km, pr_fin_m, sens, position, description, fichier_doc, affichage, id_ama) values (4, 7, 12, 900, -1, -1, 2, 'BAU', 'Bassin 12+900', 'bassin.pdf', 3, 'B1')");
        boolean listed = false;
        // The list may hold more than one item, so the test only checks that one of them is the
        // associated AMA.
        for (int i = 0; i < items.getCount(); i++) listed |= "Bassin 12+900".equals(items.getItem(i));
        assertTrue(listed);
    }

    /**
     * Opens the panel through the module, searches the A7 at PR 12 direction 1 and taps where the
     * view (with its allocator, as it is set up) puts the AMA at 12+300; gives the item list shown.
     */
    private ItemAdapter searchThenTapTheAma(String panelName, WindowAllocator scale, String... roiRows) throws Exception {
        TorlaniaAutoController synoptic = startSynoptic();
        // The A7 with PR 12 (1200 m) and 13, one AMA of type 4 at 12+300 direction 1 on both synoptics, its icon in the cache.
        Database.execute("insert into evvolia$locale_table_auto values (7, 7, 'A7', 'Lyon', 'Marseille', '', '', 'Autoroute du Soleil')");
        Database.execute("insert into evvolia$locale_table_pr_size values (7, 12, 1200)");
        Database.execute("insert into evvolia$locale_table_pr_size values (7, 13, 1000)");
        Database.execute("insert into evvolia$locale_table_type_ama (typeid, typename, iconesc, iconesi, description, familleid) values (4, 'PAU', 'pau.png', 'pau.png', 'Poste d''appel', 4)");
        Database.execute("insert into evvolia$locale_table_ama (typeid, num_auto, pr_debut_km, pr_debut_m, pr_fin_km, pr_fin_m, sens, position, description, fichier_doc, affichage) values (4, 7, 12, 300, -1, -1, 1, 'BAU', 'PAU 12+300', 'pau.pdf', 3)");
        // The extra rows run after the base rows, so their AMA insert goes into the table_ama that
        // already exists.
        for (String row : roiRows) Database.execute(row);
        // The icon is written under the cache's ama folder as pau.png, the name both icon columns
        // give for type 4; it is a blank 20 by 20 PNG.
        new File(AppConfig.cacheDirectory + "ama").mkdirs();
        try (FileOutputStream out = new FileOutputStream(AppConfig.cacheDirectory + "ama/pau.png")) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // As MainService asks once the modules are loaded.
        PkConverter pk = (PkConverter) ServiceLocator.getInstance().getModule("gestiontablepk");
        // Waits up to 10 seconds for the PR tables to load into the autoroute map. A timeout is
        // not asserted here; it shows up in the later steps.
        pk.requestAllUpdates();
        long end = System.currentTimeMillis() + 10000;
        while (pk.getAutorouteMap().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        // As KingActivityBase opens the panel: the module builds the widget and its view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TorlaniaWidget panel = (TorlaniaWidget) synoptic.openSession(panelName);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(panel, new FrameLayout.LayoutParams(300, 600));
        panel.setActif(true);
        panel.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 300, 600);
        // The first draw is consumed here, so the await after the search waits for the redraw that
        // the search causes.
        assertNotNull(await("AC_MAJ_TORLANIA"));

        // Search: the A7, PR 12, direction 1.
        panel.findViewById(R.id.kingSynopt_searchImageView).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.synopt_search_dialog_pr)).setText("12");
        ((RadioButton) dialog.findViewById(R.id.synopt_search_dialog_sens1)).setChecked(true);
        // The PR field and the direction radio button are filled before the positive button runs
        // the search.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Map<String, Object> drawn = await("AC_MAJ_TORLANIA");
        assertNotNull(drawn);
        // The view follows the searched PR in scroll mode.
        assertTrue((Boolean) drawn.get("GSYN_AC_PARAM_SCROLL_MODE"));
        // After the search, the module's scroll position is on road number 7 with PR 12 as its
        // first bound.
        TorlaniaPosition shownPosition = synoptic.getScrollPosition();
        assertEquals(7, shownPosition.getNumber());
        assertEquals(12, (int) shownPosition.getBornes()[0]);
        // Where the view puts the AMA's icon: its window runs from 200 m before to 1000 m after 12+000.
        scale.setAlphaBeta(0.2, 1);
        scale.setCapacityAndStep(300, 600);
        Integer[] from = pk.stepPkPosition(7, 1, new Integer[]{12, 0}, -200, 200);
        Integer[] to = pk.stepPkPosition(7, 1, new Integer[]{12, 0}, 1000, 1000);
        scale.configure(7, from, to, from, to, (byte) 1);
        int iconY = scale.computeSlot(new Integer[]{12, 300}, (byte) 1);
        // With ROI rows, the tap falls between the edges that bound a ROI zone of direction 0.
        int iconX = roiRows.length > 0 ? (scale.pickEdge(0, true) + scale.pickEdge(1, false)) / 2 : scale.estimateWithOffset(iconY, -1, 0, 10);

        // A tap on the icon opens the AMA's item list.
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, iconX, iconY, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, iconX, iconY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        Map<String, Object> shown = await("SHOW_SYN_DIALOG");
        assertNotNull(shown);
        // The item list is read from the parameters of the SHOW_SYN_DIALOG event.
        return (ItemAdapter) shown.get("GSYN_SHOW_SYN_DIALOG_PARAM_ADAPTER");
    }

    /** An AMA's document, picked in its item list, comes through the update server's cache and goes to a PDF viewer. */
    @Test
    public void theAmaDocumentIsDownloadedThroughTheCacheAndHandedToAPdfViewer() throws Exception {
        // Started only for its setup: the database, directories and cache_url pointing at the
        // served folder.
        startSynoptic();
        Context app = RuntimeEnvironment.getApplication();
        // The doc_ama table lists pau.pdf (9 bytes) under docs/ on the file server; nothing lists absent.pdf.
        Database.execute("create table evvolia$locale_table_doc_ama(nom VARCHAR(150),taille INT,path VARCHAR(200))");
        Database.execute("insert into evvolia$locale_table_doc_ama values ('pau.pdf', 9, 'docs/')");
        new File(folder.getRoot(), "served/docs").mkdirs();
        // The file is 9 bytes, eight characters plus the newline, which matches the size given in
        // the doc_ama row.
        Files.write(new File(folder.getRoot(), "served/docs/pau.pdf").toPath(), "%PDF-1.4\n".getBytes("UTF-8"));
        // A viewer activity is registered with a filter for ACTION_VIEW, the default category and
        // application/pdf, so the app's view intent can resolve.
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer.PdfActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // As KingActivityBase does on a click in the item list.
        LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
        // A name with no doc_ama row yields DOC_AMA_NOT_DEFINE and shows the doc_ama_pas_fichier
        // toast.
        new DocumentationDownloadTask(activity, results::add).execute("absent.pdf");
        assertEquals("DOC_AMA_NOT_DEFINE", awaitResult(results));
        assertEquals(activity.getString(R.string.doc_ama_pas_fichier), ShadowToast.getTextOfLatestToast());

        // The listed document is fetched into amaDocDirectory byte for byte, and its name is
        // reported as the result.
        new DocumentationDownloadTask(activity, results::add).execute("pau.pdf");
        assertEquals("pau.pdf", awaitResult(results));
        assertEquals("%PDF-1.4\n", new String(Files.readAllBytes(new File(AppConfig.amaDocDirectory, "pau.pdf").toPath()), "UTF-8"));
        // The viewer intent carries a content URI from the fr.evvolia.king.fileprovider authority.
        // The content resolver reads it back, starting with the file's first byte '%'.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shown.getAction());
        assertEquals("application/pdf", shown.getType());
        assertEquals("fr.evvolia.king.fileprovider", shown.getData().getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(shown.getData())) {
            assertEquals('%', in.read());
        }
    }

    /**
     * Polls for up to 30 seconds, idling the main looper between 20 ms waits so the task's
     * callback on that looper can run; returns null if the deadline passes with no result.
     */
    private static String awaitResult(LinkedBlockingQueue<String> results) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        String result = null;
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            result = results.poll(20, TimeUnit.MILLISECONDS);
        }
        return result;
    }
}
