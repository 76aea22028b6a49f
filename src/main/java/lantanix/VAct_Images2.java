package lantanix;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.config.AppConfig;
import app.cache2.GlobalLogger;
import app.log.LogListener;
import app.tracker.PhotoData;
import app.text.CommonUtils;
import app.config3.ConfigStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;
import services.ServiceLocator;
import orientation.OrientationTracker;
import photo.incrust.PhotoMetadata;
import framework.affichage.desktop.EventFragmentActivity;
import fr.evvolia.king.R;
import lantanix.images2.CustomTextureView;

/**
 * Camera and session state lives in fields rather than parameters, so the order of lifecycle calls
 * (onCreate, onResume, onPause, onDestroy) and of camera callbacks decides which values are valid
 * at any moment.
 */
public class VAct_Images2 extends EventFragmentActivity {

    private RelativeLayout sequenceLayout;
    private CustomTextureView previewView;
    /**
     * Set true in openCamera just before the device is requested, handed to previewView.configure
     * by updatePreview2 and then cleared, so only the first preview configured after an open sees
     * true.
     */
    private boolean previewPending;
    // Indexes from Config
    private int frontCameraIndex;
    /**
     * Like frontCameraIndex, -1 means this camera is not configured; both are positions in the
     * camera id list, not camera ids.
     */
    private int rearCameraIndex;
    private TextView camNameTextView;
    private TextView noPreviewTextView;
    private TextView sequenceTextView;
    /**
     * Position in cameraIds of the camera in use, or -1 when no configured camera is usable;
     * loadCameraIds turns it into cameraId.
     */
    private int currentCameraIndex;
    /**
     * Index into the camera's JPEG output size array; chooseOutputSize and takePicture2 reset it
     * to 0 when it is past the end of that array.
     */
    private int sizeIndex;
    private ProgressBar sequenceProgressBar;
    private LinearLayout buttonsLayout;
    private ImageView switchCamIcon;
    private ImageView takePictureIcon;
    private ImageView takeSequenceIcon;
    private ImageView backupDashcamIcon;
    private ImageView clearRepertIcon;
    private ImageView settingIcon;
    private TextView zoomTextView;
    /**
     * Per-camera size choice keyed by camera index; the TreeMap keeps keys sorted, so
     * saveSizeSetting writes them in ascending order.
     */
    private Map<Integer, Integer> sizeIndexByCamera;
    private int materialRedColor;
    private int greyColor;
    private int whiteColor;
    /**
     * Chosen by chooseOutputSize and used by createPreviewSession as the texture buffer size, so
     * it has to be set before the first preview session is built.
     */
    private Size previewSize;
    private CaptureRequest.Builder previewRequestBuilder;
    private CaptureRequest.Builder stillRequestBuilder;
    /**
     * Assigned only in the preview session's onConfigured; updatePreview2 starts its repeating
     * request on it.
     */
    private CameraCaptureSession captureSession;
    private boolean photoEnabled;
    /**
     * Created in onCreate and stopped in onDestroy; backgroundHandler is the handler passed to
     * openCamera, to the image reader and to capture calls.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * Read from the camera characteristics in openCamera and used by jpegOrientation.
     */
    private int sensorOrientation;
    private OrientationTracker orientationListener;
    /**
     * jpegOrientation uses this as a key into the rotation tables, and SparseIntArray.get returns
     * 0 for a missing key such as -1.
     */
    private int displayRotation; // Surface rotation constant, -1 until known
    /**
     * Created in onCreate only when photos are allowed; startPictureSequence starts it and the
     * sequence-finished event cancels it.
     */
    private CountDownTimer sequenceTimer;
    private boolean sequenceRunning;
    private AlertDialog sizeDialog;
    protected CameraDevice cameraDevice = null;
    /**
     * Both zoom fields are written by zoomListener whenever the texture view reports a new zoom.
     */
    private float zoomFactor;
    private Rect zoomRect;
    private String cameraId;
    private String[] cameraIds;
    private CameraManager cameraManager;
    /**
     * Passed as the code argument to the logWithCode and logErrorWithCode calls of this class.
     */
    final private int logCategory = 16;
    /**
     * One temporary JPEG reused for every capture: imageAvailableListener overwrites it,
     * saveCapturedImage moves it, openSaveScreen hands its path on.
     */
    private File tempPictureFile = new File(AppConfig.tmpDirectory + "/pic_tmp.jpg");
    /**
     * Built with fixed values in the constructor; onCreate sets its subtitle and timestamp.
     */
    private PhotoData photoData;
    private PhotoMetadata photoInfo;


    /**
     * Launches the Save Screen Activity with the last image that was taken
     * Called by asynchronous classes
     */
    final void openSaveScreen() {
        // Target name is the photos directory plus a timestamp plus "_av" when the front index is
        // current, else "_ar"; with the rear camera current the result is photosDirectory +
        // timestamp + "_ar".
        String n = AppConfig.photosDirectory + CameraControl.timestampFormat.format(new Date());
        if (currentCameraIndex == frontCameraIndex) {
            n += "_av";
        }
        else {
            n += "_ar";
        }
        // Position data comes from the "gestionphoto" module; its comment gets the stored
        // "numradio" value, its subtitle the temp file path and its description the name built
        // above.
        PhotoData dataPhoto = ((CameraPhotoSequence)ServiceLocator.getInstance().getModule("gestionphoto")).getPositionData();
        dataPhoto.setComment(ConfigStore.getStoredString("numradio", ""));
        dataPhoto.setSubtitle(tempPictureFile.getPath());
        dataPhoto.setDescription(n);
        // The save activity receives the filled PhotoData and a mission id, and the temp image
        // stays at tempPictureFile's path.
        Intent intention = new Intent(VAct_Images2.this, VAct_Photos_Sauve.class);
        intention.putExtra("dataPhoto", dataPhoto);
        intention.putExtra("idMission", AppConfig.buildFileName(false));
        startActivity(intention);
    }

