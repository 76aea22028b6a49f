/*
 * Shows the current road position, GPS coordinates, technical GPS details and a radio status in
 * one clickable panel. Events from the three modules registered in setupContent arrive in
 * onEventReceived. They update the shared fields position, lastPosition, gpsAvailable,
 * gpsValidated and scrollMode, then post a code to uiHandler, whose handleMessage redraws through
 * refreshPosition, applyTheme, updateRadioInfo or updateTextColors. Clicks move panelState between
 * the road (APKS), coordinates (GPS) and technician (TECH) layouts, and a TimeoutThread brings the
 * panel back to the road layout. The layout chosen in getLayoutId depends on compactMode, which
 * onInflate reads; getLayoutId also sets the text sizes that refreshPosition applies.
 */
package vue.activite.fragments;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.calc.GpsManager;
import app.calc.PositionTracker;
import app.config.AppConfig;
import app.config3.ConfigListener;
import app.config3.ConfigStore;
import app.log.LogListener;
import app.torlania.TorlaniaAutoController;
import app.torlania.TorlaniaPosition;
import app.text.CommonUtils;
import app.tracker.GeolocData;

import fr.evvolia.king.AppLogger;

import framework.affichage.desktop.EventFragment;
import framework.affichage.desktop.ThemeListener;
import framework.affichage.desktop.ThemeManager;

import java.text.DecimalFormat;
import java.util.Map;

import services.ServiceLocator;

public class VFrag_Panel_Geoloc extends EventFragment implements ThemeListener
{
	/**
	 * Both colours are read in onViewCreated, normalColor after applyTheme has run;
	 * updateTextColors switches the four road labels between them.
	 */
	private java.lang.Integer normalColor;
	private java.lang.Integer scrollColor;

	private View.OnClickListener externalClickListener;

	/**
	 * Background countdown that posts TIMEOUT to uiHandler unless cancel() is called first. It
	 * polls once per second, so the timeout fires up to a second late, and a cancel can take a
	 * second to stop the thread.
	 */
	private class TimeoutThread extends java.lang.Thread
	{
		private boolean cancelled = false;
		private long end;
		private final int duration;

		public TimeoutThread(String name, int duration)
		{
			super(name);
			this.duration = duration;
			// The deadline is fixed at construction, so the countdown runs from object creation,
			// not from start().
			this.end = CommonUtils.nanoTimePlus(duration);
		}

		public void cancel()
		{
			// The flag is only polled between sleeps; the thread is not interrupted.
			cancelled = true;
		}

		@Override
		public void run()
		{
			while ( !CommonUtils.isTimeoutElapsedNanos(end) && !cancelled )
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					// An interrupt does not end the loop; the thread keeps polling until the
					// deadline or a cancel.
					e.printStackTrace();
				}
			}

