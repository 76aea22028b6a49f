/*
 * Shows live positioning figures from the gestionpk PositionTracker. setupContent subscribes the
 * fragment, and each GPK_NEW_POSITION event from that tracker stores the latest GeolocData and
 * posts an update message. The handler then runs refreshDisplay on the thread that created the
 * fragment. The same data is saved in the instance state and redrawn on resume, and
 * releaseResources unsubscribes from the tracker.
 */
package vue.activite.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calc.PositionTracker;
import app.tracker.GeolocData;

import framework.affichage.desktop.EventFragment;

import fr.evvolia.king.R;

import java.util.Map;

import services.ServiceLocator;

public class VFrag_Panel_Technicien extends EventFragment 
{
	private GeolocData geolocData;
	
	private TextView ecartLabel;
	private TextView hdopLabel;
	private TextView nbSatsLabel;
	private TextView chausseeLabel;
	private TextView voieLabel;
	private LinearLayout chausseeLayout;
	private LinearLayout voieLayout;
	private PositionTracker gpkManager;
	
	private void setGeolocData(GeolocData geoloc)
	{
		this.geolocData = geoloc;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.king_panel_technicien;
	}
	
	@Override
	protected String getStateId() {
		return null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// Restores the data that onSaveInstanceState writes under KEY_GEOLOC_DATA. With no saved state it starts
		// null, and nothing is shown until a position arrives.
		this.geolocData = savedInstanceState != null?(GeolocData)savedInstanceState.getParcelable(KEY_GEOLOC_DATA):null;
		
		ecartLabel = (TextView)v.findViewById(R.id.king_lblEcart);
		hdopLabel = (TextView)v.findViewById(R.id.king_lblHdop);
		nbSatsLabel = (TextView)v.findViewById(R.id.king_lblNbSats);
		chausseeLabel = (TextView)v.findViewById(R.id.king_lblChaussee);
		voieLabel = (TextView)v.findViewById(R.id.king_lblVoie);
		chausseeLayout = (LinearLayout)v.findViewById(R.id.king_layoutChaussee);
		voieLayout = (LinearLayout)v.findViewById(R.id.king_layoutVoie);
		
		return v;
	}

	@Override
	protected void setupContent() 
	{
		this.gpkManager = (PositionTracker)ServiceLocator.getInstance().getModule("gestionpk");
		this.gpkManager.addListener(this);
	}
	
	private static final String KEY_GEOLOC_DATA = "dataGeoloc";
	
	@Override
	public void onSaveInstanceState(Bundle output)
	{
		super.onSaveInstanceState(output);
		output.putParcelable(KEY_GEOLOC_DATA, this.geolocData);
		
	}
	

	@Override
	public void releaseResources() 
	{
		gpkManager.removeListener(this);
	}

	@Override
	public void onEventReceived(Object sender, String event,Map<String, Object> args)
	{
		if(sender == gpkManager && event.equalsIgnoreCase("GPK_NEW_POSITION"))
		{
			setGeolocData(gpkManager.getGeolocation());
			// Drawing goes through the handler, so the views are touched only on the handler's
			// thread, not on the thread that delivered the event.
			this.refreshHandler.sendEmptyMessage(UPDATE_MESSAGE);
		}
	}
	
	private void refreshDisplay()
	{	
		// Nothing is updated while the data is missing, the position is not OK or no PR pair is
		// known; the labels then keep their previous text.
		if(geolocData != null)
		{
			
			if(geolocData.isPositionOk())
			{
				if(geolocData.getPrPair().length>0)
				{
					
					// Rounds the distance to one decimal: 12.345 becomes 123.45, rounds to 123,
					// and shows as 12.3m.
					ecartLabel.setText(Math.round(geolocData.getDistance()*10.0)/10.0 + "m");
					
					nbSatsLabel.setText(geolocData.getSatellites()+"");
					hdopLabel.setText(geolocData.getAccuracy()+"");
					// The chaussee label shows the sensor speed, and the voie label shows the
					// sensor mode.
					chausseeLabel.setText(geolocData.getSensorSpeed()+"");
					voieLabel.setText(geolocData.getSensorMode()+"");
					// Both rows are shown only when the sensor speed is at least 1 and the sens
					// value is at most 2.
					if(geolocData.getSensorSpeed()>=1 && geolocData.getSens() <=2)
					{
						chausseeLayout.setVisibility(LinearLayout.VISIBLE);
						voieLayout.setVisibility(LinearLayout.VISIBLE);
					}
					else
					{
						chausseeLayout.setVisibility(LinearLayout.GONE);
						voieLayout.setVisibility(LinearLayout.GONE);
					}
				}
			}
				
			
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Redraws from restored or previously received data as soon as the fragment resumes.
		this.refreshHandler.sendEmptyMessage(UPDATE_MESSAGE);
	}
	
	private static final int UPDATE_MESSAGE = 1;
	
	/**
	 * Created together with the fragment, this handler is bound to that thread's looper and
	 * handles only UPDATE_MESSAGE.
	 */
	private final Handler refreshHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case UPDATE_MESSAGE:
				refreshDisplay();
				break;
			
			default:break;
			
			}
		}
		
	};
	
	
}
