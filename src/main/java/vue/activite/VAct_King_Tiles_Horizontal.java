/*
 * Builds the main tile screen. A ViewPager pages between two launcher (tile) fragments and two
 * dialpad fragments. Around it sit a geolocation panel, an optional jalnevia keyboard and
 * topometer, and an optional bottom navigation bar with a bottom sheet. The fragments are restored
 * from the saved state when present and created otherwise, then handed to TabsPagerAdapter. Page
 * changes and bottom navigation selections are kept in step through the suppressNavigation flag,
 * so that syncing the bar after a swipe does not replay its action. The remaining lifecycle
 * overrides only delegate to the base activity.
 */
package vue.activite;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import fr.evvolia.king.R;

import java.util.ArrayList;

import app.config.AppConfig;
import app.shortcut.ActionShortcut;
import zennodor.ui.ModuleTilesFragment;
import zennodor.ui.ZennodorFragment;
import vue.activite.fragments.VFrag_Keyboard_Dialpad;
import vue.activite.fragments.VFrag_Keyboard_Jalnevia;
import vue.activite.fragments.VFrag_Panel_Geoloc;

public class VAct_King_Tiles_Horizontal extends KingActivityBase {

    /**
     * Set while onPageSelected updates the bottom bar; the navigation listener then accepts the
     * selection without running ShowKeyboard or ShowTiles.
     */
    boolean suppressNavigation = false;


