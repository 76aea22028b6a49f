/*
 * Shows the technician settings screen through data binding, with a TechnicienSettings object as
 * the view model. Every getter reads its key from ConfigStore each time it is evaluated, and every
 * setter writes the boolean back as the string "true" or "false", so the view model keeps no copy
 * of any value. The *Index getters turn the "items" list from the launching Intent into a
 * visibility value through VAct_Configuration.visibilityFor, which lets the caller choose which
 * rows appear.
 */
package configurations;

import android.view.View;

import app.technician.binding.ConfigOptionsBindingBase;

import app.config.AppConfig;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import app.config3.ConfigStore;

import java.util.ArrayList;
import java.util.Map;

public class VAct_Configuration_Technicien extends EventFragmentActivity {
    /**
     * Keys of the rows this screen can show; they are the same strings used as ConfigStore keys.
     * The "acces_maintenance_*" sub-options, "acces_mobilite" and "acces_radio_secondaire", which
     * the view model also reads and writes, are not in this array.
     */
    protected static final String[] settingKeys = new String[]{
    	"skip_mdp_technique", "reset_bt", "apks_technicien", "bip_chgt_sens", "bip_chgt_voie",
    	"log_kml", "log_satellites", "can_desactive_gps", "can_stop_system", "can_stop_without_pwd",
    	"full_log", "stay_on_top", "acces_maintenance", "torlania_search_position", "widget_wakelock",
        "start_on_boot"
    };
    
    /**
     * Row keys that the launching screen wants visible; the inner TechnicienSettings reads them
     * through the outer instance.
     */
    private ArrayList<String> items;
    private ConfigOptionsBindingBase binding;

    @Override
    protected void setupContent() {
        // Inflates the layout and returns its generated binding, cast to the base binding type
        // that exposes setViewModel.
        binding = (ConfigOptionsBindingBase) android.databinding.DataBindingUtil.setContentView(this, R.layout.activite_configuration_technicien);
        TechnicienSettings data = new TechnicienSettings();
        // TechnicienSettings is an inner class, so it reads items from this activity when a getter
        // is evaluated, not when the object is constructed.
        binding.setViewModel(data);
        // The *Index getters read this list each time the binding evaluates them. A missing
        // "items" extra leaves it null, and null is passed to VAct_Configuration.visibilityFor
        // as is.
        items = getIntent().getStringArrayListExtra("items");
    }

    @Override
    public void onEventReceived(Object sender, String eventId, Map<String, Object> payload) {
    }

    @Override
    public void releaseResources() {
    }

    @Override
    protected String getStateId() {
        // No state identifier is supplied for this screen.
        return null;
    }

    // Observable settings bound to the technician configuration layout
    public class TechnicienSettings extends android.databinding.BaseObservable {

