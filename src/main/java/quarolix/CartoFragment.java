/*
 * Shows a map that the fragment builds in code, restores its center and zoom, tracks the device
 * position, and places clickable markers for groups of points. onCreateView creates the
 * touch-aware map view. onActivityCreated then configures tiles, the location overlay and the
 * listener, and centers the map from the saved bundle or stored settings. onPause writes the
 * center and zoom back to settings. The hosting activity drives the map through CartoListener
 * callbacks and calls such as centerOnLocation and showAmaItems, whose markers are built in an
 * AsyncTask behind a progress dialog.
 */
package quarolix;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.cache2.Config;
import app.config3.ConfigStore;
import app.torlania.DocumentationDownloadTask;
import app.text.CommonUtils;
import app.tracker.GeolocData;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapListener;
import carto.CartoCalculator;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Classe de gestion de la carte
 */
public class CartoFragment extends EventFragment {

    // Le fond de carte
    private MapView mapView;

    /**
     * Becomes true after the first centering, whether from a GPS fix or from a restored bundle;
     * centerOnLocation reads it to jump the first time and animate afterwards.
     */
    private boolean hasCentered;

    /**
     * Set only at the end of onActivityCreated, after the initial center and zoom are applied; the
     * host checks it before treating a zoom as a user action.
     */
    private boolean mapReady;

    /**
     * Receives the map's scroll and zoom events, and a call on every touch through TouchMapView;
     * it stays null until setCartoListener is called.
     */
    private CartoListener listener;

    public void showAmaItems(Map<Integer, AmaGroup> amaItems) {

        // Demarrer la tache
        MarkerLoadTask task = new MarkerLoadTask(getContext());
        // The groups are copied into an array in the value order of the map and handed to the task
        // as varargs.
        task.execute(amaItems.values().toArray(new AmaGroup[]{}));
    }

    private int selectedIndex = -1;

    public void setCartoListener(CartoListener listener) {
        // The listener may arrive before onCreateView; it is kept here and applied to the map
        // again in onActivityCreated, so either order works.
        this.listener = listener;

        // Affecter si la vue existe
        if(mapView != null) mapView.setMapListener(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The map view is created in code rather than inflated, which is why getLayoutId names no
        // layout.
        mapView = new TouchMapView(inflater.getContext());
        return mapView;
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The map is released and the field cleared, so the methods that check mapView for null do
        // nothing after detachment.
        mapView.onDetach();
        mapView = null;
    }

    @Override
    protected void setupContent() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // Sauver la position de la carte
        Config.setRawValue("latE6", "" + mapView.getMapCenter().getLatitude());
        // The center is saved as decimal-degree strings, for example 45.1 and 5.7 become "45.1"
        // and "5.7". onActivityCreated reads them back with parseDoubleOrDefault when no bundle is
        // given.
        Config.setRawValue("longE6", "" + mapView.getMapCenter().getLongitude());

        mapView.onPause();
        // Zoom is stored as the string form of a double, such as "12.0", which onActivityCreated
        // parses with Double.parseDouble.
        ConfigStore.setValueSilently("carto_last_zoom_level", "" + mapView.getZoomLevelDouble());
    }

    @Override
    protected String getStateId() {
        return null;
    }

