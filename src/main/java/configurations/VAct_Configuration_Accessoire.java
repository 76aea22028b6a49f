/*
 * Shows and stores the accessory settings tab: loadValues fills the widgets from ConfigStore on
 * every resume and saveValues writes the checkboxes and delay back on every pause, while the
 * luminosity spinner saves as soon as a choice is made. setupContent binds the views, prepares
 * both spinners and hides the settings missing from the "items" list passed by VAct_Configuration.
 */
package configurations;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.config.AppConfig;
import app.config3.ConfigStore;
import app.text.CommonUtils;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import java.util.ArrayList;
import java.util.Map;

public class VAct_Configuration_Accessoire extends EventFragmentActivity {
    Spinner moduleBtSpinner;
    LinearLayout moduleBtLayout;
    TextView cmdTypeLabel;
    CheckBox syncCheck;
    TextView tempoText;
    LinearLayout tempoLayout;
    Spinner luminositySpinner;
    LinearLayout luminosityLayout;
    CheckBox obdCheck;

    /**
     * VAct_Configuration shows this tab only if the user may see at least one of these names; the
     * OBD speed setting is not among them, so it alone does not open the tab.
     */
    protected static final String[] CONFIG_PARAMS = new String[] {
        "PARAM_CONFIG_ACCESSOIRE_MODULE_BT",
        "PARAM_CMD_PANNEAU_SORTIE_SYNCHRONE",
        "PARAM_CMD_PANNEAU_TEMPO_SORTIE_CMD_S",
        "CONFIG_ACCESSOIRE_LUMINOSITE_MODE"
    };

    /**
     * A null list changes nothing, leaving every view as laid out; otherwise each row is hidden
     * when its setting name is absent from items.
     */
    private void applyVisibility(ArrayList<String> items) {
        if (items != null) {
            moduleBtLayout.setVisibility(VAct_Configuration.visibilityFor(items, "PARAM_CONFIG_ACCESSOIRE_MODULE_BT"));
            syncCheck.setVisibility(VAct_Configuration.visibilityFor(items, "PARAM_CMD_PANNEAU_SORTIE_SYNCHRONE"));
            tempoLayout.setVisibility(VAct_Configuration.visibilityFor(items, "PARAM_CMD_PANNEAU_TEMPO_SORTIE_CMD_S"));
            luminosityLayout.setVisibility(VAct_Configuration.visibilityFor(items, "CONFIG_ACCESSOIRE_LUMINOSITE_MODE"));
            obdCheck.setVisibility(VAct_Configuration.visibilityFor(items, "PARAM_CMD_PANNEAU_USE_VITESSE_OBD"));
        }
    }

    private void loadValues() {
        // A stored type of 1 shows "Escota2"; any other value, including the default 0, shows
        // "Escota1". This label is never written back.
        cmdTypeLabel.setText(ConfigStore.getStoredInt("cmd_panneau_type", 0) == 1 ? "Escota2" : "Escota1");

        boolean checked = ConfigStore.getStoredBoolean("PARAM_CMD_PANNEAU_SORTIE_SYNCHRONE", true);
        syncCheck.setChecked(checked);

        // Defaults to 2 when nothing is stored; shown as text and saved back verbatim on pause.
        int value = ConfigStore.getStoredInt("PARAM_CMD_PANNEAU_TEMPO_SORTIE_CMD_S", 2);
        tempoText.setText(value+"");

        value = ConfigStore.getStoredInt("CONFIG_ACCESSOIRE_LUMINOSITE_MODE", 0);
        // The stored mode is used directly as the spinner position, so it must lie within the
        // entries of luminosite_feux_mode_array.
        luminositySpinner.setSelection(value);

        checked = ConfigStore.getStoredBoolean("PARAM_CMD_PANNEAU_USE_VITESSE_OBD", false);
        // The checkbox still reflects the stored value when disabled because "obd" is not allowed.
        obdCheck.setEnabled(AppConfig.isAllowedName("obd"));
        obdCheck.setChecked(checked);
    }

    private void setupLuminositySpinner() {
        luminositySpinner.setPrompt(getString(R.string.configuration_text));
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.luminosite_feux_mode_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        luminositySpinner.setAdapter(adapter);
        luminositySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves the selected position as a decimal string at once rather than in
                // saveValues.
                ConfigStore.setValue("CONFIG_ACCESSOIRE_LUMINOSITE_MODE", position + "");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
    }

    private void setupModuleBtSpinner() {
        SpinnerHelper.populateSpinner(this, moduleBtSpinner, "PARAM_CONFIG_ACCESSOIRE_MODULE_BT", 0, null);
    }

    /**
     * Booleans are stored through CommonUtils.booleanToFrenchWord rather than as true/false; the
     * module and luminosity spinners are not written here.
     */
    private void saveValues() {
        ConfigStore.setValue("PARAM_CMD_PANNEAU_SORTIE_SYNCHRONE", CommonUtils.booleanToFrenchWord(syncCheck.isChecked()));
        ConfigStore.setValue("PARAM_CMD_PANNEAU_TEMPO_SORTIE_CMD_S", tempoText.getText().toString());
        ConfigStore.setValue("PARAM_CMD_PANNEAU_USE_VITESSE_OBD", CommonUtils.booleanToFrenchWord(obdCheck.isChecked()));
    }

    @Override
    protected void setupContent() {
        setContentView(R.layout.activite_configuration_accessoire);
        moduleBtSpinner = (Spinner) findViewById(R.id.Config_accessoire_comboModuleBT);
        moduleBtLayout = (LinearLayout) findViewById(R.id.Config_accessoire_layoutModuleBT);
        cmdTypeLabel = (TextView) findViewById(R.id.accessoire_type_cmd_lbl);
        syncCheck = (CheckBox) findViewById(R.id.accessoire_sortie_sync_chk);
        tempoLayout = (LinearLayout) findViewById(R.id.accessoire_tempo_select_layout);
        tempoText = (TextView) findViewById(R.id.accessoire_tempo_selec_cmd_edit);
        luminosityLayout = (LinearLayout) findViewById(R.id.accessoire_lum_mode_layout);
        luminositySpinner = (Spinner) findViewById(R.id.accessoire_lum_mode_combo);
        obdCheck = (CheckBox) findViewById(R.id.accessoire_vitesse_obd_check);

        setupModuleBtSpinner();
        setupLuminositySpinner();
        // Visibility is applied only after every view is bound; a null extra leaves all of them
        // visible.
        applyVisibility(getIntent().getStringArrayListExtra("items"));
    }

    @Override
    public void releaseResources() {
    }

    @Override
    protected String getStateId() {
        return null;
    }

    @Override
    public void onEventReceived(Object sender, String action, Map<String, Object> extra) {
    }

    @Override
    protected void onPause() {
        // Saving on every pause and loading on every resume keeps the widgets and ConfigStore in
        // step.
        super.onPause();
        saveValues();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadValues();
    }
}