    /**
     * Asynchronous capture callback
     */
    abstract class CaptureCallbackBase extends CameraCaptureSession.CaptureCallback {
        final String targetName; // Intent image name, possibly null
        /**
         * True for the button path, where PictureCaptureCallback opens the save screen; false for
         * the broadcast path, where it saves to targetName and rebuilds the preview.
         */
        final boolean goToSave;

        /**
         * This is an inner class, so a subclass declared outside VAct_Images2 has to call this
         * constructor as outer.super(...), which PictureCaptureCallback does.
         */
        public CaptureCallbackBase(String targetName, boolean goToSave) {
            super();
            this.goToSave = goToSave;
            this.targetName = targetName;
        }
    }

    /**
     * -1 in currentCameraIndex and displayRotation marks "no camera" and "rotation not known yet"
     * until loadSettings and the orientation tracker supply real values.
     */
    public VAct_Images2() {
        sizeIndex = 0;
        cameraDevice = null;
        displayRotation = -1;
        previewPending = false;
        currentCameraIndex = -1;
        sizeIndexByCamera = new TreeMap<>();

        // Fixed sample values; onCreate later overwrites the subtitle and timestamp.
        photoData = new PhotoData(45.123, 5.123, new Date(), new Integer[]{123, 456}, "S1", "A1", 569, 10);
        photoInfo = new PhotoMetadata("activite de la mort", "operation delicate", "commentaire qui veux rien dire mais c'est comme ça la vie");
    }

    /**
     * Moves the temporary JPEG to targetName; when no temp file exists nothing happens and nothing
     * is logged. targetName must be non-null, since new File(String) throws NullPointerException
     * on null.
     */
    final void saveCapturedImage(String targetName) {
        if (tempPictureFile.exists()) {
            File renamed = new File(tempPictureFile.getPath());
            File target = new File(targetName);
            // A missing target directory is created first, so renameTo does not fail on it.
            if (target.getParentFile() != null)
                target.getParentFile().mkdirs();
            // renameTo reports failure by returning false rather than throwing; after a successful
            // move the temp file no longer exists, so a second call does nothing until a new image
            // is written.
            if (renamed.renameTo(target)) {
                GlobalLogger.logWithCode(LogListener.LogLevel.info, "Image " + targetName + " enregistrée", logCategory);
            }
            else {
                GlobalLogger.logWithCode(LogListener.LogLevel.info, "Image " + targetName + " erreur lors de l'enregistrement", logCategory);
            }
        }
    }

    /**
     * When either camera is configured and the surface already exists, the camera opens now; if
     * the surface is not ready, surfaceListener opens it once it becomes available.
     */
    private void reopenCameraIfAvailable() {
        // Open the camera if one is configured and the camera surface is ready
        if (frontCameraIndex != -1 || rearCameraIndex != -1) {
            if (previewView.isAvailable()) {
                openCamera(previewView.getWidth(), previewView.getHeight());
            }
        }
    }

