package stubs.devices;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in camera for the android.hardware.Camera path (LegacyCameraPreview): Robolectric's
 * ShadowCamera, except that a picture is a real JPEG, one colour at the preview size, handed to
 * the JPEG callback. Install with {@code @Config(shadows = PhotoCamera.class)} and native graphics.
 */
@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class PhotoCamera extends ShadowCamera {

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Android's Camera also calls raw and delivers asynchronously at picture size; this skips
        // raw, calls back at once, and uses the preview size.
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb(40, 120, 200));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            jpeg.onPictureTaken(bytes.toByteArray(), camera);
        }
    }
}
