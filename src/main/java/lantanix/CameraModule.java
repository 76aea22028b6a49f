/*
 * Relays camera events between the application and two optional managers, a photo sequence manager
 * and a dashcam manager, depending on which of them the configuration allows. onStart reads the
 * two allowed flags, looks up each enabled manager and registers this module as its listener, so
 * onStart has to run before any onEvent call. onEvent first matches the event source against the
 * two managers: photo events are re-emitted under CVID names, and the dashcam's CALCUL_INIT
 * triggers its start. Any other event is dispatched by its AVID name to the photo manager, or else
 * to the dashcam.
 */
package lantanix;

import android.view.SurfaceView;
import android.view.View;

import java.util.Map;

import app.config.AppConfig;
import app.cache2.Command;
import app.module.Module;

/**
 * Relaie les événements de caméra vers le gestionnaire de photos ou vers
 * le gestionnaire de dashcam, selon les modules autorisés.
 */
public class CameraModule extends Module
{
	/**
	 * Assigned only in onStart when "photo" is allowed and null otherwise, which is why every call
	 * on it is guarded by photoEnabled.
	 */
	private CameraPhotoSequence photoManager; 
	
	/**
	 * Read once in onStart; when both flags are set, the photo branch wins for every event that
	 * both managers could handle.
	 */
	private boolean photoEnabled;
	private boolean dashcamEnabled;
	
	private void notifyPictureSent(boolean newState)
	{
		notifyEvent("CVID_PICTURE_SENT","CVID_PICTURE_UPDATE_PARAM_STATE",newState);
	}
	
	private void notifySequenceFinished()
	{
		notifyEvent("CVID_PICTURE_SEQUENCE_FINISHED");
	}
	
	private void notifyPictureTaken(boolean newState)
	{
		notifyEvent("CVID_PICTURE_TAKEN","CVID_PICTURE_UPDATE_PARAM_STATE",newState);
	
	}
	
	private CameraModule2 dashcamManager;
	
	@Override
	public void onEvent(Object source, String eventName, Map<String, Object> evtParams)
	{	
		// The source is compared by identity before any name is checked, so an event raised by
		// either manager is never taken as an AVID command.
		if (source == dashcamManager)
		{
			if (eventName.equals("CALCUL_INIT"))
				dashcamManager.requestStart();
			
		}	
		else if (source == photoManager)
		{
			if (eventName.equals("GPIC_PICTURE_TAKEN"))
			{
				notifyPictureTaken((Boolean) evtParams.get("GPIC_PICTURE_UPDATE_PARAM_STATE"));
			}
			else if (eventName.equals("GPIC_PICTURE_SENT"))
			{
				notifyPictureSent((Boolean) evtParams.get("GPIC_PICTURE_UPDATE_PARAM_STATE"));
			}
			else if (eventName.equals("GPIC_PICTURE_SEQUENCE_FINISHED"))
			{
				notifySequenceFinished();
			}		
		}
		else if ("AVID_OPEN_CAMERA_ACTIVITY".equalsIgnoreCase(eventName))
		{		
			if (photoEnabled)
				photoManager.openCamera();
		}
		else if ("AVID_CLOSE_CAMERA_ACTIVITY".equalsIgnoreCase(eventName))
		{
			if (photoEnabled)
				photoManager.closeCamera();
		}
		else if ("AVID_AUTO_FOCUS".equalsIgnoreCase(eventName))
		{
			// The camera id is unboxed before the flags are tested, so the AVID_PARAM_CAMERA_ID
			// entry must be present even when neither manager is enabled; a missing entry throws
			// NullPointerException.
			int idCamera = (Integer) evtParams.get("AVID_PARAM_CAMERA_ID");
			if (photoEnabled)
				photoManager.selectCamera(idCamera);
			else if (dashcamEnabled)
				dashcamManager.autoFocus(idCamera);
			
		}
		else if ("AVID_START_PREVIEW".equalsIgnoreCase(eventName))
		{
			int idCamera = (Integer) evtParams.get("AVID_PARAM_CAMERA_ID");
			// Initialise une prévisualisation
			View surface = (View) evtParams.get("AVID_START_PREVIEW_PARAM_SURFACE_VIEW");
			// Stays false when neither manager is enabled or when the dashcam gets a view that is
			// not a SurfaceView, so CVID_CANNOT_START_PREVIEW is emitted in those cases too.
			boolean isCameraStarted = false;
			if (photoEnabled)
				isCameraStarted = photoManager.activateCameraPreview(idCamera,surface);
			else if (dashcamEnabled && surface instanceof SurfaceView)
				isCameraStarted = dashcamManager.activatePreview(idCamera, (SurfaceView) surface);
			
			if (!isCameraStarted)
				notifyEvent("CVID_CANNOT_START_PREVIEW");			
		}
		else if ("AVID_STOP_PREVIEW".equalsIgnoreCase(eventName))
		{
			int idCamera = (Integer) evtParams.get("AVID_PARAM_CAMERA_ID");
			if (photoEnabled)
				photoManager.stopCamera(idCamera);
			else if (dashcamEnabled)
				dashcamManager.deactivatePreview(idCamera);
		}
		else if ("AVID_TAKE_PICTURE".equalsIgnoreCase(eventName))
		{
			int idCamera = (Integer) evtParams.get("AVID_PARAM_CAMERA_ID");
			// Prend une photo
			String fileName = (String) evtParams.get("AVID_TAKE_PICTURE_PARAM_PATH");
			
			if (photoEnabled)
				photoManager.takePhotoOnCamera(idCamera,fileName);		
		}
		else if ("AVID_START_PICTURE_SEQUENCE".equalsIgnoreCase(eventName))
		{
			int idCamera = (Integer) evtParams.get("AVID_PARAM_CAMERA_ID");
			if (photoEnabled)
				photoManager.requestPictureSequence(idCamera);
		}
		else if ("AVID_BACKUP_DASHCAM".equalsIgnoreCase(eventName))
		{
			if (dashcamEnabled)
				dashcamManager.backupDashcam();
		}
	}

	@Override
	protected void onStarted()
	{
		
	}
	
	@Override
	protected void onCommand(Command cmd)
	{
		
	}

	@Override
	protected void onTick()
	{
	}
	
	@Override
	protected void onStop()
	{
		// Only the dashcam has a stop hook; the photo manager is left as it is.
		if (dashcamEnabled)
			dashcamManager.stopDashcamIfActive();		
	}
	
	@Override
	protected boolean onStart()
	{
		logCode = 16;		
		AppConfig.addChannel("calculvideo");
		photoEnabled = AppConfig.isAllowedName("photo");
		dashcamEnabled = AppConfig.isAllowedName("dashcam");
			
		if (photoEnabled)
		{
			// Registering as a listener is what makes the manager's later events reach onEvent
			// with source equal to this field.
			photoManager = (CameraPhotoSequence) getModule("gestionphoto");
			photoManager.addListener(this);
		}
		if (dashcamEnabled)
		{
			dashcamManager = (CameraModule2) getModule("gestiondashcam");
			dashcamManager.addListener(this);
		}
		// Reports success even when neither module is allowed; in that case only the AVID branches
		// run, and they do nothing.
		return true;
	}
}
