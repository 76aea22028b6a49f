package lantanix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fr.evvolia.king.R;

import java.util.Map;

import app.calc.PositionTracker;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.cache3.CacheManager2;
import app.cache2.Command;
import app.tracker.GeolocData;
import app.tracker.PhotoData;
import download.TransferListenerAdapter;

import app.module.Module;
import services.ServiceLocator;

import vue.activite.fragments.VFrag_Panel_Geoloc;

/**
 * Gère les photos prises&nbsp;:
 * - retransmet les nouvelles positions du gestionnaire de PK
 * - fournit le logo à incruster dans les photos
 */
public class PhotoModule extends Module
{
	/**
	 * Static so that the photo activity can read it without a module instance. It is null until
	 * loaded, and a remote logo arrives asynchronously, so it may still be null when a photo is
	 * annotated.
	 */
	private static Bitmap logoBitmap;
	
	private PositionTracker pkManager;
	
	public static Bitmap getLogoBitmap()
	{
		return logoBitmap;
	}
	
	@Override
	public void onEvent(Object sender, String eventName, Map<String, Object> eventParams)
	{
		// Only position events from the PK tracker are relayed, renamed to POSITION_NEW.
		if (sender == pkManager && "GPK_NEW_POSITION".equalsIgnoreCase(eventName))
			notifyEvent("POSITION_NEW", "PAT_NEW_POSITION_PARAM_POSITION", pkManager.getGeolocation());
		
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
	
	public PhotoData buildPhotoData()
	{
		//création de la photodata suivant les données de geolocData
		GeolocData geolocData = pkManager.getGeolocation();
		
		// With no fix or no GPS, an empty PhotoData is returned instead of null.
		if (geolocData == null || !geolocData.isGpsOk())
			return new PhotoData();
		else		
			return new PhotoData(geolocData.getLatitude(), geolocData.getLongitude(),
								 geolocData.getDateFormatted(),geolocData.getPrPair(),
								 VFrag_Panel_Geoloc.getSourceLabel(geolocData.getSens(),geolocData.getRouteLabel()),
								 geolocData.getAutoroute(),geolocData.getDistanceRounded(),geolocData.getAccuracy());
	}
	
	@Override
	protected void onStop()
	{
		//pas de gestion de l'arrêt
	}
	
	@Override
	protected boolean onStart()
	{		
		AppConfig.addChannel("calculphoto");
		// The "gestionpk" service must be registered before this module initialises, or the
		// listener call fails.
		pkManager = (PositionTracker) ServiceLocator.getInstance().getModule("gestionpk");
		pkManager.addListener(this);
		
		String logoAdress = ConfigStore.getStoredString("video_logo_incrust","");
		
		// An empty setting uses the bundled logo, and the literal "null" leaves no logo. Any other
		// value is fetched through the cache and decoded in onStart, which the cache calls with
		// the local path once the file is there.
		if (logoAdress.equals(""))
			logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_incrust);
			 
		else if (!logoAdress.equals("null"))		
			CacheManager2.getInstance().fetchFile(logoAdress, null, 0, new TransferListenerAdapter()
			{
				@Override
				public void onStart(String path, Object data)
				{
					logoBitmap	= BitmapFactory.decodeFile(path);	
				}
			});
		
		return true;		
	}

}
