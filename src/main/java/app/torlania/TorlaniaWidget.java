package app.torlania;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.Spinner;
import android.widget.TextView;

import fr.evvolia.king.R;

import app.layer.BitmapLayer;
import app.label.NamedTag;
import autoroute.StationInfo;
import app.mission.PkConverter;
import app.config3.ConfigStore;
import app.config3.ConfigListener;
import services.ServiceLocator;
import app.text.CommonUtils;
import framework.affichage.desktop.EventLinearLayout;
import framework.affichage.desktop.ThemeManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

//widget gerant la vue des synoptiques sl12
public class TorlaniaWidget extends EventLinearLayout
{
	//bitmap du fond du torlania de la position sélectionnée
	private BitmapLayer torlania;
		
	//définit si la recherche de position est activée dans les préférences
	private boolean searchPositionMode = false;
	
	//position sélectionnée
	private NamedTag selectedPosition = null;
	
	//pr sélectionné
	private int pr = 0;
	
	//sens sélectionné
	private int sens = 1;
	
	//éléments graphiques
	private ImageView torlaniaImage;
	private ImageView goBackImage;
	private ImageView searchImage;
	private TextView searchText;
	private LinearLayout loadingView;
	private RelativeLayout torlaniaView;
	
	private LinearLayout searchLayout;	

	
	//gestionnaire d'evenement de defilement dans le torlania
	private GestureDetectorCompat gestureDetector;
	//elements qui gere l'animation de defilement
	private Scroller scroller;
	
	public TorlaniaWidget(Context context)
	{
		super(context);
	}
	
	
	
	/**
	 * Requires init to have run. The scroller is null until the first touch, so it is checked
	 * before stopping the fling.
	 */
	private void resetScrollMode()
	{
		//on arrete le défilement
		if (scroller != null)
			scroller.forceFinished(true);

		//on enleve le bouton de retour au torlania global
		goBackImage.setVisibility(View.GONE);

		//si la recherche de position est paramétrée, on l'affiche
		setSearchLayoutVisible(true, "");

		//On indique que le mode défilement a été désactivé
		notifyEvent("EVT_PSYN_DEACTIVATE_SCROLL_MODE");
	}
	
	//gestion du torlania
	private void setTorlania(BitmapLayer iSyn)
	{
		// A released bitmap is ignored. The previous image stays on screen and the torlania
		// field keeps the old layer.
		if (!iSyn.isReleased())
		{
			// The first usable image replaces the loading view with the torlania view. After
			// that the torlania view stays visible.
			if (torlaniaView.getVisibility() == View.GONE)
			{
				loadingView.setVisibility(View.GONE);
				torlaniaView.setVisibility(View.VISIBLE);
			}
			
			torlania = iSyn;
			
			//on charge la nouvelle image
			torlaniaImage.setImageBitmap(iSyn.getBitmap());
		}
	}
	
	//chargement de la préférence de recherche de position
	private void loadSearchPosition()
	{
		// Defaults to false when the preference has never been stored.
		searchPositionMode = ConfigStore.getStoredBoolean("torlania_search_position", false);
		setSearchLayoutVisible(true, "");
	}

	//affiche la zone de recherche si la préférence est activée, la cache sinon (les paramètres ne sont pas utilisés)
	private void setSearchLayoutVisible(boolean visible, String text)
	{
		searchLayout.setVisibility(searchPositionMode ? View.VISIBLE : View.GONE);
	}
	
	private void showGoBack()
	{
		goBackImage.setVisibility(View.VISIBLE);
	}

