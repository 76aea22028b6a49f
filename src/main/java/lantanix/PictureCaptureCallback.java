package lantanix;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

/**
 * Completion handler for takePicture2; it runs on the background thread.
 */
class PictureCaptureCallback extends VAct_Images2.CaptureCallbackBase {
    final private VAct_Images2 _this;

    PictureCaptureCallback(VAct_Images2 vAct_Images2, String targetName, boolean goToSave) {
        // CaptureCallbackBase is an inner class, so its constructor needs the enclosing activity
        // as qualifier.
        vAct_Images2.super(targetName, goToSave);
        _this = vAct_Images2;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        super.onCaptureCompleted(session, request, result);
        if (goToSave) {
            // Single picture from UI button, open the save screen after the capture
            _this.openSaveScreen();
        }
        else {
            // Picture requested by intent: save it to the requested path and restart the preview
            _this.saveCapturedImage(targetName);
            // The still capture replaced the preview session, so the preview session is rebuilt
            // here.
            _this.createPreviewSession();
        }
    }
}
