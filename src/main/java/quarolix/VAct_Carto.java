package quarolix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.config3.ConfigStore;
import app.tracker.GeolocData;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import java.util.Map;

import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;

import photo.incrust.DoubleClickListener;
import photo.incrust.DragHighlightListener;

import vue.activite.fragments.VFrag_Panel_Geoloc;

/**
 * Map screen. It forwards map events to CartoFragment, switches the follow-my-position mode and
 * keeps the geoloc panel position per orientation. It implements CartoListener so that a touch on
 * the map or a zoom can end follow mode.
 */
public class VAct_Carto extends EventFragmentActivity implements CartoFragment.CartoListener {

    // Fragment du panel de geoloc
    private VFrag_Panel_Geoloc geolocPanel;

    // L'icone pour zoom+ et zoom-
    private ImageView zoomInIcon;
    private ImageView zoomOutIcon;
    private TextView zoomLevelText;

    // L'icone pour centrer sur la position issue du GPS
    private ImageView centerIcon;

    // Couleurs des icones
    private int blueColor;
    private int greyColor;
    private int noColor;

    // Mode de centrage sur la position, l'option est activee par défaut
    private boolean centerToMyLocMode = false;

    // Orientation de l'ecran
    private int orientation;
    private boolean pendingFlag = false;
    /**
     * Set to false on the first onResume, so the init event is sent once per activity instance. A
     * recreated activity, for example after a rotation, sends it again.
     */
    private boolean initPending = true;

    // Derniere geolocalisation recue
    private GeolocData lastGeoloc;

    // Fragment d'affichage
    private CartoFragment cartoFrag;

    // Boite de dialogue de reset
    private AlertDialog.Builder resetDialog;

    @Override
    protected String getStateId() {
        return "calculcarto";
    }

    @Override
    protected void setupContent() {}

    /**
     * Must run before anything reads centerIcon, geolocPanel or cartoFrag. onCreate calls it
     * before it applies the saved follow mode to centerIcon.
     */
    private void setupViews(Bundle icicle) {
        // Le contenu rendu a l'utilisateur
        setContentView(R.layout.activite_carto);

        // Restaurer le fragment d'affichage si existant, sinon le créer
        cartoFrag = (CartoFragment) (icicle != null ?
                getSupportFragmentManager().getFragment(icicle, "fragCarto"): Fragment.instantiate(this, CartoFragment.class.getName()));
        if(cartoFrag == null) {
            cartoFrag = (CartoFragment) Fragment.instantiate(this, CartoFragment.class.getName());
        }

        // Ajouter le fragment si besoin
        if(!cartoFrag.isAdded()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.Carto_fragCartoLayout, cartoFrag);
            transaction.commit();
        }

        // Definir le listener pour les évenements de la carte
        cartoFrag.setCartoListener(this);

