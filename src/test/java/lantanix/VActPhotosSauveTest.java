/*
 * Checks the photo save screen from an unstamped JPEG to a queued copy. The test writes a dark
 * 640x480 photo, opens VAct_Photos_Sauve with a PhotoData pointing at it and mission "M1", types a
 * comment and presses save-and-send. It then checks the result code and the stamped copy in the
 * mission's send folder, comparing pixels inside and outside the banner. Finally it checks that
 * "gestionphoto" lists that copy and that cancelling it empties the list and deletes the file.
 */
package lantanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;

import app.cache2.Config;
import app.cache3.CacheManager2;
import app.factory.AppModules;
import app.config.AppConfig;
import app.config.DefaultStyleProvider;
import app.config3.ConfigStore;
import app.tracker.PhotoData;
import fr.evvolia.king.R;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import fr.evvolia.king.AppLogger;
import framework.affichage.desktop.ThemeManager;
import services.ServiceLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The save screen stamps the annotated photo (native banner overlay) and hands it to "gestionphoto" to send. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VActPhotosSauveTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppLogger.initialize(app);
        Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null),
                RadioKeyMapper.getInstance());
        ConfigStore.initialize(app, new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        Config.loadValues();
        ThemeManager.initialize(folder.getRoot().getPath() + "/", null, new DefaultStyleProvider());
        String root = folder.getRoot().getPath();
        AppConfig.photosDirectory = root + "/Photos/";
        AppConfig.photosStorageDirectory = root + "/Photos/stockage/";
        AppConfig.dashcamDirectory = root + "/Dashcam/";
        AppConfig.imagesToSendDirectory = root + "/tmp/Images_a_transmettre/";
        AppConfig.tmpDirectory = root + "/tmp/";
        // The photos directory must exist before the test writes its JPEG straight into it.
        new File(AppConfig.tmpDirectory).mkdirs();
        new File(AppConfig.photosDirectory).mkdirs();
        File cache = folder.newFolder("cache");
        new File(cache, "photo").mkdirs();
        Files.write(new File(cache, "photo/kmz_camera_mode.png").toPath(), new byte[] {1});
        CacheManager2.init((ContextWrapper) app, cache.getPath(), 1);
        // Nothing is installed here without setAllowedNames, yet the test later gets
        // "gestionphoto" from ServiceLocator.
        AppModules.install();
    }

    @After
    public void tearDown() {
        AppModules.shutdown();
    }

    @Test
    public void saveAndSendStampsThePhotoAndQueuesIt() throws Exception {
        Bitmap source = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // Red is 40 everywhere, well under both thresholds checked later (above 120 in the banner,
        // below 60 elsewhere).
        source.eraseColor(Color.rgb(40, 40, 40));
        // The file name has no extension; setSubtitle below hands this path to the screen.
        String path = AppConfig.photosDirectory + "2026_12_14_10_00_00";
        try (FileOutputStream out = new FileOutputStream(path)) {
            source.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        PhotoData data = new PhotoData(48.85, 2.35, new Date(), new Integer[0], null, "A6", 0, 35);
        data.setSubtitle(path);
        // "M1" becomes the subfolder of imagesToSendDirectory where the stamped copy is expected.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VAct_Photos_Sauve.class)
                .putExtra("dataPhoto", data).putExtra("idMission", "M1");
        VAct_Photos_Sauve screen = Robolectric.buildActivity(VAct_Photos_Sauve.class, intent).setup().get();
        // Up to 200 rounds of 50 ms (10 s in all), idling the main looper each round, because the
        // button appears only after setup has returned.
        for (int i = 0; i < 200 && screen.findViewById(R.id.photos_sauve_saveAndSendButton) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((EditText) screen.findViewById(R.id.photos_sauve_editCommentaires)).setText("Glissière endommagée");
        screen.findViewById(R.id.photos_sauve_saveAndSendButton).performClick();
        // The same bounded wait, ending once the screen reports it is finishing.
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(22, shadowOf(screen).getResultCode());
        // Takes the first file, expecting the mission folder to hold exactly the one copy.
        File sent = new File(AppConfig.imagesToSendDirectory + "M1/").listFiles()[0];
        Bitmap stamped = BitmapFactory.decodeFile(sent.getPath());
        assertEquals(640, stamped.getWidth());
        // The banner lies over the top-left corner; the rest of the photo is unchanged.
        assertTrue(Color.red(stamped.getPixel(2, 2)) > 120);
        // A red value below 60 means this corner stays near the source's 40 after JPEG
        // recompression, so the banner did not cover the whole photo.
        assertTrue(Color.red(stamped.getPixel(600, 400)) < 60);

        CameraPhotoSequence photos = (CameraPhotoSequence) ServiceLocator.getInstance().getModule("gestionphoto");
        Object[] queue = new Object[1];
        photos.addListener((src, event, params) -> {
            if (event.equals("GPIC_IMG_TO_SEND")) queue[0] = params.get("GPIC_IMG_TO_SEND_PARAM_LIST");
        });
        photos.onEvent(this, "MAINT_IMG_GET_LIST", new HashMap<>());
        List<?> pending = (List<?>) queue[0];
        assertEquals(1, pending.size());
        // File.equals compares paths, so the queued entry must refer to the very copy found above.
        assertEquals(sent, ((CameraPhotoSequence.PendingPicture) pending.get(0)).file);

        // Deleting it from the queue (maintenance screen) removes the copy to send.
        Map<String, Object> cancel = new HashMap<>();
        cancel.put("MAINT_IMG_CANCEL_PARAM_PIC", pending.get(0));
        photos.onEvent(this, "MAINT_IMG_CANCEL", cancel);
        // pending is the list object the module handed out, so its emptying shows the module's own
        // queue changed.
        assertTrue(pending.isEmpty());
        assertTrue(!sent.exists());
    }
}