		/**
		 * Each getter goes straight to ConfigStore with its own default, so an unset key reads as
		 * that default. Defaults differ by key: true for the maintenance sub-options, for example,
		 * and false for skip_mdp_technique.
		 */
		public boolean getAccesMaintenanceObd() { return ConfigStore.getBoolean("acces_maintenance_obd", true); }
        public boolean getAccesMaintenancePk() { return ConfigStore.getBoolean("acces_maintenance_pk", true); }
        public boolean getAccesMaintenanceTraces() { return ConfigStore.getBoolean("acces_maintenance_traces", true); }
        /**
         * Visibility of the acces_maintenance row as chosen by items; getMaintenanceVisibility
         * also relies on it.
         */
        public int getAccesMaintenanceIndex() { return VAct_Configuration.visibilityFor(items, "acces_maintenance"); }
        public boolean getAccesMobilite() { return ConfigStore.getBoolean("acces_mobilite", true); }
        public boolean getAccesRadioSecondaire() { return ConfigStore.getBoolean("acces_radio_secondaire", true); }
        public boolean getResetBt() { return ConfigStore.getBoolean("reset_bt", true); }
        public int getResetBtIndex() { return VAct_Configuration.visibilityFor(items, "reset_bt"); }
        public boolean getTorlaniaSearchPosition() { return ConfigStore.getBoolean("torlania_search_position", false); }
        public int getTorlaniaSearchPositionIndex() { return VAct_Configuration.visibilityFor(items, "torlania_search_position"); }
        public boolean getSkipMdpTechnique() { return ConfigStore.getBoolean("skip_mdp_technique", false); }
        public int getSkipMdpTechniqueIndex() { return VAct_Configuration.visibilityFor(items, "skip_mdp_technique"); }
        public boolean getStartOnBoot() { return ConfigStore.getBoolean("start_on_boot", false); }
        public int getStartOnBootIndex() { return VAct_Configuration.visibilityFor(items, "start_on_boot"); }
        public boolean getStayOnTop() { return ConfigStore.getBoolean("stay_on_top", true); }
        public int getStayOnTopIndex() { return VAct_Configuration.visibilityFor(items, "stay_on_top"); }
        public boolean getCanStopSystem() { return ConfigStore.getBoolean("can_stop_system", false); }
        public int getCanStopSystemIndex() { return VAct_Configuration.visibilityFor(items, "can_stop_system"); }
        public boolean getCanStopWithoutPwd() { return ConfigStore.getBoolean("can_stop_without_pwd", false); }
        public int getCanStopWithoutPwdIndex() { return VAct_Configuration.visibilityFor(items, "can_stop_without_pwd"); }
        public boolean getWidgetWakelock() { return ConfigStore.getBoolean("widget_wakelock", true); }
        public int getWidgetWakelockIndex() { return VAct_Configuration.visibilityFor(items, "widget_wakelock"); }
        /**
         * Setters store the boolean in its string form through setBooleanValue, with true as the
         * third argument. Apart from setAccesMaintenance they notify no binding change, so bound
         * views keep their old state until the binding re-reads the getters.
         */
        public void setApksTechnicien(boolean value) { ConfigStore.setBooleanValue("apks_technicien", Boolean.toString(value), true); }
        public void setBipChgtSens(boolean value) { ConfigStore.setBooleanValue("bip_chgt_sens", Boolean.toString(value), true); }
        public void setBipChgtVoie(boolean value) { ConfigStore.setBooleanValue("bip_chgt_voie", Boolean.toString(value), true); }
        public void setCanDesactiveGps(boolean value) { ConfigStore.setBooleanValue("can_desactive_gps", Boolean.toString(value), true); }
        public void setFullLog(boolean value) { ConfigStore.setBooleanValue("full_log", Boolean.toString(value), true); }
        public void setLogKml(boolean value) { ConfigStore.setBooleanValue("log_kml", Boolean.toString(value), true); }
        public void setLogSatellites(boolean value) { ConfigStore.setBooleanValue("log_satellites", Boolean.toString(value), true); }
		/**
		 * When acces_maintenance is on, this returns the items-driven visibility of that row; when
		 * it is off, it returns GONE whatever items says. For example, if items lists
		 * "acces_maintenance" and the stored value is "false", the result is still GONE.
		 */
		public int getMaintenanceVisibility() { return getAccesMaintenance() ? getAccesMaintenanceIndex() : View.GONE; }
        /**
         * Constant GONE for any view bound to it, independent of every setting.
         */
        public int getHiddenVisibility() { return View.GONE; }
		public void setAccesMaintenance(boolean value) {
			ConfigStore.setBooleanValue("acces_maintenance", Boolean.toString(value), true);
			// This is the only setter that notifies the binding, using field id 2, so bound
			// expressions registered under that id re-evaluate after the store changes.
			notifyPropertyChanged(2);
		}

        public boolean getApksTechnicien() { return ConfigStore.getBoolean("apks_technicien", false); }
		public void setAccesMaintenanceBdd(boolean value) { ConfigStore.setBooleanValue("acces_maintenance_bdd", Boolean.toString(value), true); }
		public int getApksTechnicienIndex() { return VAct_Configuration.visibilityFor(items, "apks_technicien"); }
		public void setAccesMaintenanceCarto(boolean value) { ConfigStore.setBooleanValue("acces_maintenance_carto", Boolean.toString(value), true); }

        public boolean getBipChgtSens() { return ConfigStore.getBoolean("bip_chgt_sens", false); }
		public void setAccesMaintenanceConnexion(boolean value) { ConfigStore.setBooleanValue("acces_maintenance_connexion", Boolean.toString(value), true); }
		public int getBipChgtSensIndex() { return VAct_Configuration.visibilityFor(items, "bip_chgt_sens"); }
		public void setAccesMaintenanceGeoloc(boolean value) { ConfigStore.setBooleanValue("acces_maintenance_geoloc", Boolean.toString(value), true); }

