package lantanix;

import android.view.SurfaceView;

import app.cache2.Command;
import app.module.Module;

import java.util.Map;

public class CameraModule2 extends Module {

	private CameraManager2 cameraManager;
	private boolean initSent;
	
		
	@Override
    protected boolean onStart() {
			logCode=16;
			// The cast fails unless the "gestioncamera" module is a CameraManager2. Every public
			// method below forwards to it.
			cameraManager=(CameraManager2)getModule("gestioncamera");
        return true;
    }

	@Override
	protected void onStop() {
		
	}
	@Override
    protected void onCommand(Command command) {
       
    }

	@Override
    protected void onTick() {
        // Tells the clients (calculvideo) once, on the first tick, that the dashcam can start.
        if (!initSent) {
            initSent = true;
            notifyEvent("CALCUL_INIT");
        }
    }
	
	@Override
	public void onEvent(Object source, String name, Map<String, Object> data) {
		
	}
	public boolean activatePreview(int camId,SurfaceView previewSurface)
    { return cameraManager.activatePreview(camId,previewSurface);
    	
	}
	public void deactivatePreview(int camId) {
    cameraManager.deactivatePreview(camId);
	}
	public void backupDashcam() {
	cameraManager.backupDashcam();
		
	}
	/**
	 * The manager's boolean result is discarded, so callers cannot tell whether a dashcam was
	 * stopped.
	 */
	public void stopDashcamIfActive() {
		this.cameraManager.stopDashcamIfActive();
		
	}
	public void autoFocus(int cam_id) {
		this.cameraManager.autoFocus(cam_id);
		
	}
	public void requestStart() {
		this.cameraManager.requestStart();
		
	}

}