    @Override
    public void releaseResources() {
        // Nothing to do ...
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // These keys are the ones onActivityCreated reads back when it receives a non-null bundle.
        double lat = mapView.getMapCenter().getLatitude();
        double longt = mapView.getMapCenter().getLongitude();
        double zoom = mapView.getZoomLevelDouble();

        bundle.putDouble("latE6", lat);
        bundle.putDouble("longE6", longt);
        bundle.putDouble("zoomLevel", zoom);

        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onEventReceived(Object sender, String eventName, Map<String, Object> params) {
        //Nothing to do
    }

    public void animateTo2(GeoPoint myLocPoint) {
        if(mapView != null) {
            mapView.getController().animateTo(myLocPoint);
        }
    }

    public boolean canZoomIn() {
        // Without a map, both zoom checks report true, so the host shows the zoom buttons as
        // enabled.
        return mapView != null ? mapView.canZoomIn(): true;
    }

    public boolean canZoomOut() {
        return mapView != null ? mapView.canZoomOut(): true;
    }

    public boolean isMapReady() {
        return mapReady;
    }

    public boolean hasCentered() {
        return hasCentered;
    }

    public void centerOnLocation(GeolocData loc) {
        GeoPoint locO = new GeoPoint(loc.getLatitude(), loc.getLongitude());
        if(mapView != null) {

            IMapController controller = mapView.getController();
            // The first call sets the center directly, and later calls pan to the new position
            // with an animation.
            if(hasCentered)
                controller.animateTo(locO);
            else
                controller.setCenter(locO);
        }

        // Set even when no map exists, so a fix that arrives before the view is ready still counts
        // as the first centering.
        hasCentered = true;
    }

    // Bouton zoom+ cliqué
    public void zoomIn2() {
        if(mapView != null) mapView.getController().zoomIn();
    }

    // Bouton zoom- cliqué
    public void zoomOut2() {
        if(mapView != null) mapView.getController().zoomOut();
    }

    public void onLowZoom() {
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // Preparer l'overlay et le mettre
        addMyLocationOverlay();

        // Autres parametres de la carte
        mapView.setTilesScaledToDpi(true);
        mapView.setUseDataConnection(true);
        // Zoom comes from the activity's own icons and from pinch gestures, not from the map's
        // built-in buttons.
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);
        // Same color as the tile loading fill set in configureTiles.
        mapView.setBackgroundColor(Color.parseColor("#FCFBE7"));

        // Listener pour l'evolution de la carte après
        mapView.setMapListener(listener);

        // Récupérer la longitude et la latitude
        double latitude, longitude;

        // Restauration depuis l'instance, sinon depuis la configuration
        if(bundle != null) {
            // Restoring from a bundle also marks the map as centered. The host then leaves the map
            // where it is on the first GPS fix unless follow mode is on.
            latitude = bundle.getDouble("latE6");
            longitude = bundle.getDouble("longE6");
            double zoom = bundle.getDouble("zoomLevel");

            mapView.getController().setCenter(new GeoPoint(latitude, longitude));
            mapView.getController().setZoom(zoom);
            hasCentered = true;
        } else {
            // If no value is saved, or the saved value fails to parse, fixed default coordinates
            // are used.
            latitude = CommonUtils.parseDoubleOrDefault(
                    Config.getRawValue("latE6"),
                    44.999061137538625);
            longitude = CommonUtils.parseDoubleOrDefault(
                    Config.getRawValue("longE6"),
                    5.003103588560322);

            // Récupérer le zoom
            double zoom = Double.parseDouble(ConfigStore.getString("carto_last_zoom_level",
                    "10"));

            // Lancer la carte
            mapView.getController().setCenter(new GeoPoint(latitude, longitude));
            // On first run no zoom is stored, and the default string "10" gives zoom level 10.
            mapView.getController().setZoom(zoom);
        }

        // Only from here does isMapReady report true, and the host then lets zoom events end
        // follow mode.
        mapReady = true;
    }

    private void addMyLocationOverlay() {
        // Tiles are configured and the location overlay is added before the rest of the map
        // settings in onActivityCreated.
        configureTiles();

        prepareOverlays();

        // Ajouter l'icone de position (sans UI)
        MyLocationNewOverlay myLoc = new MyLocationNewOverlay(
                new GpsMyLocationProvider(getContext()),
                mapView);
        // Turns on position updates for the overlay. Following the position is not enabled on it,
        // because centering goes through centerOnLocation.
        myLoc.enableMyLocation();
        mapView.getOverlays().add(myLoc);
    }

    private void prepareOverlays() {
    }

    private void openWaze(double lat, double lng) {
        Intent intent;
        try
        {
            String formatURL = "https://www.waze.com/ul?ll=%f,%f&navigate=yes&zoom=17";
            // Locale.ENGLISH keeps a dot as the decimal separator, and %f gives six decimals, so
            // 45.5 and 5.25 become 45.500000,5.250000 in the link.
            String uri = String.format(Locale.ENGLISH, formatURL, lat, lng);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

            startActivity(intent);
        }
        catch ( ActivityNotFoundException ex  )
        {
            // If no app can open the navigation link, the store page for the navigation app is
            // opened instead.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
            startActivity(intent);
        }
    }

    // Fenetre d'info d'un item AMA
    private class AmaInfoWindow extends MarkerInfoWindow {

        public AmaInfoWindow(MapView mapView, Context context, Drawable icon, String title,
                String docUri) {
            // The window uses its own layout, and the four views are looked up in mView, which the
            // base class inflates from that layout.
            super(R.layout.activite_carto_icone_info, mapView);

            // Settings de la fenêtre d'info
            this.iconView = (ImageView) mView.findViewById(R.id.carto_infoama_icone);
            this.titleView = (TextView) mView.findViewById(R.id.carto_infoama_title);
            this.docButton = (ImageView) mView.findViewById(R.id.carto_infoama_doc);
            this.navigButton = (ImageView) mView.findViewById(R.id.carto_infoama_navig);

            // Afficher l'icone
            this.iconView.setImageDrawable(icon);

            // et le titre
            this.titleView.setText(title);

            // Stocker l'uri du lien
            this.description = docUri;

            // Cacher si besoin
            if(description == null || description.equals("")) {
                // A null or empty link hides the document button with GONE, so it takes no space
                // in the window.
                docButton.setVisibility(View.GONE);
            } else {

                // Afficher le document si besoin
                docButton.setVisibility(View.VISIBLE);

                // Listener du document
                this.docListener = new DocClickListener(context, description);
                // Each click starts a DocumentationDownloadTask for the stored link.
                this.docButton.setOnClickListener(this.docListener);
            }
        }

        /**
         * Must be called after construction to give the navigation button a click handler; until
         * then, tapping it does nothing.
         */
        public void setNavigTarget(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.navigButton.setOnClickListener(new WazeClickListener(latitude, longitude));
        }

