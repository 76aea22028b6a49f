package vue.activite;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.config.AppConfig;
import app.tracker.GeolocData;
import app.tracker.PhotoData;
import app.log.LogListener;
import app.cache2.GlobalLogger;

import fr.evvolia.king.AppLogger;
import fr.evvolia.king.R;

import framework.affichage.desktop.ThemeManager;
import framework.view.SignalIndicator;

import photo.incrust.PhotoIncrustation;
import photo.incrust.PhotoMetadata;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import maintenance.VAct_Obd;

import lantanix.VAct_Photos;
import lantanix.VAct_Photos_Sauve;

import vue.activite.fragments.VFrag_Panel_Geoloc;

/**
 * Interface principale des patrouilleurs
 */
public class VAct_Patrouilleur extends ServiceActivity
{
	//----- ELEMENTS DE L'INTERFACE -----

	TableRow[] rows = new TableRow[4];

	Button incidentButton;
	Button ptiButton;
	Button photoButton;
	Button noteButton;
	Button interventionButton;
	Button obdButton;
	Button topoButton;

	TextView wholePartLabel;	// Partie entière du PR
	TextView fractionLabel;		// Partie décimale du PR (remplacée par des messages spécifiques en cas d'absence de GPS)
	TextView autoLabel;			// Nom de l'autoroute, ou libellé "dernier PK" lors de l'affichage spécifique
	TextView gapLabel;			// Sens de circulation, ou dernier PK mémorisé lors de l'affichage spécifique

	SignalIndicator signalIndicator;	// Indicateur graphique du signal GPS
	LinearLayout positionLayout;		// Conteneur de la partie entière du PR
	ToggleButton missionToggle;			// Toggle actif quand l'utilisateur est en mission, inactif si hors mission


	//----- PARAMETRES PRIVES -----

	/** Décrit la largeur de la matrice d'affichage de l'interface, en nombre de colonne */
	private int columnCount = 2;

	/** Chemin de la photo temporaire */
	public static final String TMP_PHOTO_PATH = AppConfig.photosDirectory + "tmp.jpg";

	/** Données de géolocalisation */
	private GeolocData geolocData;

	/** Contient l'identifiant de la mission (ou "Hors_Mission" si l'utilisateur n'y est pas connecté) */
	private String missionId = AppConfig.buildFileName(false);

	/** Vrai lors de la maintenance */
	private boolean maintenanceMode = false;

	/** Vrai si le GPS est connecté */
	private boolean gpsActive = false;

	/** Contient, en pourcentage, la puissance du signal GPS (-1 quand invalide) */
	private int signalStrength = -1;

	/** Contient la couleur associée au niveau de signal (vert, orange ou rouge) */
	private int signalColor;

	/** Contient le dernier PK mémorisé s'il est valide */
	StringBuffer lastPkBuffer = new StringBuffer();

	/** Gère la création et l'envoi des notes photo */
	private PhotoIncrustation noteSender;