	private void showSearchDialog(Activity activity)
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);

		//titre
		ad.setTitle(R.string.panel_torlaniaAutoroute_SearchTitle);

		//création du layout
		View searchView = activity
				.getLayoutInflater()
				.inflate(R.layout.torlania_search_dialog, null);

		//autoroute
		Spinner searchAutoroute = (Spinner) searchView.findViewById(R.id.synopt_search_dialog_autoroute);

		//pr
		final EditText searchPr = (EditText) searchView.findViewById(R.id.synopt_search_dialog_pr);
		// Pre-fills the last validated pr, which is 0 until the dialog has been validated once.
		searchPr.setText(pr + "");

		//sens
		RadioButton searchSens1 = (RadioButton) searchView.findViewById(R.id.synopt_search_dialog_sens1);
		RadioButton searchSens2 = (RadioButton) searchView.findViewById(R.id.synopt_search_dialog_sens2);

		//définition de la liste des autoroutes disponibles (et de leur numéro)
		List<NamedTag> autorouteList = new ArrayList<NamedTag>();
		
		// The list is rebuilt from the service's map values on every opening. Sorting it
		// afterwards makes the spinner order independent of the map's iteration order.
		Collection<StationInfo> autorouteSet = ((PkConverter) ServiceLocator.getInstance().getModule("gestiontablepk")).getAutorouteMap().values();
		for (StationInfo obj : autorouteSet)
		{
			NamedTag item = new NamedTag(obj.getDisplayName());
			//garde reference sur l'autoroute
			item.setTag(obj);
			autorouteList.add(item);
		}
		
		Collections.sort(autorouteList);
	
		NamedTag mCurItem[] = autorouteList.toArray(new NamedTag[]{});
				
		//si la position est déjà chargée, on la sélectionne automatiquement dans le spinner
		int curPos = 0;
		//on recherche si l'autoroute courante est connue
		if (selectedPosition != null)
		{
			//numéro de l'autoroute courante
			int startNumber = ((StationInfo) selectedPosition.getTag()).getNumber();
			
			//recherche de l'autoroute dans la liste
			for (int i = 0; i < mCurItem.length; i++)
			{
				// Matches on the autoroute number rather than on the object, because the items are
				// new each time. With no match, the first entry stays selected.
				if (((StationInfo) mCurItem[i].getTag()).getNumber() == startNumber)
				{
					curPos = i;
					break;
				}
			}
		}
		
		searchAutoroute.setPrompt(activity.getString(R.string.torlania_autoroute_title));
		ArrayAdapter<NamedTag> spinnerArrayAdapter = new ArrayAdapter<NamedTag>(activity, android.R.layout.simple_list_item_1, mCurItem);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		searchAutoroute.setAdapter(spinnerArrayAdapter);

		final Spinner searchAutorouteFinal = searchAutoroute;

		// setSelection is only called when the list has entries.
		if (mCurItem.length > 0)
			searchAutoroute.setSelection(curPos);

		//sens
		//si déjà initialisé, on affiche la valeur initiale
		if (sens == 1)
			searchSens1.setChecked(true);
		else
			searchSens2.setChecked(true);
		
		ad.setView(searchView);
		ad.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							//récupération de la position sélectionnée
							selectedPosition = (NamedTag)searchAutorouteFinal.getSelectedItem();
							
							// With an empty list, selectedPosition becomes null and nothing else
							// changes.
							if (selectedPosition != null)
							{
								//sens
								int sens = searchSens1.isChecked() ? 1 : 2;
								String sensText = sens + "";
								
								StationInfo autorouteSelected = (StationInfo)selectedPosition.getTag();
								
								Integer[] bornes = ((PkConverter) ServiceLocator.getInstance().getModule("gestiontablepk"))
										.getLevels(autorouteSelected.getNumber());
								// Empty or non-numeric text gives pr 0.
								pr = CommonUtils.parseIntOrDefault(searchPr.getText().toString(), 0);
								TorlaniaWidget.this.sens = sens;
	
								//on affiche la nouvelle position
								notifyEventWithArgs("EVT_PSYN_SET_POSITION_VISU",
										"PSYN_SET_POSITION_VISU_PARAM_AUTOROUTE_LBL", autorouteSelected.getLabel(),
										"PSYN_SET_POSITION_VISU_PARAM_AUTOROUTE_NUM", autorouteSelected.getNumber(),
										"EVT_PSYN_SET_POSITION_VISU_PARAM_BORNES", bornes,
										"EVT_PSYN_SET_POSITION_VISU_PARAM_PR", pr,
										"EVT_PSYN_SET_POSITION_VISU_PARAM_SENS", sens);
	
								//on affiche le bouton de retour au torlania global
								showGoBack();
								//on met à jour la zone de recherche de position
								setSearchLayoutVisible(false, autorouteSelected.getLabel() + " " + sensText);
							}
						}
					});
		ad.setNegativeButton(R.string.act_king_fermer, null);
		ad.show();
	}
	
	//trouve l'activity parente du widget
	private Activity getActivityParent()
	{
	    // Requires the widget to be attached. Unwraps ContextWrapper layers until an Activity is
	    // found, and returns null if none is found.
	    Context context = ((View) this.getParent()).getContext();
	    //récupération de la base
	    while (context instanceof ContextWrapper) 
	    {
	        if (context instanceof Activity) 
	        {
	            return (Activity)context;
	        }
	        context = ((ContextWrapper)context).getBaseContext();
	    }
	    return null;
	}

	@Override
	public void onEventReceived(Object src, String event, Map<String, Object> args)
	{
        // Every event is ignored while the widget is inactive.
        if (!active)
            return;

        if (event.equalsIgnoreCase("AC_MAJ_TORLANIA"))
		{
			//on charge l'image
			setTorlania((BitmapLayer)args.get("GSYN_AC_PARAM_IMG_TORLANIA"));

			//si l'image ne vient pas d'une demande de défilement, on remet à zero la scrollview
			if (!((Boolean)args.get("GSYN_AC_PARAM_SCROLL_MODE")) && (goBackImage.getVisibility() == View.VISIBLE))
			{
				if (scroller != null)
					scroller.forceFinished(true);
				
				//on enleve le bouton de retour au torlania global
				if (goBackImage != null)
					goBackImage.setVisibility(View.GONE);
			}
			else
				return;

			//si la recherche de position est paramétrée, on l'affiche
			setSearchLayoutVisible(true, "");
		}
        //arret du défilement
        else if (event.equalsIgnoreCase("EVT_PSYN_DEACTIVATE_SCROLL_MODE"))
        {
            //on arrete le défilement
            if (scroller != null)
                scroller.forceFinished(true);

            //on enleve le bouton de retour au torlania global
            if (goBackImage != null)
                goBackImage.setVisibility(View.GONE);
            
            //si la recherche de position est paramétrée, on l'affiche
            setSearchLayoutVisible(true, "");
        }
		//retour au torlania global
        else if (event.equalsIgnoreCase("EVT_GSYN_REINIT_SCROLL_MODE"))
			resetScrollMode();
	}

	@Override
	public int getXmlLayoutId()
	{
		return R.layout.vue_widget_torlania;
	}

	@Override
	public void init()
	{
		// Every other method relies on these views, so init must run first.
		torlaniaImage = (ImageView) (findViewById(R.id.kingSynopt_torlaniaImageView));
		goBackImage = (ImageView) (findViewById(R.id.kingSynopt_goBackImageView));
		searchImage = (ImageView) (findViewById(R.id.kingSynopt_searchImageView));
		searchText = (TextView) findViewById(R.id.kingSynopt_searchTextView);
		loadingView = (LinearLayout) findViewById(R.id.kingSynopt_loadingView);
		torlaniaView = (RelativeLayout) findViewById(R.id.kingSynopt_torlaniaView);
		searchLayout = (LinearLayout) findViewById(R.id.kingSynopt_searchLayoutView);
		
		//on cache le bouton de retour au global et la vue du torlania
		goBackImage.setVisibility(View.GONE);
		// Stays hidden until setTorlania receives a bitmap that has not been released.
		torlaniaView.setVisibility(View.GONE);
		
		goBackImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resetScrollMode();
			}
		});
		
		searchImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Activity activity = getActivityParent();
				if (activity != null)
					showSearchDialog(activity);
			}
		});
		
		
		Typeface font = Typeface.createFromAsset(getContext().getAssets(), ThemeManager.getString("font_familly_default"));
		searchText.setTypeface(font);

		// Requires the widget context to be a ContextWrapper. Only changes to the search
		// preference reload the search zone.
		ConfigStore.registerListener((ContextWrapper)getContext(), new ConfigListener()
		{
			@Override
			public void onChanged(String category)
			{
				if ("torlania_search_position".equals(category))
					loadSearchPosition();
			}
		});

		loadSearchPosition();
	}
	
	//si la taille du widget change
	@Override
	protected void onSizeChanged(int new_h, int new_w, int old_h, int old_w)
	{
		// The displayed bitmap was rendered for the old size, so it is dropped until an image for
		// the new size arrives.
		super.onSizeChanged(new_h, new_w, old_h, old_w);
		
		//suppression de l'image désynchronisée avec la taille du widget
		torlaniaImage.setImageBitmap(null);
		
		//on indique la nouvelle taille
		notifyEventWithArgs("NEW_SIZE", "PSYN_PARAM_DIMENSION", new IntPair(new_h, new_w));
	}
	
	
	//gestion du defilement
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		//gestionnaires d'évènements
		gestureDetector = gestureDetector == null ? new GestureDetectorCompat(getContext(), new ScrollListener()) : gestureDetector;
		// Both are created lazily on the first touch. Until then scroller is null, which is why
		// other methods check it.
		scroller = scroller == null ? new Scroller(getContext()) : scroller;
		
		//evenement seulement si le torlania est visible
		return ((torlaniaView.getVisibility() == View.VISIBLE) && (super.onTouchEvent(event) || gestureDetector.onTouchEvent(event)));
	}
	
	//gestion du scroll et du clic pour l'affichage des sections du torlania global
	private class ScrollListener extends GestureDetector.SimpleOnGestureListener implements Runnable
	{
		private int lastY;
		
		public ScrollListener()
		{
		}
		
		/**
		 * Returning true on the down event is what lets GestureDetector deliver the following
		 * scroll and fling for this gesture.
		 */
		@Override
		public boolean onDown(MotionEvent event)
		{
			return true;
		}
		
		/**
		 * Fires only once a double tap is ruled out. It stops any fling and reports the position
		 * in whole pixels.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event)
		{
			scroller.forceFinished(true);
			//on dit que l'utilisateur a cliqué au point donné en paramètre
			notifyEventWithArgs("EVT_PSYN_ON_SL12_CLICK",
					"PSYN_ON_SL12_CLICK_PARAM_X", Math.round(event.getX()), "PSYN_ON_SL12_CLICK_PARAM_Y", Math.round(event.getY()));
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// distanceY is the previous position minus the current one, so it is positive when the
			// finger moves up.
			scroller.forceFinished(true);
			showGoBack();
			
			notifyEventWithArgs("EVT_PSYN_ON_SL12_SCROLL", "PSYN_ON_SL12_SCROLL_PARAM_Y", distanceY*1.0f);
			
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			//défilement vertical amorti, déroulé par étapes dans run
			lastY = 0;
			scroller.forceFinished(true);
			// Velocity is divided by 3 and negated, to match the sign of onScroll's distanceY. Y
			// is bounded to [-1000, 1000]. Example: velocityY 3000 gives -1000 start velocity, and
			// one fling can report at most 1000 px in total.
			scroller.fling(0, 0, 0, (int) -(velocityY / 3.0f), 0, 0, -1000, 1000);
			post(this);
			return true;
		}
		
		//définition de l'animation
		public void run()
		{
			// A tap, a new scroll or a reset forces the scroller to finish, which ends the pending
			// frames here.
			if (scroller.isFinished())
			{
				//le défilement est terminé
				return;
			}
			
			//information sur le prochain déplacement
			boolean more = scroller.computeScrollOffset();
			
			int y = scroller.getCurrY();
			
			// Sends only the step since the previous frame. Example: currY 120 then 180 sends 60,
			// so the steps add up to the final Y.
			int diffY = y - lastY;
			
			if (diffY != 0)
			{
				//on affiche le bouton de retour au torlania global
				showGoBack();
				notifyEventWithArgs("EVT_PSYN_ON_SL12_SCROLL", "PSYN_ON_SL12_SCROLL_PARAM_Y", diffY*1.0f);
				lastY = y;
			}
			
			// Reposts until the scroller reports no further movement.
			if (more)
			{
				post(this);
			}
		}
	}
}
