/*
 * Checks that "gestionfiletransfert" sends a photo with its client, vehicle and event ids, and
 * retries it after a failed upload. A local HTTP stub is told to fail its first request, and the
 * config store points the snapshot URL at it. A fake JPEG is written to the photos directory
 * before the modules install. A listener turns each transfer-state event into its sent flag, which
 * the test reads in order: false for the failed try, then true for the retry.
 */
package app.calc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;


import app.cache2.Config;
import app.callback.ContentListener;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import fr.evvolia.king.AppLogger;
import fr.evvolia.king.MainService;
import services.ServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HttpFileServerStub;

@RunWith(RobolectricTestRunner.class)
public class SnapshotUploaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpFileServerStub server;

    @After
    public void tearDown() {
        AppModules.shutdown();
        server.stop();
    }

    @Test
    public void imageIsSentWithItsIdsAndAFailedUploadStaysQueued() throws Exception {
        server = new HttpFileServerStub(folder.newFolder("server"));
        // Only the first request fails, so exactly two requests are expected at the end.
        server.failNext(1);
        Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        ConfigStore.setValue("VIDEO_SnapshotDestUrl", server.getUrl() + "/snapshots");
        ConfigStore.setValue("idclient", "42");
        // This name contains an accent and a space. It must reach the server as "Vehicule_12", as
        // checked below.
        ConfigStore.setValue("username", "Véhicule 12");
        // The upload queue logs through AppLogger, which MainService sets up.
        AppConfig.initDirectories(RuntimeEnvironment.getApplication());
        AppLogger.initialize(Robolectric.buildService(MainService.class).get());
        AppConfig.photosDirectory = folder.newFolder("photos").getPath() + "/";
        File photo = new File(AppConfig.photosDirectory, "photo_1.jpg");
        byte[] image = new byte[30000];
        // The first two bytes are the JPEG start-of-image marker, and the rest stay zero.
        image[0] = (byte) 0xFF;
        image[1] = (byte) 0xD8;
        Files.write(photo.toPath(), image);
        // Installed last, after the settings, the logger and the photo are in place.
        AppModules.install();

        // A blocking queue lets the test wait with a timeout for flags that the listener may add
        // from another thread.
        final LinkedBlockingQueue<Object> sent = new LinkedBlockingQueue<>();
        SnapshotUploader uploader = (SnapshotUploader) ServiceLocator.getInstance().getModule("gestionfiletransfert");
        uploader.addListener(new ContentListener() {
            @Override
            public void onContentUpdate(Object source, String event, Map<String, Object> params) {
                if (event.equals("GFT_TRANSFERT_STATE")) {
                    sent.add(params.get("GFT_TRANSFERT_STATE_PARAM_SENT"));
                }
            }
        });
        uploader.sendImage(photo.getPath(), "7");

        // The server fails the first upload: the image stays queued and goes again 2 s later.
        assertEquals(Boolean.FALSE, sent.poll(10, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, sent.poll(10, TimeUnit.SECONDS));
        // The server must store the same 30000 bytes under the photo's file name.
        assertArrayEquals(image, Files.readAllBytes(new File(folder.getRoot(), "server/uploads/photo_1.jpg").toPath()));
        assertEquals("42", server.getFields().get("ID_CLIENT"));
        assertEquals("Vehicule_12", server.getFields().get("ID_VEHICULE"));
        assertEquals("7", server.getFields().get("ID_EVENEMENT"));
        // Two requests means the failed try plus one retry, with no extra resend after the
        // success.
        assertEquals(2, server.getRequestCount());
    }
}
