/*
 * Opens each home screen the way the launcher does, then drives its views and modules. open()
 * writes the idaff setting, calls LaunchActivity's private startTargetActivity with the licence
 * list, and builds whatever activity the resulting intent names. setUp rebuilds the app's global
 * state in a fixed order: directories, log, theme, both configuration stores, the shortcut
 * loader's folder, licences, and modules. tearDown shuts the modules down. Module events are fed
 * in by calling onEvent on modules fetched from ServiceLocator, then idling the main looper.
 * waitFor covers the work that modules do on their own threads.
 */
package vue.activite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import app.cache2.Config;
import app.cache2.GlobalLogger;
import app.config.AppConfig;
import app.config.DefaultStyleProvider;
import framework.affichage.desktop.ThemeManager;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import fr.evvolia.king.AppLogger;
import fr.evvolia.king.LaunchActivity;
import fr.evvolia.king.MainService;
import fr.evvolia.king.R;

import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.flu.table.TableLoader;
import app.flu.table.UpdateManager;
import app.module.Module;
import app.telephony.CallObject;
import app.shortcut.ModuleShortcut;
import app.shortcut.SectionShortcut;
import app.shortcut.ShortcutRow;
import app.shortcut.SimpleSortedEntry;
import app.cache2.Database;
import app.mission.PkConverter;
import android.widget.ToggleButton;
import app.tiles.TileAdapter;
import android.app.AlertDialog;
import android.widget.ListView;
import directory.Contact;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import framework.view.keyboard.KeyboardLayout;
import framework.view.keyboard.KeyboardView2;
import services.ServiceLocator;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The home screens, each opened as LaunchActivity opens it behind the licence gate (the
 * screen the idaff setting names), with their modules created by ScreenFactory: the nine screens, the
 * tiles, the dialpad and radio keyboard, the patrol screen, and the main screen's dialogs.
 */
@RunWith(RobolectricTestRunner.class)

public class HomeScreensTest {

    /**
     * Both configuration files live here, so settings written by one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Licence names; "zennodor" is left out: Robolectric's TabHost shadow adds no tab views for the topometer. */
    private final ArrayList<String> modules = new ArrayList<>(Arrays.asList("jalnevia", "maintenance"));

    @Before
    public void setUp() throws Exception {
        // MainService sets up the directories and the log before anything else.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppConfig.initDirectories(RuntimeEnvironment.getApplication());
        AppLogger.initialize(RuntimeEnvironment.getApplication());
        GlobalLogger.setLogger(AppLogger.getInstance());
        ThemeManager.initialize(AppConfig.themeDirectory, null, new DefaultStyleProvider());
        // The UI configuration reads a file in the temporary folder, together with the radio key
        // mapper's singleton.
        Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        // Each test is a fresh app: the update loaders, built once per class loader, follow this test's files directory.
        for (TableLoader table : UpdateManager.defaultTables) {
            // Only the shortcut-file loader is changed. Its confDirectory is pointed at the cache
            // directory that was just initialised, under conf/racc/.
            if (table.getTableName().equals("fichier_raccourcis")) {
                ReflectionHelpers.setField(table, "confDirectory", AppConfig.cacheDirectory + "conf/racc/");
            }
        }
        // The licences must be known before AppModules.install, so that the modules installed
        // match them.
        AppConfig.setAllowedNames(modules.toArray(new String[0]));
        AppModules.install();
    }

    @After
    public void tearDown() {
        // Stops the modules' threads so that none of them tick into the next test.
        AppModules.shutdown();
    }

