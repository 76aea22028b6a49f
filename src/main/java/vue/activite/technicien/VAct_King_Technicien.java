/*
 * Sets up the technician screen: a side panel container, a centre pager holding one dialpad, and
 * the geolocation panel. The dialpad is taken back from the fragment manager when saved state
 * exists, or newly instantiated otherwise. In both cases this activity listens to its events.
 */
package vue.activite.technicien;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import fr.evvolia.king.R;

import vue.activite.KingActivityBase;
import vue.activite.fragments.VFrag_Keyboard_Dialpad;
import vue.activite.fragments.VFrag_Panel_Geoloc;

public class VAct_King_Technicien extends KingActivityBase
{
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activite_king_technicien);
        
        panelContainer = (LinearLayout)findViewById(R.id.king_panelGauche);
        viewPager = (ViewPager)findViewById(R.id.king_panelCentre);

		// Restoring looks the fragment up under fragKeyboardState0 in the saved bundle, so the
		// fragment must have been stored under that same key.
		if (savedInstanceState!=null) dialpadFragments[0] = (VFrag_Keyboard_Dialpad)getSupportFragmentManager().getFragment(savedInstanceState, "fragKeyboardState0");
        else dialpadFragments[0] = (VFrag_Keyboard_Dialpad)Fragment.instantiate(this, VFrag_Keyboard_Dialpad.class.getName());
		dialpadFragments[0].addClientListener(this);

        pagerAdapter = new FixedPagerAdapter(getSupportFragmentManager(), dialpadFragments[0]);
        viewPager.setAdapter(pagerAdapter);
        geolocFragment = (VFrag_Panel_Geoloc)getSupportFragmentManager().findFragmentById(R.id.king_fragPanelGeoloc);
        if(geolocFragment != null)
        {
			geolocFragment.setRadioVisible(extraModulesActive);
		}
    }
   
}
