/*
 * Shows a camera preview with buttons to take one photo, run a timed photo sequence, save the last
 * dashcam seconds and empty the photo folder. The camera work is not done here: the buttons send
 * AVID_ events through the EventFragmentActivity methods, and onEventReceived reacts to the CVID_
 * events that come back. onCreate sets the capture-mode and feature flags before initViews, which
 * reads them to decide which buttons appear. onResume reloads the camera ids, picks the current
 * camera and starts the preview, either at once or when the TextureView surface becomes available;
 * onPause stops it. The sequence state (sequenceRunning, sequenceTimer and the two progress
 * counts) is shared by the sequence button, the countdown and the incoming events.
 */
package lantanix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.callback.ContentListener;
import app.config.AppConfig;
import fr.evvolia.king.R;
import framework.affichage.desktop.EventFragmentActivity;
import app.log.LogListener;
import app.cache2.GlobalLogger;
import services.ServiceLocator;
import app.config3.ConfigStore;
import app.tracker.PhotoData;

import java.io.File;
import java.util.Date;
import java.util.Map;

//activité de prévisualisation caméra : photo, séquence de photos et sauvegarde dashcam
public class VAct_Images extends EventFragmentActivity implements SurfaceHolder.Callback {

    /**
     * Icon tints: activeColor while a sequence runs, normalColor when an icon is usable and
     * disabledColor when it is blocked. All three are set in onCreate, before onResume first
     * applies them.
     */
    private int activeColor, normalColor, disabledColor;

    private LinearLayout buttonsLayout;
    private ImageView switchCamIcon, takePictureIcon, takeSequenceIcon, backupDashcamIcon, clearRepertIcon;
    private TextView camNameView, sequenceTextView, noPreviewView;
    private ProgressBar sequenceProgressBar;
    private CountDownTimer sequenceTimer;
    /**
     * Camera ids are read from ConfigStore, and -1 means no camera is set for that position.
     * currentCameraId stays -1 until onResume picks a camera through loadCameraIds.
     */
    private int currentCameraId = -1, frontCameraId, rearCameraId;
    /**
     * Set in startPictureSequence and cleared by CVID_PICTURE_SEQUENCE_FINISHED or stopPreview. It
     * controls both the countdown text and whether a tap on the sequence button resets the
     * progress display.
     */
    private boolean sequenceRunning = false;
    public CameraPreview cameraPreview;
    private TextureView texturePreview;
    /**
     * Filled in onCreate from VAct_Photos.getCaptureMode: directMode is mode 3, and mode 0 is
     * split into surfaceMode or textureMode by the AppConfig device check. Any other mode leaves
     * all three false. dashcamEnabled also needs directMode.
     */
    private boolean directMode, surfaceMode, textureMode, photoEnabled, dashcamEnabled;

    //permet de lancer l'autofocus
    private void autoFocus() {
        // The current camera id goes with the event so the receiver knows which camera to focus.
        notifyEventWithArgs("AVID_AUTO_FOCUS", "AVID_PARAM_CAMERA_ID", currentCameraId);
    }

    //sauvegarder les dernières secondes de la dashcam
    private void backupDashcam() {
        //pour éviter le spam du bouton
        backupDashcamIcon.setEnabled(false);
        // Greying and disabling the icon blocks repeated saves for 5000 ms.
        backupDashcamIcon.setColorFilter(disabledColor);
        // The Runnable runs on the view's thread after the delay and restores both the enabled
        // state and the normal tint.
        backupDashcamIcon.postDelayed(new Runnable() {
            public void run() {
                backupDashcamIcon.setEnabled(true);
                backupDashcamIcon.setColorFilter(normalColor);
            }
        }, 5000);
        notifyEvent("AVID_BACKUP_DASHCAM");
        // The seconds shown come from the same "video_dashcam_dur" key, default "10".
        // Integer.parseInt throws NumberFormatException if the stored value is not an integer.
        Toast.makeText(this, "Sauvegarde des " +
                Integer.parseInt(ConfigStore.getString("video_dashcam_dur", "10")) + " dernières secondes effectuée", Toast.LENGTH_LONG).show();
    }