    /**
     * Builds a preview-only session on the open device; creating a new session closes the device's
     * previous one, which is how the preview returns after a still capture or a size change.
     * Requires cameraDevice and previewSize to be set.
     */
    final void createPreviewSession() {
        try {
            final SurfaceTexture texture = previewView.getSurfaceTexture();
            // We configure the size of default buffer to be the size of camera preview we want.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            // This is the output Surface we need to start preview.
            final Surface surface = new Surface(texture);

            // We set up a CaptureRequest.Builder with the output Surface.
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Only the texture surface is a target, so the repeating preview never feeds the JPEG
            // reader.
            previewRequestBuilder.addTarget(surface);

            // Here, we create a CameraCaptureSession for camera preview.
            cameraDevice.createCaptureSession(Arrays.asList(surface),
                    new CameraCaptureSession.StateCallback() {
                        // The null handler passed below delivers these callbacks on the thread
                        // that called createPreviewSession, which has to have a Looper (the
                        // background thread for onOpened and captures, the UI thread for the size
                        // dialog).
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The camera is already closed
                            if (null == cameraDevice) {
                                // onPause sets cameraDevice to null, so a session configured after
                                // the pause is not used.
                                return;
                            }

                            // When the session is ready, we start displaying the preview.
                            captureSession = session;
                            updatePreview2();
                        }

                        @Override
                        public void onConfigureFailed(
                                CameraCaptureSession session) {
                            // Failure is only logged; no preview is started and captureSession
                            // keeps its previous value.
                            GlobalLogger.logWithCode(LogListener.LogLevel.debug, "Configure Failed: device " + session.getDevice().getId(), logCategory);
                        }
                    }, null
            );
        } catch (CameraAccessException e) {
            GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e, "", logCategory);
        }
    }

    /**
     * Used only by logCameraInfo; format codes not listed come back as "NC".
     */
    private String formatName(int format) {
        switch (format) {
            case PixelFormat.RGBA_8888:
                return "RGBA_8888";
            case ImageFormat.RAW_SENSOR:
                return "RAW_SENSOR";
            case ImageFormat.JPEG:
                return "JPEG";
            case ImageFormat.PRIVATE:
                return "PRIVATE";
            case ImageFormat.YUV_420_888:
                return "YUV_420_888";
            default:
                return "NC";
        }
    }

    /**
     * Each table maps a Surface rotation constant to a degree value for one lens facing;
     * jpegOrientation picks the table by LENS_FACING.
     */
    private static final SparseIntArray backCameraRotations = new SparseIntArray();
    private static final SparseIntArray frontCameraRotations = new SparseIntArray();

    static {
        backCameraRotations.append(Surface.ROTATION_0, 90);
        backCameraRotations.append(Surface.ROTATION_90, 180);
        backCameraRotations.append(Surface.ROTATION_180, 270);
        backCameraRotations.append(Surface.ROTATION_270, 0);

        frontCameraRotations.append(Surface.ROTATION_0, 90);
        frontCameraRotations.append(Surface.ROTATION_90, 0);
        frontCameraRotations.append(Surface.ROTATION_180, 270);
        frontCameraRotations.append(Surface.ROTATION_270, 180);
    }

    /**
     * Computes the JPEG_ORIENTATION value from the table entry for displayRotation and the field
     * this.sensorOrientation set in openCamera. Back camera, ROTATION_0, sensor 90: (90 - 90 + 90)
     * % 360 = 90. Front camera, ROTATION_90, sensor 270: (0 - 270 + 90) % 360 = -180, wrapped to
     * 180.
     */
    private Integer jpegOrientation(Integer cameraFacing, Integer sensorOrientation) {
        SparseIntArray rotations;
        if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            rotations = frontCameraRotations;
        }
        else {
            rotations = backCameraRotations;
        }
        // Java's % keeps the sign of the dividend, so the result can be negative and is wrapped
        // into 0..359 on the next line.
        int orientation = (rotations.get(displayRotation) - this.sensorOrientation + 90) % 360;
        if (orientation < 0) { orientation += 360; }
        return orientation;
    }

    /**
     * Enables the orientation tracker and the capture icons, then fixes the current camera from
     * the configuration: with one camera it is forced and switching is disabled, with none the
     * preview is hidden and the method returns early, and with two the index from loadSettings is
     * kept.
     */
    private void updateCameraButtons() {
        orientationListener.enable();
        takePictureIcon.setColorFilter(whiteColor);
        takeSequenceIcon.setColorFilter(whiteColor);
        backupDashcamIcon.setColorFilter(whiteColor);
        takePictureIcon.setClickable(true);
        takeSequenceIcon.setClickable(true);
        backupDashcamIcon.setClickable(true);
        if (frontCameraIndex != -1 && rearCameraIndex == -1) {
            // Only one camera : front camera
            currentCameraIndex = frontCameraIndex;
            camNameTextView.setText(R.string.cam_ra_avant);
            buttonsLayout.setVisibility(View.VISIBLE);
            switchCamIcon.setColorFilter(greyColor);
            switchCamIcon.setClickable(false);
        }
        else if (rearCameraIndex != -1 && frontCameraIndex == -1) {
            // Only one camera : rear camera
            currentCameraIndex = rearCameraIndex;
            camNameTextView.setText(R.string.cam_ra_arri_re);
            buttonsLayout.setVisibility(View.VISIBLE);
            switchCamIcon.setColorFilter(greyColor);
            switchCamIcon.setClickable(false);
        }
        else if (frontCameraIndex == -1 && rearCameraIndex == -1){
            currentCameraIndex = -1;
            camNameTextView.setText(R.string.cam_non_config);
            buttonsLayout.setVisibility(View.GONE);
            switchCamIcon.setColorFilter(greyColor);
            switchCamIcon.setClickable(false);
            previewView.setVisibility(View.GONE);
            noPreviewTextView.setVisibility(View.VISIBLE);
            return;
        }
        else {
            // 2 cam ra
            if (currentCameraIndex == frontCameraIndex) {
                camNameTextView.setText(R.string.cam_ra_avant);
            }
            else if (currentCameraIndex == rearCameraIndex) {
                camNameTextView.setText(R.string.cam_ra_arri_re);
            }
            buttonsLayout.setVisibility(View.VISIBLE);
            camNameTextView.setVisibility(View.VISIBLE);
            switchCamIcon.setColorFilter(whiteColor);
            switchCamIcon.setClickable(true);
        }
        // Reached in every case except "no camera", so the preview is shown whenever at least one
        // camera is configured.
        previewView.setVisibility(View.VISIBLE);
        noPreviewTextView.setVisibility(View.GONE);
    }

    /**
     * Picks the preview size whose aspect ratio is within 0.05 of the selected JPEG size and whose
     * width is closest to 1280. With JPEG 4000x3000 (1.333) and candidates 1920x1080, 1280x960 and
     * 1440x1080, the 16:9 size fails the ratio test and 1280x960 wins with a width delta of 0.
     */
    private void chooseOutputSize() {
        try {
            final CameraCharacteristics characteristic = cameraManager.getCameraCharacteristics(cameraId);
            Size reqSize = new Size(1280, 720); // pour 4:3 mettre 800, 600
            Size[] supportedSizes = characteristic.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG);
            // A saved index that is out of range for this camera, for example one stored for a
            // camera with more sizes, falls back to the first size.
            if (sizeIndex >= supportedSizes.length) {
                sizeIndex = 0;
            }
            double currentRatio = (double)supportedSizes[sizeIndex].getWidth() / (double)supportedSizes[sizeIndex].getHeight();
            Size correspondingSizeNotFovered = null;
            double deltaDim = Double.MAX_VALUE;
            for (Size size : supportedSizes) {
                double ratio = (double)size.getWidth() / (double)size.getHeight();
                // The strict less-than keeps the first size in array order when two sizes have
                // equal width distance.
                if (Math.abs(ratio - currentRatio) <= 0.05 && Math.abs(size.getWidth() - reqSize.getWidth()) < deltaDim) {
                    correspondingSizeNotFovered = size;
                    deltaDim = Math.abs(size.getWidth() - reqSize.getWidth());
                }
            }
            previewSize = correspondingSizeNotFovered == null ? new Size(reqSize.getWidth(), (int)Math.round(reqSize.getWidth() / currentRatio)) : correspondingSizeNotFovered;
        } catch (CameraAccessException e) {
            GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e, "", logCategory);
        }
    }

    /**
     * Maps currentCameraIndex to a camera id string. With ids ["0","1"], index 1 gives "1"; index
     * 2 or -1 gives currentCameraIndex -1 and an empty cameraId.
     */
    private void loadCameraIds(){
        try {
            cameraIds = cameraManager.getCameraIdList();
            if (currentCameraIndex >= 0 && currentCameraIndex < cameraIds.length) {
                cameraId = cameraIds[currentCameraIndex];
            }
            else {
                currentCameraIndex = -1;
                cameraId = "";
            }
        } catch (CameraAccessException e) {
            GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e, "", logCategory);
        }
    }

    /**
     * Writes a debug dump for every camera the manager lists: facing, hardware level, autofocus
     * modes, output formats with sizes, sensor orientation, flash and maximum digital zoom.
     * openCamera calls it on each open.
     */
    private void logCameraInfo() {
        try {
            String s1, s2;
            String[] list = cameraManager.getCameraIdList();
            for (String camID : list) {
                GlobalLogger.log(LogListener.LogLevel.debug, "-------------------- Camera " + camID + " infos -------------------");
                final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(camID);
                Integer i = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (i != null) {
                    switch (i) {
                        case CameraCharacteristics.LENS_FACING_BACK:
                            s1 = "back";
                            break;
                        case CameraCharacteristics.LENS_FACING_FRONT:
                            s1 = "front";
                            break;
                        case CameraCharacteristics.LENS_FACING_EXTERNAL:
                            s1 = "externe";
                            break;
                        default:
                            s1 = "";
                    }
                }
                else {
                    s1 = "Non dispo";
                }
                GlobalLogger.log(LogListener.LogLevel.debug, "Camera type: " + s1);

                i = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // Switching on the Integer unboxes it, so a null hardware level would throw
                // NullPointerException, unlike the facing value checked above.
                switch (i) {
                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                        s1 = "LEGACY";
                        break;
                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                        s1 = "FULL";
                        break;
                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                        s1 = "LIMITED";
                        break;
                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                        s1 = "LEVEL 3";
                        break;
                    default:
                        s1 = "";
                }
                GlobalLogger.log(LogListener.LogLevel.debug, "hardware type: " + s1);

                int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                s1 = "";
                for (int k : modes) {
                    switch (k) {
                        case CameraCharacteristics.CONTROL_AF_MODE_OFF:
                            s1 += "OFF,";
                            break;
                        case CameraCharacteristics.CONTROL_AF_MODE_AUTO:
                            s1 += "AUTO,";
                            break;
                        case CameraCharacteristics.CONTROL_AF_MODE_MACRO:
                            s1 += "MACRO,";
                            break;
                        case CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                            s1 += "CONTINUOUS_VIDEO,";
                            break;
                        case CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                            s1 += "CONTINUOUS_PICTURE,";
                            break;
                        case CameraCharacteristics.CONTROL_AF_MODE_EDOF:
                            s1 += "EDOF,";
                            break;
                    }
                }
                GlobalLogger.log(LogListener.LogLevel.debug, "Autofocus mode: " + s1);

                GlobalLogger.log(LogListener.LogLevel.debug, "Formats de sortie:");
                for (int format : characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputFormats()) {
                    GlobalLogger.log(LogListener.LogLevel.debug, "\tFormat " + formatName(format) + " (" + format + ")");
                    Size[] sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(format);
                    s1 = "";
                    for (Size sz : sizes) {
                        s1 += sz.toString() + ", ";
                    }
                    GlobalLogger.log(LogListener.LogLevel.debug, "\t\t" + s1);
                }

                i = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                GlobalLogger.log(LogListener.LogLevel.debug, "Orientation de la camera: " + i.intValue());

                // The Boolean is unboxed by the conditional, giving "" when a flash exists and
                // "non " otherwise.
                s1 = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ? "" : "non ";
                GlobalLogger.log(LogListener.LogLevel.debug, "Flash " + s1 + "supporté");

                GlobalLogger.log(LogListener.LogLevel.debug, "Zoom max " + characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).floatValue());
            }
        } catch (CameraAccessException e) {
            GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e, "", logCategory);
        }
        GlobalLogger.log(LogListener.LogLevel.debug, "----------------------------------------");
    }

    /**
     * Without the camera permission it requests it and returns without opening anything; otherwise
     * it picks the preview size, records the sensor orientation and asks the manager to open
     * cameraId.
     */
    private void openCamera(int width, int height) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
            return;
        }
        logCameraInfo();

        try {
            // Choose the sizes for camera preview and video recording
            final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

            chooseOutputSize();

            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Set before the open request, so the first updatePreview2 after this open passes true
            // to the texture view.
            previewPending = true;
            // cameraStateCallback runs on the background thread, and so does createPreviewSession
            // when onOpened calls it.
            cameraManager.openCamera(cameraId, cameraStateCallback, backgroundHandler);

        } catch (CameraAccessException e) {
            GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e, "", logCategory);
        }
    }

    /**
     * Request code 1 for the camera permission; onCreate uses 0 for the storage permission.
     */
    private void requestCameraPermission() {
        String[] permissions = new String[1];
        permissions[0] = Manifest.permission.CAMERA;
        requestPermissions(permissions, 1);
    }

    /**
     * onOpened publishes the device and starts the preview; onDisconnected and onError close the
     * device they were given.
     */
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            GlobalLogger.logWithCode(LogListener.LogLevel.debug, "Camera " + camera.getId() + " Opened", logCategory);
            cameraDevice = camera;
            createPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            cameraDevice.close();
            // The field is cleared only if it still points at this device, so a late callback from
            // a camera closed by a switch does not erase a newer device.
            if (VAct_Images2.this.cameraDevice == cameraDevice) {
                VAct_Images2.this.cameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            cameraDevice.close();
            if (VAct_Images2.this.cameraDevice == cameraDevice) {
                VAct_Images2.this.cameraDevice = null;
            }
        }
    };

    /**
     * Camera opening waits for the texture: once the surface exists the camera opens with the
     * cameraId resolved by loadCameraIds.
     */
    private TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {

        }

        // Returning true lets TextureView release the SurfaceTexture itself once it is destroyed.
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            return true;
        }

        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    /**
     * Stores the zoom and posts the label update with runOnUiThread, so the view is always touched
     * on the UI thread whichever thread reports the change; a zoom of 2.04 shows as "2.0x".
     */
    private CustomTextureView.ZoomListener zoomListener = new CustomTextureView.ZoomListener() {
        @Override
        public void onZoomChanged(CustomTextureView customTextureView, float zoom, Rect zoomRect) {
            zoomFactor = zoom;
            VAct_Images2.this.zoomRect = zoomRect;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    zoomTextView.setText(String.format("%.1fx", zoomFactor));
                }
            });
        }
    };

    /**
     * Takes a Surface rotation constant and counter-rotates the controls with a 500 ms animation:
     * ROTATION_90 gives -90 degrees, ROTATION_270 gives 90, ROTATION_180 gives 180, and anything
     * else 0.
     */
    private void applyDisplayRotation(int newDisplayRotation) {
        int angle;
        switch (newDisplayRotation) {
            case Surface.ROTATION_0:
                angle = 0;
                break;
            case Surface.ROTATION_90:
                angle = -90;
                break;
            case Surface.ROTATION_180:
                angle = 180;
                break;
            case Surface.ROTATION_270:
                angle = 90;
                break;
            default:
                angle = 0;
        }
        // Stored even for unknown values; jpegOrientation reads it for the next capture.
        displayRotation = newDisplayRotation;
        switchCamIcon.animate().rotation(angle).setDuration(500).start();
        takePictureIcon.animate().rotation(angle).setDuration(500).start();
        takeSequenceIcon.animate().rotation(angle).setDuration(500).start();
        clearRepertIcon.animate().rotation(angle).setDuration(500).start();
        backupDashcamIcon.animate().rotation(angle).setDuration(500).start();
        zoomTextView.animate().rotation(angle).setDuration(500).start();
        settingIcon.animate().rotation(angle).setDuration(500).start();

        sequenceLayout.animate().rotation(angle).setDuration(500).start();
        // The sequence panel sits above the button bar, horizontally centred, for ROTATION_0 and
        // ROTATION_180; for ROTATION_90 it aligns right and for ROTATION_270 left, centred
        // vertically.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) sequenceLayout.getLayoutParams();
        int w = sequenceLayout.getWidth();
        int h = sequenceLayout.getHeight();
        if (newDisplayRotation == Surface.ROTATION_0 || newDisplayRotation == Surface.ROTATION_180) {
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.Video_buttonsLayout);
        }
        else {
            layoutParams.removeRule(RelativeLayout.ABOVE);
        }
        // In RelativeLayout rules -1 is RelativeLayout.TRUE and 0 clears the rule, so each rule is
        // switched on or off for the new rotation.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, newDisplayRotation == Surface.ROTATION_90 ? -1 : 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, newDisplayRotation == Surface.ROTATION_270 ? -1 : 0);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, newDisplayRotation == Surface.ROTATION_0 || newDisplayRotation == Surface.ROTATION_180 ? -1 : 0);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, newDisplayRotation == Surface.ROTATION_90 || newDisplayRotation == Surface.ROTATION_270 ? -1 : 0);
        // The negative side margins make up for a rotated view whose layout box keeps its
        // unrotated width: w=400, h=100 gives margins of -150 on each side. Width and height are
        // measured values and are 0 before the first layout.
        int margin = -(w/2 - h/2);
        layoutParams.setMargins(margin, 0, margin, 0);
        sequenceLayout.setLayoutParams(layoutParams);

        camNameTextView.animate().rotation(angle).setDuration(500).start();
        // The camera name label is centred at the top for ROTATION_0 and ROTATION_180, on the left
        // for ROTATION_90 and on the right for ROTATION_270, using the same margin trick.
        layoutParams = (RelativeLayout.LayoutParams) camNameTextView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, newDisplayRotation == Surface.ROTATION_0 || newDisplayRotation == Surface.ROTATION_180 ? -1 : 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, newDisplayRotation == Surface.ROTATION_90 ? -1 : 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, newDisplayRotation == Surface.ROTATION_270 ? -1 : 0);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, newDisplayRotation == Surface.ROTATION_0 || newDisplayRotation == Surface.ROTATION_180 ? -1 : 0);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, newDisplayRotation == Surface.ROTATION_90 || newDisplayRotation == Surface.ROTATION_270 ? -1 : 0);
        margin = -(camNameTextView.getWidth()/2 - camNameTextView.getHeight()/2);
        layoutParams.setMargins(margin, 0, margin, 0);
        camNameTextView.setLayoutParams(layoutParams);
    }

    /**
     * Stores the current camera's size choice and writes the whole map as "key=value;" pairs;
     * {0=2, 1=5} becomes "0=2;1=5;", the format loadSettings parses.
     */
    private void saveSizeSetting() {
        sizeIndexByCamera.put(currentCameraIndex, sizeIndex);
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry entry : sizeIndexByCamera.entrySet()) {
            stringBuilder.append(entry.getKey() + "=" + entry.getValue() + ";");
        }
        ConfigStore.setValueSilently("video_size_setting", stringBuilder.toString());
    }

    /**
     * Lists the open device's JPEG sizes with the current sizeIndex checked; the list is in
     * getOutputSizes order, the same order takePicture2 indexes, so the chosen position is stored
     * directly as sizeIndex. Requires cameraDevice to be non-null.
     */
    private void showSizeDialog() {
        try {
            final CameraCharacteristics characteristic = cameraManager.getCameraCharacteristics(cameraDevice.getId());
            final Size[] sizes = characteristic != null ? characteristic.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG) : null;
            ArrayAdapter<Size> adapter = new ArrayAdapter<Size>(getApplicationContext(), android.R.layout.select_dialog_singlechoice);
            for (Size size : sizes) {
                adapter.add(size);
            }
            sizeDialog = new AlertDialog.Builder(VAct_Images2.this)
                    .setTitle("Select size")
                    .setSingleChoiceItems(adapter, sizeIndex, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sizeIndex = which;
                            // After a choice the preview size is recomputed and a new preview
                            // session replaces the current one before the choice is saved.
                            sizeDialog.cancel();
                            chooseOutputSize();
                            createPreviewSession();
                            saveSizeSetting();
                        }
                    }).show();
        } catch (CameraAccessException e) {
            GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e, "", logCategory);
        }
    }

    /**
     * One named HandlerThread; its Looper backs backgroundHandler, which the camera, image reader
     * and capture callbacks use.
     */
    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * quitSafely lets messages already due run before the looper stops, and join waits for the
     * thread; the fields are cleared only if the join is not interrupted.
     */
    private void stopBackgroundThread() {
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e, "", logCategory);
        }
    }

    /**
     * Runs on the background handler and overwrites tempPictureFile with each JPEG the reader
     * produces.
     */
    private ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        private void writeBytes(byte[] data) throws IOException {
            OutputStream output = null;
            try {
                output = new FileOutputStream(tempPictureFile);
                output.write(data);
            } finally {
                if (null != output) {
                    output.close();
                }
            }
        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            try {
                image = reader.acquireLatestImage();
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                // For JPEG the compressed data is in plane 0; the array is sized from the buffer's
                // capacity and filled from it in one get.
                byte[] bytes = new byte[buffer.capacity()];
                buffer.get(bytes);
                writeBytes(bytes);
            } catch (FileNotFoundException e) {
                GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e, "", logCategory);
            } catch (IOException e) {
                GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e, "", logCategory);
            } finally {
                if (image != null) {
                    image.close();
                }
            }
        }
    };

    /**
     * Takes one JPEG at the selected size: a reader of that size and the preview surface form a
     * new session that replaces the preview session, and a still request aimed only at the reader
     * is captured once configured. The button passes ("", true); the broadcast passes (path,
     * false).
     */
    private void takePicture2(String targetName, boolean goToSave) {
        try {
            final CameraCharacteristics characteristic = cameraManager.getCameraCharacteristics(cameraId);
            Size[] supportedSizes = characteristic.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG);
            if (sizeIndex >= supportedSizes.length) {
                sizeIndex = 0;
            }
            // maxImages is 1, so the reader holds one frame, enough for a single capture.
            ImageReader reader = ImageReader.newInstance(supportedSizes[sizeIndex].getWidth(), supportedSizes[sizeIndex].getHeight(), ImageFormat.JPEG, 1);
            List<Surface> outputSurfaces = new ArrayList<Surface>(2);
            outputSurfaces.add(reader.getSurface());
            // The preview surface is part of the session but not a target of the still request, so
            // it is not fed during the capture until createPreviewSession restores the repeating
            // preview.
            outputSurfaces.add(new Surface(previewView.getSurfaceTexture()));

            stillRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Point the still capture request to the image reader
            stillRequestBuilder.addTarget(reader.getSurface());
            stillRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            // Compute best orientation for the picture
            stillRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION,
                    jpegOrientation(characteristic.get(CameraCharacteristics.LENS_FACING),
                            characteristic.get(CameraCharacteristics.SENSOR_ORIENTATION)));

            reader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);

            // After the capture completes this callback opens the save screen or saves to
            // targetName and rebuilds the preview, depending on goToSave.
            final CameraCaptureSession.CaptureCallback callback = new PictureCaptureCallback(this, targetName, goToSave);

            // Session callbacks run on the background handler; the capture is issued only after
            // configuration because capture needs a configured session.
            cameraDevice.createCaptureSession(outputSurfaces, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {

                }

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        session.capture(stillRequestBuilder.build(), callback, backgroundHandler);
                    } catch (CameraAccessException e) {
                        GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e, "takePicture()", logCategory);
                    }
                }

            }, backgroundHandler);

        } catch (CameraAccessException e) {
            GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e, "takePicture()", logCategory);
        }
    }

    /**
     * Starting again while a sequence runs only resends the event. Otherwise it blocks taps on the
     * preview, resets both progress values, starts the timer and shows the duration and interval,
     * "60s" and "5s" with default settings.
     */
    private void startPictureSequence() {
        if (!sequenceRunning) {
            previewView.setClickable(false);
            sequenceRunning = true;
            sequenceTextView.setVisibility(View.VISIBLE);
            sequenceProgressBar.setVisibility(View.VISIBLE);
            sequenceProgressBar.setProgress(0);
            sequenceProgressBar.setSecondaryProgress(0);
            takeSequenceIcon.setColorFilter(materialRedColor);
            sequenceTextView.setText(R.string.demarage_dots);
            sequenceTimer.start();
            Toast.makeText(this, "Prise séquentielle de " + Integer.parseInt(ConfigStore.getString("video_img_seq_max_dur", "60")) +
                    "s, une image toutes les " + Integer.parseInt(ConfigStore.getString("video_img_seq_int", "5")) + "s ", Toast.LENGTH_SHORT).show();
        }

        // Sent on every call, also when a sequence is already running, with the current camera
        // index as parameter.
        notifyEventWithArgs("AVID_START_PICTURE_SEQUENCE", "AVID_PARAM_CAMERA_ID", currentCameraIndex);
    }

    /**
     * Reads both camera indexes and the last camera used, then merges the saved size map; the map
     * is not cleared, so later calls add to or overwrite earlier entries.
     */
    private void loadSettings() {
        frontCameraIndex = Integer.parseInt(ConfigStore.getString("video_front_cam_id", "-1"));
        rearCameraIndex = Integer.parseInt(ConfigStore.getString("video_rear_cam_id", "-1"));
        currentCameraIndex = Integer.parseInt(ConfigStore.getString("video_last_cam_id", "-1"));
        // A last camera that matches neither configured index falls back to the front one: front
        // 0, rear 1, last 3 gives 0, which stays -1 when no front camera is configured.
        if (currentCameraIndex != frontCameraIndex && currentCameraIndex != rearCameraIndex) {
            currentCameraIndex = frontCameraIndex;
        }
        String[] t = ConfigStore.getString("video_size_setting", "").split(";");
        for (String s : t) {
            String[] u = s.split("=");
            // "0=2;1=5;" yields {0=2, 1=5}; pieces without "=", unparseable numbers and negative
            // values are skipped.
            if (u.length > 1) {
                int k = CommonUtils.parseIntOrDefault(u[0], -1);
                int l = CommonUtils.parseIntOrDefault(u[1], -1);
                if (k > -1 && l > -1) {
                    sizeIndexByCamera.put(k, l);
                }
            }
        }
        // Defaults to the first size when the current camera has no saved choice.
        sizeIndex = sizeIndexByCamera.containsKey(currentCameraIndex) ? sizeIndexByCamera.get(currentCameraIndex) : 0;
    }

    @Override
    protected void setupContent() {
        // nothing to do
    }


    @Override
    public void releaseResources() {
        // nothing to do
    }

    //
    // EVENTS
    //

    @Override
    protected String getStateId() {
        return "calculvideo";
    }

    /**
     * Event ids are compared case-insensitively. Cannot-start-preview disables capture and hides
     * the preview, picture-taken and picture-sent advance the secondary and primary progress, and
     * sequence-finished restores the idle state.
     */
    @Override
    public void onEventReceived(Object source, String eventId, Map<String, Object> params) {
        if ("CVID_CANNOT_START_PREVIEW".equalsIgnoreCase(eventId)) {
            takePictureIcon.setColorFilter(greyColor);
            takeSequenceIcon.setColorFilter(greyColor);
            backupDashcamIcon.setColorFilter(greyColor);
            takePictureIcon.setClickable(false);
            takeSequenceIcon.setClickable(false);
            backupDashcamIcon.setClickable(false);
            previewView.setVisibility(View.GONE);
            noPreviewTextView.setVisibility(View.VISIBLE);
        }
        else if ("CVID_PICTURE_TAKEN".equalsIgnoreCase(eventId)) {
            // The state parameter is unboxed, so these events have to carry a Boolean under this
            // key.
            if ((Boolean) params.get("CVID_PICTURE_UPDATE_PARAM_STATE")) {
                sequenceProgressBar.incrementSecondaryProgressBy(1);
            }
            else {
                Toast.makeText(VAct_Images2.this, getResources().getString(R.string.impossible_prendre_photo), Toast.LENGTH_SHORT).show();
            }
            // Checked after both success and failure; with the default 60 s and 5 s the maximum is
            // 13, and once the secondary progress reaches it the label switches to the sending
            // text.
            if (sequenceProgressBar.getSecondaryProgress() == sequenceProgressBar.getMax()) {
                sequenceTextView.setText(R.string.envoi_dots);
            }
        }
        else if ("CVID_PICTURE_SENT".equalsIgnoreCase(eventId)) {
            if ((Boolean) params.get("CVID_PICTURE_UPDATE_PARAM_STATE")) {
                sequenceProgressBar.incrementProgressBy(1);
            }
            else {
                Toast.makeText(VAct_Images2.this, getResources().getString(R.string.echec_envoi), Toast.LENGTH_SHORT).show();
            }
        }
        else if ("CVID_PICTURE_SEQUENCE_FINISHED".equalsIgnoreCase(eventId)) {
            // The timer is cancelled and the bar filled, and the label shows the number of
            // pictures counted in the secondary progress.
            sequenceRunning = false;
            sequenceTimer.cancel();
            sequenceProgressBar.setProgress(sequenceProgressBar.getMax());
            sequenceTextView.setText("Terminé (" + sequenceProgressBar.getSecondaryProgress() + ")");
            takeSequenceIcon.setColorFilter(whiteColor);
            previewView.setClickable(true);
        }
    }

    //
    // UI
    //

    public void onBackClick(View view) {
        // nothing to do
    }

    /**
     * goToSave is true, so the empty target name is never used to save.
     */
    public void OnTakeClic(View view) {
        takePicture2("", true);
    }

    public void onTakeSequenceClick(View view) {
        startPictureSequence();
    }

    /**
     * Pictures are cleared only after the positive button; the negative button just closes the
     * dialog.
     */
    public void onClearRepertClick(View view) {
        new AlertDialog.Builder(VAct_Images2.this)
                .setTitle("Confirmation")
                .setMessage(R.string.video_confirm_suppression)
                .setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CameraKing_V4L2.cleanPictures();
                        Toast.makeText(VAct_Images2.this, "Dossier photos nettoyé", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.no_text, null)
                .show();
    }

    /**
     * Toggles between the two configured cameras and leaves the index unchanged when it matches
     * neither. The choice is persisted, the open device is closed, the camera's saved size is
     * restored and the camera reopens under its new id.
     */
    public void OnSwitchCamClick(View v) {
        if (currentCameraIndex == frontCameraIndex) {
            currentCameraIndex = rearCameraIndex;
            camNameTextView.setText(R.string.cam_ra_arri_re);
        }
        else if (currentCameraIndex == rearCameraIndex) {
            currentCameraIndex = frontCameraIndex;
            camNameTextView.setText(R.string.cam_ra_avant);
        }
        // Persisted so that loadSettings on the next resume restores the same camera.
        ConfigStore.setValueSilently("video_last_cam_id", "" + currentCameraIndex);
        if (cameraDevice != null) {
            cameraDevice.close();
        }
        sizeIndex = sizeIndexByCamera.containsKey(currentCameraIndex) ? sizeIndexByCamera.get(currentCameraIndex) : 0;
        loadCameraIds();
        reopenCameraIfAvailable();
    }

    public void onSettingClick(View view) {
        showSizeDialog();
    }

    //
    // ANDROID HOOKS
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings load before the layout so that the colors and indexes are ready; the background
        // thread starts before any camera can open.
        super.onCreate(savedInstanceState);

        // Load settings
        loadSettings();
        photoEnabled = AppConfig.isAllowedName("photo");
        materialRedColor = getResources().getColor(R.color.material_red);
        whiteColor = Color.WHITE;
        greyColor = getResources().getColor(R.color.material_dark_grey);

        setContentView(R.layout.activity_images2);

        sequenceLayout = findViewById(R.id.sequence_layout);
        previewView =  findViewById(R.id.texturePreview);
        previewView.setSurfaceTextureListener(surfaceListener);
        previewView.setZoomListener(zoomListener);
        camNameTextView = findViewById(R.id.Video_camNameTextView);
        noPreviewTextView = findViewById(R.id.Video_noPreviewTextView);
        sequenceTextView = findViewById(R.id.Video_sequencePictureTextView);
        sequenceProgressBar = findViewById(R.id.Video_sequenceProgressBar);
        buttonsLayout = findViewById(R.id.Video_buttonsLayout);
        switchCamIcon = findViewById(R.id.Video_switchCamIcon);
        takePictureIcon = findViewById(R.id.Video_takePictureIcon);
        takeSequenceIcon = findViewById(R.id.Video_takeSequencePictureIcon);
        backupDashcamIcon = findViewById(R.id.Video_backupDashcamIcon);
        clearRepertIcon = findViewById(R.id.Video_clearRepertImageIcon);
        settingIcon = findViewById(R.id.Video_setting);
        zoomTextView = findViewById(R.id.video_zoomTextView);
        noPreviewTextView.setVisibility(View.VISIBLE);
        sequenceTextView.setVisibility(View.GONE);
        sequenceProgressBar.setVisibility(View.GONE);
        backupDashcamIcon.setVisibility(View.GONE);

        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        startBackgroundThread();

        // The tracker is created here but enabled only in updateCameraButtons and disabled in
        // onPause and onDestroy; each rotation it reports goes to applyDisplayRotation.
        orientationListener = new OrientationTracker(getApplicationContext()) {
            @Override
            public void onRotationChanged(int currentDegree) {
                GlobalLogger.logWithCode(LogListener.LogLevel.debug, "Rotation de l'affichage: " + currentDegree, logCategory);
                applyDisplayRotation(currentDegree);
            }
        };
        GlobalLogger.logWithCode(LogListener.LogLevel.debug, "Detection de l'orientation: " + (orientationListener.canDetectOrientation() ? "disponible" : "non disponible"), logCategory);

        loadCameraIds();
        // Request code 0 for storage; the temp picture and the moved files are written to files on
        // disk.
        requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

        if (photoEnabled) {
            noPreviewTextView.setVisibility(View.GONE);
            if (photoEnabled) {
                takePictureIcon.setVisibility(View.VISIBLE);
                takeSequenceIcon.setVisibility(View.VISIBLE);
                // Prepare the timer for the picture sequence
                int maxDurationSeconds = Integer.parseInt(ConfigStore.getString("video_img_seq_max_dur", "60"));
                int intervalSeconds = Integer.parseInt(ConfigStore.getString("video_img_seq_int", "5"));
                // Number of steps is duration / interval + 1 with integer division: 60 / 5 + 1 =
                // 13. The interval setting must not be 0, or the division throws
                // ArithmeticException.
                sequenceProgressBar.setMax(maxDurationSeconds / intervalSeconds + 1);
                // Ticks every second for the whole duration; 42000 ms left shows "reste 42s", and
                // the label stops updating once the secondary progress is full or the sequence has
                // stopped.
                sequenceTimer = new CountDownTimer(maxDurationSeconds * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (sequenceProgressBar.getSecondaryProgress() != sequenceProgressBar.getMax() && sequenceRunning) {
                            sequenceTextView.setText(sequenceProgressBar.getSecondaryProgress() + " (reste " + millisUntilFinished / 1000 + "s)");
                        }
                    }

                    @Override
                    public void onFinish() {
                    }
                };

            }
        }

        // Points the sample data at the temporary picture file.
        photoData.setSubtitle(tempPictureFile.getPath());
        photoData.setTimestamp("picture");
    }

    @Override
    protected void onResume() {
        // Order matters: updateCameraButtons can change currentCameraIndex, loadCameraIds then
        // resolves it into cameraId, and reopenCameraIfAvailable opens that id.
        super.onResume();
        loadSettings();
        updateCameraButtons();
        loadCameraIds();
        reopenCameraIfAvailable();
        // The receiver is registered only between onResume and onPause, so broadcast captures are
        // handled only while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(photoReceiver, new IntentFilter("EVT_GPIC_TAKE_PHOTO_2"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume opens the camera again.
        if (cameraDevice != null) {
            // Cleared to null so that a preview session configured later sees the camera as
            // closed.
            cameraDevice.close();
            cameraDevice = null;
        }
        orientationListener.disable();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(photoReceiver);
    }

    @Override
    protected void onDestroy() {
        // The background thread is stopped after the device is closed, since the camera callbacks
        // were posted to its handler.
        if (cameraDevice != null) {
            cameraDevice.close();
        }
        orientationListener.disable();
        stopBackgroundThread();
        super.onDestroy();
    }

    //
    // INTENTS LISTENERS
    //

    private final BroadcastReceiver photoReceiver = new BroadcastReceiver() {
        // Runs on the main thread, as LocalBroadcastManager delivers to its receivers there.
        @Override
        public void onReceive(Context context, Intent intent) {
            handlePhotoIntent(intent);
        }
    };

    /**
     * The action must be non-null; for the photo action the path extra becomes the target name and
     * goToSave is false, so the picture is saved there and the preview restarts.
     */
    protected void handlePhotoIntent(Intent intent) {
        String action = intent.getAction();
        if (action.equals("EVT_GPIC_TAKE_PHOTO_2")) {
            // Intent envoyé pour prendre une photo
            takePicture2(intent.getStringExtra("EVT_BROAD_GPIC_TAKE_PHOTO2_PARAM_PICTUREPATH"), false);
        }
    }

    /**
     * Hands the camera characteristics, session, builder, handler and pending flag to the texture
     * view, clears the flag, then sets auto control mode and starts the repeating preview request
     * on the background handler with no capture callback.
     */
    protected void updatePreview2() {
        if (cameraDevice == null) {
            GlobalLogger.logWithCode(LogListener.LogLevel.debug, "updatePreview error, return", logCategory);
        }
        try {
            final CameraCharacteristics characteristic = cameraManager.getCameraCharacteristics(cameraId);
            previewView.configure(characteristic, captureSession, previewRequestBuilder, backgroundHandler, previewPending);
            previewPending = false;
        } catch (CameraAccessException e) {
            GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e, "updatePreview()", logCategory);
        }
        // Set after configure, so it overrides any CONTROL_MODE the view placed on the builder
        // before the repeating request is built.
        previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        try {
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e, "updatePreview()", logCategory);
        }
    }
}
