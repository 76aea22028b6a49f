/*
 * Edits general settings (user name, radio number, theme and night mode, reference table, GPS
 * source and widget text size) and offers licence removal, licence reinitialisation and
 * configuration reset. loadSettings copies values from ConfigStore into the widgets on each
 * resume, and again whenever MainService broadcasts a config update or service init while the
 * screen is registered. saveSettings writes them back on pause, while several spinners and the
 * day/night checkbox store their choice at once through listeners. The resetRequested flag links
 * the reset dialog to onPause.
 */
package configurations;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.cache2.Config;
import app.config.AppConfig;
import app.config.MenuController;
import app.config2.InscriptionManager;
import app.config3.ConfigStore;
import app.event.ActionReceiver;
import app.event.LocalBroadcastHelper;
import app.event.ReceiverListener;
import app.mission.PkConverter;
import services.ServiceLocator;
import app.text.CommonUtils;

import fr.evvolia.king.LaunchActivity;
import fr.evvolia.king.MainService;
import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;
import framework.affichage.desktop.ThemeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import widget.WidgetPrService;

public class VAct_Configuration_Generale extends EventFragmentActivity implements ReceiverListener {
   /**
    * Keys whose rows applyVisibility can show or hide; day_night_manage controls both the checkbox
    * and the twilight offset row.
    */
   protected static final String[] settingKeys = new String[]{
      "idclient", "username", "numradio", "licence", "theme", "theme_selector", "day_night_manage",
      "configuration_reference_pr", "GPS_TYPE", "widget_text_size"
   };
   EditText editUsername;
   EditText editRadioNumber;
   EditText editTwilightOffset;
   Spinner themeSpinner;
   Spinner themeSelectorSpinner;
   Spinner referencePrSpinner;
   Spinner bluetoothModuleSpinner;
   Spinner gpsSourceSpinner;
   Spinner simuFileSpinner;
   Spinner widgetSizeSpinner;
   LinearLayout moduleBtLayout;
   LinearLayout simuFileLayout;
   CheckBox dayNightCheckBox;
   TextView idClientLabel;
   TextView licenceLabel;
   LinearLayout idClientLayout;
   LinearLayout techNameLayout;
   LinearLayout radioNumberLayout;
   LinearLayout licenceLayout;
   LinearLayout themeLayout;
   LinearLayout themeSelectorLayout;
   LinearLayout twilightOffsetLayout;
   LinearLayout referencePrLayout;
   LinearLayout sourceGpsLayout;
   LinearLayout widgetLayout;
   TextView techNameLabel;
   /**
    * Registered for MainService broadcasts in onResume and unregistered in onPause, so onAction
    * fires only while this screen is in the foreground.
    */
   LocalBroadcastHelper busRegistration;
   // set when the configuration was reset, so onPause does not write the old values back
   private boolean resetRequested = false;

   /**
    * Refreshes every widget from ConfigStore. The spinner setup methods rebuild their adapters
    * each time, so a reload after a broadcast also picks up new themes or reference tables. User
    * name, radio number and client id are read with getStoredString, the other text values with
    * getString.
    */
   private void loadSettings() {
      this.editUsername.setText((CharSequence) ConfigStore.getStoredString("username", ""));
      this.editRadioNumber.setText((CharSequence) ConfigStore.getStoredString("numradio", ""));
      this.editTwilightOffset.setText((CharSequence) ConfigStore.getString("twilight_offset", ""));
      this.idClientLabel.setText((CharSequence) ConfigStore.getStoredString("idclient", ""));
      this.licenceLabel.setText((CharSequence) ConfigStore.getString("licence", ""));
      this.setupThemeSpinner();
      this.setupThemeSelectorSpinner();
      this.setupReferenceSpinner();
      this.setupGpsSourceSpinner();
      this.setupWidgetSizeSpinner();
   }

