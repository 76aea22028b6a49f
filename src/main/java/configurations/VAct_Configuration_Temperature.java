/*
 * Edits the temperature module settings: a Bluetooth module picked from the paired devices, and
 * four thresholds, each stored under its own ConfigStore key as "color1,value,color2".
 * setupContent binds the views, lets SpinnerHelper fill and persist the module spinner, and sets
 * row visibility from the "items" Intent extra. The thresholds are loaded into their pickers and
 * text fields in onResume and written back in onPause, so edits reach the store whenever the
 * screen leaves the foreground.
 */
package configurations;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import controlsEvvolia.ColorsPicker;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import app.config3.ConfigStore;

import app.text.CommonUtils;

import java.util.ArrayList;
import java.util.Map;

public class VAct_Configuration_Temperature extends EventFragmentActivity {
    /**
     * Module spinner and its row. Each of the four threshold groups below has a row layout, two
     * ColorsPicker views and a value field, which are passed together to loadBorne and saveBorne.
     */
    Spinner moduleBtSpinner;
    LinearLayout moduleBtLayout;
    LinearLayout borneTempSolLayout;
    ColorsPicker tempSolColor1;
    ColorsPicker tempSolColor2;
    EditText tempSolValue;
    LinearLayout borneTempAirLayout;
    ColorsPicker tempAirColor1;
    ColorsPicker tempAirColor2;
    EditText tempAirValue;
    LinearLayout borneTauxHumLayout;
    ColorsPicker tauxHumColor1;
    ColorsPicker tauxHumColor2;
    EditText tauxHumValue;
    LinearLayout borneRoseeLayout;
    ColorsPicker ptRoseeColor1;
    ColorsPicker ptRoseeColor2;
    EditText ptRoseeValue;

    /**
     * Keys of the rows this screen can show; the same strings serve as ConfigStore keys.
     */
    protected static final String[] configKeys = new String[] {
        "PARAM_CONFIG_TEMPERATURE_MODULE_BT",
        "PARAM_CONFIG_TEMPERATURE_BORNE_TEMPSOL",
        "PARAM_CONFIG_TEMPERATURE_BORNE_TEMPAIR",
        "PARAM_CONFIG_TEMPERATURE_BORNE_TAUXHUM",
        "PARAM_CONFIG_TEMPERATURE_BORNE_PTROSEE",
    };
    
    @Override
    protected void setupContent() {
        setContentView(R.layout.activite_configuration_temperature);
        this.moduleBtSpinner = (Spinner) findViewById(R.id.Config_temperature_comboModuleBT);
        this.moduleBtLayout = (LinearLayout) findViewById(R.id.Config_temperature_layoutModuleBT);
        this.borneTempSolLayout = (LinearLayout) findViewById(R.id.Config_temperature_layoutBorneTempSol);
        this.tempSolColor1 = (ColorsPicker) findViewById(R.id.Config_temperature_TempSolColor1);
        this.tempSolColor2 = (ColorsPicker) findViewById(R.id.Config_temperature_TempSolColor2);
        this.tempSolValue = (EditText) findViewById(R.id.Config_temperature_TempSolValue);
        this.borneTempAirLayout = (LinearLayout) findViewById(R.id.Config_temperature_layoutBorneTempAir);
        this.tempAirColor1 = (ColorsPicker) findViewById(R.id.Config_temperature_TempAirColor1);
        this.tempAirColor2 = (ColorsPicker) findViewById(R.id.Config_temperature_TempAirColor2);
        this.tempAirValue = (EditText) findViewById(R.id.Config_temperature_TempAirValue);
        this.borneTauxHumLayout = (LinearLayout) findViewById(R.id.Config_temperature_layoutBorneTauxHum);
        this.tauxHumColor1 = (ColorsPicker) findViewById(R.id.Config_temperature_TauxHumColor1);
        this.tauxHumColor2 = (ColorsPicker) findViewById(R.id.Config_temperature_TauxHumColor2);
        this.tauxHumValue = (EditText) findViewById(R.id.Config_temperature_TauxHumValue);
        this.borneRoseeLayout = (LinearLayout) findViewById(R.id.Config_temperature_layoutBornePtRosee);
        this.ptRoseeColor1 = (ColorsPicker) findViewById(R.id.Config_temperature_PtRoseeColor1);
        this.ptRoseeColor2 = (ColorsPicker) findViewById(R.id.Config_temperature_PtRoseeColor2);
        this.ptRoseeValue = (EditText) findViewById(R.id.Config_temperature_PtRoseeValue);

        // The spinner's own listener stores the module choice at selection time, independently of
        // onPause.
        initModuleSpinner();

        // A missing "items" extra leaves every row at the visibility set in the layout.
        applyVisibility(getIntent().getStringArrayListExtra("items"));
    }
    
