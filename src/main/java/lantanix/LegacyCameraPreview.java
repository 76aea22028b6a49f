/*
 * Shows a preview and takes photos through the older android.hardware.Camera API on a SurfaceView,
 * driven by the surface lifecycle rather than explicit start calls. The constructor opens the
 * camera with retries; activateCameraPreview only registers surface callbacks, then surfaceCreated
 * starts the preview and surfaceDestroyed stops it. takePhoto hands the capture to onPictureTaken,
 * which writes the JPEG bytes and restarts the preview.
 */
package lantanix;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.cache2.GlobalLogger;
import app.log.LogListener;
import app.text.CommonUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Deprecation warnings are suppressed because the whole class is built on the
 * android.hardware.Camera API.
 */
@SuppressWarnings("deprecation")
public class LegacyCameraPreview implements CameraControl,
        SurfaceHolder.Callback, Camera.PictureCallback {
    private final int logId;
    private final String cameraName;
    private final int cameraId;
    /**
     * Stays null until a surface callback supplies a holder; startPreview refuses to run without
     * one.
     */
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private Camera.Size previewSize;
    private String photoPath;


    /**
     * Opens the camera immediately and can block the caller for about 2 seconds of retries.
     */
    public LegacyCameraPreview(String cameraName, int cameraId, int logId) {
        this.logId = logId;
        this.cameraName = cameraName;
        this.cameraId = cameraId;
        surfaceHolder = null;
        openCamera();
    }

    /**
     * Retries every 100 ms until a camera opens or the 2000 ms timeout passes, leaving camera null
     * on timeout.
     */
    private void openCamera() {
        camera = null;
        long timeout = CommonUtils.currentTimeMillisPlus(2000);
        do {
            try {
                // ouvre puis libère une autre caméra avant d'ouvrir celle demandée
                if (Camera.getNumberOfCameras() > 1) {
                    // With two cameras and cameraId 0 this opens camera 1 and releases it at once,
                    // then opens camera 0.
                    camera = Camera.open((cameraId + 1) % Camera.getNumberOfCameras());
                    camera.release();
                }
                camera = Camera.open(cameraId);
                Camera.Parameters param = camera.getParameters();
                previewSize = param.getPreviewSize();
            } catch (Exception e) {
                // A camera opened before a later step threw is released so the next attempt can
                // open it again.
                if (camera != null) {
                    camera.release();
                }
                camera = null;
            }
            if (camera == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        } while (!CommonUtils.isTimeoutElapsed(timeout) && camera == null);
    }

    private void startPreview() {
        if (camera == null) {
            // Reopens a camera released by onKingClosed or by a failed preview start.
            openCamera();
        }
        if (surfaceHolder == null || camera == null) {
            GlobalLogger.logWithCode(LogListener.LogLevel.erreur, "Impossible d'activer la " +
                    "prévisualisation pour la caméra " + cameraId, logId);
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException exception) {
            exception.printStackTrace();
            GlobalLogger.logWithCode(LogListener.LogLevel.erreur, "Impossible d'activer la " +
                    "prévisualisation pour la caméra " + cameraId, logId);
            return;
        }

        // startPreview runs on a separate thread; on failure the camera is released and nulled so
        // the next startPreview reopens it.
        Thread oreFake = new Thread() {
            @Override
            public void run() {
                try {
                    camera.startPreview();
                    GlobalLogger.logWithCode(LogListener.LogLevel.info, "Prévisualisation " +
                            "activée pour la caméra " + cameraId, logId);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    if (camera != null) {
                        camera.release();
                    }
                    camera = null;
                    GlobalLogger.logWithCode(LogListener.LogLevel.erreur, "Impossible d'activer la " +
                            "prévisualisation pour la caméra " + cameraId, logId);
                }
            }
        };
        oreFake.start();
    }

    private void stopPreview() {
        try {
            if (camera != null) {
                camera.stopPreview();
                // Detaches the display but keeps the camera open; any exception is swallowed.
                camera.setPreviewDisplay(null);
                GlobalLogger.logWithCode(LogListener.LogLevel.info, "Prévisualisation désactivée " +
                        "pour la caméra " + cameraId, logId);
            }
        } catch (Exception exception) {
        }
    }

    @Override
    public void activateCameraPreview(View view) {
        // The view must be a SurfaceView; the preview starts only when surfaceCreated fires on the
        // registered callback.
        SurfaceView surfaceView = (SurfaceView) view;
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(this);
    }

    @Override
    public void autoFocus() {
        GlobalLogger.logWithCode(LogListener.LogLevel.warn,
                "Autofocus non disponible pour la caméra " + cameraId, logId);
    }

    @Override
    public void backupDashcam() {
        GlobalLogger.logWithCode(LogListener.LogLevel.warn,
                "Dashcam non disponible pour la caméra " + cameraId, logId);
    }

    @Override
    public void deactivateCameraPreview() {
    }

    @Override
    public void disableDashcam() {
        GlobalLogger.logWithCode(LogListener.LogLevel.warn,
                "Dashcam non disponible pour la caméra " + cameraId, logId);
    }

    @Override
    public void enableDashcam() {
        GlobalLogger.logWithCode(LogListener.LogLevel.warn,
                "Dashcam non disponible pour la caméra " + cameraId, logId);
    }

    @Override
    public int getCameraId() {
        return cameraId;
    }

    @Override
    public String getCameraName() {
        return cameraName;
    }

    @Override
    public void init() {
    }

    @Override
    public boolean isReadyToChange() {
        // No asynchronous state is tracked here, so switching is always allowed.
        return true;
    }

    @Override
    public void onKingClosed() {
        // Releases the camera; a later startPreview opens it again.
        try {
            if (camera != null) {
                camera.release();
            }
            camera = null;
        } catch (Exception exception) {
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // A null data array skips the write; write errors are swallowed, so a failed save leaves
        // no trace.
        if (data != null) {
            try {
                FileOutputStream outStream = new FileOutputStream(photoPath);
                outStream.write(data);
                outStream.flush();
                outStream.close();
            } catch (Exception exception) {
            }
        }
        // The legacy API stops the preview after a capture, so it is started again here.
        try {
            camera.startPreview();
        } catch (Exception exception) {
        }
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public void stop() {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only the holder is updated; a size change does not restart the preview.
        if (holder.getSurface() != null) {
            surfaceHolder = holder;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder.getSurface() != null) {
            surfaceHolder = holder;
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
    }

    @Override
    public void takePhoto(String photoPath) {
        // Without an open camera the request is dropped; otherwise the JPEG arrives in
        // onPictureTaken.
        this.photoPath = photoPath;
        if (camera != null) {
            camera.takePicture(null, null, this);
        }
    }

    @Override
    public void terminate() {
    }
}
