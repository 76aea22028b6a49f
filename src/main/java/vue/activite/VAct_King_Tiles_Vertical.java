/*
 * Builds a portrait tile screen with a single launcher fragment shown through FixedPagerAdapter, a
 * geolocation panel with the radio hidden, and an optional topometer. The layout is chosen from
 * the stored "geoloc_en_bas" flag, and both variants must provide the view ids looked up below.
 * dialpadFragments is set to null, so this screen has no keyboard pages.
 */
package vue.activite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;

import fr.evvolia.king.R;

import app.config.AppConfig;
import app.config3.ConfigStore;
import zennodor.ui.ModuleTilesFragment;
import zennodor.ui.ZennodorFragment;

import vue.activite.fragments.VFrag_Panel_Geoloc;

public class VAct_King_Tiles_Vertical extends KingActivityBase {


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored flag defaults to false, which selects activite_king_tile_2; true selects
        // activite_king_tile_2_bas.
        int layout = ConfigStore.getStoredBoolean("geoloc_en_bas", false) ? R.layout.activite_king_tile_2_bas : R.layout.activite_king_tile_2;
        setContentView(layout);

        // Layout synopsis
        panelContainer = (LinearLayout) findViewById(R.id.actKingMainTorlania);

        // Layout Tuile ou Clavier
        viewPager = (ViewPager) findViewById(R.id.actKingMainViewPager);

        // Layout GEOLOC
        geolocFragment = (VFrag_Panel_Geoloc) getSupportFragmentManager().findFragmentById(R.id.actKingMainFragGeoloc);

        jalneviaContainer = (LinearLayout) findViewById(R.id.actKingMainLayoutFragZennodor);

        Toolbar main_toolbar = (Toolbar) findViewById(R.id.main_tile_toolbar);

        dialpadFragments = null;

        // Instancier le fragment launcher (Modules)
        if (savedInstanceState != null) {
            // After recreation the launcher saved under "fragLauncherState0" is reused instead of
            // adding a second instance; on a first start a new one is created.
            launcherFragments[0] = (ModuleTilesFragment) getSupportFragmentManager().getFragment(savedInstanceState, "fragLauncherState0");
        } else {
            launcherFragments[0] = (ModuleTilesFragment) Fragment.instantiate(this, ModuleTilesFragment.class.getName());
        }
        launcherFragments[0].addClientListener(this);

        pagerAdapter = new FixedPagerAdapter(getSupportFragmentManager(), launcherFragments[0]);
        viewPager.setAdapter((FixedPagerAdapter) pagerAdapter);

        // brancher le bouton 'radio'
        if (geolocFragment != null) {
            // Fonctions radio
            geolocFragment.setRadioVisible(radioVisible);
            geolocFragment.hideRadio();
            geolocFragment.enableGpsDeactivation();
        }

        // Topomètre
        if (AppConfig.isAllowedName("zennodor")) {
            // Reached only when the zennodor name is allowed; the topometer replaces whatever is
            // in the container also held as jalneviaContainer.
            topometer = new ZennodorFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.actKingMainLayoutFragZennodor, topometer).commit();
        }

        // Toolbar
        if (main_toolbar != null) {
            main_toolbar.setTitle("");
            setSupportActionBar(main_toolbar);
        }
    }

}
