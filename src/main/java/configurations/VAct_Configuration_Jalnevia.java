/*
 * Lets the user edit jalnevia settings: minimum volume, saving the last group, klaxon pulse
 * timings and a preferred group. setupContent loads the layout and binds the views. It also
 * decides, from the stored "klaxon" flag and AppConfig.isAllowedName("mobilite"), whether the
 * klaxon and group sections are bound and shown, and applyVisibility then filters options by the
 * intent's "items" extra. onResume copies ConfigStore values into the views and onPause writes
 * them back. setupContent must run first, and the two enabled flags guard every use of the
 * optional views, which stay null when their section is disabled.
 */
package configurations;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.config.AppConfig;

import app.config3.ConfigStore;

import app.text.CommonUtils;

import directory.JalneviaBase;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import java.util.ArrayList;
import java.util.Map;

/**
 * Configuration screen for jalnevia settings. The klaxon and preferred-group sections exist only
 * when enabled in setupContent.
 */
public class VAct_Configuration_Jalnevia extends EventFragmentActivity {
	/**
	 * Preference keys handled by this screen; the same strings are passed to
	 * VAct_Configuration.visibilityFor in applyVisibility.
	 */
	protected static final String[] preferenceKeys = {
		"jalnevia_volume_min", //Config_jalnevia_editVolMin
		"PARAM_SAVE_DERNIER_JALNEVIA_GROUPE", //Config_jalnevia_checkSaveDerGroupe
		"groupe_preferentiel", //Config_mobilite_editGroupePref
		"klaxon",
	};



	/**
	 * Set once in setupContent; when false the klaxon views are never looked up and stay null, so
	 * onPause, onResume and applyVisibility all check it first.
	 */
	boolean klaxonEnabled;
	/**
	 * Set once in setupContent from AppConfig; when false groupeLayout and groupeEdit stay null
	 * and every later use is skipped.
	 */
	boolean groupeEnabled;

	/**
	 * Scale of the volume typed on screen, copied from JalneviaBase.maxVolume in setupContent;
	 * onPause and onResume divide by it, so it must be set before either runs.
	 */
	int maxVolume;

	CheckBox klaxonDefaultCheck,saveGroupeCheck;
	EditText volumeMinEdit,nbPulseEdit,groupeEdit,firstPulseEdit,nextPulseEdit,restDelayEdit;

	LinearLayout volumeMinLayout,klaxonLayout,groupeLayout;


	/**
	 * Applies the visibility of each option according to the selected items.
	 */
	private void applyVisibility(ArrayList<String> selectedItems) {
		// Without the items extra, each option keeps the visibility given by the layout and by
		// setupContent.
		if(selectedItems == null)return;
		volumeMinLayout.setVisibility(VAct_Configuration.visibilityFor(selectedItems, "jalnevia_volume_min"));
		saveGroupeCheck.setVisibility(VAct_Configuration.visibilityFor(selectedItems, "PARAM_SAVE_DERNIER_JALNEVIA_GROUPE"));
		if (klaxonEnabled) {
			klaxonLayout.setVisibility(VAct_Configuration.visibilityFor(selectedItems, "klaxon"));
		}
		if (groupeEnabled) {
			groupeLayout.setVisibility(VAct_Configuration.visibilityFor(selectedItems, "groupe_preferentiel"));
		}
	}

	@Override
	protected String getStateId() {return null;}

	@Override
	public void onEventReceived(Object eventId, String eventName, Map<String, Object> parentList) {}


