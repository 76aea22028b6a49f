/*
 * Shows a camera2 preview on a TextureView and saves single JPEG photos, with device, session and
 * image callbacks posted to a background HandlerThread. activateCameraPreview either starts a
 * session on an already open device or opens one and lets onOpened start the preview through
 * previewPending. startPreview builds the preview request and session, and its onConfigured hands
 * off to updatePreview, which installs the repeating request. takePicture replaces that session
 * with one feeding a JPEG ImageReader, writes the image through a temporary file, and restarts the
 * preview if it had been repeating. The display rotation reported by an OrientationTracker sets
 * the JPEG orientation of both requests.
 */
package lantanix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.ActivityCompat;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import app.cache2.GlobalLogger;
import app.log.LogListener;
import orientation.OrientationTracker;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives a camera2 device behind the CameraControl interface. init() must run before
 * activateCameraPreview so that the camera and session callbacks go to the background thread. The
 * activating, deactivating and closing flags feed isReadyToChange.
 */
public class Camera2Preview implements CameraControl {
    // rotation de l'écran -> orientation JPEG
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        // Keys are the rotation values 0 to 3 held in rotation, and values are JPEG degrees:
        // rotation 1 gives 0 and rotation 2 gives 270; SparseIntArray.get returns 0 for any other
        // key.
        ORIENTATIONS.append(0, 90);
        ORIENTATIONS.append(1, 0);
        ORIENTATIONS.append(2, 270);
        ORIENTATIONS.append(3, 180);
    }

    private final int logId;
    private final String cameraName;
    /**
     * Index into CameraManager.getCameraIdList(), not the camera2 id string itself.
     */
    private final int cameraId;
    /**
     * Written by the OrientationTracker callback and read only when a request is built, so a
     * capture uses the rotation current at that moment.
     */
    private int rotation = 0;
    private TextureView textureView;
    /**
     * Taken in openCamera and used by startPreview as the SurfaceTexture buffer size, so
     * startPreview needs openCamera to have run at least once.
     */
    private Size previewSize;
    protected CameraDevice cameraDevice;
    private OrientationTracker orientationListener;
    private Activity activity;
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;
    protected CaptureRequest.Builder previewRequestBuilder;
    protected CameraCaptureSession captureSession;
    /**
     * Tells onOpened to start the preview once the asynchronous open completes.
     */
    private boolean previewPending = false;
    /**
     * True only while a setRepeatingRequest is in force; it guards stopRepeating and tells
     * takePicture whether to restart the preview after the shot.
     */
    private boolean repeatingActive = false;
    private volatile boolean activating = false;
    private volatile boolean deactivating = false;
    private volatile boolean closing = false;
    private String photoPath;
    /**
     * All three callbacks run on backgroundHandler; clearing cameraDevice on disconnect or error
     * makes the next activateCameraPreview open the camera again instead of reusing it.
     */
    private final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            if (previewPending) {
                previewPending = false;
                startPreview();
            }
        }

    };

    /**
     * Only identifiers are stored; nothing touches the camera until activateCameraPreview supplies
     * an Activity.
     */
    public Camera2Preview(String cameraName, int cameraId, Context context, int logId) {
        this.logId = logId;
        this.cameraName = cameraName;
        this.cameraId = cameraId;
    }

    private void openCamera() {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            // An index at or beyond the number of cameras does nothing here, so no device opens
            // and previewPending stays set.
            if (manager.getCameraIdList().length > cameraId) {
                String id = manager.getCameraIdList()[cameraId];

                // Initialisation des parametres de la caméra
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);

                // The first size the stream map lists for SurfaceTexture output is used as is.
                previewSize = characteristics
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                        .getOutputSizes(SurfaceTexture.class)[0];

                // The request fires when the camera permission is missing and asks for both
                // permissions. After a request nothing opens, so a later
                // activateCameraPreview call retries.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The result goes to the Activity's onRequestPermissionsResult with request
                    // code 200.
                    ActivityCompat.requestPermissions(activity, new String[]{
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            200);
                } else {
                    // The open is asynchronous; the device becomes usable only in
                    // deviceStateCallback.onOpened.
                    manager.openCamera(id, deviceStateCallback, backgroundHandler);
                }
            }
        } catch (CameraAccessException e) {
            GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(),
                    e, "", logId);
        }
    }

    private void closeCamera() {
        if (cameraDevice != null) {
            // closing stays true during close() so isReadyToChange reports false and
            // activateCameraPreview waits for it.
            closing = true;
            cameraDevice.close();
            cameraDevice = null;
            closing = false;
        }
    }

    private void startBackgroundThread() {
        // Must be running before activateCameraPreview, since open, session and capture callbacks
        // are all posted to this handler.
        backgroundThread = new HandlerThread("Camera Background");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            // quitSafely lets messages already queued run before the looper stops.
            backgroundThread.quitSafely();
        }
        backgroundThread = null;
        backgroundHandler = null;
    }

    private void stopRepeatingPreview() {
        try {
            if (captureSession != null && repeatingActive) {
                captureSession.stopRepeating();
                repeatingActive = false;
            }
        } catch (CameraAccessException e) {
            GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(),
                    e, "", logId);
        }
        // Cleared even when nothing was repeating or stopRepeating threw, which ends the busy
        // state set by deactivateCameraPreview.
        deactivating = false;
    }

    @Override
    public void activateCameraPreview(View view) {
        // Stays true until updatePreview or a failure path in startPreview clears it, keeping
        // isReadyToChange false meanwhile.
        activating = true;
        // The view's tag must hold the Activity, which is used for the system service and
        // permission checks.
        activity = (Activity) view.getTag();
        // A view that is not a TextureView keeps any earlier textureView; with none, startPreview
        // logs and returns.
        if (view instanceof TextureView) {
            textureView = (TextureView) view;
        }

        // Created once and reused; later calls only re-enable it.
        if (orientationListener == null) {
            orientationListener = new OrientationTracker(activity) {
                @Override
                public void onRotationChanged(int orientation) {
                    rotation = orientation;
                }
            };
        }
        orientationListener.enable();
        GlobalLogger.logWithCode(LogListener.LogLevel.fatal,
                "------------------ activateCameraPreview: ----------------", logId);

        // Waits up to 100 sleeps of 50 ms, about 5 seconds, on the calling thread while another
        // thread is closing the device.
        int retry = 0;
        while (closing && retry < 100) {
            try {
                Thread.sleep(50);
                retry++;
            } catch (InterruptedException e) {
                GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(),
                        e, "", logId);
            }
        }
        // An open device is reused; otherwise the preview start is deferred to onOpened.
        if (cameraDevice != null) {
            startPreview();
        } else {
            openCamera();
            previewPending = true;
        }
    }

    @Override
    public void autoFocus() {
        if (captureSession == null || previewRequestBuilder == null) {
            return;
        }
        try {
            // The start trigger goes out in one capture and is reset to idle so requests built
            // later from the same builder do not trigger again.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            captureSession.capture(previewRequestBuilder.build(), null, backgroundHandler);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        } catch (CameraAccessException e) {
            GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(),
                    e, "", logId);
        }
    }

    @Override
    public void backupDashcam() {
        // Dashcam is not supported here; the three dashcam methods only log a warning.
        GlobalLogger.logWithCode(LogListener.LogLevel.warn,
                "Dashcam non disponible pour la caméra " + cameraId, logId);
    }

    @Override
    public void deactivateCameraPreview() {
        deactivating = true;
        // Needs activateCameraPreview to have run, since the tracker is created there.
        orientationListener.disable();
        stopRepeatingPreview();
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

    /**
     * activating is cleared in updatePreview, on the missing-surface return and when the session
     * configuration fails.
     */
    protected void startPreview() {
        try {
            // Returns early when there is no surface yet, clearing activating so isReadyToChange
            // does not stay false.
            if (textureView == null || !textureView.isAvailable()) {
                GlobalLogger.logWithCode(LogListener.LogLevel.warn,
                        "Impossible de créer la preview, la surface n'est pas initialisée", logId);
                activating = false;
                return;
            }
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // The buffer size is set before the Surface is created so the preview stream uses
            // previewSize.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            Surface previewSurface = new Surface(texture);
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(previewSurface);
            // Uses rotation at this moment, e.g. rotation 2 stores 270 in the request.
            previewRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS.get(rotation));


            // The session has only the preview surface; creating it replaces any session in place,
            // including one left by takePicture.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The camera is already closed
                            if (cameraDevice == null) {
                                return;
                            }

                            captureSession = session;
                            updatePreview();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            // Session setup failed: the preview does not start and activating is
                            // released.
                            GlobalLogger.logWithCode(LogListener.LogLevel.debug,
                                    "CameraKing_InterneV2->onConfigureFailed", logId);
                            activating = false;
                        }
                    }, backgroundHandler);


        } catch (CameraAccessException e) {
            GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(),
                    e, "", logId);
        }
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
        startBackgroundThread();
    }

    @Override
    public boolean isReadyToChange() {
        // Ready only when no activation, deactivation or close is in progress.
        return !activating && !deactivating && !closing;
    }

    /**
     * Builds a one-shot session with a JPEG ImageReader; the photo is written asynchronously and
     * the method returns before it is saved.
     */
    protected void takePicture() {
        if (cameraDevice == null) {
            GlobalLogger.logWithCode(LogListener.LogLevel.warn,
                    "cameraDevice is null", logId);
            return;
        }
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraDevice.getId());
            Size[] jpegSizes = null;
            if (characteristics != null) {
                jpegSizes = characteristics
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                        .getOutputSizes(ImageFormat.JPEG);
            }
            // Fallback of 640 by 480 when the stream map lists no JPEG sizes; otherwise the first
            // listed JPEG size is taken.
            int width = 640;
            int height = 480;
            if (jpegSizes != null && jpegSizes.length > 0) {
                width = jpegSizes[0].getWidth();
                height = jpegSizes[0].getHeight();
            }
            // Holds at most one image, matching the single capture sent per call.
            ImageReader reader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 1);
            List<Surface> outputSurfaces = new ArrayList<>(2);
            outputSurfaces.add(reader.getSurface());
            // The new session also lists the preview texture as an output, though the still
            // request targets only the reader.
            outputSurfaces.add(new Surface(textureView.getSurfaceTexture()));

            final CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(reader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS.get(rotation));

            reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                /**
                 * Sauve une image dans le fichier specifie
                 * @param data
                 * @throws IOException
                 */
                private void saveImage(byte[] data)
                        throws IOException {
                    // The data is written to photoPath plus _tmp and renamed to photoPath, so the
                    // final path only appears once the file has been written and closed.
                    String filepath = photoPath;
                    String tmpFilepath = photoPath + "_tmp";
                    OutputStream output = null;
                    try {
                        // écriture dans un fichier temporaire
                        output = new FileOutputStream(tmpFilepath);
                        output.write(data);
                        output.flush();
                    } finally {
                        if (null != output) {
                            output.close();
                            // renommage du fichier temporaire
                            File f = new File(tmpFilepath);
                            // Rename runs only if the stream was opened; the log reports whether
                            // it succeeded.
                            if (f.exists() && f.renameTo(new File(filepath))) {
                                GlobalLogger.logWithCode(LogListener.LogLevel.info,
                                        "Image " + filepath + ".jpg " + "enregistrée", logId);
                            } else {
                                GlobalLogger.logWithCode(LogListener.LogLevel.info,
                                        "Image " + filepath + ".jpg erreur lors de l'enregistrement",
                                        logId);
                            }
                        }
                    }
                }

                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = null;
                    try {
                        image = reader.acquireLatestImage();
                        // A JPEG image carries its whole encoded data in plane 0, copied out in
                        // full by capacity.
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        byte[] bytes = new byte[buffer.capacity()];
                        buffer.get(bytes);
                        saveImage(bytes);
                    } catch (FileNotFoundException e) {
                        GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(),
                                e, "", logId);
                    } catch (IOException e) {
                        GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(),
                                e, "", logId);
                    } finally {
                        if (image != null) {
                            // Closing the Image frees the reader's single slot even when saving
                            // fails.
                            image.close();
                        }
                    }

                }
            }, backgroundHandler);


            // Captured before the session is replaced, since onConfigured below sets
            // repeatingActive to false.
            final boolean wasPreviewing = repeatingActive;
            final CameraCaptureSession.CaptureCallback captureListener =
                    new CameraCaptureSession.CaptureCallback() {

                        @Override
                        public void onCaptureCompleted(CameraCaptureSession session,
                                                       CaptureRequest request, TotalCaptureResult result) {
                            super.onCaptureCompleted(session, request, result);
                            // Restarts the preview only if one was repeating and the device is
                            // still open; startPreview builds a fresh preview session.
                            if (wasPreviewing && cameraDevice != null) {
                                startPreview();
                            }
                        }
                    };

            cameraDevice.createCaptureSession(outputSurfaces, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    // The new session has no repeating request yet.
                    repeatingActive = false;
                    try {
                        session.capture(captureBuilder.build(), captureListener, backgroundHandler);
                    } catch (CameraAccessException e) {
                        GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(),
                                e, "", logId);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, backgroundHandler);


        } catch (CameraAccessException e) {
            GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(),
                    e, "", logId);
        }
    }

    protected void updatePreview() {
        if (cameraDevice == null) {
            GlobalLogger.logWithCode(LogListener.LogLevel.info, "Erreur a l'update de la preview", logId);
        }
        // AUTO control mode is set on the shared builder before each repeating request is built.
        previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

        try {
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
            // Set only after setRepeatingRequest succeeds; activating below is cleared whatever
            // the outcome.
            repeatingActive = true;
        } catch (CameraAccessException e) {
            GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(),
                    e, "", logId);

        }
        activating = false;
    }

    @Override
    public void onKingClosed() {
        // The repeating request is stopped before the device closes, while the session is still
        // usable.
        stopRepeatingPreview();
        closeCamera();
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public void stop() {
        // Closes the device but leaves the background thread running; terminate stops it.
        closeCamera();
    }

    @Override
    public void takePhoto(String photoPath) {
        // The tracker is created in activateCameraPreview, so that must have run first.
        orientationListener.prepare();
        this.photoPath = photoPath;
        takePicture();
    }

    @Override
    public void terminate() {
        stopBackgroundThread();
    }
}
