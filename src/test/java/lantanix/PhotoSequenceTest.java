/*
 * Runs a timed photo sequence end to end on a faked android.hardware.Camera. setUp points
 * settings, theme, cache and every photo directory into the temporary folder, registers back
 * camera 0, and sets a 3 s sequence at 2 s intervals before installing the "photo" modules. The
 * test starts the sequence with an event to "calculvideo" and counts the picture events by state
 * until the finished event. It then inspects the sequence folder and its kmz, and reads the upload
 * queue from "gestionphoto" through a synchronous event.
 */
package lantanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Camera;
import android.os.Build;

import app.cache2.Config;
import app.cache3.CacheManager2;
import app.factory.AppModules;
import app.callback.ContentListener;
import app.config.AppConfig;
import app.config.DefaultStyleProvider;
import app.config3.ConfigStore;
import app.module.Module;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import fr.evvolia.king.AppLogger;
import framework.affichage.desktop.ThemeManager;
import services.ServiceLocator;
import stubs.devices.PhotoCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

/** Photo sequence: "calculvideo" starts it, "gestionphoto" takes, stamps and queues the pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = PhotoCamera.class)
public class PhotoSequenceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppLogger.initialize(app);
        Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null),
                RadioKeyMapper.getInstance());
        ConfigStore.initialize(app, new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        // Loaded only after both Config.setSource and ConfigStore.initialize, so values come from
        // the temporary files.
        Config.loadValues();
        ThemeManager.initialize(folder.getRoot().getPath() + "/", null, new DefaultStyleProvider());
        String root = folder.getRoot().getPath();
        AppConfig.photosDirectory = root + "/Photos/";
        AppConfig.photosStorageDirectory = root + "/Photos/stockage/";
        AppConfig.dashcamDirectory = root + "/Dashcam/";
        AppConfig.imagesToSendDirectory = root + "/tmp/Images_a_transmettre/";
        File cache = folder.newFolder("cache");
        new File(cache, "photo").mkdirs();
        Files.write(new File(cache, "photo/kmz_camera_mode.png").toPath(), new byte[] {1});
        // The cache folder already holds photo/kmz_camera_mode.png when CacheManager2 is
        // initialised on it.
        CacheManager2.init((ContextWrapper) app, cache.getPath(), 1);
        // A Parrot Asteroid Tablet uses the android.hardware.Camera backend.
        ShadowBuild.setManufacturer("Parrot");
        ShadowBuild.setModel("Asteroid Tablet");
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 matches video_front_cam_id and the AVID_PARAM_CAMERA_ID sent by the test.
        ShadowCamera.addCameraInfo(0, info);
        ConfigStore.setValue("video_front_cam_id", "0");
        ConfigStore.setValue("video_img_seq_max_dur", "3");
        ConfigStore.setValue("video_img_seq_int", "2");
        AppConfig.setAllowedNames(new String[] {"photo"});
        // Installed last, after every directory, camera and duration above is in place.
        AppModules.install();
    }

    @After
    public void tearDown() {
        AppModules.shutdown();
        // ShadowCamera keeps its camera list in static state, so it is cleared for the tests that
        // follow.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void sequenceTakesStampsAndQueuesTheConfiguredPictures() throws Exception {
        CountDownLatch finished = new CountDownLatch(1);
        // Counts are keyed by the text of the state parameter, so a missing state is counted under
        // "null".
        Map<String, Integer> taken = new HashMap<>();
        Module video = ServiceLocator.getInstance().getModule("calculvideo");
        // The listener is added before the start event, so no picture event can be missed.
        video.addListener(new ContentListener() {
            @Override public void onContentUpdate(Object source, String event, Map<String, Object> params) {
                if (event.equals("CVID_PICTURE_TAKEN")) taken.merge(String.valueOf(params.get("CVID_PICTURE_UPDATE_PARAM_STATE")), 1, Integer::sum);
                // Counting down after the merges means that a successful await lets the test
                // thread see every count made before it.
                if (event.equals("CVID_PICTURE_SEQUENCE_FINISHED")) finished.countDown();
            }
        });

        Map<String, Object> start = new HashMap<>();
        start.put("AVID_PARAM_CAMERA_ID", 0);
        video.onEvent(this, "AVID_START_PICTURE_SEQUENCE", start);
        // A sequence that never finishes makes await return false after 15 s and fails here rather
        // than hanging.
        assertTrue(finished.await(15, TimeUnit.SECONDS));

        // 3 s at one picture every 2 s: two pictures, each stamped, with its note.
        assertEquals(Integer.valueOf(2), taken.get("true"));
        File[] sequences = new File(AppConfig.photosStorageDirectory).listFiles(File::isDirectory);
        assertEquals(1, sequences.length);
        File[] stamped = sequences[0].listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(2, stamped.length);
        assertEquals(2, sequences[0].listFiles((dir, name) -> name.endsWith(".txt")).length);
        // The kmz sits beside the sequence folder: the same path with ".kmz" added.
        assertTrue(new File(sequences[0].getPath() + ".kmz").exists());

        // Both copies wait in the upload queue.
        CameraPhotoSequence photos = (CameraPhotoSequence) ServiceLocator.getInstance().getModule("gestionphoto");
        // A one-element array lets the lambda store the list. It is read right after onEvent, so
        // the module must answer inside that call.
        Object[] queue = new Object[1];
        photos.addListener((source, event, params) -> {
            if (event.equals("GPIC_IMG_TO_SEND")) queue[0] = params.get("GPIC_IMG_TO_SEND_PARAM_LIST");
        });
        photos.onEvent(this, "MAINT_IMG_GET_LIST", new HashMap<>());
        List<?> pending = (List<?>) queue[0];
        assertEquals(2, pending.size());
        assertTrue(((CameraPhotoSequence.PendingPicture) pending.get(0)).file.exists());
    }
}