	/** Gère l'affichage des éléments de l'interface */
	private Handler handler = new Handler()
	{
		// The Handler is created with the activity, so it runs on the main thread. onServiceEvent
		// only posts messages here, whatever thread calls it.
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case DISPLAY_ELEMENTS:
					refreshDisplay();
					break;

				case UPDATE_TOGGLE_MISSION:
					updateMissionToggle();
					break;
			}
		}
	};


	//----- CONFIGURATION -----

	private final int maxBytes = 1024*500;


	// Seuils de précision GPS déterminant la couleur de l'indicateur
	private static final int SIGNAL_THRESHOLDS[]={10,20};
	/**
	 * There is one more colour than thresholds: green below 10, orange from 10 to 19, and red from
	 * 20 up.
	 */
	private static final int SIGNAL_COLORS[]={Color.rgb(130,255,130),Color.rgb(255,149,98),Color.rgb(255,83,83)};


	// ----------
	// CONSTANTES DE LA CLASSE Handler
	// ----------

	/** Met à jour l'affichage de la position */
	private final static int DISPLAY_ELEMENTS = 1;

	/** Met à jour le Toggle signifiant la mission*/
	private final static int UPDATE_TOGGLE_MISSION = 2;

	protected void onServiceStarted()
	{
	}

	/**
	 * Rebuilds the button grid from module names, in list order. "photo" adds the photo button and
	 * the mission toggle. "note" adds the note and intervention buttons. "maintenance" adds no
	 * button, and unknown names are skipped. A null list leaves the grid empty and keeps
	 * maintenanceMode as it was.
	 */
	@Override
	protected void setupContent()
	{
	}

	@Override
	public void releaseResources()
	{
	}

	@Override
	protected void onModulesReceived(ArrayList<String> modules)
	{
		List<Button> activeButtons = new LinkedList<>();
		Button b;

		if (modules != null)
		{
			// Reset before the loop so that a list without "maintenance" turns the mode off.
			maintenanceMode = false;

			for (String m : modules)
			{
				if ("incident".equals(m))
				{
					incidentButton.setVisibility(View.VISIBLE);
					b = incidentButton;
				}
				else if ("pti".equals(m))
				{
					ptiButton.setVisibility(View.VISIBLE);
					b = ptiButton;
				}
				else if ("photo".equals(m))
				{
					photoButton.setVisibility(View.VISIBLE);
					activeButtons.add(photoButton);
					missionToggle.setVisibility(View.VISIBLE);
					b = missionToggle;
				}
				else if ("note".equals(m))
				{
					noteButton.setVisibility(View.VISIBLE);
					activeButtons.add(noteButton);
					interventionButton.setVisibility(View.VISIBLE);
					b = interventionButton;
				}
				else if ("obd".equals(m))
				{
					obdButton.setVisibility(View.VISIBLE);
					b = obdButton;
				}
				else if ("zennodor".equals(m))
				{
					topoButton.setVisibility(View.VISIBLE);
					b = topoButton;
				}
				else if ("maintenance".equals(m))
				{
					maintenanceMode = true;
					continue;
				}
				else continue;
				// Only branches that set b reach this line. Each button may appear only once,
				// because addView throws for a view that already has a parent.
				activeButtons.add(b);
			}
		}

		// On détermine le nombre de colonnes du tableau en fonction de l'orientation
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			 columnCount=3;
		else columnCount=2;

		// On supprime tous les éléments
		for (int i = 0; i < rows.length; i++)
			rows[i].removeAllViews();

		// On réaffecte les éléments
		int c = 0, r = 0;

		// Buttons fill the grid row by row. Four rows of columnCount cells give 8 slots in
		// portrait, which is exactly the number of distinct buttons.
		for(Button btn : activeButtons)
		{
			rows[r].addView(btn);
			c++;
			if(c >= columnCount)
			{
				r++;
				c = 0;
			}
		}

		// On complète la dernière ligne avec des boutons invisibles
		if (c < columnCount && r < rows.length)
		{
			while (c < columnCount)
			{
				Button sp = new Button(this);
				sp.setVisibility(View.INVISIBLE);
				// A zero width with weight 1 makes each spacer share the row width by weight.
				TableRow.LayoutParams spLayoutParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
				spLayoutParams.gravity = Gravity.FILL_HORIZONTAL | Gravity.FILL_VERTICAL;
				rows[r].addView(sp, spLayoutParams);
				c++;
			}
		}
	}

	@Override
	protected void onBuildMenu(Menu menu, MenuOptions options)
	{
		// Menu items appear only in maintenance mode.
		options.showItems = maintenanceMode;
	}

	public void onServiceStopped()
	{
	}

	//----- GESTION DES CLICS SUR LES BOUTONS -----

	/** Appelée au clic sur le bouton incident */
	public void onClickBtnIncident(View v)
	{
		notifyEvent("SEND_INCIDENT");
	}

	/** Appelée au clic sur le bouton mission */
	public void onClickBtnMission(View v)
	{
		// A ToggleButton has already changed state when onClick runs, so this sends the new state.
		notifyEventWithArgs("CHANGE_MISSION","MISSION_PARAM_ETAT", missionToggle.isChecked());
	}

	/** Appelée au clic sur le bouton note */
	public void onClickBtnNote(View v)
	{
		openPhotoSave(false);
	}

	/** Appelée au clic sur le bouton OBD */
	public void onClickBtnObd(View v)
	{
		Intent i=new Intent(this,VAct_Obd.class);
		startActivity(i);
	}

	/** Appelée au clic sur le bouton PHOTO */
	public void onClickBtnPhoto(View v)
	{
		openPhotos();
	}

	/** Appelée au clic sur le bouton PTI */
	public void onClickBtnPti(View v)
	{
		Intent i=new Intent(this,VAct_PTI.class);
		startActivity(i);
	}

	/** Appelée au clic sur le bouton d'intervention : envoie une note */
	public void onClickBtnRacc(View v)
	{
		String str="";

		if (v.getId()==R.id.pat_btn_intervention)
		{
			ToggleButton tb=(ToggleButton)v;

			// The state was already flipped by the click, so a checked button sends its off text.
			// Any other view sends an empty text.
			if (tb.isChecked()) str=tb.getTextOff().toString();
			else str=tb.getTextOn().toString();
		}

		PhotoData dataPhoto;

		// Without a valid fix, the note carries a PhotoData with no position.
		if (geolocData!=null && geolocData.isGpsOk())
			dataPhoto=new PhotoData(geolocData.getLatitude(),geolocData.getLongitude(),geolocData.getDateFormatted(), geolocData.getPrPair(),
					VFrag_Panel_Geoloc.getSourceLabel(geolocData.getSens(),geolocData.getRouteLabel()),geolocData.getAutoroute(),geolocData.getDistanceRounded(),geolocData.getAccuracy());
		else dataPhoto=new PhotoData();

		// The file name comes from the PhotoData timestamp. The blank image must exist before text
		// is drawn on it, and it is saved before being sent.
		File file=new File(AppConfig.photosDirectory+dataPhoto.getTimestamp()+".jpg");
		dataPhoto.setSubtitle(file.getPath());

		noteSender.createBlankImage(file);
		noteSender.incrusteDefault(file,dataPhoto,new PhotoMetadata(str,"",""));
		noteSender.saveNote(file,dataPhoto,str,"","");
		noteSender.sendFile(file,missionId);

		Toast.makeText(this,"Envoi d'une note \""+str+"\"",Toast.LENGTH_SHORT).show();
	}

	/** Appelée au clic sur le bouton Topomètre */
	public void onClickBtnTopo(View v)
	{
		GlobalLogger.log(LogListener.LogLevel.debug,"----- onClickBtnTopo");
		Intent i=new Intent(this,VAct_Zennodor.class);
		startActivity(i);
	}

	//----- SURCHARGES DES METHODES DE LA CLASSE ACTIVITY -----

	/** Appelée à la création de l'interface (méthode principale de l'Activité) */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activite_patrouilleur);

		// Récupération des objet graphiques
		autoLabel = (TextView)findViewById(R.id.pat_lblAuto);
		gapLabel = (TextView)findViewById(R.id.pat_lblEcart);
		wholePartLabel = (TextView)findViewById(R.id.pat_lblPrEntier);
		fractionLabel = (TextView)findViewById(R.id.pat_lblPrFrac);
		ptiButton=(Button)findViewById(R.id.pat_btn_pti);
		incidentButton = (Button)findViewById(R.id.pat_btnIncident);
		photoButton = (Button)findViewById(R.id.pat_btnPhoto);
		noteButton = (Button)findViewById(R.id.pat_btnNote);
		missionToggle = (ToggleButton)findViewById(R.id.pat_btnMission);
		interventionButton=(Button)findViewById(R.id.pat_btn_intervention);
		obdButton=(Button)findViewById(R.id.pat_btn_obd);
		topoButton=(Button)findViewById(R.id.pat_btn_topo);
		signalIndicator = (SignalIndicator)findViewById(R.id.pat_imgGpsIndicator);
		positionLayout = (LinearLayout)findViewById(R.id.pat_layoutPrEntier);
		Toolbar bar=(Toolbar)findViewById(R.id.pat_toolbar);

		// Initialisation de la table
		rows[0]=(TableRow)findViewById(R.id.pat_row1);
		rows[1]=(TableRow)findViewById(R.id.pat_row2);
		rows[2]=(TableRow)findViewById(R.id.pat_row3);
		rows[3]=(TableRow)findViewById(R.id.pat_row4);

		// Les polices d'écriture sont chargées depuis un asset
		try
		{
			// If the font fails to load, the error is logged and the labels keep their default
			// typeface. onCreate carries on either way.
			Typeface tf=Typeface.createFromAsset(this.getAssets(),ThemeManager.getString("font_familly_default"));
			autoLabel.setTypeface(tf);
			gapLabel.setTypeface(tf);
			wholePartLabel.setTypeface(tf);
			fractionLabel.setTypeface(tf);
		}
		catch (Exception e)
		{
			AppLogger.logExceptionInfoCode(LogListener.LogLevel.erreur,VAct_Patrouilleur.class.getName(),e,"VAct_Patrouilleur.onCreate()",0);
		}

		// Initialisation de la barre d'outils
		if (bar!=null)
		{
			bar.setTitle("");
			setSupportActionBar(bar);
		}

		// Initialisation du gestionnaire d'incrustation des photos
		noteSender=new PhotoIncrustation(this);

		// Récupération des donnée passée à l'activité
		Intent i= getIntent();
		ArrayList<String> intentModules = i.getStringArrayListExtra("modules");
		// This runs only after every view lookup, because it places those buttons into the rows.
		onModulesReceived(intentModules);

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Rétablissement des valeurs précédemment sauvegardées
		super.onRestoreInstanceState(savedInstanceState);
		geolocData=savedInstanceState.getParcelable("dataGeoloc");
		// This also redraws the indicator. A missing key gives 0.
		setSignalStrength(savedInstanceState.getInt("signalStrength"));
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The reply comes back as ETAT_MISSION, which updates the mission toggle.
		notifyEvent("GET_ID_MISSION");
		// Re-read on every resume, since the GPS setting may change while the screen is hidden.
		gpsActive=AppConfig.isGpsAvailable(this);
		handler.sendEmptyMessage(DISPLAY_ELEMENTS);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Sauvegarde de l'état courant
		outState.putInt("signalStrength",signalStrength);
		outState.putParcelable("dataGeoloc",geolocData);
	}

	@Override
    protected  String getStateId() { return("calculpat"); }

	@Override
	public void onEventReceived(Object sender, String idEvenement, Map<String, Object> parametres)
	{
		// traiter means the position changed and the display must be refreshed. Mission and
		// satellite events update their own views and clear it.
		boolean traiter = true;

		if (idEvenement.equalsIgnoreCase("POSITION_NEW"))
		{
			geolocData = (GeolocData) parametres.get("PAT_NEW_POSITION_PARAM_POSITION");
		}
		else if (idEvenement.equalsIgnoreCase("ETAT_MISSION"))
		{
			missionId=(String)parametres.get("PAT_ETAT_MISSION_PARAM_ID_MISSION");
			traiter=false;
			handler.sendEmptyMessage(UPDATE_TOGGLE_MISSION);
		}
		else if (idEvenement.equalsIgnoreCase("GPS_STATE_CHANGE"))
		{
			gpsActive=(Boolean)parametres.get("PAT_GPS_STATE_CHANGE_PARAM_GPS_ACTIVATED");
			// Un changement d'état du GPS invalide la position courante
			geolocData=null;
		}
		else if (idEvenement.equalsIgnoreCase("GPS_SATELLITES_STATE_CHANGE"))
		{
			// The satellite count only moves the signal bars, not the position display.
			updateSignal((Integer)parametres.get("NB_SAT_IN_FIX"));
			traiter=false;
		}
		else
			traiter=false;

		if (traiter)
		{
			// This also refreshes the last PK text when the new data has a valid fix.
			setGeolocData(geolocData);
			handler.sendEmptyMessage(DISPLAY_ELEMENTS);
		}
	}

	/** Met à jour l'affichage d'informations lorsqu'il y a perte du signal GPS */
	private void showLastPk()
	{
		// An empty buffer means no valid PR was recorded yet, so both labels are hidden.
		if (lastPkBuffer.length()!=0)
		{
			autoLabel.setVisibility(View.VISIBLE);
			autoLabel.setText(R.string.dernier_pk);
			setTextSizeSp(autoLabel,17);
			gapLabel.setVisibility(View.VISIBLE);
			gapLabel.setText(lastPkBuffer.toString());
			setTextSizeSp(gapLabel,17);
		}
		else
		{
			autoLabel.setVisibility(View.INVISIBLE);
			gapLabel.setVisibility(View.INVISIBLE);
		}
	}

	/** Met à jour l'affichage des informations signifiant la position géographique */
	private void refreshDisplay()
	{
		if (geolocData==null || geolocData.isGpsOk()==false)
		{
			fractionLabel.setText(gpsActive ?R.string.attente_gps : R.string.gps_inactif);
			showLastPk();
			positionLayout.setVisibility(View.GONE);

			// The bar is redrawn at 0 only if it is not already at 0.
			if (signalStrength!=0)
				setSignalStrength(0);
		}
		else
		{
			Integer prPair[]=geolocData.getPrPair();

			// A non-empty pair is read as two values: {12, 45} shows "12" and "+045".
			if (prPair.length>0)
			{
				// Si on a les données complètes (mode normal)
				autoLabel.setText(geolocData.getAutoroute());
				wholePartLabel.setText(prPair[0]+"");
				fractionLabel.setText("+"+String.format("%1$03d",prPair[1]));
				gapLabel.setText(getStateLabel(geolocData.getSens()));

				wholePartLabel.setVisibility(View.VISIBLE);
				autoLabel.setVisibility(View.VISIBLE);
				setTextSizeSp(autoLabel,25);
				gapLabel.setVisibility(View.VISIBLE);
				setTextSizeSp(gapLabel,20);
				positionLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				// On n'a pas les données du PR (hors trace ou pas de données)
				int speed=geolocData.getSpeed();
				// Only -1, 0 and 1 are handled. Any other value leaves the previous fraction text
				// in place.
				switch (speed)
				{
					case -1:
						fractionLabel.setText("--");
						break;
					case 0:
						fractionLabel.setText(R.string.acq_donnees);
						break;
					case 1:
						fractionLabel.setText(R.string.hors_trace);
						break;
				}

				// Only speed 0 shows the last PK. The other values hide both labels.
				if (speed==0)
					showLastPk();
				else
				{
					autoLabel.setVisibility(View.INVISIBLE);
					gapLabel.setVisibility(View.INVISIBLE);
				}

				positionLayout.setVisibility(View.GONE);
			}

			int accuracy=geolocData.getAccuracy();
			int color=getSignalColor(accuracy);

			if (signalColor!=color)
			{
				signalIndicator.setSignalColor(color);
				// Redraws the bars at the current strength so the new colour is shown.
				setSignalStrength(signalStrength);
			}
		}
	}

	/** Modifie les données GPS */
	private void setGeolocData(GeolocData data)
	{
		this.geolocData=data;
		// La dernière position est sauvegardée si le GPS était activé
		if (data!=null && data.isGpsOk()) updateLastPkText();
	}

	/** Traduit le nombre de satellites en un pourcentage (part de l'indicateur à remplir) */
	private void updateSignal(Integer nbSat)
	{
		// Ten satellites fill the bar. 7 gives 70, and 12 gives 120, which is capped at 100. The
		// integer division drops any remainder.
		int percent=nbSat*100/10;
		if (percent>100) percent=100;
		if (signalStrength!=percent)
			setSignalStrength(percent);
	}

	/** Retourne la couleur correspondant à la précision GPS */
	public static int getSignalColor(int accuracy)
	{
		// Starts as red. For example, 5 gives green, 15 gives orange and 25 gives red.
		int color=SIGNAL_COLORS[SIGNAL_COLORS.length-1];

		if (accuracy<SIGNAL_THRESHOLDS[0]) color=SIGNAL_COLORS[0];
		else if (accuracy<SIGNAL_THRESHOLDS[SIGNAL_THRESHOLDS.length-1])
			for (int i=1;i<SIGNAL_THRESHOLDS.length;i++)
				if (accuracy>=SIGNAL_THRESHOLDS[i-1] && accuracy<SIGNAL_THRESHOLDS[i])
					color=SIGNAL_COLORS[i];

		return(color);
	}

	/** Retourne le libellé correspondant au code (S1,S2,PP1,PP2,HT ou -- par défaut) */
	private String getStateLabel(int code)
	{
		String label;
		switch (code)
		{
			case 1: label="S1"; break;
			case 2: label="S2"; break;
			case 3: label="PP1"; break;
			case 4: label="PP2"; break;
			case 5: label="HT"; break;
			default: label="--"; break;
		}
		return(label);
	}

	/** Met à jour le Toggle signifiant que l'utilisateur est en mission */
	private void updateMissionToggle()
	{
		// The toggle is unchecked only for the exact value "Hors_Mission".
		missionToggle.setChecked(!missionId.equals("Hors_Mission"));
	}

	/** Met à jour le texte contenant les informations de la dernière position connue si elle est valide */
	private void updateLastPkText()
	{
		// Cleared first, so a fix without PR data erases the previous last PK.
		lastPkBuffer.delete(0,lastPkBuffer.length());
		Integer prPair[]=geolocData.getPrPair();

		// {12, 45} gives the autoroute name, two spaces, then "12+045".
		if (prPair.length>1)
		{
			// On enregistre le PR pour le cas où il y a perte du signal
			lastPkBuffer.append(geolocData.getAutoroute());
			lastPkBuffer.append("  ");
			lastPkBuffer.append(prPair[0]);
			lastPkBuffer.append("+");
			lastPkBuffer.append(String.format("%1$03d",prPair[1]));
		}
	}

	/** Définit le niveau de signal, représenté par une valeur en pourcentage (qualité globale du signal) */
	private void setSignalStrength(int percent)
	{
		// Storing the value lets callers skip redraws when it has not changed. drawBars must run
		// before invalidate so the redraw shows the new bars.
		this.signalStrength=percent;
		signalIndicator.setSignalStrength(percent);
		signalIndicator.drawBars();
		signalIndicator.invalidate();
	}

	/** Définit une taille de police en sp */
	private void setTextSizeSp(TextView v,int sp)
	{
		// Sizes in sp follow the user's font scale setting.
		v.setTextSize(TypedValue.COMPLEX_UNIT_SP,sp);
	}

	/** Génère un écran de saisie d'une note photo ou d'une photo non incrustée */
	private void openPhotoSave(boolean useTmpPhoto)
	{
		PhotoData dataPhoto;

		if (geolocData!=null && geolocData.isGpsOk())
		{
			dataPhoto=new PhotoData(geolocData.getLatitude(),geolocData.getLongitude(),geolocData.getDateFormatted(),geolocData.getPrPair(),
					VFrag_Panel_Geoloc.getSourceLabel(geolocData.getSens(),geolocData.getRouteLabel()),geolocData.getAutoroute(),geolocData.getDistanceRounded(),geolocData.getAccuracy());
		}
		else dataPhoto=new PhotoData();
		// Points the save screen at the temporary photo instead of a new file.
		if (useTmpPhoto) dataPhoto.setSubtitle(TMP_PHOTO_PATH);

		Intent i=new Intent(this,VAct_Photos_Sauve.class);
		i.putExtra("dataPhoto",dataPhoto);
		i.putExtra("idMission",missionId);
		startActivity(i);

	}

	/** Ouvre la gestion des photos enregistrées */
	private void openPhotos()
	{
		Intent i=new Intent(this,VAct_Photos.class);
		i.putExtra("idMission",missionId);
		startActivity(i);
	}

}