    /** The screen LaunchActivity starts for this idaff, opened from the intent it builds. */
    static Activity open(String idaff, ArrayList<String> modules) {
        // The screen choice comes from idaff, so it is written before startTargetActivity runs.
        ConfigStore.setValueSilently("idaff", idaff);
        // get() without setup() runs none of LaunchActivity's lifecycle, so its licence gate is
        // skipped. Only the private method that picks and starts the screen is called.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).get();
        ReflectionHelpers.callInstanceMethod(launch, "startTargetActivity", ClassParameter.from(ArrayList.class, modules));
        Intent target = shadowOf(launch).getNextStartedActivity();
        // The class is resolved from the intent, so one builder can create any target screen and
        // hand it that intent's extras.
        Activity screen = Robolectric.buildActivity(classOf(target), target).setup().get();
        // Runs the work that creation posted to the main looper before the caller asserts
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // An unknown class name becomes an AssertionError, so the test fails cleanly rather
            // than throwing a checked exception.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void eachIdaffOpensItsScreenWithItsParts() {
        // Each row holds an idaff, the screen class it must open, and a view id found only if that
        // screen's parts were built. The empty idaff opens the patrol screen.
        Object[][] screens = {
                {"king_main_tile", VAct_King_Tiles_Horizontal.class, R.id.actKingMainViewPager},
                {"king_tile_2", VAct_King_Tiles_Vertical.class, R.id.actKingMainViewPager},
                {"king_tile_verticale_2", VAct_King_Tiles_Vertical_2.class, R.id.king_tile_drawer_layout},
                {"king_escota", VAct_King_Escota.class, R.id.king_fragPanelGeoloc},
                {"king_aprr", vue.activite.aprr.VAct_King_Aprr.class, R.id.king_fragKeyboardJalnevia},
                {"king_tech", vue.activite.technicien.VAct_King_Technicien.class, R.id.king_fragPanelGeoloc},
                {"king_apks", VAct_King_Apks.class, R.id.king_fragPanelGeoloc},
                {"king_empty", VAct_King_Empty.class, R.id.main_empty_toolbar},
                {"", VAct_Patrouilleur.class, R.id.pat_imgGpsIndicator},
        };
        for (Object[] s : screens) {
            Activity screen = open((String) s[0], modules);
            assertEquals(s[1], screen.getClass());
            // The idaff is the failure message, which names the row that broke.
            assertNotNull((String) s[0], screen.findViewById((int) s[2]));
        }
    }