        /**
         * Nothing is refreshed on opening, so the icon, title and buttons keep what the
         * constructor and setNavigTarget put in them.
         */
        @Override
        public void onOpen(Object o) {
        }

        private DocClickListener docListener;
        private double latitude;
        private double longitude;
        private ImageView iconView;
        private TextView titleView;
        private ImageView docButton;
        private ImageView navigButton;
        private String description;
    }

    private class WazeClickListener implements View.OnClickListener {

        private final double lat;
        private final double lon;

        public WazeClickListener(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        @Override
        public void onClick(View view) {
            // Each listener holds its own copy of the coordinates, so every marker's button opens
            // navigation to its own point.
            openWaze(lat, lon);
        }
    }

    private class TouchMapView extends MapView {

        public TouchMapView(Context c) {
            super(c);
        }

        /**
         * The map handles the event first, and then the listener is told about every touch event,
         * whether down, move or up. The host uses this to stop following the device position.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {

            // Appeler la methode mere
            boolean result = super.dispatchTouchEvent(ev);

            // Prevenir le listener
            if (listener != null) listener.onMapTouched();

            // Renvoyer le resultat
            return result;
        }
    }

    private class DocClickListener implements View.OnClickListener {

        // Contexte d'excecution
        private final Context context;

        // Lien du document
        private final String docUrl;

        public DocClickListener(Context context, String description) {
            this.docUrl = description;
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            // A new task is created on each click, because an AsyncTask instance can run only
            // once.
            new DocumentationDownloadTask(context, null).execute(docUrl);
        }
    }

    private class MarkerLoadTask extends AsyncTask<AmaGroup, Integer, List<Marker>> {

        private ProgressDialog pd;
        private Context context;
        /**
         * Captures the fragment's map when the task is created, so markers are built for that view
         * even if the field changes later.
         */
        private final MapView map;

        public MarkerLoadTask(Context context) {
            this.context = context;
            this.map = mapView;
        }

        // En background
        @Override protected List<Marker> doInBackground(AmaGroup... amaItems) {

            // Liste des markers
            List<Marker> result = new ArrayList<>();

            // Pour chaque type
            for(AmaGroup item : amaItems) {

                // Ne pas afficher si pas de drawable
                if(item.getIcon() == null) continue;

                // Creer les markers
                for(AmaGroup.AmaDesc desc : item.getItems()) {

                    // Creation à partir de la carte
                    Marker marker = new Marker(map);
                    marker.setPosition(new GeoPoint(desc.getLatitude(), desc.getLongitude()));

                    // Anchoring at the bottom center puts the lower edge of the icon on the point.
                    marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);

                    // Icone et description
                    marker.setIcon(item.getIcon());
                    // The point's description serves as the marker title and, below, as the info
                    // window title. The point's title is passed as the window's document link.
                    marker.setTitle(desc.getDescription());

                    marker.setImage(item.getIcon());

                    // Creer l'infowindow et initialiser le bouton de navigation
                    AmaInfoWindow iw = new AmaInfoWindow(
                            map,
                            getContext(),
                            item.getIcon(),

                            // Titre
                            desc.getDescription(),

                            // Uri
                            desc.getTitle());

                    // Bouton de navigation inclu dans la fenêtre d'info
                    iw.setNavigTarget(desc.getLatitude(), desc.getLongitude());
                    // Each marker gets its own window, with the document and navigation buttons
                    // tied to its point.
                    marker.setInfoWindow(iw);
                    result.add(marker);
                }
            }

            // Groups with a null icon add no markers, so if no group has an icon the list is
            // empty.
            return result;
        }

        @Override protected void onPostExecute(List<Marker> result) {
            super.onPostExecute(result);
            // Markers are added only if the fragment still has its map; after onDetach the list is
            // dropped.
            if(mapView != null) {
                mapView.getOverlays().addAll(result);
                mapView.onResume();
            }
            // The dialog opened in onPreExecute is closed whether or not the markers were added.
            pd.dismiss();
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and cancelable, with an empty title, using the context the task was
            // created with.
            pd = ProgressDialog.show(
                    context,
                    "",
                    context.getString(R.string.carto_ama_loading),
                    true,
                    true);
        }
    }

    private void configureTiles() {

        // Configuration des tiles
        mapView.setTileSource(CartoCalculator.getTileSource());
        // The loading background and grid lines both use the map's background color, so tiles that
        // have not loaded yet show as a plain fill.
        mapView.getOverlayManager().getTilesOverlay().setLoadingBackgroundColor(
                Color.parseColor("#FCFBE7"));
        mapView.getOverlayManager().getTilesOverlay().setLoadingLineColor(
                Color.parseColor("#FCFBE7"));
    }

    /**
     * Extends MapListener so that one object receives scroll, zoom and touch notifications;
     * VAct_Carto implements it.
     */
    public interface CartoListener extends MapListener {

        // Appele a chaque toucher de la carte
        public void onMapTouched();
    }
}