        // Preparer la boite de dialogue de confirmation du centrage du panneau
        resetDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.carto_affichage_geo_title)
                .setMessage(R.string.carto_affichage_geo_reset_content)
                .setNegativeButton(R.string.no_text, null)
                .setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 0,0 is the default position. savePanelMargins does not write 0,0, so
                        // after a reset the stored position stays unchanged until the panel is
                        // moved somewhere else.
                        geolocPanel.setMargins(0, 0);
                    }
                });

        // Le fragment d'affichage de la geoloc
        geolocPanel = (VFrag_Panel_Geoloc) getSupportFragmentManager().findFragmentById(R.id.Carto_fragPanelGeoloc);

        geolocPanel.setPanelBackground(0);

        // Autoriser l'utilisateur a deplacer le panneau
        geolocPanel.setOnPanelLongClickListener(new DragHighlightListener(
                geolocPanel.getView(),
                getResources().getColor(R.color.material_grey_transparent),
                getResources().getColor(R.color.material_blue_transparent)));

        // Autoriser l'utilisateur a recentrer le panneau au centre de l'ecran
        geolocPanel.setOnPanelClickListener(new DoubleClickListener() {
            @Override
            public void onDoubleClick(View v) {
                resetDialog.show();
            }
            // Only a double click does anything; a single click is ignored.
            public void onSingleClick(View v) {}
        });

        // Configurer l'icone de zoom+
        zoomInIcon = (ImageView) findViewById(R.id.Carto_zoomInIcon);
        zoomInIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cartoFrag.zoomIn2();
            }
        });

        // Configurer l'icone de zoom-
        zoomOutIcon = (ImageView) findViewById(R.id.Carto_zoomOutIcon);
        zoomOutIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cartoFrag.zoomOut2();
            }
        });

        // Le texte de niveau de zoom
        zoomLevelText = (TextView) findViewById(R.id.Carto_zoomLevelTextView);

        // Configurer l'icone de centrage
        centerIcon = (ImageView) findViewById(R.id.Carto_centerToMyLocationIcon);
        centerIcon.setOnClickListener(new View.OnClickListener() {

            // Turning the mode on recentres at once instead of waiting for the next GPS event.
            // lastGeoloc is created in onCreate, so it is not null here. Without a valid fix, the
            // fixed fallback point is used, which is the same point CartoFragment uses when no
            // centre is stored.
            public void onClick(View view) {
                // Basculer le mode de centrage
                centerToMyLocMode = !centerToMyLocMode;

                // Cacher l'icone si le centrage est actif
                centerIcon.setVisibility(centerToMyLocMode ? View.GONE : View.VISIBLE);

                // Suivant le mode de centrage, recentrer la carte ou pas
                if(centerToMyLocMode) {

                    // Recuperer la geoloc si GPS valide, position par defaut sinon
                    GeoPoint myLocPoint = lastGeoloc.isGpsOk()?
                            new GeoPoint(
                                    lastGeoloc.getLatitude(),
                                    lastGeoloc.getLongitude()):
                            new GeoPoint(44.999061137538625, 5.003103588560322);

                    cartoFrag.animateTo2(myLocPoint);
                }
            }
        });
    }

    // Couper le centrage automatique et afficher l'icone
    private void showCenterIcon() {
        centerToMyLocMode = false;
        centerIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void releaseResources() {
    }

    /**
     * TouchMapView calls this for every dispatched touch event, moves included, so any touch on
     * the map ends follow mode.
     */
    @Override
    public void onMapTouched() {
        // L'utilisateur a touché à la carte, on arrete le centrage sur sa position
        // Couper le centrage automatique et afficher l'icone
        showCenterIcon();
    }

    /**
     * Each event must carry all of its keys with the types cast below. A missing Integer or
     * Boolean throws NullPointerException when it is unboxed.
     */
    @Override
    public void onEventReceived(Object sender, String eventName,
                                Map<String, Object> params) {

        // Recuperer la liste d'items AMA
        if(eventName.equalsIgnoreCase("CCARTO_AMA_ITEMS")) {

            // Recuperer la liste des items
            Map<Integer, AmaGroup> stations = (Map<Integer, AmaGroup>)
                    params
                    .get("CCARTO_AMA_ITEMS_PARAM_ITEMS_LIST");
            int nbItems = (Integer)
                    params
                    .get("EVT_CCARTO_AMA_ITEMS_PARAM_ITEMS_NB");

            // Affiche les items
            cartoFrag.showAmaItems(stations);

        // New GPS
        } else if(eventName.equalsIgnoreCase("CCARTO_VEHICLE_NEW_DATA")) {

            int numRadio = (Integer) params.get("CCARTO_VEHICLE_NEW_DATA_PARAM_NUM_RADIO");
            GeolocData geoloc = (GeolocData)
                    params
                            .get("CCARTO_VEHICLE_NEW_DATA_PARAM_GEOLOC");
            boolean isMe = (Boolean)
                    params
                            .get("CCARTO_VEHICLE_NEW_DATA_PARAM_ME");

            // Only this vehicle's own positions with a valid GPS fix can move the map. Data from
            // other radios is ignored here.
            if (isMe && geoloc.isGpsOk()) {

                // Et on modifie les vues SI et seulement Si :
                // - On a pas encore centré la carte
                // - On est en train de suivre le vehicule (icone de centrage)
                if(centerToMyLocMode || !cartoFrag.hasCentered()) {
                    cartoFrag.centerOnLocation(geoloc);
                    // lastGeoloc is updated only when the map actually moves. The centre icon
                    // therefore uses the last position the map followed, not the newest fix
                    // received.
                    lastGeoloc = geoloc;
                }
            }
        }
    }

    @Override
    public boolean onScroll(ScrollEvent event) {
        return true;
    }

    @Override
    public boolean onZoom(ZoomEvent event) {

        // Sous le niveau 9
        if(!(event.getZoomLevel() >= 9.0)) {
            // The negated test also sends a NaN zoom level to this branch.
            cartoFrag.onLowZoom();
        }

        // Griser les icones de zoom si besoin
        zoomInIcon.setColorFilter(cartoFrag.canZoomIn() ? noColor : greyColor);
        zoomOutIcon.setColorFilter(cartoFrag.canZoomOut() ? noColor
                : greyColor);

        // Couper le centrage une fois la carte prete
        if(cartoFrag.isMapReady()) showCenterIcon();

        // Afficher le niveau de zoom : le niveau 6 d'OSM est affiche comme zero
        int zoomLevel = (int) (Math.round(event.getZoomLevel()) - 6);
        // Math.round gives a long, which is shifted and then cast. For example, level 10.4 rounds
        // to 10 and is shown as 4, and level 5.4 is shown as -1.
        zoomLevelText.setText(Integer.toString(zoomLevel));

        return true;
    }

    /**
     * Order matters: setupViews creates centerIcon before its visibility is set, and lastGeoloc
     * exists before any click on the centre icon can read it. Follow mode defaults to on, both on
     * a fresh start and when the saved state lacks the key.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Récupérer les couleurs
        blueColor = getResources().getColor(R.color.material_blue);
        // -1 is 0xFFFFFFFF, opaque white. Passed to setColorFilter, it tints the zoom icons white.
        noColor = -1;
        greyColor = getResources().getColor(R.color.material_dark_grey);

        // Mettre en place les fragments de la vue et renseigner les variables d'instances
        setupViews(icicle);

        // Derniere geolocalisation vide par defaut
        lastGeoloc = new GeolocData();
        lastGeoloc.setNoFix(null);

        // Definir le mode de centrage sur la position
        if(icicle != null)
            centerToMyLocMode = icicle.getBoolean("centerToMyLocMode",
                    true);
        else
            centerToMyLocMode = true;

        // Afficher l'icone de centrage si le mode est inactif
        centerIcon.setVisibility(centerToMyLocMode ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Sauver le panneau
        savePanelMargins();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Orientation is read again on each resume, so the restore below and the next save in
        // onPause both use the keys for the current orientation.
        orientation = getResources().getConfiguration().orientation;

        // Restaurer la position du panneau
        restorePanelMargins();

        // Notifier l'initialisation la premiere fois seulement
        if(initPending) {
            initPending = false;
            notifyEvent("EVT_ACT_CARTO_INIT");
        }
    }

    /***********************************************************************************************
     *                                                                                             *
     *                                   Actualisation de la vue                                   *
     *                                                                                             *
     **********************************************************************************************/

    private void restorePanelMargins() {
        // Any orientation other than portrait uses the landscape keys. Missing keys give 0,0, the
        // default position.
        int mlf, mtf;

        // Relire la position du panneau suivant l'orientation
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            mlf = ConfigStore.getInt("carto_panel_geoloc_margin_left", 0);
            mtf = ConfigStore.getInt("carto_panel_geoloc_margin_top", 0);
        } else {
            mlf = ConfigStore.getInt("carto_panel_geoloc_margin_left_landscape", 0);
            mtf = ConfigStore.getInt("carto_panel_geoloc_margin_top_landscape", 0);
        }
        geolocPanel.setMargins(mlf, mtf);
    }

    /**
     * Takes the left and top of geolocPanel.getView() as the margins and stores them as strings under
     * the current orientation's keys; restorePanelMargins reads them back with getInt. A panel at
     * 0,0 is not written, so the previously stored position is kept.
     */
    private void savePanelMargins() {
        int mlf, mtf;

        // Recuperer les marges
        mlf = geolocPanel.getView().getLeft();
        mtf = geolocPanel.getView().getTop();

        // Ne pas sauver le panneau s'il est a la valeur par defaut
        if(mlf == 0 && mtf == 0) return;

        // Stocker la position du panneau suivant l'orientation
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            ConfigStore.setValueSilently("carto_panel_geoloc_margin_left",
                    "" + mlf);
            ConfigStore.setValueSilently("carto_panel_geoloc_margin_top", "" + mtf);
        } else {
            ConfigStore.setValueSilently(
                    "carto_panel_geoloc_margin_left_landscape",
                    "" + mlf);
            ConfigStore.setValueSilently(
                    "carto_panel_geoloc_margin_top_landscape", "" + mtf);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Read back in onCreate, with true as the default.
        bundle.putBoolean("centerToMyLocMode", centerToMyLocMode);

        // Essayer de sauver le fragment de la carte
        try {
            // If this throws IllegalStateException, the fragment entry is left out and the rest of
            // the state is still saved.
            getSupportFragmentManager().putFragment(bundle, "fragCarto", cartoFrag);
        } catch(IllegalStateException e) {
        }

    }
}
