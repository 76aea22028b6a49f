/*
 * Shows four readings in text views filled from the event bus, and opens a details view when any
 * value or its icon is tapped. onCreate binds the four TextViews and applies the theme font.
 * onEventReceived then writes formatted values and colors into those views, so events must only
 * arrive after onCreate. A dialogue state event reporting not visible resets all four views to a
 * placeholder. onClick reads the temperature module's last data and the position tracker's
 * geolocation through ServiceLocator, and passes both to TemperatureCalculator.showDetails.
 */
package dalvitec;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;
import framework.affichage.desktop.ThemeManager;

import app.tracker.GeolocData;

import services.ServiceLocator;

import temperature.TemperatureCalculator;
import temperature.TemperatureData;
import temperature.TemperatureModule;

import app.calc.PositionTracker;

import java.util.Map;

public class VAct_Temperature extends EventFragmentActivity implements View.OnClickListener
{
	private TextView chausseeValue;
	private TextView airValue;
	private TextView humiditeValue;
	private TextView pointRoseeValue;
	/**
	 * Passed to setTextColor as the placeholder color; as an Android ARGB int, -1 is opaque white.
	 */
	public static final Integer NO_COLOR = -1;
	
	@Override
	protected void setupContent()
	{
		// Nothing to do
	}

	@Override
	public void releaseResources()
	{
		// Nothing to do
	}

	@Override
	protected String getStateId()
	{
		return "calcultemperature";
	}

	@Override
	public void onEventReceived(Object source, String eventId, Map<String, Object> parameters)
	{
		if (eventId.equals("EVT_CTEMP_TEMPERATURE_INFO"))
		{
			TemperatureData values = (TemperatureData)parameters.get("EVT_CTEMP_TEMPERATURE_INFO_VALUES");
			// Indexes 0 to 3 of TemperatureData map to chaussee, air, humidite and point rosee in
			// that order, and getRawValue supplies each view's text color. The format keeps one
			// decimal, so 12.34 shows as "12.3 °C", with the decimal separator taken from the
			// default locale.
			chausseeValue.setText(String.format("%1$01.1f °C", values.getValue(0)));
			chausseeValue.setTextColor(values.getRawValue(0));
			airValue.setText(String.format("%1$01.1f °C", values.getValue(1)));
			airValue.setTextColor(values.getRawValue(1));
			// The percent sign is appended outside String.format, so a value of 55.06 gives "55.1
			// %".
			humiditeValue.setText(String.format("%1$01.1f", values.getValue(2))+" %");
			humiditeValue.setTextColor(values.getRawValue(2));
			pointRoseeValue.setText(String.format("%1$01.1f °C", values.getValue(3)));
			pointRoseeValue.setTextColor(values.getRawValue(3));
		}
		else if(eventId.equals("EVT_GTEMP_DIALOGUE_STATE_CHANGE"))
		{
			// Unboxing throws if the parameter is absent, so this event must always carry the
			// state flag.
			boolean visible = (Boolean)parameters.get("EVT_GTEMP_DIALOGUE_STATE_CHANGE_PARAM_STATE");
			// Only the hidden state clears the display; a visible state leaves the last values in
			// place until the next info event.
			if(!visible)
			{
				chausseeValue.setText("...");
				chausseeValue.setTextColor(NO_COLOR);
				airValue.setText("...");
				airValue.setTextColor(NO_COLOR);
				humiditeValue.setText("...");
				humiditeValue.setTextColor(NO_COLOR);
				pointRoseeValue.setText("...");
				pointRoseeValue.setTextColor(NO_COLOR);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// The module may not have data yet, and in that case the tap does nothing.
		TemperatureData data = ((TemperatureModule)ServiceLocator.getInstance().getModule("gestiontemperature")).getLastData();
		if(data != null)
		{
			GeolocData pknav = ((PositionTracker)ServiceLocator.getInstance().getModule("gestionpk")).getGeolocation();
			// The geolocation is passed on as returned, without a null check.
			TemperatureCalculator.showDetails(getSupportFragmentManager(), data, pknav);
		}	
	}
	
	public void onClickBtnReturn(View v)
	{
		onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activite_temperature);
		
		chausseeValue = (TextView)findViewById(R.id.temp_chaussee_value);
		airValue = (TextView)findViewById(R.id.temp_air_value);
		humiditeValue = (TextView)findViewById(R.id.temp_humidite_value);
		pointRoseeValue = (TextView)findViewById(R.id.temp_point_rosee_value);
		ImageView chausseeImage = (ImageView)findViewById(R.id.temp_chaussee_img);
		ImageView airImage = (ImageView)findViewById(R.id.temp_air_img);
		ImageView humiditeImage = (ImageView)findViewById(R.id.temp_humidite_img);
		ImageView pointRoseeImage = (ImageView)findViewById(R.id.temp_point_rosee_img);
		// The font asset name comes from the theme, and one typeface instance is shared by all
		// four value views.
		Typeface face=Typeface.createFromAsset(getAssets(), ThemeManager.getString("font_familly_default"));
		chausseeValue.setTypeface(face);
		airValue.setTypeface(face);
		humiditeValue.setTypeface(face);
		pointRoseeValue.setTypeface(face);
		
		// Each value and its icon use this activity as their listener, so a tap on any of them
		// opens the same details for the full data set rather than for one reading.
		chausseeValue.setOnClickListener(this);
		chausseeImage.setOnClickListener(this);
		airValue.setOnClickListener(this);
		airImage.setOnClickListener(this);
		humiditeValue.setOnClickListener(this);
		humiditeImage.setOnClickListener(this);
		pointRoseeValue.setOnClickListener(this);
		pointRoseeImage.setOnClickListener(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