	@Override
	protected void onPause() {
		int l_int = CommonUtils.parseIntOrDefault(volumeMinEdit.getText().toString(), 0);
		// Converts from the screen scale maxVolume to JalneviaBase.maxVolume. Both are equal as set
		// in setupContent, so typed 5 stores 5. Integer division would truncate if they differed.
		// Empty or non-numeric input stores 0.
		if(l_int == JalneviaBase.maxVolume)l_int=maxVolume;
		else l_int = JalneviaBase.maxVolume*l_int/maxVolume;
		ConfigStore.setBooleanValue("jalnevia_volume_min", l_int + "", true);
		ConfigStore.setBooleanValue("PARAM_SAVE_DERNIER_JALNEVIA_GROUPE", CommonUtils.booleanToFrenchWord(saveGroupeCheck.isChecked()), true);
		if (klaxonEnabled) {
			ConfigStore.setBooleanValue("PARAM_JALNEVIA_KLAXON_BY_DEFAULT", CommonUtils.booleanToFrenchWord(klaxonDefaultCheck.isChecked()), true);
			// Defaults of 3000, 1000, 3000 and 2 match those onResume reads, so an emptied or
			// non-numeric field is saved as the same value shown when nothing is stored.
			ConfigStore.setBooleanValue("PARAM_JALNEVIA_KLAXON_FIRST_PULSE_DELAY", CommonUtils.parseIntOrDefault(firstPulseEdit.getText().toString(),3000) + "", true);
			ConfigStore.setBooleanValue("PARAM_JALNEVIA_KLAXON_NEXT_PULSE_DELAY", CommonUtils.parseIntOrDefault(nextPulseEdit.getText().toString(),1000) + "", true);
			ConfigStore.setBooleanValue("PARAM_JALNEVIA_KLAXON_REST_DELAY", CommonUtils.parseIntOrDefault(restDelayEdit.getText().toString(),3000) + "", true);
			ConfigStore.setBooleanValue("PARAM_JALNEVIA_KLAXON_NB_PULSE", CommonUtils.parseIntOrDefault(nbPulseEdit.getText().toString(),2) + "", true);
		}
		if (groupeEnabled) {
			// Non-numeric group input is stored as 0, the same default onResume displays.
			ConfigStore.setBooleanValue("groupe_preferentiel", CommonUtils.parseIntOrDefault(groupeEdit.getText().toString(),0) + "", true);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		int l_int = ConfigStore.getInt("jalnevia_volume_min", 0);
		// Inverse of the onPause conversion. With both maxima equal, a stored 7 becomes 7*max/max
		// = 7, and a missing key shows 0.
		l_int = l_int*maxVolume/JalneviaBase.maxVolume;
		volumeMinEdit.setText(l_int + "");
		// The stored French word is read back with CommonUtils.toBoolean, matching
		// booleanToFrenchWord in onPause; an unset key falls back to "oui".
		saveGroupeCheck.setChecked(CommonUtils.toBoolean(ConfigStore.getString("PARAM_SAVE_DERNIER_JALNEVIA_GROUPE", "oui"), true));
		if (klaxonEnabled) {
			klaxonDefaultCheck.setChecked(ConfigStore.getBoolean("PARAM_JALNEVIA_KLAXON_BY_DEFAULT", false));
			firstPulseEdit.setText(ConfigStore.getInt("PARAM_JALNEVIA_KLAXON_FIRST_PULSE_DELAY", 3000) + "");
			nextPulseEdit.setText(ConfigStore.getInt("PARAM_JALNEVIA_KLAXON_NEXT_PULSE_DELAY", 1000) + "");
			restDelayEdit.setText(ConfigStore.getInt("PARAM_JALNEVIA_KLAXON_REST_DELAY", 3000) + "");
			nbPulseEdit.setText(ConfigStore.getInt("PARAM_JALNEVIA_KLAXON_NB_PULSE", 2) + "");
		}
		if (groupeEnabled) {
			groupeEdit.setText(ConfigStore.getInt("groupe_preferentiel",0) + "");
		}
		super.onResume();
	}

	@Override
	protected void setupContent() {
		setContentView(R.layout.activite_configuration_jalnevia);

		volumeMinEdit = (EditText) findViewById(R.id.Config_jalnevia_editVolMin);
		saveGroupeCheck = (CheckBox) findViewById(R.id.Config_jalnevia_checkSaveDerGroupe);

		// Must be assigned before onResume runs, since both onResume and onPause divide by it.
		maxVolume = JalneviaBase.maxVolume;


		volumeMinLayout = (LinearLayout) findViewById(R.id.Config_jalnevia_layoutVolMin);

		// getStoredBoolean with default false means the klaxon section is bound and made visible
		// only when the flag is stored as true.
		klaxonEnabled = ConfigStore.getStoredBoolean("klaxon", false);
		if (klaxonEnabled) {
			klaxonDefaultCheck = (CheckBox) findViewById(R.id.Config_jalnevia_checkKlaxonByDefault);

			klaxonLayout = (LinearLayout) findViewById(R.id.Config_jalnevia_fonctionKlaxonLayout);
			// Made visible here; applyVisibility at the end of setupContent may hide it again if
			// "klaxon" is not among the selected items.
			klaxonLayout.setVisibility(View.VISIBLE);

			firstPulseEdit = (EditText) findViewById(R.id.Config_jalnevia_editDureeFirstpulse);
			nextPulseEdit = (EditText) findViewById(R.id.Config_jalnevia_editDureeNextpulse);
			restDelayEdit = (EditText) findViewById(R.id.Config_jalnevia_editDureeRepos);
			nbPulseEdit = (EditText) findViewById(R.id.Config_jalnevia_editNbPulse);
		}

		groupeEnabled = AppConfig.isAllowedName("mobilite");
		if (groupeEnabled) {
			groupeLayout = (LinearLayout) findViewById(R.id.Config_jalnevia_layoutGroupePref);
			groupeLayout.setVisibility(View.VISIBLE);
			groupeEdit = (EditText) findViewById(R.id.Config_mobilite_editGroupePref);
		}

		// Gestion de la visibilité des éléments en fonction des préférences sélectionnées
		ArrayList<String> selectedItems = getIntent().getStringArrayListExtra("items");
		// Runs last so the selected-items filter can override the VISIBLE state set on the
		// optional sections above.
		applyVisibility(selectedItems);
	}

	@Override
	public void releaseResources() {

	}
}
