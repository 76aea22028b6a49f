/*
 * Sets up the APRR screen: it loads the layout, wires the inherited panel, geolocation and
 * keyboard fields, and links the dialpad to the jalnevia keyboard. The jalnevia keyboard is hidden
 * unless the launching intent lists it in its modules extra. The no-radio warning starts hidden,
 * and onRadioInfo shows it only while the radio is disconnected.
 */
package vue.activite.aprr;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import framework.affichage.desktop.ThemeManager;

import fr.evvolia.king.R;

import java.util.List;

import vue.activite.KingActivityBase;
import vue.activite.fragments.VFrag_Keyboard_Dialpad;
import vue.activite.fragments.VFrag_Keyboard_Jalnevia;
import vue.activite.fragments.VFrag_Panel_Geoloc;

public class VAct_King_Aprr extends KingActivityBase 
{
	private TextView label_no_radio;
	
	@Override
	protected void onRadioInfo(Boolean radioConnected)
	{
		label_no_radio.setVisibility(radioConnected?View.GONE:View.VISIBLE);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activite_king_aprr);
		// The font path comes from the theme string font_familly_default and is loaded from the
		// app's assets.
		Typeface face = Typeface.createFromAsset(getAssets(), ThemeManager.getString("font_familly_default"));
		

		panelContainer = (LinearLayout)findViewById(R.id.king_panelGauche);
		
		geolocFragment = (VFrag_Panel_Geoloc)getSupportFragmentManager().findFragmentById(R.id.king_fragPanelGeoloc);
		jalneviaKeyboard = (VFrag_Keyboard_Jalnevia)getSupportFragmentManager().findFragmentById(R.id.king_fragKeyboardJalnevia);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.main_tile_toolbar);
		
		View bottomSheet = findViewById(R.id.id_affichage_aprr_clavier);
		if(bottomSheet != null)
		{
			// sheetBehavior is not assigned here when the layout has no bottom sheet view.
			sheetBehavior = BottomSheetBehavior.from(bottomSheet);
		}

        label_no_radio = (TextView)findViewById(R.id.main_lbl_erreur_co_radio);
		label_no_radio.setTypeface(face);

		label_no_radio.setVisibility(View.GONE);
		// The activity must be started with a modules string list extra, since contains is called
		// on it without a null check.
		List<String> affichage = getIntent().getStringArrayListExtra("modules");
		// The jalnevia keyboard stays wired to this activity and to the dialpad below, whether or
		// not "jalnevia" is listed in the modules extra.
		if(!affichage.contains("jalnevia") )
		{
			getSupportFragmentManager().beginTransaction().hide(jalneviaKeyboard).commit();
		}
		
		jalneviaKeyboard.addClientListener(this);
		
		// The dialpad reports its events to this activity and forwards key releases to the
		// jalnevia keyboard set on it.
		dialpadFragments[0] = (VFrag_Keyboard_Dialpad)getSupportFragmentManager().findFragmentById(R.id.king_fragKeyboardDialpad); 
		dialpadFragments[0].addClientListener(this);
		dialpadFragments[0].setJalneviaFragment(jalneviaKeyboard);
		
		if(geolocFragment != null)
		{
			geolocFragment.setRadioVisible(extraModulesActive);
			geolocFragment.enableGpsDeactivation();
		}
		
		if(toolbar != null)
		{
			toolbar.setTitle("");
			setSupportActionBar(toolbar);
		}
	}
	
	
	

}
