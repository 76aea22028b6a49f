/*
 * Shows a keyboard fragment in the centre panel and swaps it for the topometer fragment on
 * request. panelState records what the centre holds: 2 for the keyboard, 1 for the topometer.
 * onClientEvent switches between the two on keyboard and topometer events. onBackPressed reads
 * panelState, so back from the topometer returns to the keyboard instead of leaving.
 */
package vue.activite;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;

import fr.evvolia.king.R;

import java.util.Map;

import zennodor.ui.KeyboardFragment;
import zennodor.ui.ZennodorFragment;
import vue.activite.fragments.VFrag_Panel_Geoloc;

public class VAct_King_Escota extends KingActivityBase {

    private int panelState;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activite_king_escota);
        panelContainer = (LinearLayout) findViewById(R.id.king_panelGauche);
        Toolbar main_toolbar = (Toolbar) findViewById(R.id.main_tile_toolbar);

        // GEOLOC
        geolocFragment = (VFrag_Panel_Geoloc) getSupportFragmentManager().findFragmentById(R.id.king_fragPanelGeoloc);
        geolocFragment.hideRadio();
        geolocFragment.enableGpsDeactivation();

        // FRAG CLAVIER
        showFragment(R.id.king_panelCentre, KeyboardFragment.class);
        // Must be kept in step with every showFragment call, because onBackPressed relies on it to
        // know which fragment is on screen.
        panelState = 2;

        if (main_toolbar != null) {
            main_toolbar.setTitle("");
            setSupportActionBar(main_toolbar);
        }
    }

    @Override
    public void onBackPressed() {

        if (panelState != 1) {
            // On est sur le clavier
            super.onBackPressed();
        } else {
            // Topomètre en affichage : retour au clavier
            showFragment(R.id.king_panelCentre, KeyboardFragment.class);
            panelState = 2;
        }

    }

    @Override
    public void onClientEvent(Object sender, String eventId, Map<String, Object> parameters) {

        // Event ids are compared ignoring case; ids not listed here are ignored.
        if (eventId.equalsIgnoreCase("EVT_FRAG_KEYBOARD_SHOW_PHOTO")) {

            openPhotos();
        } else if (eventId.equalsIgnoreCase("EVT_FRAG_KEYBOARD_SHOW_ZENNODOR")) {

            showFragment(R.id.king_panelCentre, ZennodorFragment.class);
            // Setting 1 makes the next back press return to the keyboard instead of closing the
            // activity.
            panelState = 1;
        } else if (eventId.equalsIgnoreCase("EVT_ACT_TOPO_FINISH")) {

            showFragment(R.id.king_panelCentre, KeyboardFragment.class);
            panelState = 2;
        }
    }

}
