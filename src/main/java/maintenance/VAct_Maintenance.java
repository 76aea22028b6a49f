/*
 * Builds the tabbed maintenance screen, one tab per maintenance activity, and shows a hint for the
 * selected tab. addTabs calls addTab for each candidate. addTab skips a tab if its stored access
 * flag is off, or, for channel-filtered tabs, if the channel is missing, and records the tab's tag
 * and hint in tabInfos. onTabChanged then finds the hint by tag, and onCreate keeps the screen on
 * while this activity is shown.
 */
package maintenance;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TextView;

import app.config.AppConfig;
import app.config3.ConfigStore;

import fr.evvolia.king.R;

import java.util.Map;
import java.util.TreeMap;

public class VAct_Maintenance extends TabActivity implements TabHost.OnTabChangeListener {

    /**
     * Pairs a tab's tag with its hint string resource.
     */
    private class TabInfo {
        String tabId;
        int hintResource;

        public TabInfo(String i_tabId, int i_hintResource) {
            tabId = i_tabId;
            hintResource = i_hintResource;
        }
    }

    private TextView hintText;
    /**
     * Keyed by channel id, not by tab tag, so a lookup by tag has to scan the values.
     */
    private final Map<String, TabInfo> tabInfos = new TreeMap<String, TabInfo>();




    /**
     * i_id is the channel and map key, i_access the name of the stored flag and i_nouvelAct the
     * tab tag; a missing access flag counts as true.
     */
    private void addTab(String i_id, String i_access, Class<?> i_class, String i_nouvelAct, String i_label,
            int i_pictureId, boolean i_channelFilter, int i_hint) {
        TabHost tabHost = getTabHost();
        Resources res = getResources();
        if(!ConfigStore.getStoredBoolean(i_access, true)) return;
        // Only channel-filtered tabs need their channel: the Images tab requires calculphoto in
        // AppConfig, while traces is offered whenever its flag allows.
        if(i_channelFilter && !AppConfig.hasChannel(i_id)) return;

        Intent i_traceIntent = new Intent(this, i_class);
        tabHost.addTab(tabHost.newTabSpec(i_nouvelAct).setIndicator(i_label, res.getDrawable(i_pictureId))
           .setContent(i_traceIntent));
        // Recorded only for tabs that were actually added, so skipped tabs have no hint entry.
        tabInfos.put(i_id, new TabInfo(i_nouvelAct, i_hint));

    }

    private void addTabs() {
        TabHost tabHost = getTabHost();

        addTab("traces", "acces_maintenance_traces", VAct_Traces.class, "traces",
            getString(R.string.maintenance_title_traces), R.drawable.ic_tab_traces, false, R.string.maint_hint_traces);
        addTab("BDD", "acces_maintenance_bdd", VAct_Bdd.class, "BDD",
            getString(R.string.maintenance_title_bdd), R.drawable.ic_tab_bdd, false, R.string.maint_hint_bdd);
        addTab("ip", "acces_maintenance_connexion", VAct_MaintenanceConnexion.class, "ip",
            getString(R.string.maintenance_title_connexion), R.drawable.ic_tab_connexion, false, R.string.maint_hint_ip);
        addTab("GPS", "acces_maintenance_gps", VAct_MaintenanceGPS.class, "GPS",
            getString(R.string.maintenance_title_gps), R.drawable.ic_tab_gps, false, R.string.maint_hint_gps);
        addTab("Pk", "acces_maintenance_pk", VAct_MaintenancePk.class, "Pk",
            getString(R.string.maintenance_title_pk), R.drawable.ic_tab_pk, false, R.string.maint_hint_pk);
        addTab("calculphoto", "acces_maintenance_images", VAct_Maintenance_Images.class, "Images",
            getString(R.string.maintenance_title_images), R.drawable.ic_tab_images, true, R.string.maint_hint_images);
        addTab("calculobd", "acces_maintenance_obd", VAct_Obd.class, "Obd", getString(R.string.maintenance_title_obd),
            R.drawable.ic_tab_obd, true, R.string.maint_hint_obd);
        addTab("gestiongeoloc", "acces_maintenance_geoloc", VAct_Maintenance_SuiviGeoloc.class, "Geoloc",
            getString(R.string.maintenance_title_geoloc), R.drawable.ic_tab_geoloc, true, R.string.maint_hint_geoloc);
        addTab("calculcarto", "acces_maintenance_carto", VAct_MaintenanceCarto.class, "Carto",
            getString(R.string.maintenance_title_carto), R.drawable.ic_tab_carto, true, R.string.maint_hint_carto);
        addTab("gestion_io", "acces_maintenance_io", VAct_MaintenanceIO.class, "I/O",
            getString(R.string.maintenance_title_io), R.drawable.ic_tab_io, true, R.string.maint_hint_io);
        addTab("gestionradiosecondaire", "acces_radio_secondaire", VAct_MaintenanceRadioSecondaire.class, "secrad",
                getString(R.string.maintenance_title_secondradio), R.drawable.ic_tab_radio, true, R.string.maint_hint_second_radio);
        addTab("gestionmobilite", "acces_mobilite", VAct_MaintenanceMobilite.class, "mobilite",
            getString(R.string.maintenance_title_mobilite), R.drawable.ic_tab_mobilite, true, R.string.maint_hint_mobilite);


        // The listener is attached after the first tab is selected, so onTabChanged is called by
        // hand to show the initial hint.
        tabHost.setCurrentTab(0);
        tabHost.setOnTabChangedListener(this);
        onTabChanged(tabHost.getCurrentTabTag());
    }

    public void onClickBtnReturn(View v) {

        onBackPressed();
    }

    @Override
    public void onCreate(Bundle i_savedInstanceState) {
        super.onCreate(i_savedInstanceState);
        setContentView(R.layout.activite_maintenance);
        hintText = (TextView) findViewById(R.id.Maint_hint);

        addTabs();

        // Keeps the display awake while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onTabChanged(String i_tabId) {
        // Scans the values because the map is keyed by id; the tag Images finds the entry stored
        // under calculphoto. An unknown tag leaves the previous hint in place.
        for (TabInfo info : tabInfos.values()) {
            if (info.tabId.equals(i_tabId)) {
                hintText.setText(info.hintResource);
                break;
            }
        }
    }

}
