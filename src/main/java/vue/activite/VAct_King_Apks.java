package vue.activite;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import fr.evvolia.king.R;

import vue.activite.fragments.VFrag_Panel_Geoloc;

public class VAct_King_Apks extends KingActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activite_king_apks);

        Toolbar emptyBar = (Toolbar) findViewById(R.id.main_empty_toolbar);

        // GEOLOC
        geolocFragment = (VFrag_Panel_Geoloc) getSupportFragmentManager().findFragmentById(R.id.king_fragPanelGeoloc);
        // The geoloc fragment must be declared in activite_king_apks; a null result would throw
        // here.
        geolocFragment.setRadioVisible(radioVisible);
        geolocFragment.enableGpsDeactivation();

        // The toolbar is optional in the layout. When present, its title is cleared before it is
        // handed to setSupportActionBar.
        if (emptyBar != null) {
            emptyBar.setTitle("");
            setSupportActionBar(emptyBar);
        }
    }
}