    @Override
    public void onEventReceived(Object sender, String eventId, Map<String, Object> payload) {
        
    }
    
    @Override
    public void releaseResources() {
        
    }
    
    @Override
    protected String getStateId() {
        return null;
    }

    private void applyVisibility(ArrayList<String> items) {
    	if(items != null) {
        	moduleBtLayout.setVisibility(VAct_Configuration.visibilityFor(items, "PARAM_CONFIG_TEMPERATURE_MODULE_BT"));
        	borneTempSolLayout.setVisibility(VAct_Configuration.visibilityFor(items, "PARAM_CONFIG_TEMPERATURE_BORNE_TEMPSOL"));
        	borneTempAirLayout.setVisibility(VAct_Configuration.visibilityFor(items, "PARAM_CONFIG_TEMPERATURE_BORNE_TEMPAIR"));
        	borneTauxHumLayout.setVisibility(VAct_Configuration.visibilityFor(items, "PARAM_CONFIG_TEMPERATURE_BORNE_TAUXHUM"));
        	borneRoseeLayout.setVisibility(VAct_Configuration.visibilityFor(items, "PARAM_CONFIG_TEMPERATURE_BORNE_PTROSEE"));
    	}
    }
    
    private void initModuleSpinner() {
        // sourceType 0 lists the bonded Bluetooth devices; with no validator, every pick that
        // differs from the stored value is stored.
        SpinnerHelper.populateSpinner(this, moduleBtSpinner, "PARAM_CONFIG_TEMPERATURE_MODULE_BT", 0, null);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // All four thresholds are written on each pause, whether or not anything changed.
        saveAllBornes();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Each onResume overwrites the fields with the stored values, which match the last save.
        loadAllBornes();
    }
    
    private void loadAllBornes() {
        loadBorne("PARAM_CONFIG_TEMPERATURE_BORNE_TEMPSOL", tempSolColor1, tempSolValue, tempSolColor2);
        loadBorne("PARAM_CONFIG_TEMPERATURE_BORNE_TEMPAIR", tempAirColor1, tempAirValue, tempAirColor2);
        loadBorne("PARAM_CONFIG_TEMPERATURE_BORNE_TAUXHUM", tauxHumColor1, tauxHumValue, tauxHumColor2);
        loadBorne("PARAM_CONFIG_TEMPERATURE_BORNE_PTROSEE", ptRoseeColor1, ptRoseeValue, ptRoseeColor2);
    }
    
    private void saveAllBornes() {
        saveBorne("PARAM_CONFIG_TEMPERATURE_BORNE_TEMPSOL", tempSolColor1, tempSolValue, tempSolColor2);
        saveBorne("PARAM_CONFIG_TEMPERATURE_BORNE_TEMPAIR", tempAirColor1, tempAirValue, tempAirColor2);
        saveBorne("PARAM_CONFIG_TEMPERATURE_BORNE_TAUXHUM", tauxHumColor1, tauxHumValue, tauxHumColor2);
        saveBorne("PARAM_CONFIG_TEMPERATURE_BORNE_PTROSEE", ptRoseeColor1, ptRoseeValue, ptRoseeColor2);
    }
    
    // Stored as "color1,value,color2"
    private void loadBorne(String key, ColorsPicker color1, EditText value, ColorsPicker color2) {
        // Example: a stored "a,12,b" splits into three parts, so the value field shows "12" and
        // each color part is parsed, falling back to white when parsing fails. An empty or unset
        // value splits into a single empty part and takes the else branch. Parts past the third
        // are ignored.
        String[] borne = ConfigStore.getString(key, "").split(",");
        if (borne.length > 2) {
            color1.c(CommonUtils.parseColorOrDefault(borne[0], Color.WHITE));
            value.setText(borne[1]);
            color2.c(CommonUtils.parseColorOrDefault(borne[2], Color.WHITE));
        } else {
            color1.c(Color.WHITE);
            color2.c(Color.WHITE);
            value.setText("0");
        }
    }
    
    private void saveBorne(String key, ColorsPicker color1, EditText value, ColorsPicker color2) {
        // Commas typed in the value become dots, so "12,5" is stored as "12.5" and the value
        // itself adds no extra separator when the string is split on reload.
        ConfigStore.setValueSilently(key, color1.getStringColorSelect() + "," + value.getText().toString().replace(",", ".") + "," + color2.getStringColorSelect());
    }
}
