/*
 * Manages a front and a rear camera for the module system. It builds them from numeric "video"
 * settings through one of three backends, a V4L2 one when the photo capture mode is 3 and
 * otherwise a legacy or Camera2 preview depending on the tablet. A reference count of active users
 * starts the cameras on the first user and stops them after the last one, and the dashcam and
 * explicit acquire/release calls share that count. A dashcam start is requested by flag, then run
 * on a later tick once the cameras exist. Preview calls look up a camera by id and wait for it to
 * become ready before switching its preview.
 */
package lantanix;

import android.view.View;

import app.config.AppConfig;
import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.log.LogListener;
import app.module.Module;
import app.config3.ConfigListener;
import app.config3.ConfigStore;

import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CameraManager2 extends Module implements ConfigListener
{
	// -------------------
    // Constantes et verrous
    // -------------------
    private static final int NO_CAMERA = Integer.parseInt("-1");
	/**
	 * Set only at the end of createCameras, after init. onTick uses it to hold a pending dashcam
	 * start until the cameras exist.
	 */
	private boolean started = false;
	
	/**
	 * Guard flags that make overlapping preview calls return without acting. They are volatile so
	 * callers on other threads see them.
	 */
	volatile boolean previewBusy ;
	volatile boolean deactivating;

	// -------------------
    // Paramètres globaux
    // -------------------
	private int videoWidth, videoHeight, videoFps;
	private int dashcamDuration, imgSeqMaxDuration, imageSeqInterval;
	private int frontCameraId, rearCameraId;
    /**
     * Reference count of camera users. Cameras run while it is above zero.
     */
    private int activeUsers;
    /**
     * True between a completed delayed dashcam start and stopDashcamIfActive, so the dashcam's
     * user count is taken back only once.
     */
    private boolean dashcamReady;

	// -------------------
    // Instances caméra (backend selectionnable)
    // -------------------
    private CameraControl frontCamera, rearCamera;
    private boolean startPending = false;
    
    /**
     * Chosen in onStart from the capture mode. It decides which backend createCameras builds.
     */
    private boolean useKingV4L2=false;
	
    /**
     * Takes a user slot first, so the cameras start when no one else is using them. It then blocks
     * the calling tick for 2 seconds before enabling recording on each existing camera. An
     * interrupted sleep is logged and the dashcam is still enabled.
     */
    private void startDashcamAfterDelay() {
        updateActiveUsers(true);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ex) {
            Logger.getLogger(CameraManager2.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
        enableDashcams();
        dashcamReady = true;
    }

    private void disableDashcams() {
        if (frontCamera != null) frontCamera.disableDashcam();
        if (rearCamera != null) rearCamera.disableDashcam();
    }

    private void enableDashcams() {
        if (frontCamera != null) frontCamera.enableDashcam();
        if (rearCamera != null) rearCamera.enableDashcam();
    }
	/**
	 * Front is checked before rear, so if both share an id the front camera is returned. Returns
	 * null for an unknown id, and callers treat that as "do nothing".
	 */
	private CameraControl findCamera(int id) {
        if (frontCamera != null && frontCamera.getCameraId() == id) return frontCamera;
        if (rearCamera  != null && rearCamera.getCameraId()  == id) return rearCamera;
        return null;
    }
	private void createCameras() {
		// The id list is fetched only for V4L2 and is read only inside the V4L2 branches.
		int[] ids=useKingV4L2? CameraKing_V4L2.listCameras():null;

		if (frontCameraId != NO_CAMERA) {
	        boolean found = false;
	        // With V4L2, a camera is built only if its configured id appears among the listed
	        // devices. Otherwise the field stays null.
	        if(useKingV4L2) {
	        	for (int id : ids) {
	        		 if (id == frontCameraId) {	        			
    					found = true;
    					break;
    				}
	        	}
	        	if (found) {
    				frontCamera = new CameraKing_V4L2("_av", frontCameraId,videoWidth, videoHeight, videoFps, dashcamDuration,logCode);
    			}
	        }
	        else
	        {
	        	 // The non-V4L2 backends are built without checking that the device exists.
	        	 frontCamera = AppConfig.isParrotAsteroidTablet()
                         ? new LegacyCameraPreview("_av", frontCameraId, logCode)
                         : new Camera2Preview("_av", frontCameraId,context, logCode);
	        }
	        
	    }

	    if (rearCameraId  != NO_CAMERA) {
	    	boolean found = false;
	    	if(useKingV4L2)
	        {
	        	for (int id : ids) {
	        		if (id == rearCameraId ) {
    					found = true;
    					break;
    				}
	        	}
	        	 if (found) {
	 				rearCamera = new CameraKing_V4L2("_ar", rearCameraId , videoWidth, videoHeight, videoFps, dashcamDuration,logCode);
	 			}
	        }
	    	else
	    	{
	    		  rearCamera = AppConfig.isParrotAsteroidTablet()
                          ? new LegacyCameraPreview("_ar", rearCameraId, logCode)
                          : new Camera2Preview("_ar", rearCameraId,context, logCode);
	    	}
	       
	    }
	    if(frontCamera != null) frontCamera.init();
	    if(rearCamera != null) rearCamera.init();
	    // Marked after both inits, so a start requested earlier can now run on the next tick.
	    started = true;
	}
	private void startCameras() {
		if (frontCamera != null) frontCamera.start();
		else GlobalLogger.logWithCode(
		        LogListener.LogLevel.info,
		        "Caméra avant non connectée",
		        logCode);
		if (rearCamera  != null) rearCamera.start();
		else GlobalLogger.logWithCode(
		        LogListener.LogLevel.info,
		        "Caméra arrière non connectée",
		        logCode);
					}
	private void releaseCameras() {
		if (frontCamera != null ) {
	        frontCamera.onKingClosed();
			frontCamera = null;
		}
		if (rearCamera != null  ) {
	        rearCamera.onKingClosed();
			rearCamera = null;
		}
		
		
	}
	private void stopCameras() {
		if (frontCamera != null) frontCamera.stop();
		if (rearCamera  != null) rearCamera.stop();
		
	}
	// Démarre les caméras au premier utilisateur, les arrête au dernier
	private void updateActiveUsers(boolean start) {
	    if (start) {
	        activeUsers++;
	        if (activeUsers == 1) startCameras();	        
	    } else {
	        activeUsers--;
	        if (activeUsers == 0) stopCameras();	          
	    }
	}
	private void loadSettings()
	{ videoWidth = Integer.parseInt(ConfigStore.getString("video_width", "640"));
  	videoHeight = Integer.parseInt(ConfigStore.getString("video_height", "480"));
  	videoFps = Integer.parseInt(ConfigStore.getString("video_fps", "20"));
  	dashcamDuration = Integer.parseInt(ConfigStore.getString("video_dashcam_dur", "10"));
  	imgSeqMaxDuration = Integer.parseInt(ConfigStore.getString("video_img_seq_max_dur", "60"));
  	imageSeqInterval = Integer.parseInt(ConfigStore.getString("video_img_seq_int", "5"));
  	frontCameraId = Integer.parseInt(ConfigStore.getString("video_front_cam_id", "-1"));
  	rearCameraId = Integer.parseInt(ConfigStore.getString("video_rear_cam_id", "-1"));
	}
	@Override
    protected void onCommand(Command command) {
       
    }

	@Override
    protected void onTick() {
        // Both flags are required: requestStart may come before onStart has built the cameras. The
        // flag is cleared first so the delayed start runs once per request.
        if (startPending && started) {
            startPending = false;
            startDashcamAfterDelay();
        }
    }
	@Override
    protected boolean onStart() {
		// The order matters, because createCameras reads the backend choice and the loaded
		// settings.
		logCode=16;
		ConfigStore.registerListener(context,this);
        activeUsers     = 0;
        dashcamReady    = false;
        useKingV4L2 = (VAct_Photos.getCaptureMode(context) == 3);
        loadSettings();
        createCameras();
        return true;
    }
	
	@Override
    protected void onStop() {
		GlobalLogger.logWithCode(LogListener.LogLevel.info, "Gestion_Camera :: _close()", logCode);
		// Each camera is terminated before releaseCameras closes it and clears the reference.
		if (frontCamera != null ) {
			frontCamera.terminate();
        }
		if (rearCamera != null  ) {
	        rearCamera.terminate();
		}
        releaseCameras();  

        
	}
	@Override
	public void onEvent(Object source, String name, Map<String, Object> data) {		
	}
	public boolean activatePreview(int camId,View previewSurface)
	{   GlobalLogger.logWithCode(LogListener.LogLevel.debug, "-------------------------------- activatePreview: -------------------------", logCode);
		boolean result=false;
		// A second call that arrives while one is running returns false without touching the
		// camera. False is also returned for an unknown id.
		if(!previewBusy) {
			 GlobalLogger.logWithCode(LogListener.LogLevel.debug, "-------------------------------- activatePreview suite: -------------------------", logCode);
			result=true;
			previewBusy=true;
			CameraControl  camera =  findCamera(camId) ;
			if(camera!=null) {
				waitUntilReady(camera);
				camera.activateCameraPreview(  previewSurface);
			}
			else result=false;
			previewBusy=false;
			 GlobalLogger.logWithCode(LogListener.LogLevel.debug, "-------------------------------- activatePreview fin: -------------------------", logCode);
		}
		   
		return result; 
	}
	public void deactivatePreview(int camId)
	{ 
		// An overlapping call is ignored without notice, and an unknown id does nothing.
		if(!deactivating)
		{ deactivating=true;
		  CameraControl  camera =  findCamera(camId) ;
		if(camera!=null) {
			
			waitUntilReady(camera);
			//fermeture stream/preview précédente 
			camera.deactivateCameraPreview();

		}
		 deactivating=false;
		}
	}
	public boolean stopDashcamIfActive () {
	    // Undoes startDashcamAfterDelay: recording is disabled and its user slot is released. The
	    // return value tells whether a dashcam was running.
	    if (dashcamReady) {
		    disableDashcams();
			updateActiveUsers(false);
	        dashcamReady = false;
	        return true;
	    }	    
	    return false;
	}
	public void takePhoto(int cam_id,String srcMetadata)
	{ CameraControl  camera =  findCamera(cam_id) ;
		if(camera != null)
			camera.takePhoto( srcMetadata);
	}
	public void autoFocus(int cam_id) {		
		CameraControl  camera =  findCamera(cam_id) ;
		if(camera != null)
			camera.autoFocus();

	}
	public int getImgSeqMaxDuration() {
		return imgSeqMaxDuration;
	}
	public int getImageSequenceInterval() {
		return imageSeqInterval;
	}
	public void acquireDashcam() {
	    updateActiveUsers(true);
	    
	}
	public void releaseDashcam() {
	    updateActiveUsers(false);
	}
	public void backupDashcam() {
		if(frontCamera!=null)
			frontCamera.backupDashcam();
		if(rearCamera!=null)
		   rearCamera.backupDashcam();
	}
	public void requestStart() {
	    startPending = true;
	}
	/**
	 * Returns the current time in the shared timestamp format followed by the camera name, or null
	 * when no camera has this id.
	 */
	public String getCameraLabel( int cam_id) {
        String label = null;
	    CameraControl  camera =  findCamera(cam_id) ;
	    if (camera != null) {
	    	label = CameraControl.timestampFormat.format(new Date()) + camera.getCameraName();
	    }
	    return label;
	}

	@Override
	public void onChanged(String key) {
		  // Every key this class reads begins with "video", so other settings changes are skipped.
		  if (key.startsWith("video")) {
			  loadSettings();
		     
		  }		
	}
	
	  // Attend au plus 100 x 50 ms que la caméra soit prête
	  private void waitUntilReady(CameraControl camera) {
	        int tries = 0;
	        // Worst case 100 × 50 ms = 5 s. An interrupted sleep does not count as a try, so
	        // interruptions lengthen the wait. After a timeout the caller goes on anyway.
	        while (!camera.isReadyToChange() && tries < 100) {
	            try { Thread.sleep(50); tries++; }
	            catch (InterruptedException ex) {
	                GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), ex, "", logCode);
	            }
	        }
	        if (tries >= 100) {
	        	GlobalLogger.logWithCode(LogListener.LogLevel.warn, "Attente de la disponibilité de la camera arrivée au timeout.", logCode);
	        	
	        }
	  }	

}
