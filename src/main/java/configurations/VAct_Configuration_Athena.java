/*
 * Shows three editable settings backed by ConfigStore: ISSI_DESTINATAIRE, CODE_VEHICULE and
 * DESCRIPTION_VEHICULE. setupContent binds the views and hides rows according to the "items" list
 * from the launching intent. onResume fills the fields from the store each time the screen
 * returns, and onPause writes all three back, so edits persist only through the pause path.
 */
package configurations;

import android.widget.EditText;
import android.widget.LinearLayout;

import app.config3.ConfigStore;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import java.util.ArrayList;
import java.util.Map;

public class VAct_Configuration_Athena extends EventFragmentActivity {
   /**
    * Lists the same three keys that updateVisibility and the pause and resume methods use as
    * literal strings.
    */
   protected static final String[] settingKeys = new String[]{"ISSI_DESTINATAIRE", "CODE_VEHICULE", "DESCRIPTION_VEHICULE"};
   private EditText issiEdit;
   private EditText vehicleCodeEdit;
   private EditText descriptionEdit;
   private LinearLayout issiLayout;
   private LinearLayout vehicleCodeLayout;
   private LinearLayout descriptionLayout;

   @Override
   protected void setupContent() {
      this.setContentView(R.layout.activite_configuration_athena);
      this.issiEdit = this.findViewById(R.id.Config_athena_editIssiPasserelle);
      this.descriptionEdit = this.findViewById(R.id.Config_athena_editDescription);
      this.vehicleCodeEdit = this.findViewById(R.id.Config_athena_editCodeVh);
      this.issiLayout = this.findViewById(R.id.Config_athena_layoutIssi);
      this.vehicleCodeLayout = this.findViewById(R.id.Config_athena_layoutVh);
      this.descriptionLayout = this.findViewById(R.id.Config_athena_layoutDesc);
      ArrayList<String> items = this.getIntent().getStringArrayListExtra("items");
      this.updateVisibility(items);
   }

   /**
    * With no "items" extra, the rows keep the visibility set in the layout.
    */
   private void updateVisibility(final ArrayList<String> allowedSettings) {
      if (allowedSettings != null) {
         this.issiLayout.setVisibility(VAct_Configuration.visibilityFor(allowedSettings, "ISSI_DESTINATAIRE"));
         this.vehicleCodeLayout.setVisibility(VAct_Configuration.visibilityFor(allowedSettings, "CODE_VEHICULE"));
         this.descriptionLayout.setVisibility(VAct_Configuration.visibilityFor(allowedSettings, "DESCRIPTION_VEHICULE"));
      }
   }

   @Override
   protected String getStateId() {
      return null;
   }

   @Override
   public void onEventReceived(Object event, String action, Map<String, Object> values) {
   }

   @Override
   protected void onPause() {
      // All three fields are written on every pause, changed or not; an empty field is stored as
      // an empty string.
      ConfigStore.setBooleanValue("ISSI_DESTINATAIRE", this.issiEdit.getText().toString(), true);
      ConfigStore.setBooleanValue("CODE_VEHICULE", this.vehicleCodeEdit.getText().toString(), true);
      ConfigStore.setBooleanValue("DESCRIPTION_VEHICULE", this.descriptionEdit.getText().toString(), true);
      super.onPause();
   }

   @Override
   protected void onResume() {
      // Defaults apply when a key is absent: an empty ISSI, vehicle code "0" and a single-space
      // description.
      this.issiEdit.setText((CharSequence) ConfigStore.getString("ISSI_DESTINATAIRE", ""));
      this.vehicleCodeEdit.setText((CharSequence) ConfigStore.getString("CODE_VEHICULE", "0"));
      this.descriptionEdit.setText((CharSequence) ConfigStore.getString("DESCRIPTION_VEHICULE", " "));
      super.onResume();
   }

   @Override
   public void releaseResources() {
   }
}