    /**
     * At mdpi one dp is one pixel, so the window must measure exactly 1024 × 600 in landscape.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1024dp-h600dp-land-mdpi")
    public void onACarTabletScreenTheTilesScreenGivesEachPanelAndKeyboardButtonRoomAndWords() {
        // Both call types are listed, so the group and individual call buttons in the id list
        // below are expected to be present.
        ConfigStore.setValueSilently("appel_type", "ASG,AppelIndividuel");
        Activity screen = open("king_main_tile", modules);
        View window = screen.getWindow().getDecorView();
        int[] ids = {R.id.actKingMainTorlania, R.id.actKingMainViewPager, R.id.actKingMainFragGeoloc,
                R.id.actKingMainFragKbdJalnevia, R.id.affichage_clavier_bottom_nav, R.id.main_tile_toolbar,
                R.id.keyboardJalneviaBtnAppelGroupe, R.id.keyboardJalneviaBtnAppelIndiv,
                R.id.keyboardJalneviaBtnVolDown, R.id.keyboardJalneviaBtnVolUp};
        for (int id : ids) {
            View v = screen.findViewById(id);
            int[] at = new int[2];
            v.getLocationInWindow(at);
            String where = screen.getResources().getResourceEntryName(id) + " " + v.getWidth() + "x" + v.getHeight() + " @" + at[0] + "," + at[1];
            // Every view must be shown, have a size, and lie wholly inside the window. For
            // example, a view 200 wide at x = 900 fails, because 900 + 200 = 1100 > 1024. The
            // message gives the view's name, size and position.
            assertTrue(where, v.isShown() && v.getWidth() > 0 && v.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                    && at[0] + v.getWidth() <= window.getWidth() && at[1] + v.getHeight() <= window.getHeight());
            // Buttons must also have a label.
            if (v instanceof android.widget.Button) assertTrue(where, ((TextView) v).getText().length() > 0);
        }
        assertEquals(1024, window.getWidth());
        assertEquals(600, window.getHeight());
    }

    /** The empty screen asks for the overlay right of the floating widget; refused, the app exits. */
    @Test
    public void emptyScreenExitsTheAppWhenTheOverlayRightIsRefused() {
        // These licences make up this screen's own list. setAllowedNames is given the same names
        // that open() passes on.
        ArrayList<String> names = new ArrayList<>(Arrays.asList("widget", "maintenance"));
        AppConfig.setAllowedNames(names.toArray(new String[0]));
        // The Settings shadow answers that drawing over other apps is not allowed, so the screen
        // has to ask.
        ShadowSettings.setCanDrawOverlays(false);
        Activity screen = open("king_empty", names);
        ShadowActivity.IntentForResult ask;
        // Skips other activities started for a result until the one with request code 100, which
        // is the overlay request.
        do ask = shadowOf(screen).getNextStartedActivityForResult(); while (ask.requestCode != 100);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        // Answering with RESULT_CANCELED is the refusal. Idling then lets the screen act on it.
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // The exit shows up both as the screen finishing and as MainService being stopped.
        assertEquals(MainService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    /** Runs the main looper and moves the clock until the condition holds (the modules tick on their own threads). */
    static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 50 ms of real time so that module threads can progress, then moves the
        // main looper's clock by 500 ms. Up to 300 rounds give 150 s of looper time, so the update
        // manager's 10 s wait passes after about 20 rounds.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
        // The condition is checked once more after the loop so that a failure names what was
        // awaited.
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void shortcutFileGivesTheTilesWhichShowAndDriveTheirModule() throws Exception {
        // The two modules named in the shortcut file need licences, or their tiles would have no
        // module.
        modules.addAll(Arrays.asList("prise_service", "temperature"));
        AppConfig.setAllowedNames(modules.toArray(new String[0]));
        // A shortcut file received as an update: the on-duty tile and the temperature tile, keys out of order.
        new File(AppConfig.updateDirectory).mkdirs();
        // The file is written before the screen opens, so the update manager finds it on its first
        // look. Key 2 comes before key 1, and tile 0 is expected to be the one with key 1, so the
        // tiles are ordered by key, not by file order.
        Files.write(new File(AppConfig.updateDirectory, "fichier_raccourcis.xml").toPath(), (
                "<raccourcis version=\"3\">\n"
                + "<module key=\"2\" label=\"Temperature\" id_module=\"temperature\" params=\"type=sol\" affichage=\"tuile\""
                + " actifOnShortClick=\"true\" actifOnLongClick=\"true\"/>\n"
                + "<module key=\"1\" label=\"Service\" id_module=\"prise_service\" affichage=\"tuile\"/>\n"
                + "</raccourcis>\n").getBytes(StandardCharsets.UTF_8));

        VAct_King_Tiles_Horizontal screen = (VAct_King_Tiles_Horizontal) open("king_main_tile", modules);
        // The tiles grid sits in the second launcher fragment.
        GridView grid = screen.launcherFragments[1].getView().findViewById(R.id.moduleTilesGridView);
        // The update manager looks at its folder 10 s after its start.
        waitFor("tiles from the shortcut file", () -> grid.getAdapter().getCount() == 2);
        TileAdapter tiles = (TileAdapter) grid.getAdapter();
        assertEquals("gestionpriseservice", tiles.getItem(0).getTileKey());
        // Icons are compared by the resource id their drawable was created from.
        assertEquals(R.drawable.ic_prise_service_off, icon(tiles, grid));

        // Click: the on-duty module switches state, and its tile shows it.
        grid.performItemClick(tiles.getView(0, null, grid), 0, 0);
        waitFor("on duty", () -> icon(tiles, grid) == R.drawable.ic_prise_service_on);
        // Long click on the temperature tile: its second action opens the temperature screen.
        grid.getOnItemLongClickListener().onItemLongClick(grid, tiles.getView(1, null, grid), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dalvitec.VAct_Temperature.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds a fresh view for position 0 on each call, so it always reflects the first tile's
     * current state.
     */
    private static int icon(TileAdapter tiles, GridView grid) {
        ImageView large = tiles.getView(0, null, grid).findViewById(R.id.moduleTileLargeIcon);
        return shadowOf(large.getDrawable()).getCreatedFromResId();
    }

    /** A tap on the dialpad key of this code, as a finger gives it. */
    private static void tap(KeyboardView2 pad, int code) {
        // Matches on the key's first code. Callers pass chars, so '1' matches the key whose code
        // is 49.
        for (KeyboardLayout.KeyboardKey key : pad.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                // The touch lands at the key's centre, with down at time 0 and up at time 10. That
                // is short enough to count as a tap.
                float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
                pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        throw new AssertionError("no key " + code);
    }

    @Test
    public void digitsDialledOnThePadCallTheGroupAndAnIncomingCallOpensTheCallDialog() throws Exception {
        // Both settings are written before open(), so the screen and its modules start with call
        // handling on and both call types allowed.
        ConfigStore.setValueSilently("gestion_appel", "true");
        ConfigStore.setValueSilently("appel_type", "ASG,AppelIndividuel");
        vue.activite.aprr.VAct_King_Aprr screen = (vue.activite.aprr.VAct_King_Aprr) open("king_aprr", modules);
        Module calls = ServiceLocator.getInstance().getModule("gestion_appel");
        List<CallObject> outgoing = new CopyOnWriteArrayList<>();
        // Records each outgoing call the call module announces, using a list that is safe to write
        // from the module's thread.
        calls.addListener((source, event, params) -> {
            if (event.equals("GAP_APPEL_SORTANT")) outgoing.add((CallObject) params.get("GPH_CALL_OBJECT"));
        });

        KeyboardView2 pad = (KeyboardView2) screen.dialpadFragments[0].getView();
        for (char digit : "1234".toCharArray()) tap(pad, digit);
        TextView number = screen.findViewById(R.id.keyboardJalneviaLblNumerotation);
        assertEquals("1234", number.getText().toString());
        screen.findViewById(R.id.keyboardJalneviaBtnAppelGroupe).performClick();
        // The outgoing call is announced from the call module's thread, so the test waits for it.
        waitFor("group call", () -> !outgoing.isEmpty());
        assertEquals("1234", outgoing.get(0).getCalledId());

        // The call module reports an incoming duplex call: the call dialog opens with the caller.
        CallObject incoming = new CallObject(7, "Poste 7", "7001");
        incoming.setCallerId("7001");
        incoming.setCommSens(CallObject.COMM_SENS_A);
        incoming.setCommType(CallObject.COMM_TYPE_DUPLEX);
        // ringing: the state CallHandler leaves a call in until it is connected
        incoming.setCallState(CallObject.DEFAULT_CALL_STATE);
        Map<String, Object> notice = new HashMap<>();
        notice.put("GPH_CALL_OBJECT", incoming);
        // The event goes straight to the calculking module as if the call module had sent it.
        // Idling then commits the dialog fragment.
        ServiceLocator.getInstance().getModule("calculking").onEvent(calls, "GAP_APPEL_ENTRANT", notice);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = screen.getSupportFragmentManager().findFragmentByTag("dialogAppel");
        TextView text = dialog.getView().findViewById(R.id.appeldial_txtAppel);
        assertTrue(text.getText().toString(), text.getText().toString().startsWith(screen.getString(R.string.keyboard_jalnevia_appel_entrant)));
        // The incoming duplex call opens the dialog without its pick-up button: the caller still shows.
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.appeldial_btnDecrocher).getVisibility());
        assertTrue(text.isShown());
    }

    /** A long press on the dialpad key of this code: the key's shortcut. */
    private static void hold(KeyboardView2 pad, int code) {
        for (KeyboardLayout.KeyboardKey key : pad.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
                pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
                pad.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y, 0));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no key " + code);
    }

    @Test
    public void mainScreenDialogs() throws Exception {
        // The event-code and mobility modules need licences so that the module-backed actions
        // below have a target.
        modules.addAll(Arrays.asList("codeevent", "mobilite"));
        AppConfig.setAllowedNames(modules.toArray(new String[0]));
        vue.activite.aprr.VAct_King_Aprr screen = (vue.activite.aprr.VAct_King_Aprr) open("king_aprr", modules);
        ServiceLocator locator = ServiceLocator.getInstance();
        Module king = locator.getModule("calculking");
        // Keypad shortcuts as CalculKing hands them out: an event-code section on '1', the missed calls on '2'.
        SectionShortcut section = new SectionShortcut('1', "Evenements", "Evenements", "clavier");
        section.getChildren().add(new SimpleSortedEntry(1234, "Accident"));
        Map<Integer, ShortcutRow> keys = new HashMap<>();
        // Shortcuts are keyed by the key's char code, so '1' is stored as 49, the same code that
        // hold matches.
        keys.put((int) '1', section);
        keys.put((int) '2', new ModuleShortcut('2', "Absences", "jalnevia", "clavier", ""));
        screen.dialpadFragments[0].setShortcuts(keys);
        KeyboardView2 pad = (KeyboardView2) screen.dialpadFragments[0].getView();

        // The section opens the timed selection list; the code picked goes to the event-code module.
        hold(pad, '1');
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = (ListView) shadowOf(list).getView();
        // The section has one child entry, so the list shows one row.
        assertEquals(1, items.getAdapter().getCount());
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking the row must produce a toast that names the entry's label.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Accident"));

        // The missed-calls key lists the call module's missed calls.
        hold(pad, '2');
        assertEquals(screen.getString(R.string.king_aff_appel_absence_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // An SDS received by the radio module.
        Map<String, Object> sds = new HashMap<>();
        sds.put("GPH_CALLER_ID", "7001");
        sds.put("GPH_SDS_MESSAGE", "Bouchon PR 12");
        // The expected message joins the string resource, the caller id, a newline, a space and
        // the text. That gives the resource followed by "7001\n Bouchon PR 12".
        king.onEvent(locator.getModule("gestion_jalnevia"), "GPH_SDS_RECEIVED", sds);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.act_king_sds_recu) + "7001\n Bouchon PR 12",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The mobility module asks for a manual group change: nobody answers in 30 s, it is refused.
        Module mobility = locator.getModule("gestionmobilite");
        List<Object> modes = new CopyOnWriteArrayList<>();
        mobility.addListener((source, event, params) -> {
            if (event.equals("EVT_GMO_CHANGEMENT_MODE")) modes.add(params.get("EVT_GMO_CHANGEMENT_GROUPE_PARAM_MODE"));
        });
        Map<String, Object> change = new HashMap<>();
        change.put("EVT_GMO_CHANGEMENT_GROUPE_PARAM_GROUPE", new Contact("1", "Secteur Nord", "2001"));
        change.put("EVT_GMO_CHANGEMENT_GROUPE_PARAM_MODE", Boolean.FALSE);
        // FALSE is the mode carried by the change request. The refusal reported later must carry
        // the same value.
        king.onEvent(mobility, "EVT_GMO_CHANGEMENT_GROUPE", change);
        // At 29 s the countdown dialog is still up and no mode has been reported. Two more seconds
        // pass the 30 s limit, and the refusal arrives.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(29));
        AlertDialog countdown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(countdown.isShowing());
        assertTrue(modes.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(List.of(Boolean.FALSE), modes);
    }

    /** A row of evvolia$locale_table_pr: a 90-unit northward vector of autoroute 7 in PR 12. */
    private static String vector(int x, int y, int time) {
        // Packs the fields into 14 bytes, most significant bit first: x in 21 bits, y in 21,
        // station in 10, flagsX in 10, then 2 zero bits and a zero byte, tolerance in 10, level in
        // 10, time in 9, then 3 zero bits and a zero byte. For example, flagsX 90 puts 90 >> 6 = 1
        // in the low bits of byte 6 and (90 & 0x3F) << 2 = 104 in byte 7. With x = 500000, the
        // first two bytes are 61 and 9.
        int station = 7, flagsX = 90, tolerance = 90, level = 12;
        int[] b = {x >> 13, (x >> 5) & 0xFF, ((x & 0x1F) << 3) | (y >> 18), (y >> 10) & 0xFF, (y >> 2) & 0xFF,
                ((y & 3) << 6) | (station >> 4), ((station & 0xF) << 4) | (flagsX >> 6), (flagsX & 0x3F) << 2,
                0, tolerance >> 2, ((tolerance & 3) << 6) | (level >> 4), ((level & 0xF) << 4) | (time >> 5), (time & 0x1F) << 3, 0};
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two upper-case hex digits, giving 28 characters.
        for (int v : b) hex.append(String.format("%02X", v));
        return hex.toString();
    }

    @Test
    public void patrolScreenShowsThePrAndGpsBarsAndItsButtonsReachModuleAndScreen() throws Exception {
        // The database is opened before the screen, so the PK modules create their tables in it
        // when they start. It is closed at the end of the test.
        Database.open(RuntimeEnvironment.getApplication(), "Wayking", 13, null);
        modules.addAll(Arrays.asList("pti", "photo"));
        VAct_Patrouilleur screen = (VAct_Patrouilleur) open("", modules);
        ServiceLocator locator = ServiceLocator.getInstance();
        // The A7, northward PR 12 in two 100 m vectors near 45 N 5 E, in the local tables (the PK modules create them).
        Database.execute("insert into evvolia$locale_table_auto values (7, 7, 'A7', 'Lyon', 'Marseille', '', '', 'Autoroute du Soleil')");
        // The two rows differ only in x, by 90, and in time, 0 against 10.
        Database.execute("insert into evvolia$locale_table_pr values (1003045, 0, '" + vector(500000, 1100000, 0) + "')");
        Database.execute("insert into evvolia$locale_table_pr values (1003045, 0, '" + vector(500090, 1100000, 10) + "')");
        Database.execute("insert into evvolia$locale_table_pr_size values (7, 12, 1200)");
        // As MainService's start listener asks of the PK converter.
        ((PkConverter) locator.getModule("gestiontablepk")).requestAllUpdates();
        Module gps = locator.getModule("gestiongps");
        Module tracker = locator.getModule("gestionpk");

        // The GPS module validates, then reports fixes on the road, heading north, HDOP 5.
        tracker.onEvent(gps, "EVT_GPS_VALIDATION_CHANGE", new HashMap<>(Map.of("GPS_VALIDATED", true)));
        Map<String, Object> fix = new HashMap<>(Map.of("GPS_PARAM_GPS_OK", true, "GPS_PARAM_LATITUDE", 45.00046,
                "GPS_PARAM_LONGITUDE", 5.00011, "GPS_PARAM_REF_INTERNE", 0L, "GPS_PARAM_SPEED", 90.0, "GPS_PARAM_CAP", "2",
                "GPS_PARAM_HDOP", 5));
        fix.put("GPS_PARAM_HORODATE_GMT", new java.util.Date());
        TextView pr = screen.findViewById(R.id.pat_lblPrEntier);
        // The fix is sent again inside the condition. Whichever fix arrives after the converter
        // has loaded its tables can then set the label.
        waitFor("PR shown", () -> {
            tracker.onEvent(gps, "GPS_NEW_POSITION", fix);
            return "12".equals(pr.getText().toString());
        });
        assertEquals("A7", ((TextView) screen.findViewById(R.id.pat_lblAuto)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.pat_lblPrFrac)).getText().toString().startsWith("+05"));
        assertEquals("S1", ((TextView) screen.findViewById(R.id.pat_lblEcart)).getText().toString());

        // Seven satellites in the fix fill 70 % of the GPS bars.
        locator.getModule("calculpat").onEvent(gps, "GPS_SATELLITES_STATE_CHANGE", new HashMap<>(Map.of("NB_SAT_IN_VUE", 9, "NB_SAT_IN_FIX", 7)));
        shadowOf(Looper.getMainLooper()).idle();
        // The bar fill is read from the screen's private field through reflection.
        assertEquals(70, (int) ReflectionHelpers.getField(screen, "signalStrength"));

        // The mission toggle goes to the mission module, whose new state comes back to it; PTI opens its screen.
        ToggleButton mission = screen.findViewById(R.id.pat_btnMission);
        // The click goes to the mission module. Idling lets the module's new state come back and
        // check the toggle.
        mission.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mission.isChecked());
        screen.findViewById(R.id.pat_btn_pti).performClick();
        assertEquals(VAct_PTI.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        Database.close();
    }
}