    /**
     * Création des fragments
     * Déclaration et initialisation des views
     * Appel fragments diallpad et affichage tuiles.
     * Déclaration listeners
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activite_king_main);

        // Layout synopsis
        panelContainer = (LinearLayout) findViewById(R.id.actKingMainTorlania);

        // Layout Tuile ou Clavier
        viewPager = (ViewPager) findViewById(R.id.actKingMainViewPager);

        // Layout GEOLOC
        geolocFragment = (VFrag_Panel_Geoloc) getSupportFragmentManager().findFragmentById(R.id.actKingMainFragGeoloc);

        // Clavier téléphonique
        jalneviaContainer = (LinearLayout) findViewById(R.id.actKingMainLayoutFragZennodor);
        jalneviaKeyboard = (VFrag_Keyboard_Jalnevia) getSupportFragmentManager().findFragmentById(R.id.actKingMainFragKbdJalnevia);

        //ToolBar
        bottomNavigation = (BottomNavigationView) findViewById(R.id.affichage_clavier_bottom_nav);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_tile_toolbar);

        // The sheet view may be absent from the layout; no behavior is assigned here in that case,
        // and the navigation handlers check sheetBehavior for null before expanding it.
        View sheet = findViewById(R.id.id_affichage_clavier);
        if (sheet != null) {
            sheetBehavior = BottomSheetBehavior.from(sheet);
        }

        // Supprimer Fragment Jalnevia si non demandé
        final ArrayList<String> moduleNamesAllowed = getIntent().getStringArrayListExtra("modules");
        // The jalnevia keyboard from the layout stays only when the "modules" extra lists
        // "jalnevia"; otherwise it is removed from the fragment manager.
        if (!moduleNamesAllowed.contains("jalnevia")) {
            getSupportFragmentManager().beginTransaction().remove(jalneviaKeyboard).commit();
            // Nulled so the checks below skip linking the removed jalnevia fragment.
            jalneviaKeyboard = null;
        }

        // Instancier les fragments clavier et launcher (Modules)
        if (savedInstanceState != null) {
            // Fragments saved under these keys are reused, so recreation does not add duplicate
            // instances; a slot left null here is filled with a new instance below.
            dialpadFragments[0] = (VFrag_Keyboard_Dialpad) getSupportFragmentManager().getFragment(savedInstanceState, "fragKeyboardState0");
            dialpadFragments[1] = (VFrag_Keyboard_Dialpad) getSupportFragmentManager().getFragment(savedInstanceState, "fragKeyboardState1");

            launcherFragments[0] = (ModuleTilesFragment) getSupportFragmentManager().getFragment(savedInstanceState, "fragLauncherState0");
            launcherFragments[1] = (ModuleTilesFragment) getSupportFragmentManager().getFragment(savedInstanceState, "fragLauncherState1");
        }

        if (dialpadFragments[0] == null) {
            dialpadFragments[0] = (VFrag_Keyboard_Dialpad) Fragment.instantiate(this, VFrag_Keyboard_Dialpad.class.getName());
        }

        if (dialpadFragments[1] == null) {
            dialpadFragments[1] = (VFrag_Keyboard_Dialpad) Fragment.instantiate(this, VFrag_Keyboard_Dialpad.class.getName());
        }

        if (launcherFragments[0] == null) {
            launcherFragments[0] = (ModuleTilesFragment) Fragment.instantiate(this, ModuleTilesFragment.class.getName());
        }

        if (launcherFragments[1] == null) {
            launcherFragments[1] = (ModuleTilesFragment) Fragment.instantiate(this, ModuleTilesFragment.class.getName());
        }

        if (jalneviaKeyboard != null) {
            jalneviaKeyboard.addClientListener(this);

            dialpadFragments[0].setJalneviaFragment(jalneviaKeyboard);
        }

        // Only dialpad 0 and launcher 1 report to this activity; the jalnevia keyboard is tied to
        // dialpad 0 only.
        dialpadFragments[0].addClientListener(this);
        launcherFragments[1].addClientListener(this);


        pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), launcherFragments, dialpadFragments);
        viewPager.setAdapter((TabsPagerAdapter) pagerAdapter);
        // A limit of 3 keeps up to three pages on each side of the current one attached instead of
        // destroying their views while swiping.
        viewPager.setOffscreenPageLimit(3);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {

                // Selecting page 0 redirects according to pageIndex, the last scroll state: 0
                // (idle) sends the pager to item 2, 3 sends it to item 1, and any other value
                // leaves it on page 0; false skips the animation.
                if (position == 0) {
                    if (pageIndex == 0) {
                        viewPager.setCurrentItem(2, false);
                    } else if (pageIndex == 3) {
                        viewPager.setCurrentItem(1, false);
                    }
                    if (bottomNavigation != null) {
                        // Item 1 selects the keyboard entry and item 2 the tiles entry; the flag
                        // must be cleared afterwards or later taps on the bar would be ignored.
                        suppressNavigation = true;
                        if(viewPager.getCurrentItem() == 1) {
                            bottomNavigation.setSelectedItemId(R.id.action_bottombar_menu_clavier);
                        }else if(viewPager.getCurrentItem() == 2) {
                            bottomNavigation.setSelectedItemId(R.id.action_bottombar_menu_tuile);
                        }
                        suppressNavigation = false;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
                // pageIndex keeps the last ViewPager scroll state (0 idle, 1 dragging, 2
                // settling), which onPageSelected reads.
                pageIndex = state;
            }
        });

        // brancher le bouton 'radio'
        if (geolocFragment != null) {
            // Fonctions radio
            geolocFragment.setRadioVisible(radioVisible);
            geolocFragment.enableGpsDeactivation();
        }

        // Topomètre
        if (AppConfig.isAllowedName("zennodor")) {
            // Reached only when the "zennodor" name is allowed; replace() empties the container,
            // the same view held as jalneviaContainer, before adding the topometer.
            topometer = new ZennodorFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.actKingMainLayoutFragZennodor, topometer).commit();
        }

        // Toolbar
        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
        }

        // bottomNavigation
        if (bottomNavigation != null) {
            // The tiles entry is selected before the listener is attached, so this call runs no
            // action; ShowTiles is then triggered directly.
            bottomNavigation.setSelectedItemId(R.id.action_bottombar_menu_tuile);

            // Affiche de manière explicite la grille des tuiles.
            handleInternalAction(ActionShortcut.ShortcutAction.ShowTiles, null);

            bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {

                    // While suppressNavigation is set, any item is accepted unchanged. The
                    // keyboard case breaks to the final return true, and both known items expand
                    // the sheet when one exists. An unknown id returns false, so the bar does not
                    // select it.
                    if (!suppressNavigation) {
                        switch (item.getItemId()) {
                            case R.id.action_bottombar_menu_clavier:
                                handleInternalAction(ActionShortcut.ShortcutAction.ShowKeyboard, null);
                                if (sheetBehavior != null) {
                                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                                }

                                break;
                            case R.id.action_bottombar_menu_tuile:
                                handleInternalAction(ActionShortcut.ShortcutAction.ShowTiles, null);
                                if (sheetBehavior != null) {
                                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                                }

                                return true;
                            default:
                                return false;
                        }
                    }

                    return true;
                }
            });
        } else {
            // Affiche de manière explicite la grille des tuiles.
            handleInternalAction(ActionShortcut.ShortcutAction.ShowTiles, null);
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final String name, final Context context, final AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onAttachFragment(final Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    /**
     * Retour arrière
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }
}
