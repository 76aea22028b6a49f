/*
 * Builds a settings screen for the two phone numbers used on incidents, one for SMS and one for
 * calls. setupContent binds the fields and hides sections according to the Intent's "items" extra.
 * onResume fills the fields from IncidentReporter.readPref, and onPause saves their text to
 * ConfigStore. Unlike the images screen, values are written only when the screen pauses, not on
 * each keystroke.
 */
package configurations;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.calc.IncidentReporter;
import app.config3.ConfigStore;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import java.util.ArrayList;
import java.util.Map;

public class VAct_Configuration_Incident extends EventFragmentActivity {

    /**
     * The two keys this screen edits, also used to decide which sections are visible.
     */
    protected static final String[] configKeys = new String[]{
            "incident_sms_numero_dest",
            "appel_numero_dest", };

    private EditText smsNumberEdit;
    private EditText callNumberEdit;

    private LinearLayout smsLayout;
    private LinearLayout numberLayout;

    @Override
    protected String getStateId() {
        return null;
    }

    private void updateVisibility(ArrayList<String> configItems) {
        // Without an "items" extra, both sections keep their layout visibility.
        if (configItems == null) return;
        smsLayout.setVisibility(VAct_Configuration.visibilityFor(configItems, "incident_sms_numero_dest"));
        numberLayout.setVisibility(VAct_Configuration.visibilityFor(configItems, "appel_numero_dest"));
    }

    @Override
    protected void setupContent() {
        setContentView(R.layout.activite_configuration_incident);

        smsNumberEdit = findViewById(R.id.Config_incident_editNumSms);
        callNumberEdit = findViewById(R.id.Config_incident_editNumAppel);
        smsLayout = findViewById(R.id.Config_incident_layoutSms);
        numberLayout = findViewById(R.id.Config_incident_layoutNumber);
        Intent intent = getIntent();
        ArrayList<String> configItems = intent.getStringArrayListExtra("items");
        updateVisibility(configItems);
    }

    @Override
    public void releaseResources() {
    }

    @Override
    public void onEventReceived(Object source, String eventName, Map<String, Object> params) {
    }

    @Override
    protected void onPause() {
        // Stores the raw text as the key's value through setBooleanValue. Because the fields are
        // written on every pause, an emptied field is saved as well.
        ConfigStore.setBooleanValue("incident_sms_numero_dest", smsNumberEdit.getText().toString(), true);
        ConfigStore.setBooleanValue("appel_numero_dest", callNumberEdit.getText().toString(), true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The fields are refilled on every resume, so text edited before the last pause is
        // replaced by whatever readPref now returns.
        smsNumberEdit.setText(IncidentReporter.readPref("incident_sms_numero_dest"));
        callNumberEdit.setText(IncidentReporter.readPref("appel_numero_dest"));
        super.onResume();
    }
}