    private void confirmClearPictures() {
        // Pictures are cleaned only on the positive button. The negative button has no listener,
        // so it just closes the dialog.
        new AlertDialog.Builder(VAct_Images.this)
                .setTitle("Confirmation")
                .setMessage(R.string.video_confirm_suppression)
                .setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CameraKing_V4L2.cleanPictures();
                        Toast.makeText(VAct_Images.this, "Dossier photos nettoyé", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.no_text, null)
                .show();
    }


    /**
     * Binds the views, hides every optional action, wires the click handlers and then shows only
     * what photoEnabled and dashcamEnabled allow. It must run after onCreate has set those flags.
     */
    private void initViews() {
        setContentView(R.layout.activite_images);
        cameraPreview = (CameraPreview) findViewById(R.id.Video_cameraPreview);
        texturePreview = (TextureView) findViewById(R.id.Video_cameraPreview2);
        camNameView = (TextView) findViewById(R.id.Video_camNameTextView);
        noPreviewView = (TextView) findViewById(R.id.Video_noPreviewTextView);

        buttonsLayout = (LinearLayout) findViewById(R.id.Video_buttonsLayout);
        switchCamIcon = (ImageView) findViewById(R.id.Video_switchCamIcon);
        takePictureIcon = (ImageView) findViewById(R.id.Video_takePictureIcon);
        takeSequenceIcon = (ImageView) findViewById(R.id.Video_takeSequencePictureIcon);
        backupDashcamIcon = (ImageView) findViewById(R.id.Video_backupDashcamIcon);
        clearRepertIcon = (ImageView) findViewById(R.id.Video_clearRepertImageIcon);

        sequenceTextView = (TextView) findViewById(R.id.Video_sequencePictureTextView);
        sequenceProgressBar = (ProgressBar) findViewById(R.id.Video_sequenceProgressBar);

        // Both preview views carry this activity as their tag.
        cameraPreview.setTag(this);
        if (texturePreview != null) texturePreview.setTag(this);
        noPreviewView.setVisibility(View.VISIBLE);

        sequenceTextView.setVisibility(View.GONE);
        sequenceProgressBar.setVisibility(View.GONE);
        takePictureIcon.setVisibility(View.GONE);
        takeSequenceIcon.setVisibility(View.GONE);
        backupDashcamIcon.setVisibility(View.GONE);

        switchCamIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchCamera();
            }
        });

        takePictureIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                takePicture();
            }
        });

        takeSequenceIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startPictureSequence();
            }
        });

        backupDashcamIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                backupDashcam();
            }
        });

        clearRepertIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmClearPictures();
            }
        });

        cameraPreview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                autoFocus();
            }
        });

        // If neither photo nor dashcam is allowed, the method stops here. The "no preview" text
        // stays visible, the photo, sequence and dashcam icons stay hidden, and sequenceTimer is
        // never created.
        if (!dashcamEnabled && !photoEnabled) return;

        noPreviewView.setVisibility(View.GONE);
        if (dashcamEnabled) backupDashcamIcon.setVisibility(View.VISIBLE);
        if (photoEnabled) {
            takePictureIcon.setVisibility(View.VISIBLE);
            takeSequenceIcon.setVisibility(View.VISIBLE);

            int durationSeconds = Integer.parseInt(ConfigStore.getString("video_img_seq_max_dur", "60"));
            int intervalSeconds = Integer.parseInt(ConfigStore.getString("video_img_seq_int", "5"));
            // The maximum is the number of shots in a full sequence, counting the one at time
            // zero. With the defaults that is 60 / 5 + 1 = 13; with 60 and 7, integer division
            // gives 8 + 1 = 9. An interval of 0 throws ArithmeticException.
            sequenceProgressBar.setMax(durationSeconds / intervalSeconds + 1);

            //compte à rebours affiché pendant la prise séquentielle
            sequenceTimer = new CountDownTimer(durationSeconds * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Secondary progress counts pictures taken. The text therefore stops updating
                    // once every expected picture has arrived, which leaves in place the sending
                    // message set by onEventReceived, or once sequenceRunning is cleared.
                    if (VAct_Images.this.sequenceProgressBar.getSecondaryProgress() !=
                            VAct_Images.this.sequenceProgressBar.getMax() && sequenceRunning) {
                        // Shows the pictures taken so far and the whole seconds left, for example
                        // "4 (reste 38s)".
                        sequenceTextView.setText(VAct_Images.this.sequenceProgressBar.getSecondaryProgress() + " (reste " + millisUntilFinished / 1000 + "s)");
                    }
                }
                @Override
                public void onFinish() {
                    // Nothing happens when the countdown ends. The sequence is closed only by
                    // CVID_PICTURE_SEQUENCE_FINISHED.
                    return;
                }
            };
        }
    }

    @Override
    protected void setupContent() {

    }

    @Override
    public void releaseResources() {

    }

    @Override
    protected String getStateId() {
        // Fixed id that this screen passes to the base class as its state id.
        return "calculvideo";
    }

    @Override
    public void onEventReceived(Object sender, String eventId, Map<String, Object> eventParams) {
        // When the preview cannot start, the action icons are greyed and made unclickable, the
        // preview is hidden and the message is shown. onResume and switchCamera set them back.
        if ("CVID_CANNOT_START_PREVIEW".equalsIgnoreCase(eventId)) {
            takePictureIcon.setColorFilter(disabledColor);
            takeSequenceIcon.setColorFilter(disabledColor);
            backupDashcamIcon.setColorFilter(disabledColor);
            takePictureIcon.setClickable(false);
            takeSequenceIcon.setClickable(false);
            backupDashcamIcon.setClickable(false);
            setPreviewVisibility(View.GONE);
            noPreviewView.setVisibility(View.VISIBLE);
        }
        else if ("CVID_PICTURE_TAKEN".equalsIgnoreCase(eventId)) {
            // Only a successful capture moves secondary progress forward. A failure only shows a
            // toast, so the count can end below the maximum.
            if ((Boolean) eventParams.get("CVID_PICTURE_UPDATE_PARAM_STATE"))
                sequenceProgressBar.incrementSecondaryProgressBy(1);
            else
                Toast.makeText(this, getResources().getString(R.string.impossible_prendre_photo), Toast.LENGTH_SHORT).show();
            // Once the taken count reaches the maximum (for example 13 of 13 with the defaults),
            // the text switches to the sending message, which also stops the onTick updates.
            if (sequenceProgressBar.getSecondaryProgress() == sequenceProgressBar.getMax()) {
                sequenceTextView.setText(R.string.envoi_dots);
            }
        }
        else if ("CVID_PICTURE_SENT".equalsIgnoreCase(eventId)) {
            // Primary progress counts pictures sent successfully, kept apart from the secondary
            // count of pictures taken.
            if ((Boolean) eventParams.get("CVID_PICTURE_UPDATE_PARAM_STATE"))
                sequenceProgressBar.incrementProgressBy(1);
            else
                Toast.makeText(this, getResources().getString(R.string.echec_envoi), Toast.LENGTH_SHORT).show();
        }
        else if ("CVID_PICTURE_SEQUENCE_FINISHED".equalsIgnoreCase(eventId)) {
            // Closes the sequence: cancels the countdown, fills the bar, shows how many pictures
            // were taken, and restores the icon tint and tap-to-focus.
            sequenceRunning = false;
            sequenceTimer.cancel();
            sequenceProgressBar.setProgress(sequenceProgressBar.getMax());
            sequenceTextView.setText("Terminé (" + sequenceProgressBar.getSecondaryProgress() + ")");
            takeSequenceIcon.setColorFilter(normalColor);
            cameraPreview.setClickable(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The colours are set first because onResume tints the icons with them.
        activeColor = getResources().getColor(R.color.material_red);
        normalColor = Color.WHITE;
        disabledColor = getResources().getColor(R.color.material_dark_grey);

        // Announces that the screen opened; onDestroy sends the matching close event.
        notifyEventWithCallback("AVID_OPEN_CAMERA_ACTIVITY", null, ContentListener.ContentAction.REPLACE);

        // Mode 3 is direct mode. Mode 0 goes to surface mode or texture mode depending on the
        // AppConfig device check.
        directMode = (VAct_Photos.getCaptureMode(this) == 3);
        surfaceMode = (VAct_Photos.getCaptureMode(this) == 0) && AppConfig.isParrotAsteroidSmart();
        textureMode = (VAct_Photos.getCaptureMode(this) == 0) && !AppConfig.isParrotAsteroidSmart();

        photoEnabled = AppConfig.isAllowedName("photo");
        // The dashcam button is offered only in direct mode.
        dashcamEnabled = AppConfig.isAllowedName("dashcam") && directMode;
        initViews();
    }

    @Override
    public void onDestroy() {
        notifyEventWithCallback("AVID_CLOSE_CAMERA_ACTIVITY", null, ContentListener.ContentAction.REPLACE);
        super.onDestroy();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Starts the preview as soon as a SurfaceHolder surface exists.
        GlobalLogger.log(LogListener.LogLevel.warn, "------------------ surfaceCreated: -------------------");
        startPreview();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // rien
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // rien
    }

    @Override
    public void onPause() {
        // Stopping before super.onPause also cancels a running sequence and hides its progress
        // display.
        stopPreview();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Camera ids are read again on every resume, so values changed in ConfigStore while the
        // screen was paused are picked up.
        loadCameraIds();
        // Resetting the icons undoes an earlier CVID_CANNOT_START_PREVIEW state.
        takePictureIcon.setColorFilter(normalColor);
        takeSequenceIcon.setColorFilter(normalColor);
        backupDashcamIcon.setColorFilter(normalColor);
        takePictureIcon.setClickable(true);
        takeSequenceIcon.setClickable(true);
        backupDashcamIcon.setClickable(true);

        // There are four cases: front only, rear only, none, or both. With a single camera the
        // switch icon is disabled. With none, currentCameraId is -1, the buttons are hidden and
        // the message is shown.
        if (frontCameraId != -1 && rearCameraId == -1) {
            currentCameraId = frontCameraId;
            camNameView.setText(R.string.cam_ra_avant);
            buttonsLayout.setVisibility(View.VISIBLE);
            switchCamIcon.setColorFilter(disabledColor);
            switchCamIcon.setClickable(false);
            setPreviewVisibility(View.VISIBLE);
            noPreviewView.setVisibility(View.GONE);
        }
        else if (rearCameraId != -1 && frontCameraId == -1) {
            currentCameraId = rearCameraId;
            camNameView.setText(R.string.cam_ra_arri_re);
            buttonsLayout.setVisibility(View.VISIBLE);
            switchCamIcon.setColorFilter(disabledColor);
            switchCamIcon.setClickable(false);
            setPreviewVisibility(View.VISIBLE);
            noPreviewView.setVisibility(View.GONE);
        }
        else if (frontCameraId == -1 && rearCameraId == -1) {
            currentCameraId = -1;
            camNameView.setText(R.string.cam_non_config);
            buttonsLayout.setVisibility(View.GONE);
            switchCamIcon.setColorFilter(disabledColor);
            switchCamIcon.setClickable(false);
            setPreviewVisibility(View.GONE);
            noPreviewView.setVisibility(View.VISIBLE);
        }
        else {
            // With both cameras, loadCameraIds has already made currentCameraId the last one used
            // or the front one, so one of these branches sets the name.
            if (currentCameraId == frontCameraId)
                camNameView.setText(R.string.cam_ra_avant);
            else if (currentCameraId == rearCameraId)
                camNameView.setText(R.string.cam_ra_arri_re);
            buttonsLayout.setVisibility(View.VISIBLE);
            camNameView.setVisibility(View.VISIBLE);
            switchCamIcon.setColorFilter(normalColor);
            switchCamIcon.setClickable(true);
            setPreviewVisibility(View.VISIBLE);
            noPreviewView.setVisibility(View.GONE);
        }

        // The preview is started only if at least one camera is set.
        if (frontCameraId != -1 || rearCameraId != -1) {
            // This is the same test that set surfaceMode in onCreate.
            final boolean surfaceViewNeeded = (VAct_Photos.getCaptureMode(this) == 0 && AppConfig.isParrotAsteroidSmart());
            if (!directMode) {
                // The preview starts at once, then the calling thread sleeps 200 ms; an interrupt
                // only ends the wait early.
                if (surfaceViewNeeded) {
                    startPreview();
                    try {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e) {
                    }
                }
                else if (textureMode) {
                    // The texture surface may not exist yet when the screen resumes. In that case
                    // startPreview waits for onSurfaceTextureAvailable; otherwise it runs now.
                    if (!texturePreview.isAvailable()) {
                        texturePreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                            @Override
                            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                                GlobalLogger.log(LogListener.LogLevel.warn, "------------------ onSurfaceTextureAvailable: -------------------");
                                startPreview();
                            }

                            @Override
                            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                            }

                            @Override
                            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                                // Returning false means the TextureView does not release the
                                // SurfaceTexture itself when it is destroyed.
                                return false;
                            }

                            @Override
                            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                            }
                        });
                    } else {
                        startPreview();
                    }
                }
            }
            else {
                // Direct mode starts the preview without waiting for any surface.
                startPreview();
            }
        }
    }

    /**
     * cameraPreview is hidden whatever the argument; only texturePreview takes the visibility
     * passed in.
     */
    private void setPreviewVisibility(int visibility) {
        cameraPreview.setVisibility(View.GONE);
        texturePreview.setVisibility(visibility);
    }

    private void startPreview() {
        // texturePreview is sent as the surface parameter in every mode, together with the current
        // camera id.
        notifyEventWithCallback("AVID_START_PREVIEW",
                buildParams("AVID_PARAM_CAMERA_ID", currentCameraId, "AVID_START_PREVIEW_PARAM_SURFACE_VIEW", texturePreview), ContentListener.ContentAction.REPLACE);
    }

    private void stopPreview() {
        // A running sequence is cancelled here before the stop event: the countdown is stopped,
        // the bar and text are hidden and the icon tint is restored.
        if (sequenceRunning) {
            sequenceRunning = false;
            sequenceTimer.cancel();
            sequenceTextView.setVisibility(View.GONE);
            sequenceProgressBar.setVisibility(View.GONE);
            takeSequenceIcon.setColorFilter(normalColor);
        }
        notifyEventWithCallback("AVID_STOP_PREVIEW",
                buildParams("AVID_PARAM_CAMERA_ID", currentCameraId), ContentListener.ContentAction.REPLACE);
    }

    /**
     * Stops the preview, makes the icons usable again, swaps between the front and rear camera and
     * saves the choice under "video_last_cam_id" so loadCameraIds brings it back. The preview then
     * restarts. If the current id matches neither camera, it stays the same but is still saved.
     */
    private void switchCamera() {
        stopPreview();

        takePictureIcon.setColorFilter(normalColor);
        takeSequenceIcon.setColorFilter(normalColor);
        backupDashcamIcon.setColorFilter(normalColor);
        takePictureIcon.setClickable(true);
        takeSequenceIcon.setClickable(true);
        backupDashcamIcon.setClickable(true);

        setPreviewVisibility(View.VISIBLE);
        noPreviewView.setVisibility(View.GONE);

        if (currentCameraId == frontCameraId) {
            currentCameraId = rearCameraId;
            camNameView.setText(R.string.cam_ra_arri_re);
        }
        else if (currentCameraId == rearCameraId) {
            currentCameraId = frontCameraId;
            camNameView.setText(R.string.cam_ra_avant);
        }

        ConfigStore.setValueSilently("video_last_cam_id", "" + currentCameraId);

        startPreview();
    }

    private void takePicture() {
        takePictureIcon.setClickable(false);
        takePictureIcon.setColorFilter(disabledColor);
        cameraPreview.setClickable(false);

        // Direct and texture modes stop the preview before the capture event; surface mode keeps
        // it running.
        if (directMode || textureMode)
            stopPreview();

        // The path is the photos directory plus a timestamp, ending in "_av" for the front camera
        // and "_ar" in every other case, including id -1.
        String filePath = AppConfig.photosDirectory + CameraControl.timestampFormat.format(new Date());
        if (currentCameraId == frontCameraId) filePath += "_av"; else filePath += "_ar";
        notifyEventWithArgs("AVID_TAKE_PICTURE", "AVID_PARAM_CAMERA_ID", currentCameraId,
                "AVID_TAKE_PICTURE_PARAM_PATH", filePath);

        // The position data from the "gestionphoto" module gets the "numradio" value as its
        // comment and the photo path as its subtitle. It is then passed to VAct_Photos_Sauve with
        // request code 3.
        final PhotoData dataObj = ((CameraPhotoSequence) ServiceLocator.getInstance().getModule("gestionphoto")).getPositionData();
        dataObj.setComment(ConfigStore.getString("numradio", ""));
        dataObj.setSubtitle(filePath);

        final Intent savePhotoActivity = new Intent(this, VAct_Photos_Sauve.class);
        savePhotoActivity.putExtra("dataPhoto", dataObj);
        savePhotoActivity.putExtra("idMission", AppConfig.buildFileName(false));

        // Direct mode opens the save screen at once. The other modes wait on a background thread
        // until the file exists or PHOTO_TIMEOUT_NANOS has passed, and then open it either way.
        if (directMode) {
            startActivityForResult(savePhotoActivity, 3);
        } else {
            // attendre que le fichier photo soit écrit avant d'ouvrir l'écran de sauvegarde
            final File photoFile = new File(filePath);
            new Thread() {
                public void run() {
                    final long prise_photo = System.nanoTime();
                    // Checks every 50 ms. Elapsed time is measured with nanoTime differences, and
                    // an interrupt only ends one sleep early.
                    while (!photoFile.exists()&&(System.nanoTime() - prise_photo < VAct_Photos_Sauve.PHOTO_TIMEOUT_NANOS)){
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                        }
                    }
                    VAct_Images.this.startActivityForResult(savePhotoActivity, 3);
                }
            }.start();
        }
    }

    private void startPictureSequence() {
        // The display is reset only on the first tap. Later taps during a running sequence skip it
        // but still send AVID_START_PICTURE_SEQUENCE.
        if (!sequenceRunning) {
            cameraPreview.setClickable(false);
            sequenceRunning = true;
            sequenceTextView.setVisibility(View.VISIBLE);
            sequenceProgressBar.setVisibility(View.VISIBLE);
            sequenceProgressBar.setProgress(0);
            sequenceProgressBar.setSecondaryProgress(0);
            takeSequenceIcon.setColorFilter(activeColor);
            sequenceTextView.setText(R.string.demarage_dots);
            // sequenceTimer exists only when photoEnabled was true in initViews, which is also the
            // only case where this button is shown.
            sequenceTimer.start();
            // Reads the same keys as initViews. With the defaults the toast says a 60 s sequence
            // with one picture every 5 s.
            Toast.makeText(this, "Prise séquentielle de " +
                    Integer.parseInt(ConfigStore.getString("video_img_seq_max_dur", "60")) +
                    "s, une image toutes les " + Integer.parseInt(ConfigStore.getString("video_img_seq_int", "5")) +
                    "s ", Toast.LENGTH_SHORT).show();
        }
        notifyEventWithArgs("AVID_START_PICTURE_SEQUENCE", "AVID_PARAM_CAMERA_ID", currentCameraId);
    }

    private void loadCameraIds() {
        // A missing key gives -1. A stored value that is not numeric makes Integer.parseInt throw.
        frontCameraId = Integer.parseInt(ConfigStore.getString("video_front_cam_id", "-1"));
        rearCameraId = Integer.parseInt(ConfigStore.getString("video_rear_cam_id", "-1"));

        // The last camera used is kept only if it still matches the front or rear id; otherwise
        // the front id is used, which may be -1. For example, front 0, rear 1 and last 5 give
        // current 0.
        final int last_cam = Integer.parseInt(ConfigStore.getString("video_last_cam_id", "-1"));
        currentCameraId = last_cam;
        if ((last_cam != frontCameraId) && (last_cam != rearCameraId))
            currentCameraId = frontCameraId;
    }
}
