/*
 * Declares what a camera back end offers: preview on a View, focus, photo capture, dashcam
 * control, and an init/start/stop/terminate lifecycle.
 */
package lantanix;

import android.view.View;

import java.text.SimpleDateFormat;

public interface CameraControl {

    /**
     * Shared capture-name pattern: six underscore-separated fields, year down to second, with no
     * extension.
     */
    static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

    void activateCameraPreview(View previewView);

    void autoFocus();

    void backupDashcam();

    void deactivateCameraPreview();

    void disableDashcam();

    void enableDashcam();

    int getCameraId();

    String getCameraName();

    void init();

    boolean isReadyToChange();

    void onKingClosed();

    boolean start();

    void stop();

    void takePhoto(String fileName);

    void terminate();

}