        public boolean getBipChgtVoie() { return ConfigStore.getBoolean("bip_chgt_voie", false); }
		public void setAccesMaintenanceGps(boolean value) { ConfigStore.setBooleanValue("acces_maintenance_gps", Boolean.toString(value), true); }
		public int getBipChgtVoieIndex() { return VAct_Configuration.visibilityFor(items, "bip_chgt_voie"); }
		public void setAccesMaintenanceIo(boolean value) { ConfigStore.setBooleanValue("acces_maintenance_io", Boolean.toString(value), true); }

        /**
         * Unlike the neighbouring log and beep options, this key defaults to true when unset.
         */
        public boolean getCanDesactiveGps() { return ConfigStore.getBoolean("can_desactive_gps", true); }
		public void setAccesMaintenanceImages(boolean value) { ConfigStore.setBooleanValue("acces_maintenance_images", Boolean.toString(value), true); }

        public boolean getFullLog() { return ConfigStore.getBoolean("full_log", false); }
		public void setAccesMaintenanceObd(boolean value) { ConfigStore.setBooleanValue("acces_maintenance_obd", Boolean.toString(value), true); }
        public int getFullLogIndex() { return VAct_Configuration.visibilityFor(items, "full_log"); }

        public boolean getLogKml() { return ConfigStore.getBoolean("log_kml", false); }
        public int getLogKmlIndex() { return VAct_Configuration.visibilityFor(items, "log_kml"); }
        public boolean getLogSatellites() { return ConfigStore.getBoolean("log_satellites", false); }
		public void setAccesMaintenancePk(boolean value) { ConfigStore.setBooleanValue("acces_maintenance_pk", Boolean.toString(value), true); }
		public int getLogSatellitesIndex() { return VAct_Configuration.visibilityFor(items, "log_satellites"); }
		public void setAccesMaintenanceTraces(boolean value) { ConfigStore.setBooleanValue("acces_maintenance_traces", Boolean.toString(value), true); }

		public void setAccesMobilite(boolean value) { ConfigStore.setBooleanValue("acces_mobilite", Boolean.toString(value), true); }

		public void setAccesRadioSecondaire(boolean value) { ConfigStore.setBooleanValue("acces_radio_secondaire", Boolean.toString(value), true); }

		public void setResetBt(boolean value) { ConfigStore.setBooleanValue("reset_bt", Boolean.toString(value), true); }

		public void setTorlaniaSearchPosition(boolean value) { ConfigStore.setBooleanValue("torlania_search_position", Boolean.toString(value), true); }

		/**
		 * Read both by its own binding and by getMaintenanceVisibility, so a stored "false" here
		 * also hides whatever uses that visibility.
		 */
		public boolean getAccesMaintenance() { return ConfigStore.getBoolean("acces_maintenance", true); }
		public void setSkipMdpTechnique(boolean value) { ConfigStore.setBooleanValue("skip_mdp_technique", Boolean.toString(value), true); }

		public boolean getAccesMaintenanceBdd() { return ConfigStore.getBoolean("acces_maintenance_bdd", true); }
		public void setStartOnBoot(boolean value) {
			ConfigStore.setBooleanValue("start_on_boot", Boolean.toString(value), true);
			// Besides storing the flag, the new value is passed to AppConfig.setStartOnBoot; the
			// store write happens first.
			AppConfig.setStartOnBoot(value);
		}

		public boolean getAccesMaintenanceCarto() { return ConfigStore.getBoolean("acces_maintenance_carto", true); }
		public void setStayOnTop(boolean value) { ConfigStore.setBooleanValue("stay_on_top", Boolean.toString(value), true); }

		public boolean getAccesMaintenanceConnexion() { return ConfigStore.getBoolean("acces_maintenance_connexion", true); }
		public void setCanStopSystem(boolean value) { ConfigStore.setBooleanValue("can_stop_system", Boolean.toString(value), true); }

		public boolean getAccesMaintenanceGeoloc() { return ConfigStore.getBoolean("acces_maintenance_geoloc", true); }
		public void setCanStopWithoutPwd(boolean value) { ConfigStore.setBooleanValue("can_stop_without_pwd", Boolean.toString(value), true); }

		public boolean getAccesMaintenanceGps() { return ConfigStore.getBoolean("acces_maintenance_gps", true); }
		public void setWidgetWakelock(boolean value) { ConfigStore.setBooleanValue("widget_wakelock", Boolean.toString(value), true); }

		public boolean getAccesMaintenanceIo() { return ConfigStore.getBoolean("acces_maintenance_io", true); }

		public boolean getAccesMaintenanceImages() { return ConfigStore.getBoolean("acces_maintenance_images", true); }
	}
}
