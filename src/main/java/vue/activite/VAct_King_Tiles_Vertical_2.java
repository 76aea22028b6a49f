/*
 * Builds a portrait tile screen with a single launcher fragment and a side drawer opened from the
 * end edge by a floating menu button. Each opening schedules a one-shot 10 second Timer. Its
 * thread posts placeholderCode to menuHandler, which runs hideDrawer on the UI thread, so the menu
 * closes by itself. Selecting a drawer item or launching a module also closes it. The launcher
 * fragment is restored or created, wired to this activity and shown through FixedPagerAdapter, and
 * dialpadFragments is null.
 */
package vue.activite;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import fr.evvolia.king.R;

import app.config.AppConfig;
import zennodor.ui.ModuleTilesFragment;
import zennodor.ui.ZennodorFragment;

import java.util.Timer;
import java.util.TimerTask;

import vue.activite.fragments.VFrag_Panel_Geoloc;

public class VAct_King_Tiles_Vertical_2 extends KingActivityBase implements NavigationView.OnNavigationItemSelectedListener {

    private final int placeholderCode = 0;
    private Timer hideMenuTimer;


    /**
     * Timer threads must not touch views, so closing the drawer is posted here; the no-argument
     * Handler uses the looper of the thread that builds the activity.
     */
    protected final Handler menuHandler = new Handler() {

        @Override
        public void handleMessage(final Message message) {

            if (message.what == placeholderCode) {
                hideDrawer();
            }
        }
    };

    /**
     * Checks the drawer first, so a timer that fires after the user has closed it does nothing.
     */
    private void hideDrawer() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.king_tile_drawer_layout);
        if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        }
    }

    /**
     * Handle navigation view item clicks here.
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {

        // Every item just closes the drawer, with no action of its own; returning true marks the
        // item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.king_tile_drawer_layout);
        drawer.closeDrawer(Gravity.END);

        return true;
    }

    @Override
    protected void launchModule(final String moduleCommand) {

        // The drawer is closed before the base class launches the module.
        hideDrawer();
        super.launchModule(moduleCommand);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activite_king_tile_vert_2);

        // Layout synopsis
        panelContainer = (LinearLayout) findViewById(R.id.actKingMainTorlania);

        // Layout Tuile ou Clavier
        viewPager = (ViewPager) findViewById(R.id.actKingMainViewPager);

        // Layout GEOLOC
        geolocFragment = (VFrag_Panel_Geoloc) getSupportFragmentManager().findFragmentById(R.id.actKingMainFragGeoloc);

        jalneviaContainer = (LinearLayout) findViewById(R.id.actKingMainLayoutFragZennodor);

        Toolbar main_toolbar = (Toolbar) findViewById(R.id.main_tile_toolbar);

        FloatingActionButton btn_menu = (FloatingActionButton) findViewById(R.id.king_tile_fab_menu);
        // The drawer toggle and the navigation listener are only wired when the layout has the
        // menu button; without it onNavigationItemSelected is never registered.
        if (btn_menu != null) {
            btn_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.king_tile_drawer_layout);
                    // Taps while the drawer is already open do nothing, so the pending timer keeps
                    // its deadline.
                    if (!drawer.isDrawerOpen(Gravity.END)) {
                        drawer.openDrawer(Gravity.END);

                        // Fonction Autofermeture du menu
                        // Stopper le timer s'il est en cours d'exécution
                        if (hideMenuTimer != null) {
                            // Cancelling the previous timer stops it from closing a newly opened
                            // drawer early. For example, opening at 0 s, closing by hand and
                            // reopening at 8 s would otherwise close the drawer at 10 s instead of
                            // 18 s.
                            hideMenuTimer.cancel();
                        }

                        // Démarrer une nouvelle minuterie pour une exécution unique
                        hideMenuTimer = new Timer("hideMenuTimer");

                        hideMenuTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                menuHandler.sendEmptyMessage(placeholderCode);
                                hideMenuTimer = null;
                            }
                        }, 10000L);
                    }
                }
            });

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.king_tile_drawer_layout);
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            // The toggle gets no toolbar (null) and is registered as a drawer listener; syncState
            // aligns its indicator with whether the drawer is currently open.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, null, R.string.menu_tuile_open, R.string.menu_tuile_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
            navigationView.setNavigationItemSelectedListener(this);
        }

        dialpadFragments = null;
        // Instancier le fragment launcher (Modules)
        if (savedInstanceState != null) {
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
            // replace() clears actKingMainLayoutFragZennodor, the container also held as
            // jalneviaContainer, before adding the topometer.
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
