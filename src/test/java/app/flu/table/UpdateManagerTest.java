/*
 * Runs table updates under Robolectric. In the first test, a version notice sent by KingServerStub
 * makes the gestionmaj module enqueue a download. The test then does the download service's work,
 * and the module unzips the archive, loads each table file and reports the new versions to the
 * server. The other two tests call the AMA and definitions loaders directly on files in the
 * temporary folder and count the rows left in the database. Each test sets up its own settings and
 * database, and tearDown shuts the modules down and stops whichever servers were started.
 */
package app.flu.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.cache2.Config;
import app.cache2.Database;
import app.callback.ContentListener;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.module.Module;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import services.ServiceLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HttpFileServerStub;
import stubs.KingServerStub;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    /**
     * A fresh directory for each test holds the settings files, the served archive and the table
     * files, so tests share nothing on disk.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Only the first test starts the two servers, so tearDown null-checks both fields before
     * closing them.
     */
    private KingServerStub king;
    private HttpFileServerStub files;

    @After
    public void tearDown() throws Exception {
        AppModules.shutdown();
        if (king != null) king.close();
        if (files != null) files.stop();
    }

    /**
     * Writes one zip entry per name, holding the UTF-8 bytes of the text at the same index; texts
     * needs at least as many elements as names, and any extra are ignored.
     */
    private static void zip(File archive, String[] names, String[] texts) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            for (int i = 0; i < names.length; i++) {
                out.putNextEntry(new ZipEntry(names[i]));
                out.write(texts[i].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
    }

    @Test
    public void updateNoticeDownloadsUnzipsAndLoadsTheTables() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        king = new KingServerStub();
        File served = folder.newFolder("served");
        files = new HttpFileServerStub(served);
        // The archive holds a ROI type table at version 4 with two distinct rows and an AMA type
        // table at version 9 whose two rows share typeid 5; the checks below expect the first to
        // load and the second to be refused.
        zip(new File(served, "maj.zip"),
                new String[] {"table_type_roi.txt", "table_type_ama.txt"},
                new String[] {"VERSION:4\n1\tBouchon\t255\tfile bouchée\n2\tTravaux\t65280\tchantier\n",
                        // the same typeid twice: the table is refused
                        "VERSION:9\n5\tPanne\ta.png\tb.png\tvéhicule\n5\tPanne\ta.png\tb.png\tdoublon\n"});
        Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(app, new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        // Points the app's server connection at the local KingServerStub on its own port; this
        // must happen before install starts the modules.
        Config.setValue("IP_ECOUTE_SERVEUR", "127.0.0.1");
        Config.setValue("PORT_ECOUTE_SERVEUR", String.valueOf(king.getPort()));
        ConfigStore.setValue("sl12_test_nom_auto", "-1");
        AppConfig.initDirectories(app);
        Database.open(app, "Wayking", 13, null);
        // Install comes last, once settings, folders and database are in place, because the
        // modules then connect to the server configured above.
        AppModules.install();

        // A concurrent map, since the listener may be called off the test thread; it maps each
        // table type to whether its load succeeded.
        final Map<String, Boolean> loaded = new ConcurrentHashMap<>();
        Module updates = ServiceLocator.getInstance().getModule("gestionmaj");
        updates.addListener(new ContentListener() {
            @Override
            public void onContentUpdate(Object source, String event, Map<String, Object> params) {
                // Only table-loading results are kept; any other event from the module is ignored.
                if (event.equals("GTK_TABLE_LOADING_FINISH")) {
                    loaded.put((String) params.get("PARAM_EVT_GTK_TABLE_TYPE"), (Boolean) params.get("PARAM_EVT_GTK_TABLE_SUCCES"));
                }
            }
        });
        // Waits with no deadline until the app has connected, so the notice sent next has a
        // connection to reach; if no connection comes, the test hangs here.
        while (king.getConnectionCount() == 0) {
            Thread.sleep(50);
        }
        Map<String, Object> notice = new HashMap<>();
        notice.put("MessageID", "maj_version_v2");
        notice.put("maj_url", files.getUrl() + "/maj.zip");
        king.send(notice);

        // The system's download service (here the test) fetches what the app enqueued.
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Polls for up to 10 seconds until the module has enqueued a request with the shadowed
        // DownloadManager; after the deadline the test goes on, and the lookup below decides the
        // outcome.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(downloads).getRequestCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // The module records the id of the enqueued download under id_dl_in_wait; 0 is only the
        // fallback when nothing is stored.
        long id = ConfigStore.getStoredInt("id_dl_in_wait", 0);
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertNotNull(request);
        // Fetches the archive from the local file server and copies it to the destination the
        // request named, replacing any file already there.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, new File(shadowOf(request).getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The completion broadcast carries the same id so the module can match it to its pending
        // download, and idling the main looper delivers it.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        // Unzipped, then each table file loaded, then the new versions reported to the server.
        JSONObject versions = king.await("inscription_version_v2", 30000);
        assertNotNull(versions);
        // The message checked is the versionConf text, which must contain the ROI table's version
        // 4; on failure the text itself is shown.
        assertTrue(versions.getString("versionConf"), versions.getString("versionConf").contains("table_type_roi=4;"));
        assertEquals(Boolean.TRUE, loaded.get("table_type_roi"));
        // FALSE rather than null: the AMA type load ran and reported failure because typeid 5
        // appears twice.
        assertEquals(Boolean.FALSE, loaded.get("table_type_ama"));
        ResultSet rows = Database.query("select count(*) from evvolia$locale_table_type_roi");
        rows.next();
        assertEquals(2, rows.getInt(1));
        rows.close();
        // The refused table keeps no rows at all, not even the first row for typeid 5.
        rows = Database.query("select count(*) from evvolia$locale_table_type_ama");
        rows.next();
        assertEquals(0, rows.getInt(1));
        rows.close();
    }

    /**
     * The type table holds type 5 with no default position, and sl12_test_nom_auto is 0. Loading
     * one file row then yields 1 + 100 × 2 = 201 rows.
     */
    @Test
    public void amaTestRowsAreAddedForATypeWithoutDefaultPosition() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConfigStore.initialize(app, new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        ConfigStore.setValue("sl12_test_nom_auto", "0");
        Database.open(app, "Wayking", 13, null);
        // The type table is created by hand, and position_defaut stays null for type 5 because the
        // insert below leaves it out.
        Database.execute("create table evvolia$locale_table_type_ama(typeid INT,typename VARCHAR(20),iconesc VARCHAR(50),iconesi VARCHAR(50),description VARCHAR(100),familleid int,position_defaut VARCHAR(20),PRIMARY KEY (typeid));");
        Database.execute("insert into evvolia$locale_table_type_ama (typeid, typename, familleid) values (5, 'Panne', 1)");
        File ama = folder.newFile("table_ama.txt");
        Files.write(ama.toPath(), "VERSION:3\n1\t7\t12\t300\t-1\t-1\t1\tBAU\tPAU 12+300\n".getBytes("UTF-8"));

        // loadFile returns 0 once the file's rows and the added rows are written.
        assertEquals(0, new AmaTableLoader().loadFile(ama));
        // The file's row, then test rows (default num_auto 0): 100 points, both directions.
        ResultSet rows = Database.query("select count(*) from evvolia$locale_table_ama");
        rows.next();
        assertEquals(201, rows.getInt(1));
        rows.close();
    }

    /** Definitions load from the first line after the header; a header that doesn't parse keeps the loaded rows. */
    @Test
    public void definitionsLoadFromTheirFirstLineAndABrokenHeaderKeepsThem() throws Exception {
        // No settings are configured in this test; only the database is opened before the loader
        // runs.
        Database.open(RuntimeEnvironment.getApplication(), "Wayking", 13, null);
        File definitions = folder.newFile("table_def_conf.txt");
        // A version header, then two tab-separated rows, each holding a parameter name and its
        // value.
        Files.write(definitions.toPath(), "VERSION:2\nNumRadio\t7777\nidaff\t1234\n".getBytes("UTF-8"));

        assertEquals(0, new TableDefConfLoader().loadFile(definitions));
        ResultSet rows = Database.query("select parametre from evvolia$locale_table_def_configuration order by parametre");
        rows.next();
        assertEquals("NumRadio", rows.getString(1));
        rows.next();
        assertEquals("idaff", rows.getString(1));
        rows.close();

        // A header that starts a JSON object and never closes it; loadFile returns -1.
        Files.write(definitions.toPath(), "#{\"version\": \n#oops\nNumRadio\t1111\n".getBytes("UTF-8"));
        assertEquals(-1, new TableDefConfLoader().loadFile(definitions));
        rows = Database.query("select count(*) from evvolia$locale_table_def_configuration");
        rows.next();
        // Still two rows: the failed load left NumRadio and idaff as the first load wrote them,
        // and did not replace them with the 1111 row.
        assertEquals(2, rows.getInt(1));
        rows.close();
    }
}
