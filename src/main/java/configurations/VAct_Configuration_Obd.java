/*
 * Edits OBD module settings: module choice, RS232 access type, dialogue type, forced protocol,
 * socket creation, hard reboot and module PIN. The three spinners with listeners save to
 * ConfigStore as soon as a selection fires. The checkboxes and PIN are loaded in onResume and
 * saved in onPause. setupContent binds every view, installs the spinner adapters and listeners,
 * then filters visibility with the intent's "items" extra. Picking an access type also refills the
 * module spinner through SpinnerHelper, using the newly stored type.
 */
package configurations;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.config3.ConfigStore;
import app.text.CommonUtils;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import obd.ObdProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VAct_Configuration_Obd extends EventFragmentActivity {

	protected static final String[] preferenceKeys = {
		"module_obd",     // SpinnerHelper.populateSpinner
		"create_socket_with_service_record", // la valeur stockée doit etre l'opposée
		"obd_reboot_hard", //Config_obd_checkCanRebootPoste  pour la boite rebootPoste
		"obd_type_dialogue",
		"obd_forced_id_protocole", //Config_obd_comboIdProtocole
	};

	private LinearLayout deviceLayout,pinLayout,dialogueLayout,protocolLayout;
	private CheckBox socketCheckBox,rebootCheckBox;
	private Spinner moduleSpinner,protocolSpinner,accessTypeSpinner,dialogueSpinner;
	private EditText pinEdit;

	private void applyVisibility(ArrayList<String> selectedItems) {
		if(selectedItems == null) return;
		deviceLayout.setVisibility(VAct_Configuration.visibilityFor(selectedItems, "module_obd"));
		// The PIN block is tied to the module_obd key, so it shows and hides together with the
		// device selector.
		pinLayout.setVisibility(VAct_Configuration.visibilityFor(selectedItems, "module_obd"));
		dialogueLayout.setVisibility(VAct_Configuration.visibilityFor(selectedItems, "obd_type_dialogue"));
		protocolLayout.setVisibility(VAct_Configuration.visibilityFor(selectedItems, "obd_forced_id_protocole"));
		socketCheckBox.setVisibility(VAct_Configuration.visibilityFor(selectedItems, "create_socket_with_service_record"));
		rebootCheckBox.setVisibility(VAct_Configuration.visibilityFor(selectedItems, "obd_reboot_hard"));
	}

// ── Spinner protocole ────────────────────────────────────────────────────────

	private void setupProtocolSpinner() {
		ObdProtocol[] protocols = ObdProtocol.values();
		// Capacity is one more than the protocol count because index 0 holds the automatic-search
		// entry; protocol i sits at index i+1, so with three protocols the list holds four
		// entries.
		List<CharSequence> listProtocole = new ArrayList<>(protocols.length + 1);
		listProtocole.add(0, "Recherche automatique");
		for (int i = 0; i < protocols.length; i++)
			listProtocole.add(i + 1, protocols[i].getLabel() + " (" + protocols[i].getCode() + ")");
		ArrayAdapter<CharSequence> protocolAdapter = new ArrayAdapter<>(
			this, android.R.layout.simple_spinner_item, listProtocole);
		protocolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		protocolSpinner.setAdapter(protocolAdapter);
		protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// -1 = auto, 0+ = protocole forcé
				ConfigStore.setBooleanValue("obd_forced_id_protocole", position - 1 + "", true);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

// ── Spinner type accès RS232 ─────────────────────────────────────────────────

	private void applyAccessType() {
		// A missing access type reads as 0; the type is passed to populateSpinner for the
		// module_obd key with no selection validator.
		int rs232Type = ConfigStore.getStoredInt("obd_access_type", 0);
		SpinnerHelper.populateSpinner(this, moduleSpinner, "module_obd", rs232Type, null);
	}

	private void setupAccessTypeSpinner() {
		ArrayAdapter<CharSequence> accessTypeAdapter = ArrayAdapter.createFromResource(
			this, R.array.rs232_access_type, android.R.layout.simple_spinner_item);
		accessTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		accessTypeSpinner.setAdapter(accessTypeAdapter);
		accessTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Stored before applyAccessType runs because that method reads the access type
				// back from ConfigStore rather than taking the position.
				ConfigStore.setBooleanValue("obd_access_type", position + "", true);
				applyAccessType();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

// ── Spinner type dialogue ────────────────────────────────────────────────────

	private void setupDialogueSpinner() {
		ArrayAdapter<CharSequence> dialogueAdapter = ArrayAdapter.createFromResource(
			this, R.array.obd_type_dialogue_list, android.R.layout.simple_spinner_item);
		dialogueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dialogueSpinner.setAdapter(dialogueAdapter);
		dialogueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Stores the raw spinner position, so the order of obd_type_dialogue_list defines
				// the stored codes; onResume restores the spinner by the same index.
				ConfigStore.setBooleanValue("obd_type_dialogue", position + "", true);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

// ── EventFragmentActivity ────────────────────────────────────────────────────

	@Override
	protected void onPause() {
		// Stored inverted: a checked box saves "false" and an unchecked one "true". onResume
		// negates the value again, so the two must stay in step. This key alone is written with
		// setValueSilently.
		ConfigStore.setValueSilently("create_socket_with_service_record", Boolean.toString(!socketCheckBox.isChecked()));
		// Saved as a French word via booleanToFrenchWord; onResume parses it back with
		// CommonUtils.toBoolean.
		ConfigStore.setBooleanValue("obd_reboot_hard", CommonUtils.booleanToFrenchWord(rebootCheckBox.isChecked()), true);
		ConfigStore.setBooleanValue("pin_module_obd", pinEdit.getText().toString(), true);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The leading negation undoes the inversion applied when onPause saves this key.
		socketCheckBox.setChecked(!CommonUtils.toBoolean(ConfigStore.getString("create_socket_with_service_record", null), false));
		rebootCheckBox.setChecked(CommonUtils.toBoolean(ConfigStore.getString("obd_reboot_hard", null), false));
		int accessType = ConfigStore.getStoredInt("obd_access_type", 0);
		// The stored access type is used directly as the spinner position, the same index its
		// listener saved.
		accessTypeSpinner.setSelection(accessType);
		pinEdit.setText(ConfigStore.getString("pin_module_obd",""));
		int l_dialogue = ConfigStore.getStoredInt("obd_type_dialogue", 0);
		dialogueSpinner.setSelection(l_dialogue);
		int l_protocole = ConfigStore.getStoredInt("obd_forced_id_protocole", -1);
		protocolSpinner.setSelection(l_protocole + 1); // -1 → index 0, n → index n+1
		super.onResume();
	}

	@Override
	protected String getStateId() { return null; }

	@Override
	public void onEventReceived(Object eventId, String eventName, Map<String, Object> parentList) {}

	@Override
	protected void setupContent() {
		setContentView(R.layout.activite_configuration_obd);
		moduleSpinner      = (Spinner)    findViewById(R.id.Config_obd_comboModuleObd);
		socketCheckBox     = (CheckBox)   findViewById(R.id.Config_obd_checkVersionModule);
		rebootCheckBox     = (CheckBox)   findViewById(R.id.Config_obd_checkCanRebootPoste);
          accessTypeSpinner = (Spinner)   findViewById(R.id.Config_obd_comboTypeAcces);
          dialogueSpinner    = (Spinner)    findViewById(R.id.Config_obd_comboTypeDialogue);
          protocolSpinner    = (Spinner)    findViewById(R.id.Config_obd_comboIdProtocole);
          pinEdit         = (EditText)   findViewById(R.id.Config_obd_edit_pin);
		deviceLayout       = (LinearLayout) findViewById(R.id.Config_obd_layoutDevice);
		pinLayout          = (LinearLayout) findViewById(R.id.Config_obd_layoutPin);
          dialogueLayout     = (LinearLayout) findViewById(R.id.Config_obd_layoutTypeDialogue);
          protocolLayout     = (LinearLayout) findViewById(R.id.Config_obd_layoutIdProtocole);
		// Adapters must be installed here, before onResume calls setSelection on these spinners.
		setupAccessTypeSpinner();
		setupDialogueSpinner();
		setupProtocolSpinner();
		// Called after every layout and checkbox is bound, because applyVisibility touches them
		// all once items is non-null.
		applyVisibility(getIntent().getStringArrayListExtra("items"));
	}

	@Override
	public void releaseResources() {}
}
