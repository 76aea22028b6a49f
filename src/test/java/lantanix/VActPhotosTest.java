/*
 * Checks how the photo entry screen reacts to the camera list. The CAMERA permission is granted
 * and settings go to a temporary folder. With one camera registered in ShadowCamera, VAct_Photos
 * must start VAct_Images2; with none, it must show its error label with the no-camera text.
 */
package lantanix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.config.AppConfig;
import app.config3.ConfigStore;

import java.io.File;
import fr.evvolia.king.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/** The photo entry screen: with the camera allowed, it opens the camera2 preview screen. */
@RunWith(RobolectricTestRunner.class)
public class VActPhotosTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        AppConfig.photosDirectory = folder.getRoot().getPath() + "/Photos/";
        Application app = RuntimeEnvironment.getApplication();
        ConfigStore.initialize(app, new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        // Granted for both tests, so each reaches the camera check and is not stopped by a missing
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        // ShadowCamera's camera list is static, so clearing it keeps the first test's camera out
        // of the no-camera test.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void opensThePreviewScreenWhenACameraIsThere() {
        // A default CameraInfo at id 0 is enough for the screen to count one camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        VAct_Photos screen = Robolectric.buildActivity(VAct_Photos.class).setup().get();
        // Runs work posted to the main looper during setup, so any activity it starts is recorded
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(VAct_Images2.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void saysSoWhenThereIsNoCamera() {
        // No camera is added, so the list cleared by tearDown stays empty.
        VAct_Photos screen = Robolectric.buildActivity(VAct_Photos.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView error = screen.findViewById(R.id.photos_lblErreur);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(screen.getString(R.string.aucune_camera_disponible), error.getText().toString());
    }
}