   /**
    * Runs from onPause unless a reset was requested. It writes the text fields, theme, night mode,
    * twilight offset and reference. The GPS source, Bluetooth module, simulation file, widget size
    * and day/night management are saved by their own listeners as they change.
    */
   private void saveSettings() {
      // Accents are stripped and spaces become underscores, so "Poste Nord" is stored as
      // "Poste_Nord".
      String newUsername = CommonUtils.removeAccents(this.editUsername.getText().toString()).replace(" ", "_");
      ConfigStore.setValue("username", newUsername);
      String newRadioNumber = CommonUtils.removeAccents(this.editRadioNumber.getText().toString()).replace(" ", "_");
      ConfigStore.setValue("numradio", newRadioNumber);
      String selectedTheme = this.themeSpinner.getSelectedItem().toString();
      // The theme is applied and stored only when it differs from the current one, so a pause with
      // no change switches nothing.
      if (!selectedTheme.equals(ThemeManager.getInstance().getCurrentTheme())) {
         ThemeManager.getInstance().setTheme(selectedTheme);
         ConfigStore.setBooleanValue("theme", selectedTheme, true);
      }

      // The spinner position itself is the night mode value, matching setupThemeSelectorSpinner,
      // which selects by getNightMode().
      int selectorMode = this.themeSelectorSpinner.getSelectedItemPosition();
      ThemeManager.getInstance().setNightMode(selectorMode);
      ConfigStore.setBooleanValue("theme_selector", "" + selectorMode, true);
      // A blank or non-numeric entry falls back to 30, so "abc" is stored as "30".
      int twilightOffset = CommonUtils.parseIntOrDefault(this.editTwilightOffset.getText().toString(), 30);
      ConfigStore.setBooleanValue("twilight_offset", "" + twilightOffset, true);
      // The spinner is disabled when no reference table exists beyond the default entry, and the
      // stored reference is then left untouched.
      if (this.referencePrSpinner.isEnabled()) {
         Integer selectedRefId = ((SpinnerItem) this.referencePrSpinner.getSelectedItem()).id;
         PkConverter pk = (PkConverter) ServiceLocator.getInstance().getModule("gestiontablepk");
         // The chosen id, -1 for the default entry, goes to the gestiontablepk module before being
         // stored silently.
         pk.requestReference(selectedRefId);
         ConfigStore.setValueSilently("configuration_reference_pr", "" + selectedRefId);
      }
   }

   /**
    * Each row's visibility comes from VAct_Configuration.visibilityFor for its key and the allowed
    * list. The widget row is touched only if AppConfig allows "widget". With no list, the other
    * rows keep their layout visibility and the widget row is shown.
    */
   private void applyVisibility(final ArrayList<String> allowedSettings) {
      boolean isWidgetAllowed = AppConfig.isAllowedName("widget");
      if (allowedSettings != null) {
         this.idClientLayout.setVisibility(VAct_Configuration.visibilityFor(allowedSettings, "idclient"));
         this.techNameLayout.setVisibility(VAct_Configuration.visibilityFor(allowedSettings, "username"));
         this.radioNumberLayout.setVisibility(VAct_Configuration.visibilityFor(allowedSettings, "numradio"));
         this.licenceLayout.setVisibility(VAct_Configuration.visibilityFor(allowedSettings, "licence"));
         this.themeLayout.setVisibility(VAct_Configuration.visibilityFor(allowedSettings, "theme"));
         this.themeSelectorLayout.setVisibility(VAct_Configuration.visibilityFor(allowedSettings, "theme_selector"));
         this.dayNightCheckBox.setVisibility(VAct_Configuration.visibilityFor(allowedSettings, "day_night_manage"));
         this.twilightOffsetLayout.setVisibility(VAct_Configuration.visibilityFor(allowedSettings, "day_night_manage"));
         this.referencePrLayout.setVisibility(VAct_Configuration.visibilityFor(allowedSettings, "configuration_reference_pr"));
         this.sourceGpsLayout.setVisibility(VAct_Configuration.visibilityFor(allowedSettings, "GPS_TYPE"));
         if (isWidgetAllowed) {
            this.widgetLayout.setVisibility(VAct_Configuration.visibilityFor(allowedSettings, "widget_text_size"));
         }
      } else if (isWidgetAllowed) {
         this.widgetLayout.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Builds the reference choices: a default entry with id -1, then one entry per name from the
    * gestiontablepk module. The stored configuration_reference_pr id picks the selection: for
    * names {3: "A"} and a stored 3, the array is [-1 default, 3 A] and index 1 is selected. An
    * unknown stored id leaves the default selected.
    */
   private void setupReferenceSpinner() {
      PkConverter pk = (PkConverter) ServiceLocator.getInstance().getModule("gestiontablepk");
      List<SpinnerItem> items = new ArrayList();
      items.add(new SpinnerItem(-1, this.getString(R.string.reference_defaut)));
      Map<Integer, String> names = pk.getReferenceNames();

      for (Map.Entry<Integer, String> entry : names.entrySet()) {
         items.add(new SpinnerItem(entry.getKey(), entry.getValue()));
      }

      SpinnerItem[] array = items.toArray(new SpinnerItem[0]);
      int selectedIndex = 0;
      int selectedId = ConfigStore.getInt("configuration_reference_pr", -1);

      for (int i = 0; i < array.length; ++i) {
         // There is no break, so if ids repeat the last match wins.
         if (array[i].id == selectedId) {
            selectedIndex = i;
         }
      }

      this.referencePrSpinner.setPrompt(this.getString(R.string.referentiel_dispo));
      ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, array);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      this.referencePrSpinner.setAdapter(adapter);
      this.referencePrSpinner.setSelection(selectedIndex);
      // With only the default entry there is nothing to choose, and the disabled state also stops
      // saveSettings from writing the reference.
      this.referencePrSpinner.setEnabled(array.length > 1);
   }

   /**
    * Lists paired Bluetooth devices by name, and devices without a name show as an empty string.
    * The stored GPS_MODULE_BT is matched by containment, not equality, and the last match wins.
    * With stored "GPS" and devices "GPS-1" and "GPS-2", index 1 is selected; without a match, the
    * first device is selected.
    */
   private void setupBluetoothSpinner() {
      Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
      final BluetoothDevice[] devices = bondedDevices.toArray(new BluetoothDevice[bondedDevices.size()]);
      final String[] deviceNames = new String[devices.length];
      String selectedModule = ConfigStore.getString("GPS_MODULE_BT", null);
      int selectedIndex = 0;

      for (int i = 0; i < devices.length; ++i) {
         deviceNames[i] = devices[i].getName() != null ? devices[i].getName() : "";
         if (selectedModule != null && deviceNames[i].contains(selectedModule)) {
            selectedIndex = i;
         }
      }

      this.bluetoothModuleSpinner.setPrompt(this.getString(R.string.module_appaire_title));
      ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, deviceNames);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      this.bluetoothModuleSpinner.setAdapter(adapter);
      if (selectedIndex > -1) {
         this.bluetoothModuleSpinner.setSelection(selectedIndex);
      }

      // The choice is stored immediately, and only when it differs from the stored name.
      this.bluetoothModuleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String selectedDeviceName = deviceNames[position];
            if (!selectedDeviceName.equals(ConfigStore.getString("GPS_MODULE_BT", null))) {
               ConfigStore.setBooleanValue("GPS_MODULE_BT", selectedDeviceName, true);
            }
         }

