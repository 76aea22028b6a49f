/*
 * Shows and edits the radio settings for one configuration tag, identified by the "tag_id" extra
 * that VAct_Configuration_Radio sets. setupContent wraps that id in a SimpleTag, binds views,
 * fills the module spinner and applies the "items" visibility filter. onResume fills the read-only
 * terminal, infrastructure and RS232 labels from tag-scoped ConfigStore values, and onPause saves
 * the reboot checkbox. Most reads and writes pass tabInfo, so each tab works on its own values.
 */
package configurations;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.cache2.Config;

import app.callback.Keyed;

import app.config3.ConfigStore;

import app.tags.SimpleTag;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import java.util.ArrayList;
import java.util.Map;

public class VAct_Configuration_Radio_tab extends EventFragmentActivity {
	protected static final String[] preferenceKeys = {
			"PARAM_CONFIG_RADIO_MODULE_BT",
			"tetra_reboot_mobile",
	};

	// Keyed identifying which radio config tag (Integer.MIN_VALUE = principale)
	Keyed tabInfo;

	LinearLayout moduleBtLayout;

	Spinner moduleSpinner;
	TextView terminalLabel, infraLabel, rs232AccessLabel;
	CheckBox rebootMobileCheck;

	private void applyVisibility(ArrayList<String> selectedItems) {
		if (selectedItems == null) return;
		moduleBtLayout.setVisibility(VAct_Configuration.visibilityFor(selectedItems, "PARAM_CONFIG_RADIO_MODULE_BT"));
		rebootMobileCheck.setVisibility(VAct_Configuration.visibilityFor(selectedItems, "tetra_reboot_mobile"));
	}
	private void setupModuleSpinner() {
		// The stored RS232 access type for this tag is passed as the index argument; the spinner
		// key is the module key translated for this tag.
		int index = ConfigStore.getStoredInt("radio_rs232_access_type", 0, tabInfo);
		SpinnerHelper.populateSpinner(this, moduleSpinner, Config.translate("PARAM_CONFIG_RADIO_MODULE_BT", tabInfo), index, new SpinnerHelper.SelectionValidator() {
			@Override
			public boolean accept(String value) {
				String address = value;
				// Each accepted choice is also written raw under this tag's translated
				// TETRA_MODULE_BT key; returning true accepts every value.
				Config.setRawValue(Config.translate("TETRA_MODULE_BT", tabInfo), address);
				return true;
			}
		});
	}

	@Override
    protected void setupContent() {
        // Falls back to Integer.MIN_VALUE when the extra is absent, the same key the parent screen
        // titles "principal".
        tabInfo = new SimpleTag(getIntent().getIntExtra("tag_id", Integer.MIN_VALUE));
        setContentView(R.layout.activite_configuration_radio_tab);
        moduleSpinner = (Spinner) findViewById(R.id.Config_accessoire_comboModuleRadio);
        terminalLabel = (TextView) findViewById(R.id.Config_athena_lblTypePoste);
        infraLabel = (TextView) findViewById(R.id.Config_athena_lblTypeInfra);
        rs232AccessLabel = (TextView) findViewById(R.id.Config_radio_lblTypeAccessRS232);
        rebootMobileCheck = (CheckBox) findViewById(R.id.Config_athena_checkRebootMobile);
        moduleBtLayout = (LinearLayout) findViewById(R.id.Config_accessoire_layoutModuleBT);
        setupModuleSpinner();
        applyVisibility(getIntent().getStringArrayListExtra("items"));
    }

	@Override
	protected String getStateId() {
		return null;
	}

	@Override
	public void onEventReceived(Object eventId, String eventName, Map<String, Object> parentList) {

	}

	@Override
	protected void onPause() {
		// Stored inverted: a checked box saves "false". onResume negates with default true, so an
		// unset key shows the box unchecked.
		ConfigStore.setBooleanValue("tetra_reboot_mobile", Boolean.toString(!rebootMobileCheck.isChecked()), true,tabInfo);
		super.onPause();
	}

	@Override
	protected void onResume() {
		String terminalType = ConfigStore.getStoredString("terminal_radio", "", tabInfo).toUpperCase();
		// Only the principal tag falls back to the untagged terminal_tetra key, and then to the
		// resource default.
		if (terminalType.equals("") && tabInfo.getKey()==Integer.MIN_VALUE) {
			terminalType = ConfigStore.getStoredString("terminal_tetra", getResources().getString(R.string.type_terminal_defaut)).toUpperCase();
		}
		terminalLabel.setText(terminalType);
		String infraType = ConfigStore.getStoredString("type_infra", "tetra",tabInfo);
		String typeinfratetra = "";
		// For a tetra infrastructure the label appends the stored tetra sub-type, or the resource
		// default when none is stored, after a space.
		if (infraType.equals("tetra")) {
			typeinfratetra = ConfigStore.getStoredString("infra_tetra", "",tabInfo);
			if(!typeinfratetra.equals("")) {
				infraType+=" "+typeinfratetra;
			} else {
				infraType+=" "+getResources().getString(R.string.type_infra_defaut);
			}
		}
		infraLabel.setText(infraType);
		rebootMobileCheck.setChecked(!ConfigStore.getBoolean("tetra_reboot_mobile", true,tabInfo));
		// Only types 0 and 1 have a label string; any other stored value shows "NC".
		String accessRS232 = "NC";
		int rs232Type = ConfigStore.getStoredInt("radio_rs232_access_type",0,tabInfo);
		if (rs232Type == 0) {
			accessRS232 = getString(R.string.type_acces_rs232_bt);
		} else if (rs232Type == 1) {
			accessRS232 = getString(R.string.type_acces_rs232_usb);
		}
		rs232AccessLabel.setText(accessRS232);
		super.onResume();
	}


	@Override
	public void releaseResources() {

	}
}
