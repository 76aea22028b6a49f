/*
 * Shows live GPS fix data from GpsManager events: time, latitude, longitude, altitude, speed,
 * heading, HDOP and satellite count. It also drives a SignalIndicator whose level comes from the
 * satellite count and whose color comes from the HDOP through VAct_Patrouilleur.getSignalColor.
 * signalLevel caches the last level drawn, so the indicator is redrawn only when the level or
 * color changes. onResume seeds the level from the observer's satellite count.
 */
package maintenance;

import android.os.Bundle;
import android.widget.TextView;

import fr.evvolia.king.R;

import app.text.CommonUtils;

import framework.affichage.desktop.EventFragmentActivity;
import framework.view.SignalIndicator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import app.calc.GpsManager;

import vue.activite.VAct_Patrouilleur;

public class VAct_MaintenanceGPS extends EventFragmentActivity
{
	private TextView timeText;
	private TextView latText;
	private TextView lonText;
	private TextView speedText;
	private TextView capText;
	private TextView hdopText;
	private TextView altitudeText;
	private TextView satText;

	private SignalIndicator signalIndicator;

	private int signalColor;
	/**
	 * Starts at 0, so the first nonzero level triggers a redraw.
	 */
	private int signalLevel = 0;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	private void loadSignal()
	{
		Integer indice = ((GpsManager) this.stateObserver).getSatelliteCount();
		this.updateSignalLevel(indice);
	}

	private void updateSignalLevel(Integer indice)
	{
		// 10 satellites or more give a full signal
		Integer result = indice * 100 / 10;
		// Integer arithmetic: 7 satellites give 7*100/10 = 70, and 13 give 130, clamped to 100. A
		// null count throws NullPointerException on unboxing.
		if (result > 100)
		{
			result = 100;
		}

		// Skips the redraw when the level is unchanged.
		if (this.signalLevel != result)
		{
			this.applySignalStrength(result);
		}
	}

	private void applySignalStrength(int value)
	{
		this.signalLevel = value;
		// The strength is set, the bars are rebuilt, then invalidate schedules the view to be
		// drawn again.
		this.signalIndicator.setSignalStrength(value);
		this.signalIndicator.drawBars();
		this.signalIndicator.invalidate();
	}

	@Override
	protected void setupContent()
	{
	}

	@Override
	public void releaseResources()
	{
	}

	@Override
	protected String getStateId()
	{
		return "gestiongps";
	}

	@Override
	public void onEventReceived(Object stateObserverSender, String event, Map<String, Object> params)
	{
		if ("GPS_NEW_POSITION".equalsIgnoreCase(event))
		{
			Date horodateGMT = (Date) params.get("GPS_PARAM_HORODATE_GMT");

			// The GMT timestamp is converted by CommonUtils.toLocalDate before being formatted as
			// dd/MM/yyyy HH:mm:ss.
			this.timeText.setText(this.dateFormat.format(CommonUtils.toLocalDate(horodateGMT)));

			// Five decimals with a minimum width of 2, so 48.1234567 becomes "48.12346".
			// String.format uses the default locale, so the decimal separator may be a comma.
			this.latText.setText(String.format("%1$02.5f",
					(Double) params.get("GPS_PARAM_LATITUDE")));
			this.lonText.setText(String.format("%1$02.5f",
					(Double) params.get("GPS_PARAM_LONGITUDE")));
			this.altitudeText.setText(String.format("%1$02.1f",
					(Double) params.get("GPS_PARAM_ALTITUDE")));

			Integer hdop = (Integer) params.get("GPS_PARAM_HDOP");
			// The color is recomputed on every fix; a change redraws the indicator at its current
			// level.
			int signalColor = VAct_Patrouilleur.getSignalColor(hdop);

			this.hdopText.setText(hdop + "");
			if (this.signalColor != signalColor)
			{
				this.signalIndicator.setSignalColor(signalColor);
				this.applySignalStrength(this.signalLevel);
			}

			// Speed and heading are optional in position events; heading is the last field, so
			// returning early when it is absent skips nothing else.
			if (params.containsKey("GPS_PARAM_SPEED"))
			{
				this.speedText.setText(String.format("%1$02.1f",
						(Double) params.get("GPS_PARAM_SPEED")));
			}

			if (!params.containsKey("GPS_PARAM_CAP"))
			{
				return;
			}
			this.capText.setText((String) params.get("GPS_PARAM_CAP"));
		}
		else if ("GPS_NEW_SPEED".equalsIgnoreCase(event))
		{
			this.speedText.setText(String.format("%1$02.1f",
					(Double) params.get("GPS_PARAM_SPEED")));
			this.capText.setText((String) params.get("GPS_PARAM_CAP"));
		}
		else if ("GPS_STATE_CHANGE".equalsIgnoreCase(event))
		{
			boolean isActive = (boolean) params.get("GPS_ACTIVATED");
			
			// Deactivation drops the indicator to zero; reactivation leaves it there until the
			// next satellites event.
			if (!isActive)
			{
				if(this.signalLevel != 0)
				{
					this.applySignalStrength(0);
				}
			}
		}
		else if ("GPS_SATELLITES_STATE_CHANGE".equalsIgnoreCase(event))
		{
			// The same count is displayed and also converted into a signal level.
			this.satText.setText((Integer) params.get("NB_SAT_IN_FIX") + "");

			this.updateSignalLevel((Integer) params.get("NB_SAT_IN_FIX"));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activite_maintenance_gps);

		this.timeText = (TextView) this.findViewById(R.id.gpsAct_horodate);
		this.latText = (TextView) this.findViewById(R.id.gpsAct_lat);
		this.lonText = (TextView) this.findViewById(R.id.gpsAct_longi);
		this.speedText = (TextView) this.findViewById(R.id.gpsAct_vitesse);
		this.capText = (TextView) this.findViewById(R.id.gpsAct_cap);
		this.hdopText = (TextView) this.findViewById(R.id.gpsAct_hdop);
		this.altitudeText = (TextView) this.findViewById(R.id.gpsAct_altitude);
		this.satText = (TextView) this.findViewById(R.id.gpsAct_nbsat);
		this.signalIndicator = (SignalIndicator) this.findViewById(R.id.gpsAct_imgGpsIndicator);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Seeds the indicator from the observer, since satellite events may not arrive right away.
		this.loadSignal();
	}
}