         public void onNothingSelected(AdapterView<?> parent) {
         }
      });
   }

   /**
    * Lists regular files in AppConfig.testDirectory sorted by name and selects the one equal to
    * GPS_SIMU_FILE, which defaults to "simulation_GPS.txt". A missing or unreadable directory
    * makes listFiles return null and gives an empty list.
    */
   private void setupSimuFileSpinner() {
      String selectedFile = ConfigStore.getString("GPS_SIMU_FILE", "simulation_GPS.txt");
      File testDirectory = new File(AppConfig.testDirectory);
      List<String> fileNames = new ArrayList();
      File[] files = testDirectory.listFiles();
      if (files != null) {
         for (File file : files) {
            if (file.isFile()) {
               fileNames.add(file.getName());
            }
         }
      }

      Collections.sort(fileNames);
      final String[] fileArray = fileNames.toArray(new String[0]);
      int selectedIndex = -1;

      // Stops at the first exact match; without one, the spinner keeps its own default selection.
      for (int i = 0; i < fileArray.length; ++i) {
         if (fileArray[i].equals(selectedFile)) {
            selectedIndex = i;
            break;
         }
      }

      this.simuFileSpinner.setPrompt(this.getString(R.string.simu_file_title));
      ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, fileArray);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      this.simuFileSpinner.setAdapter(adapter);
      if (selectedIndex > -1) {
         this.simuFileSpinner.setSelection(selectedIndex);
      }

      this.simuFileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String selectedFileName = fileArray[position];
            // Writes only when the chosen file differs from the stored one.
            if (!selectedFileName.equals(ConfigStore.getString("GPS_SIMU_FILE", null))) {
               ConfigStore.setBooleanValue("GPS_SIMU_FILE", selectedFileName, true);
            }
         }

         public void onNothingSelected(AdapterView<?> parent) {
         }
      });
   }

   /**
    * The stored GPS_TYPE is a position in source_gps_array. The listener shows only the row that
    * matches the chosen source and rebuilds the Bluetooth or simulation-file spinner only when
    * that source is chosen. It stores the position on every selection, even an unchanged one.
    */
   private void setupGpsSourceSpinner() {
      this.gpsSourceSpinner.setPrompt(this.getString(R.string.config_source_gps));
      ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.source_gps_array, android.R.layout.simple_spinner_item);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      this.gpsSourceSpinner.setAdapter(adapter);
      this.gpsSourceSpinner.setSelection(ConfigStore.getInt("GPS_TYPE", 0));
      this.gpsSourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // position 2: bluetooth module, position 1: simulation file
            VAct_Configuration_Generale.this.moduleBtLayout.setVisibility(position == 2 ? 0 : 8);
            if (position == 2) {
               VAct_Configuration_Generale.this.setupBluetoothSpinner();
            }

            VAct_Configuration_Generale.this.simuFileLayout.setVisibility(position == 1 ? 0 : 8);
            if (position == 1) {
               VAct_Configuration_Generale.this.setupSimuFileSpinner();
            }

            ConfigStore.setBooleanValue("GPS_TYPE", "" + position, true);
         }

         public void onNothingSelected(AdapterView<?> parent) {
         }
      });
   }

   /**
    * Selects the theme equal to ThemeManager's current theme; if none matches, no selection is
    * set.
    */
   private void setupThemeSpinner() {
      Object[] themeArray = ThemeManager.getInstance().getThemeNames().toArray(new String[0]);
      int selectedIndex = -1;

      for (int i = 0; i < themeArray.length; ++i) {
         if (themeArray[i].equals(ThemeManager.getInstance().getCurrentTheme())) {
            selectedIndex = i;
         }
      }

      this.themeSpinner.setPrompt(this.getString(R.string.theme_dispo));
      ArrayAdapter<Object> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, themeArray);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      this.themeSpinner.setAdapter(adapter);
      if (selectedIndex > -1) {
         this.themeSpinner.setSelection(selectedIndex);
      }
   }

   /**
    * Options come from theme_setting_array, and the night mode value from ThemeManager is used
    * directly as the position.
    */
   private void setupThemeSelectorSpinner() {
      this.themeSelectorSpinner.setPrompt(this.getString(R.string.configuration_text));
      ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.theme_setting_array, android.R.layout.simple_spinner_item);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      this.themeSelectorSpinner.setAdapter(adapter);
      this.themeSelectorSpinner.setSelection(ThemeManager.getInstance().getNightMode());
   }

   /**
    * Labels follow the order of WidgetPrService.sizes, so the stored widget_text_size is an index
    * into that array, with a default of 1. Each selection is saved at once.
    */
   private void setupWidgetSizeSpinner() {
      this.widgetSizeSpinner.setPrompt(this.getString(R.string.taille_du_widget));
      WidgetPrService.SizeOption[] sizes = WidgetPrService.sizes;
      String[] labels = new String[sizes.length];
      int index = 0;
      WidgetPrService.SizeOption[] sizeOptions = sizes;
      int count = sizes.length;

      for (int i = 0; i < count; ++i) {
         WidgetPrService.SizeOption size = sizeOptions[i];
         labels[index++] = size.getLabel(this);
      }

      ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, labels);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      this.widgetSizeSpinner.setAdapter(adapter);
      this.widgetSizeSpinner.setSelection(ConfigStore.getInt("widget_text_size", 1));
      this.widgetSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            ConfigStore.setBooleanValue("widget_text_size", "" + position, true);
         }

         public void onNothingSelected(AdapterView<?> parent) {
         }
      });
   }

   /**
    * Binds all views, builds the broadcast helper and clears resetRequested before applying
    * visibility. The day/night wiring below depends on the visibility that results.
    */
   @Override
   protected void setupContent() {
      this.setContentView(R.layout.activite_configuration_generale);
      this.idClientLabel = this.findViewById(R.id.Configuration_lblIdClt);
      this.techNameLabel = this.findViewById(R.id.Configuration_lblNomTech);
      this.editUsername = this.findViewById(R.id.Configuration_editNomTech);
      this.editRadioNumber = this.findViewById(R.id.Configuration_editNumRadio);
      this.editTwilightOffset = this.findViewById(R.id.Configuration_editTwilightOffset);
      this.themeSpinner = this.findViewById(R.id.Configuration_comboTheme);
      this.themeSelectorSpinner = this.findViewById(R.id.Configuration_comboThemeSelector);
      this.referencePrSpinner = this.findViewById(R.id.Configuration_comboReferencePr);
      this.licenceLabel = this.findViewById(R.id.Configuration_lblLicence);
      this.bluetoothModuleSpinner = this.findViewById(R.id.Configuration_comboModuleBTGPS);
      this.simuFileSpinner = this.findViewById(R.id.Configuration_comboSimuFileGPS);
      this.gpsSourceSpinner = this.findViewById(R.id.Configuration_comboSourceGps);
      this.moduleBtLayout = this.findViewById(R.id.Configuration_layoutModuleBTGPS);
      this.simuFileLayout = this.findViewById(R.id.Configuration_layoutSimuFileGPS);
      this.widgetLayout = this.findViewById(R.id.Configuration_layoutConfWidget);
      this.widgetSizeSpinner = this.findViewById(R.id.Configuration_comboWidgetSize);
      this.dayNightCheckBox = this.findViewById(R.id.ConfigGeneCheckManageDayNight);
      this.idClientLayout = this.findViewById(R.id.Configuration_layoutIdClient);
      this.techNameLayout = this.findViewById(R.id.Configuration_layoutNomTech);
      this.radioNumberLayout = this.findViewById(R.id.Configuration_layoutNumRadio);
      this.licenceLayout = this.findViewById(R.id.Configuration_layoutLicence);
      this.themeLayout = this.findViewById(R.id.Configuration_layoutTheme);
      this.themeSelectorLayout = this.findViewById(R.id.Configuration_layoutThemeSelector);
      this.twilightOffsetLayout = this.findViewById(R.id.Configuration_layoutTwilightOffset);
      this.referencePrLayout = this.findViewById(R.id.Configuration_layoutReferencePr);
      this.sourceGpsLayout = this.findViewById(R.id.Configuration_layoutSourceGps);
      this.busRegistration = new LocalBroadcastHelper(this.getClass(), this, this);
      this.resetRequested = false;
      ArrayList<String> allowedSettings = this.getIntent().getStringArrayListExtra("items");
      this.applyVisibility(allowedSettings);
      // Checking visibility after applyVisibility wires the checkbox only when applyVisibility
      // left the twilight row visible.
      if (this.twilightOffsetLayout.getVisibility() == View.VISIBLE) {
         // The default, used when nothing is stored, comes from a device check in AppConfig.
         boolean nightModeManaged = ConfigStore.getBoolean("day_night_manage", AppConfig.isParrotAsteroidTablet());
         this.dayNightCheckBox.setChecked(nightModeManaged);
         this.twilightOffsetLayout.setVisibility(nightModeManaged ? View.VISIBLE : View.GONE);
         this.dayNightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
               // Stored at once on each toggle, unlike the twilight offset value, which is saved
               // on pause.
               ConfigStore.setValueSilently("day_night_manage", Boolean.toString(checked));
               VAct_Configuration_Generale.this.twilightOffsetLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
            }
         });
      }

      // A positive tempo_ext_perte_apc switches the user name label to the nom_utilisateur_vh
      // string.
      if (ConfigStore.getStoredInt("tempo_ext_perte_apc", 0) > 0) {
         this.techNameLabel.setText(R.string.nom_utilisateur_vh);
      }
   }

   @Override
   public void releaseResources() {
   }

   @Override
   public void onAction(ActionReceiver action) {
      // Only MainService's EVT_MAJ_CONFIG and EVT_SERVICE_INIT actions reload the widgets; other
      // actions are ignored.
      if (action.matchesClass(MainService.class) && (action.matchesAction("EVT_MAJ_CONFIG") || action.matchesAction("EVT_SERVICE_INIT"))) {
         this.loadSettings();
      }

   }

   @Override
   protected String getStateId() {
      return null;
   }

   @Override
   public void onEventReceived(Object event, String action, Map<String, Object> values) {
   }

   /**
    * After confirmation, asks the gestionusers module to remove the authorisation, exits through
    * MenuController, waits one second, then starts LaunchActivity. The launch uses the context
    * captured before the listener, because inside the listener this refers to the listener.
    */
   public void onClickBtnDelAuth(View button) {
      final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setCancelable(false);
      dialog.setTitle(R.string.suppr_licence_title);
      dialog.setIcon(android.R.drawable.ic_dialog_alert);
      dialog.setMessage(R.string.confirmation_suppr_licence);
      final Context context = this;
      dialog.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            ConfigStore.startMonitoring();
            ConfigStore.stopMonitoring();
            InscriptionManager inscriptionManager = (InscriptionManager) ServiceLocator.getInstance().getModule("gestionusers");
            inscriptionManager.sendRemoveAuth();
            VAct_Configuration_Generale.this.restartApp();

            // short pause before relaunching the application
            try {
               Thread.sleep(1000L);
            } catch (InterruptedException ignored) {
            }

            Intent launchIntent = new Intent(context, LaunchActivity.class);
            launchIntent.addFlags(268435456);
            context.startActivity(launchIntent);
         }
      });
      dialog.setNegativeButton(R.string.no_text, null);
      dialog.show();
   }

   /**
    * After confirmation, shows a progress dialog, marks reinit_licence_in_progress in Config and
    * asks gestionusers to reinitialise the authorisation. Unlike the other two actions, it does
    * not exit or relaunch the app.
    */
   public void onClickBtnReinitAuth(View button) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setCancelable(false);
      dialog.setTitle(R.string.reinit_licence_title);
      dialog.setIcon(android.R.drawable.ic_dialog_alert);
      dialog.setMessage(R.string.confirmation_reinit_licence);
      dialog.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            ProgressDialog.show(
               VAct_Configuration_Generale.this, "", VAct_Configuration_Generale.this.getString(R.string.reinit_licence_en_cours), true
            );
            ConfigStore.startMonitoring();
            ConfigStore.stopMonitoring();
            Config.setRawValue("reinit_licence_in_progress", "oui");
            InscriptionManager inscriptionManager = (InscriptionManager) ServiceLocator.getInstance().getModule("gestionusers");
            inscriptionManager.sendReinitAuth();
         }
      });
      dialog.setNegativeButton(R.string.no_text, null);
      dialog.show();
   }

   /**
    * Resets the configuration while keeping three values, then exits and relaunches in the same
    * way as onClickBtnDelAuth.
    */
   public void onClickBtnReinitConf(View button) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setCancelable(false);
      dialog.setTitle(R.string.reinit_config_title);
      dialog.setIcon(android.R.drawable.ic_dialog_alert);
      dialog.setMessage(R.string.confirmation_reinit_config);
      final Context context = this;
      dialog.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            // the authorisation and licence values survive the reset
            String materiaux = ConfigStore.getString("materiel_autorised", null);
            String modules = ConfigStore.getString("modules_autorised", null);
            String licence = ConfigStore.getString("licence", null);
            ConfigStore.stopMonitoring();
            ConfigStore.setValueSilently("materiel_autorised", materiaux);
            ConfigStore.setValueSilently("modules_autorised", modules);
            ConfigStore.setValueSilently("licence", licence);
            // Set before the exit and relaunch begin, so any later onPause skips saveSettings.
            VAct_Configuration_Generale.this.resetRequested = true;
            VAct_Configuration_Generale.this.restartApp();

            try {
               Thread.sleep(1000L);
            } catch (InterruptedException ignored) {
            }

            Intent launchIntent = new Intent(context, LaunchActivity.class);
            launchIntent.addFlags(268435456);
            context.startActivity(launchIntent);
         }
      });
      dialog.setNegativeButton(R.string.no_text, null);
      dialog.show();
   }

   /**
    * Unregisters first, so no broadcast reloads the widgets while their values are being saved.
    */
   @Override
   protected void onPause() {
      this.busRegistration.unregister(MainService.class);
      if (!this.resetRequested) {
         this.saveSettings();
      }

      super.onPause();
   }

   @Override
   protected void onResume() {
      // Registers before loading, so an update broadcast that arrives during resume still
      // refreshes the screen.
      this.busRegistration.register(MainService.class);
      this.loadSettings();
      super.onResume();
   }

   /**
    * Delegates to MenuController.exitApp; both dialog actions that relaunch the app call it.
    */
   public void restartApp() {
      new MenuController(this).exitApp();
   }

   /**
    * Spinner entry for reference tables, whose id is the table key or -1 for the default. toString
    * returns the label so that ArrayAdapter displays it.
    */
   private class SpinnerItem {
      Integer id;
      String label;

      public SpinnerItem(Integer id, String label) {
         this.id = id;
         this.label = label;
      }

      public String toString() {
         return label;
      }
   }
}