			if ( !cancelled )
			{
				// Posting through uiHandler keeps the view changes off this worker thread.
				uiHandler.sendEmptyMessage(TIMEOUT);
			}
		}
	}

	/**
	 * Replaced by a new thread on each APKS to GPS click; every path that leaves the GPS layout
	 * cancels it, so a stale TIMEOUT does not reset a later state.
	 */
	private TimeoutThread timer;

	/**
	 * Slot pour le clickage du panneau.
	 */
	private View.OnClickListener clickHandler;

	/**
	 * Slot pour le long clic dur panneau
	 */
	private View.OnLongClickListener longClickHandler;

	/**
	 * Caller-supplied listener that the root view's long-click handler calls before the built-in
	 * GPS reset.
	 */
	private View.OnLongClickListener externalLongClickListener;
	/**
	 * Gère les liens entre les positions du GPS et les autoroutes
	 */
	private PositionTracker pkManager;

	/**
	 * Gère les informations traitées et reçues du GPS
	 */
	private GpsManager gpsManager;

	/**
	 * Gère le mode défilement du torlania
	 */
	private TorlaniaAutoController synopticManager;

	/**
	 * Mode défilement actif
	 */
	private boolean scrollMode = false;

	/**
	 * Données de géologisation
	 */
	private GeolocData position;

	/**
	 * Position affichée en mode défilement.
	 */
	private GeolocData scrollPositionData;

	/**
	 * Dernière position calculée lors d'une géolocation.
	 */
	private GeolocData lastPosition;
	/**
	 * Numéro autoroute
	 */
	private TextView lblAuto, lblAutoTech;
	/**
	 * Sens de l'autoroute
	 */
	private TextView lblSens, lblSensTech;
	/**
	 * Chaussee et la voie
	 */
	private TextView lblChausseeVoieTech;
	/**
	 * Ecart
	 */
	private TextView lblEcartTech;
	/**
	 * Vitesse
	 */
	private TextView lblVitesseTech;
	/**
	 * HDOP
	 */
	private TextView lblHdopTech;
	/**
	 * Nombre de satelites
	 */
	private TextView lblNbSatTech;
	/**
	 * Partie entiere du PR
	 */
	private TextView lblPrEntier, lblPrTech;
	/**
	 * Partie Fractionee du PR
	 */
	private TextView lblPrFrac;

	/**
	 * Position au format decimal.
	 */
	private TextView lblLatDecimal, lblLongDecimal;

	/**
	 * Information radio sur le panel.
	 */
	private TextView lblInfoRadio, lblInfoRadioTech;
	/**
	 * Delta en cm
	 */
	private TextView lblDeltaTech;
	/**
	 * Position au format sexagésimal.
	 */
	private TextView latSexaText, longSexaText;
	/**
	 * Conteneur du label pr entier.
	 */
	private ViewGroup prEntierLayout = null;

	/**
	 * Layout container GPS.
	 */
	private LinearLayout gpsLayout;

	/**
	 * Layout container APKS
	 */
	private LinearLayout apksLayout;

	/**
	 * Layout container TECH
	 */
	private LinearLayout techLayout;

	/**
	 * Layout principal du panneau
	 */
	private RelativeLayout panelLayout;

	/**
	 * Disponibilité du GPS.
	 */
	private boolean gpsAvailable = false;

	/**
	 * Indique la validation du gps par l'utilisateur.
	 */
	private boolean gpsValidated = true;

	/**
	 * Radio status pushed by setStatus. With hasStatus true and empty text, updateRadioInfo shows
	 * the generic "connected" string instead.
	 */
	private boolean hasStatus = false;
	private String statusText = "";

	/**
	 * Contrôle l'état du panneau.
	 */
	private int panelState;

	/**
	 * Etat et réception radio affichés.
	 */
	private boolean radioVisible = true;

	/**
	 * Autorise la réinitialisation du GPS depuis le panneau.
	 */
	private boolean canDeactivateGps = false;

	/**
	 * Après application préférences utilisateur.
	 */
	private boolean gpsPermissionSet = false;

	/**
	 * Set by getLayoutId, 40 for the king_apks display and 25 otherwise; refreshPosition applies
	 * it to lblAuto.
	 */
	private int textSize;

	/**
	 * Set by getLayoutId, 40 for the king_apks display and 20 otherwise; refreshPosition applies
	 * it to lblSens.
	 */
	private int smallTextSize;

	/**
	 * Affichage compact du panneau.
	 */
	private boolean compactMode = false;

	/**
	 * Masque les informations radio à la création de la vue.
	 */
	private boolean hideInfo = false;

	/**
	 * Does nothing if the view has not been created yet, because panelLayout is still null.
	 */
	public void setPanelBackground(int color)
	{

		if ( panelLayout != null )
			panelLayout.setBackgroundColor(color);
	}

	/**
	 * Gère le changement de thème.
	 */
	@Override
	public void onThemeReloaded()
	{
		// Theme reloads can come from outside the UI thread, so the reload is posted rather than
		// applied directly.
		uiHandler.sendEmptyMessage(MAJ_THEMATIQUE);
	}

	/**
	 * Gère le changement du mode du panneau de géolocalisation.
	 *
	 * @param mode Code du mode (MODE_POS_OK, etc.)
	 */
	private void setPanelMode(int mode)
	{
		// An unknown mode falls through to MODE_POS_OK. That case returns early, so only the two
		// other modes reach the hiding of the PR, radio and delta labels after the switch.
		switch ( mode )
		{
			default:
			case MODE_POS_OK:
				// prEntierLayout is optional; when it is present, lblPrFrac is realigned to fill
				// the space the integer part leaves.
				if ( prEntierLayout != null )
				{
					prEntierLayout.setVisibility(View.VISIBLE);
					lblPrFrac.setGravity(Gravity.LEFT | Gravity.BOTTOM);
				}
				lblPrEntier.setVisibility(View.VISIBLE);
				lblAuto.setVisibility(View.VISIBLE);
				lblSens.setVisibility(View.VISIBLE);

				lblSensTech.setVisibility(View.VISIBLE);
				lblChausseeVoieTech.setVisibility(View.VISIBLE);
				lblEcartTech.setVisibility(View.VISIBLE);
				lblVitesseTech.setVisibility(View.VISIBLE);
				lblHdopTech.setVisibility(View.VISIBLE);
				lblNbSatTech.setVisibility(View.VISIBLE);
				lblPrTech.setVisibility(View.VISIBLE);
				// The radio label comes back only if neither hideRadio nor setRadioVisible(false)
				// has turned it off.
				lblInfoRadioTech.setVisibility(radioVisible ? View.VISIBLE : View.GONE);
				lblDeltaTech.setVisibility(View.VISIBLE);
				return;

			case MODE_GPS_OK:
				if ( prEntierLayout != null )
				{
					prEntierLayout.setVisibility(View.GONE);
					lblPrFrac.setGravity(Gravity.CENTER_HORIZONTAL);
				}
				lblPrEntier.setVisibility(View.GONE);
				lblAuto.setVisibility(View.GONE);
				lblSens.setVisibility(View.GONE);

				lblSensTech.setVisibility(View.GONE);
				lblChausseeVoieTech.setVisibility(View.GONE);
				lblEcartTech.setVisibility(View.GONE);
				lblVitesseTech.setVisibility(View.GONE);
				// With GPS but no road position, only the HDOP and satellite figures remain
				// meaningful.
				lblHdopTech.setVisibility(View.VISIBLE);
				lblNbSatTech.setVisibility(View.VISIBLE);
				break;

			case MODE_GPS_INACTIF:
				if ( prEntierLayout != null )
				{
					prEntierLayout.setVisibility(View.GONE);
					lblPrFrac.setGravity(Gravity.CENTER_HORIZONTAL);
				}
				lblPrEntier.setVisibility(View.GONE);
				lblAuto.setVisibility(View.GONE);
				lblSens.setVisibility(View.GONE);

				lblSensTech.setVisibility(View.GONE);
				lblChausseeVoieTech.setVisibility(View.GONE);
				lblEcartTech.setVisibility(View.GONE);
				lblVitesseTech.setVisibility(View.GONE);
				lblHdopTech.setVisibility(View.GONE);
				lblNbSatTech.setVisibility(View.GONE);
				break;
		}
		// Reached by MODE_GPS_OK and MODE_GPS_INACTIF only.
		lblPrTech.setVisibility(View.GONE);
		lblInfoRadioTech.setVisibility(View.GONE);
		lblDeltaTech.setVisibility(View.GONE);
	}

	/**
	 * Affiche l'inactivité du gps
	 */
	private void showGpsInactive()
	{
		setPanelMode(MODE_GPS_INACTIF);
		int strId;

		// Priority: a user-refused GPS wins, then "waiting for GPS" when the receiver is
		// available, otherwise "GPS inactive".
		if ( !gpsValidated )
		{
			strId = fr.evvolia.king.R.string.gps_desactive;

		}
		else
		{
			if ( gpsAvailable )
				strId = fr.evvolia.king.R.string.attente_gps;
			else
				strId = fr.evvolia.king.R.string.gps_inactif;
		}

		lblPrFrac.setText(strId);
		lblAutoTech.setText(strId);

		// INVISIBLE keeps the technician layout's space reserved, while GONE removes it from the
		// layout.
		techLayout.setVisibility(technicianMode ? View.INVISIBLE : View.GONE);
		gpsLayout.setVisibility(View.INVISIBLE);
		apksLayout.setVisibility(View.VISIBLE);
		if ( timer != null )
			timer.cancel();
		// Any pending coordinates timeout is dropped and the click cycle restarts from the road
		// layout.
		panelState = STATE_APKS;
	}

	public void enableGpsDeactivation()
	{
		gpsPermissionSet = true;
		// Once this flag is set, the config listener in onViewCreated also tracks later changes to
		// can_desactive_gps.
		canDeactivateGps = ConfigStore.getBoolean("can_desactive_gps", true);
	}

	public void hideRadio()
	{
		// The flag also stops setPanelMode from showing lblInfoRadioTech again.
		radioVisible = false;
		lblInfoRadio.setVisibility(View.GONE);
		lblInfoRadioTech.setVisibility(View.GONE);
	}

	/**
	 * Gère le mode persistant.
	 *
	 * @param c Mode persistant = <code>true</code>.
	 */
	private void setScrollMode(boolean c)
	{

		// Entering scroll mode changes only the colours here; the displayed position changes when
		// applyScrollPosition receives a scroll position.
		scrollMode = c;

		if ( !scrollMode )
		{
			// Leaving scroll mode restores the last GPS position recorded by onEventReceived,
			// which may be null and then shows the GPS-inactive text.
			setPosition(lastPosition);
			uiHandler.sendEmptyMessage(MAJ_POSITION);
		}
		uiHandler.sendEmptyMessage(MAJ_COULEURS);
	}

	/**
	 * Retourne un tableau contenant les positions au format Décimal et WGS84
	 * Sexagésimal
	 *
	 * @param latitude  double de la latitude
	 * @param longitude double de la longitude
	 * @return String[] [LatitudeDécimal||LatitudeSexagesimal||LongitudeDécimal||LongitudeSexagesimal]
	 */
	private String[] formatCoordinates(double latitude, double longitude)
	{
		// Degrees keep the sign of the input for any value of one degree or more; the N/S or E/W
		// letter carries the hemisphere, and a value of exactly 0 gets S or W.
		String[] result = new String[4];

		// Seconds are padded to two integer digits and two decimals.
		DecimalFormat DF = new DecimalFormat("#00.00");

		// Format décimal
		result[0] = String.format("%.5f", latitude) + "° " + (latitude > 0 ? "N" : "S");

		// Format sexagésimal
		int part = (int) latitude;
		// Example: latitude 48.8566 gives part 48 and r = 51.396, so the minutes are 51. The
		// seconds are 0.396 × 60 = 23.76, giving "48° 51' 23.76\" N".
		double r = Math.abs((latitude - part) * 60);

		result[1] = part + "° " + String.format("%02d", (int) r) + "' " + DF.format(Math.round(60 * (r - (int) r) * 100) / 100.0) + "\" " + (latitude > 0 ? "N" : "S");

		result[2] = String.format("%.5f", longitude) + "° " + (longitude > 0 ? "E" : "W");

		// Format sexagésimal
		part = (int) longitude;
		// Example: longitude -2.3522 gives part -2 and r = 21.132, so the minutes are 21 and the
		// seconds 07.92, giving "-2° 21' 07.92\" W".
		r = Math.abs((longitude - part) * 60);

		result[3] = part + "° " + String.format("%02d", (int) r) + "' " + DF.format(Math.round(60 * (r - (int) r) * 100) / 100.0) + "\" " + (!(longitude > 0) ? "W" : "E");

		for ( int i = 0; i < 4; i++ )
		{
			// String.format and DecimalFormat follow the default locale, which may use a decimal
			// comma; this forces a dot in all four strings.
			result[i] = result[i].replace(',', '.');
		}

		return result;
	}

	/**
	 * A non-empty label always wins. Otherwise codes 1 to 5 map to a short fixed tag, and any
	 * other code, 0 included, gives "--".
	 */
	public static String getSourceLabel(int code, String label)
	{
		if ( label == null || label.isEmpty() )
		{
			switch ( code )
			{
				case 1:
					label = "S1";
					break;

				case 2:
					label = "S2";
					break;

				case 3:
					label = "PP1";
					break;

				case 4:
					label = "PP2";
					break;

				case 5:
					label = "HT";
					break;

				default:
					label = "--";
					break;

			}
		}
		return label;
	}

	/**
	 * Mode technicien
	 */
	private boolean technicianMode;

	/**
	 * Charge les préférences et affiche si besoin le panneau correspondant
	 */
	private void loadTechnicianMode()
	{
		// The stored value is read again each time the view is created; later changes arrive
		// through the config listener.
		this.technicianMode = ConfigStore.getBoolean("apks_technicien", false);

		techLayout.setVisibility(technicianMode ? View.INVISIBLE : View.GONE);
		gpsLayout.setVisibility(View.INVISIBLE);

		apksLayout.setVisibility(View.VISIBLE);

		// The panel always starts on the road layout, so the first click that finds a GPS fix
		// shows the coordinates.
		panelState = STATE_APKS;
	}

	/**
	 * Charge le thème
	 */
	private void applyTheme()
	{
		try
		{
			// The font path comes from the theme. If the asset is missing, the exception skips all
			// the styling below and is only logged.
			Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), ThemeManager.getString("font_familly_default"));

			lblAuto.setTypeface(tf);
			lblSens.setTypeface(tf);
			lblPrEntier.setTypeface(tf);
			lblPrFrac.setTypeface(tf);

			lblLatDecimal.setTypeface(tf);
			lblLongDecimal.setTypeface(tf);

			latSexaText.setTypeface(tf);
			longSexaText.setTypeface(tf);

			lblAutoTech.setTypeface(tf);
			lblSensTech.setTypeface(tf);
			lblChausseeVoieTech.setTypeface(tf);
			lblEcartTech.setTypeface(tf);
			lblVitesseTech.setTypeface(tf);
			lblHdopTech.setTypeface(tf);
			lblNbSatTech.setTypeface(tf);
			lblPrTech.setTypeface(tf);
			lblInfoRadioTech.setTypeface(tf);
			lblDeltaTech.setTypeface(tf);

			// lblAuto's current colour is used as the reference, so every other label, the radio
			// label included, is given the same colour.
			int color = lblAuto.getCurrentTextColor();

			lblAuto.setTextColor(color);
			lblSens.setTextColor(color);
			lblPrEntier.setTextColor(color);
			lblPrFrac.setTextColor(color);
			lblInfoRadio.setTextColor(color);

			lblLatDecimal.setTextColor(color);
			lblLongDecimal.setTextColor(color);
			latSexaText.setTextColor(color);
			longSexaText.setTextColor(color);

			lblAutoTech.setTextColor(color);
			lblSensTech.setTextColor(color);
			lblChausseeVoieTech.setTextColor(color);
			lblEcartTech.setTextColor(color);
			lblVitesseTech.setTextColor(color);
			lblHdopTech.setTextColor(color);
			lblNbSatTech.setTextColor(color);
			lblPrTech.setTextColor(color);
			lblInfoRadioTech.setTextColor(color);
			lblDeltaTech.setTextColor(color);
		}
		catch (Exception e)
		{
			AppLogger.logExceptionInfoCode(LogListener.LogLevel.erreur, VFrag_Panel_Geoloc.class.getName(), e
					, "VFrag_Panel_Geoloc.loadTheme()", 0);
		}
	}

	/**
	 * Rafraichie l'affichage suivant les données du gps
	 */
	private void refreshPosition()
	{
		// The coordinate texts are refreshed whenever GPS is usable, even if no road position was
		// found.
		if ( position != null )
		{
			if ( position.isGpsOk() )
			{
				String[] sl = formatCoordinates(position.getLatitude(), position.getLongitude());

				lblLatDecimal.setText(sl[0]);
				latSexaText.setText(sl[1]);
				lblLongDecimal.setText(sl[2]);
				longSexaText.setText(sl[3]);
			}

			if ( position.isPositionOk() )
			{
				Integer[] list = position.getPrPair();

				// An empty PR pair leaves the panel as it was drawn before.
				if ( list.length > 0 )
				{
					setPanelMode(MODE_POS_OK);

					lblAuto.setText(position.getAutoroute());

					String[] arrayPr = AppConfig.formatRoundedParts(position);
					lblPrEntier.setText(arrayPr[0]);
					lblPrFrac.setText(arrayPr[1]);

					// An empty route label falls back to the tag from the direction code; see
					// getSourceLabel.
					lblSens.setText(getSourceLabel(position.getSens(), position.getRouteLabel()));

					setTextSizeSp(lblSens, smallTextSize);

					setTextSizeSp(lblAuto, textSize);

					lblAutoTech.setText(position.getAutoroute());
					lblSensTech.setText(getSourceLabel(position.getSens(), position.getRouteLabel()));
					// Example: a pair {12, 45} gives "12+045", with a trailing "." when the route
					// index is SOURCE_OBD.
					lblPrTech.setText(list[0] + "+" + String.format("%1$03d", list[1])
							+ (position.getRouteIndex() == PositionTracker.SOURCE_OBD ? "." : ""));
					lblChausseeVoieTech.setText("Ch" + position.getCellId() + "V" + position.getSensorMode());
					// Example: a distance of 12.6 is rounded to "Ec13m".
					lblEcartTech.setText(String.format("Ec%1$01.0fm", position.getDistance()));
					lblVitesseTech.setText(String.format("%1$02dKm/H", position.getSpeedValue()));
					lblNbSatTech.setText("S" + position.getNumAuto());
					lblHdopTech.setText("H" + position.getAccuracy());

					Integer delta = position.getCellId();
					// The label is blank only when getCellId returns null.
					lblDeltaTech.setText(delta != null ? "Dc" + delta : "");
				}
			}
			else
			{
				if ( position.isGpsOk() )
				{
					setPanelMode(MODE_GPS_OK);

					lblNbSatTech.setText("S" + position.getNumAuto());
					lblHdopTech.setText("H" + position.getAccuracy());
					lblVitesseTech.setText(String.format("%1$02dKm/H", position.getSpeedValue()));

					int resId = fr.evvolia.king.R.string.chargement;

					// The default "loading" text stays unless the detail flag is false and
					// getSpeed returns one of the three codes below.
					if ( !position.isDetailFlag() )
					{
						if ( position.getSpeed() == -1 )
						{
							resId = fr.evvolia.king.R.string.acq_donnees;
						}
						else if ( position.getSpeed() == 1 )
						{
							resId = fr.evvolia.king.R.string.hors_zone;
						}
						else if ( position.getSpeed() == -10 )
						{
							resId = fr.evvolia.king.R.string.non_autorise;
						}
					}

					lblPrFrac.setText(resId);
					lblAutoTech.setText(resId);
				}
				else
				{
					showGpsInactive();
				}
			}
		}
		else
		{
			showGpsInactive();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Restores the position saved by onSaveInstanceState under the same "dataGeoloc" key.
		if ( savedInstanceState != null )
		{
			position = savedInstanceState.getParcelable("dataGeoloc");
		}
		else
		{
			position = null;
		}

		// A single scroll object is reused for every scroll update; applyScrollPosition overwrites
		// it in place.
		scrollPositionData = new GeolocData();

		panelLayout = view.findViewById(fr.evvolia.king.R.id.king_layoutPanelGeoloc);
		apksLayout = view.findViewById(fr.evvolia.king.R.id.king_layoutGeolocAPKS);
		techLayout = view.findViewById(fr.evvolia.king.R.id.king_layoutGeolocTECH);
		gpsLayout = view.findViewById(fr.evvolia.king.R.id.king_layoutGeolocGPS);

		lblAutoTech = view.findViewById(fr.evvolia.king.R.id.king_lblAutoTech);
		lblSensTech = view.findViewById(fr.evvolia.king.R.id.king_lblSensTech);
		lblChausseeVoieTech = view.findViewById(fr.evvolia.king.R.id.king_lblChausseeVoieTech);
		lblEcartTech = view.findViewById(fr.evvolia.king.R.id.king_lblEcartTech);
		lblVitesseTech = view.findViewById(fr.evvolia.king.R.id.king_lblVitesseTech);
		lblHdopTech = view.findViewById(fr.evvolia.king.R.id.king_lblHdopTech);
		lblNbSatTech = view.findViewById(fr.evvolia.king.R.id.king_lblNbSatTech);
		lblPrTech = view.findViewById(fr.evvolia.king.R.id.king_lblPrTech);
		lblInfoRadioTech = view.findViewById(fr.evvolia.king.R.id.king_lblInfoRadioTech);
		lblDeltaTech = view.findViewById(fr.evvolia.king.R.id.king_lblDeltaTech);

		lblAuto = view.findViewById(fr.evvolia.king.R.id.king_lblAuto);
		lblSens = view.findViewById(fr.evvolia.king.R.id.king_lblSens);
		lblPrEntier = view.findViewById(fr.evvolia.king.R.id.king_lblPrEntier);
		lblPrFrac = view.findViewById(fr.evvolia.king.R.id.king_lblPrFrac);
		lblInfoRadio = view.findViewById(fr.evvolia.king.R.id.king_lblInfoRadio);

		prEntierLayout = view.findViewById(fr.evvolia.king.R.id.king_geoloc_layout_prentier);
		lblLatDecimal = view.findViewById(fr.evvolia.king.R.id.king_lblGeolocLatDecimale);
		lblLongDecimal = view.findViewById(fr.evvolia.king.R.id.king_lblGeolocLongDecimale);
		latSexaText = view.findViewById(fr.evvolia.king.R.id.king_lblGeolocLatSexa);
		longSexaText = view.findViewById(fr.evvolia.king.R.id.king_lblGeolocLongSexa);

		// Needs techLayout, gpsLayout and apksLayout, so it must run after the lookups above.
		loadTechnicianMode();

		ConfigStore.registerListener(getActivity(), new ConfigListener()
		{
			@Override
			public void onChanged(String key)
			{
				if ( key.equals("apks_technicien") )
				{
					technicianMode = ConfigStore.getBoolean("apks_technicien", false);
					// The layout is hidden at once either way; when technician mode is turned on,
					// it is shown only by the next GPS to TECH click.
					techLayout.setVisibility(View.GONE);

					if ( !technicianMode )
					{
						// Turning the mode off while the technician layout is showing returns the
						// panel to the road layout.
						if ( panelState == STATE_TECH )
						{
							apksLayout.setVisibility(View.VISIBLE);
							if ( timer != null )
								timer.cancel();
							panelState = STATE_APKS;
						}
					}
				}
				else if ( gpsPermissionSet && key.equals("can_desactive_gps") )
				{
					canDeactivateGps = ConfigStore.getBoolean("can_desactive_gps", true);

					// When the user has refused GPS and deactivation is no longer allowed, GPS is
					// reset.
					if ( !canDeactivateGps && !gpsValidated )
					{
						gpsManager.resetGps();
					}
				}
			}
		});

		clickHandler = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clicks change nothing until a GPS fix is available, so the coordinate and
				// technical layouts never show without one.
				if ( position != null && position.isGpsOk() )
				{
					switch ( panelState )
					{
						case STATE_APKS:
							gpsLayout.setVisibility(View.VISIBLE);
							apksLayout.setVisibility(View.INVISIBLE);

							// The coordinates layout closes by itself through TIMEOUT unless
							// another click cancels the timer first.
							timer = new TimeoutThread("timerAffichageDDMMSS", 20000);
							timer.start();
							panelState = STATE_GPS;
							break;

						case STATE_GPS:
							// GPS goes to TECH only in technician mode; otherwise it returns
							// straight to APKS.
							if ( technicianMode )
							{
								gpsLayout.setVisibility(View.INVISIBLE);
								techLayout.setVisibility(View.VISIBLE);

								panelState = STATE_TECH;
							}
							else
							{
								gpsLayout.setVisibility(View.INVISIBLE);
								apksLayout.setVisibility(View.VISIBLE);
								panelState = STATE_APKS;
							}
							if ( timer != null )
								timer.cancel();
							break;

						case STATE_TECH:
							techLayout.setVisibility(View.INVISIBLE);
							apksLayout.setVisibility(View.VISIBLE);

							if ( timer != null )
								timer.cancel();
							panelState = STATE_APKS;
							break;
					}
				}
			}
		};

		longClickHandler = new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				gpsManager.resetGps();
				return true;
			}
		};

		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The internal state change happens before the external listener, so that listener
				// sees the updated panelState.
				clickHandler.onClick(view);
				if ( externalClickListener != null )
					externalClickListener.onClick(view);

				// A short click also resets GPS when deactivation is allowed and no fix is held.
				if(canDeactivateGps && !gpsManager.isGpsFixed())
					longClickHandler.onLongClick(panelLayout);
			}
		});

		view.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				if ( externalLongClickListener != null )
				{
					externalLongClickListener.onLongClick(panelLayout);
				}

				if(canDeactivateGps)
					longClickHandler.onLongClick(panelLayout);

				// Returning true consumes the long press, so Android does not deliver a click
				// after it.
				return true;
			}
		});

		// hideInfo comes from onInflate; it can only be applied now that the radio labels exist.
		if ( hideInfo )
			hideRadio();

		ThemeManager.getInstance().addListener(this);
		applyTheme();

		scrollColor = ThemeManager.getColor("color_position_in_scroll_mode");
		// Read after applyTheme, so the normal colour is the themed one that updateTextColors
		// restores.
		normalColor = lblPrFrac.getCurrentTextColor();

		// Needs synopticManager to be assigned already, by setupContent; joins a scroll session
		// that started before this view existed.
		boolean b = synopticManager.isScrollModeActive();
		if ( b )
		{
			setScrollMode(b);
			applyScrollPosition(synopticManager.getScrollPosition());
		}
	}

	/**
	 * Mise à jour des couleurs en mode persistant.
	 */
	private void updateTextColors()
	{
		// Only the four road labels change colour; the coordinate and technical labels keep the
		// theme colour.
		if ( scrollMode )
		{
			lblPrFrac.setTextColor(scrollColor);
			lblPrEntier.setTextColor(scrollColor);
			lblAuto.setTextColor(scrollColor);
			lblSens.setTextColor(scrollColor);
		}
		else
		{
			lblPrFrac.setTextColor(normalColor);
			lblPrEntier.setTextColor(normalColor);
			lblAuto.setTextColor(normalColor);
			lblSens.setTextColor(normalColor);
		}
	}

	/**
	 * Mise à jour de la connexion radio.
	 */
	private void updateRadioInfo()
	{
		String radioStatus = getResources().getString(fr.evvolia.king.R.string.frag_geoloc_non_connecte);

		// Example: hasStatus true with "" shows the "connected" string; hasStatus false always
		// shows "not connected", whatever the text.
		if (hasStatus && !statusText.isEmpty())
			radioStatus = statusText;
		else if (hasStatus)
			radioStatus = getResources().getString(fr.evvolia.king.R.string.frag_geoloc_connecte);

		lblInfoRadio.setText(radioStatus);
		lblInfoRadioTech.setText(radioStatus);
	}

	/**
	 * Définit une nouvelle position.
	 * @param newPos - Les données de géolocalisation.
	 */
	private void setPosition(GeolocData newPos)
	{
		// The reference is kept, not copied; in scroll mode it is the shared scrollPositionData
		// object.
		this.position = newPos;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Availability is checked again on each resume, so the inactive message is right after
		// returning from the settings.
		gpsAvailable = AppConfig.isGpsAvailable(getActivity());

		uiHandler.sendEmptyMessage(MAJ_POSITION);
	}

	/**
	 * Applique la position persistante à l'affichage.
	 * @param position - La position torlania à représenter.
	 */
	private void applyScrollPosition(TorlaniaPosition position)
	{
		// The position must hold at least two bounds. The data is marked as SOURCE_MANUAL, so
		// refreshPosition adds no OBD dot to the technical PR.
		scrollPositionData.setPositionData(position.getName(), position.getNumber(), 0, position.getBornes()[0],
				position.getBornes()[1], position.getPr(), 0, position.getKey(), position.getEnd(), position.getSens(),
				position.getLabel(), 0, 1, PositionTracker.SOURCE_MANUAL, 0);

		setPosition(scrollPositionData);

		uiHandler.sendEmptyMessage(MAJ_POSITION);
	}

	/**
	 * Message codes handled by uiHandler.handleMessage.
	 */
	private static final int MAJ_POSITION = 1;
	private static final int MAJ_RADIO = 2;
	private static final int MAJ_THEMATIQUE = 3;
	private static final int TIMEOUT = 4;
	private static final int MAJ_COULEURS = 5;

	/**
	 * Values of panelState, which clickHandler cycles through.
	 */
	private static final int STATE_APKS = 1;
	private static final int STATE_GPS = 2;
	private static final int STATE_TECH = 3;


	/**
	 * Arguments of setPanelMode.
	 */
	private static final int MODE_POS_OK = 0;
	private static final int MODE_GPS_OK = 1;
	private static final int MODE_GPS_INACTIF = 2;

	/**
	 * Created without a Looper argument, so it runs on the looper of the thread that constructs
	 * the fragment; every view change from timers and events goes through it.
	 */
	private final Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch ( msg.what )
			{
				case TIMEOUT:
					// Same reset as showGpsInactive, but it keeps the texts and has no timer to
					// cancel, since this message comes from that timer.
					techLayout.setVisibility(technicianMode ? View.INVISIBLE : View.GONE);
					gpsLayout.setVisibility(View.INVISIBLE);
					apksLayout.setVisibility(View.VISIBLE);

					panelState = STATE_APKS;
					break;

				case MAJ_POSITION:
					refreshPosition();
					break;

				case MAJ_THEMATIQUE:
					applyTheme();
					break;

				case MAJ_RADIO:
					updateRadioInfo();
					break;

				case MAJ_COULEURS:
					// The last case; adding a case after it would need a break here.
					updateTextColors();
			}
		}
	};

	@Override
	public void onEventReceived(Object o, String evnt, Map<String, Object> mapParams)
	{
		// Gestion gps
		if ( o == pkManager )
		{
			if ( evnt.equalsIgnoreCase("GPK_NEW_POSITION") )
			{
				// In scroll mode new GPS positions are not shown but are still stored, so leaving
				// scroll mode can restore them.
				if ( !scrollMode )
				{
					setPosition(pkManager.getGeolocation());
					uiHandler.sendEmptyMessage(MAJ_POSITION);
				}
				lastPosition = pkManager.getGeolocation();
			}
		}
		else if ( o == gpsManager )
		{
			if ( evnt.equalsIgnoreCase(GpsManager.EVT_GPS_AVAILABILITY) )
			{
				// The event must carry a Boolean under this key; a missing entry throws on
				// unboxing.
				gpsAvailable = (Boolean) mapParams.get(GpsManager.PARAM_GPS_AVAILABLE);
			}
			// Validation du gps par l'utilisateur.
			else if ( evnt.equalsIgnoreCase("EVT_GPS_VALIDATION_CHANGE") )
			{
				gpsValidated = (Boolean) mapParams.get("GPS_VALIDATED");
			}
			else
			{
				// Other GPS events leave the display and stored positions as they are.
				return;
			}

			// An availability or validation change clears both positions, so refreshPosition falls
			// back to showGpsInactive, which picks the new message.
			setPosition(null);
			lastPosition = null;
			uiHandler.sendEmptyMessage(MAJ_POSITION);
		}
		else if ( o == synopticManager )
		{
			if ( evnt.equalsIgnoreCase("GSYN_AC_MAJ_PK_SCROLL") )
			{
				// Scroll positions received outside scroll mode are ignored.
				if ( scrollMode )
					applyScrollPosition((TorlaniaPosition) mapParams.get("GSYN_AC_MAJ_PK_SCROLL_PARAM_POSITION"));
			}
			else if ( evnt.equalsIgnoreCase("GSYN_AC_SCROLL_MODE_CHANGE") )
			{
				setScrollMode((Boolean) mapParams.get("GSYN_AC_SCROLL_MODE_CHANGE_PARAM_ACTIVATED"));
			}
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Matches the addListener call in onViewCreated.
		ThemeManager.getInstance().removeListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// In scroll mode this saves the scroll position, which becomes the plain position when the
		// view is restored.
		outState.putParcelable("dataGeoloc", position);
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState)
	{
		super.onInflate(activity, attrs, savedInstanceState);

		TypedArray styledAttrs = activity.getApplicationContext().getTheme().obtainStyledAttributes(attrs,
				fr.evvolia.king.R.styleable.VFrag_Panel_Geoloc, 0, 0);

		try
		{
			// Runs before the layout is chosen, so compactMode is set in time for getLayoutId.
			compactMode = styledAttrs.getBoolean(1, false);
			hideInfo = styledAttrs.getBoolean(0, false);
		}
		finally
		{
			// TypedArray objects are pooled by Android and must be recycled even if reading fails.
			styledAttrs.recycle();
		}
	}

	@Override
	protected int getLayoutId()
	{
		// The king_apks display uses its own layout and ignores compactMode.
		if ( ConfigStore.getStoredString("idaff", "").equalsIgnoreCase("king_apks") )
		{
			textSize = 40;
			smallTextSize = 40;
			return fr.evvolia.king.R.layout.king_panel_geoloc_only;
		}
		else
		{
			textSize = 25;
			smallTextSize = 20;
			return compactMode ? fr.evvolia.king.R.layout.king_panel_geoloc_compact : fr.evvolia.king.R.layout.king_panel_geoloc;
		}
	}

	@Override
	protected void setupContent()
	{
		// The module keys must resolve to these types; a mismatch throws ClassCastException here.
		pkManager = (PositionTracker) ServiceLocator.getInstance().getModule("gestionpk");
		pkManager.addListener(this);

		gpsManager = (GpsManager) ServiceLocator.getInstance().getModule("gestiongps");
		gpsManager.addListener(this);

		synopticManager = (TorlaniaAutoController) ServiceLocator.getInstance().getModule("gestionsynoptiqueauto");
		synopticManager.addListener(this);
	}

	@Override
	public void releaseResources()
	{
		// Matches the three addListener calls in setupContent.
		pkManager.removeListener(this);
		gpsManager.removeListener(this);
		synopticManager.removeListener(this);
	}

	/**
	 * Définit une marge pour le layout racine.
	 * @param leftMargin - Marge gauche.
	 * @param topMargin - Marge supérieure.
	 * @return <code>true</code> si l'opération est réussie.
	 */
	public boolean setMargins(int leftMargin, int topMargin)
	{
		// Returns false before the view exists.
		View rootView = getView();
		if ( rootView != null )
		{
			try
			{
				// getLayoutParams has the static type ViewGroup.LayoutParams, so this constructor
				// copies only width and height; the new params replace any rules or other margins
				// that were set before.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(rootView.getLayoutParams());
				lp.leftMargin = leftMargin;
				lp.topMargin = topMargin;

				rootView.setLayoutParams(lp);
				return true;
			}
			catch (ClassCastException ex)
			{
				AppLogger.logExceptionInfoCode(LogListener.LogLevel.erreur, VFrag_Panel_Geoloc.class.getName(), ex
						, "VFrag_Panel_Geoloc.setPosition()", 0);
			}
		}
		return false;
	}

	/**
	 * Définit la taille de texte d'un champ donné.
	 * @param label - Le label à modifier.
	 * @param size - Nouvelle taille du texte (dip).
	 */
	private void setTextSizeSp(TextView label, int size)
	{
		// Dip units do not follow the user's font-scale setting, unlike sp.
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}


	public void setOnPanelClickListener(View.OnClickListener onClickListener)
	{
		externalClickListener = onClickListener;
	}

	public void setOnPanelLongClickListener(View.OnLongClickListener onLongClickListener)
	{
		externalLongClickListener = onLongClickListener;
	}

	@Override
	protected String getStateId()
	{
		// Null state id for this fragment.
		return null;
	}

	public void setStatus(String status, boolean hasStatus)
	{
		// Nothing is posted when neither the flag nor the text changes, which avoids redundant
		// redraws.
		if (hasStatus != this.hasStatus || !this.statusText.equals(status))
		{
			statusText = status;
			this.hasStatus = hasStatus;

			uiHandler.sendEmptyMessage(MAJ_RADIO);
		}
	}

	public void setRadioVisible(boolean visible)
	{
		radioVisible = visible;
		// Unlike hideRadio this can show the labels again, and the flag also drives setPanelMode.
		lblInfoRadio.setVisibility(visible ? View.VISIBLE : View.GONE);
		lblInfoRadioTech.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
