/*
 * Maintenance screen for position calculation: reference table, calibration coefficient, GPS-loss
 * simulation, drive side and the live position. onCreate binds the views and hooks the simulation
 * checkbox. onResume pulls current values from the configuration store, the service locator's
 * "gestiontablepk" module and the state observer. After that, onEventReceived keeps the display
 * current from position, OBD and calibration events. User actions leave only as events: toggling
 * the checkbox or pressing the coefficient reset button.
 */
package maintenance;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import java.util.Map;

import app.calc.GpsTableAccess;
import app.calc.PositionTracker;
import app.config.AppConfig;
import app.mission.PkConverter;
import services.ServiceLocator;
import app.config3.ConfigStore;
import app.tracker.GeolocData;
import app.text.CommonUtils;

import vue.activite.fragments.VFrag_Panel_Geoloc;

public class VAct_MaintenancePk extends EventFragmentActivity {
	private TextView versionGpkText;
	private TextView refPrText;
	
	private TextView calcTypeText;
	private LinearLayout obdLayout;
	private TextView obdPrText;
	private TextView gpsPrText;
	private TextView coeffText;
	private CheckBox simulGpsCheck;
	private TextView driveTypeText;
	private boolean gestionPerteGps;
	
	private TextView autorouteText;
	private TextView sensText;
	private TextView pkText;

	/**
	 * Called by the checkbox listener, including when the box is set in code. Unchecking blanks
	 * the GPS PR value to "..."; either way the new state is broadcast as the event's active
	 * value.
	 */
	private void SimulGpsChanged(boolean checked){
		if (!checked)
			gpsPrText.setText("...");
		notifyEventWithArgs("EVT_ACT_PK_SIMUL_PERTE_GPS", "PARAM_EVT_ACT_PK_ACTIVE_VALUE", checked);
	}
	
	private void refreshDisplay() {
		boolean leftDrive; 
		
		// The same "gestiontablepk" module is used here as a GpsTableAccess and in refreshUsedPr
		// as a PkConverter.
		versionGpkText.setText("" + ((GpsTableAccess)ServiceLocator.getInstance().getModule("gestiontablepk")).getTotal());
		
		// A missing or unparsable coefficient shows as -1. The format keeps five decimals, so
		// 1.234567 becomes "1.23457" and the default becomes "-1.00000".
		coeffText.setText(String.format("%1$02.5f", CommonUtils.parseDoubleOrDefault(ConfigStore.getString("coeff_calibration", null), -1d)));
		
		// setChecked fires the checkbox listener when the value differs, so this refresh can also
		// emit the simulation event.
		simulGpsCheck.setChecked(((PositionTracker)stateObserver).isGpsLossSimulated());
		leftDrive = ConfigStore.getStoredBoolean("left_drive", false);
		driveTypeText.setText(getString(leftDrive? R.string.pkact_type_de_conduite_gauche : R.string.pkact_type_de_conduite_droite));
		
		refreshUsedPr();
	}

	/**
	 * Looks up the active reference id in the converter's id-to-name map. With no match the label
	 * stays "Non trouvé", so an absent id 3 shows "Non trouvé (3)".
	 */
	private void refreshUsedPr() {  
		PkConverter pkConverter = (PkConverter)ServiceLocator.getInstance().getModule("gestiontablepk");
		String refName = "Non trouvé";
		for(Map.Entry<Integer,String> ref : pkConverter.getReferenceNames().entrySet()) {
			if( ref.getKey() == pkConverter.getReferenceId() )
				refName = ref.getValue();
		}
		refPrText.setText(refName + " (" + pkConverter.getReferenceId() + ")");
	}
	
	@Override
	protected void setupContent() {
	}

	@Override
	public void releaseResources() {
	}
	
	@Override
	protected String getStateId() {
		return "gestionpk";
	}

	@Override
	public void onEventReceived(Object sender, String eventId, Map<String, Object> args) {
		// Event ids are compared ignoring case; this branch expects the sender to be a
		// PositionTracker.
		if("GPK_NEW_POSITION".equalsIgnoreCase(eventId)){
			GeolocData geolocData = ((PositionTracker)sender).getGeolocation();
			
			//Autoroute
			autorouteText.setText(geolocData.getAutoroute() + "(" + geolocData.getNumAuto()+ "/" + geolocData.getTrafficIndex() + ")");
			
			//Pr
			Integer[] pr = geolocData.getPrPair();
			// The pair is shown as the main number plus a three-digit offset, so {12, 45} gives
			// "12+045"; an empty array shows "?".
			if(pr.length > 0) 
				pkText.setText(pr[0] + "+" + String.format("%1$03d", pr[1]));
			else pkText.setText("?");
			
			//Type de calcul
			calcTypeText.setText(geolocData.getRouteIndex() == PositionTracker.SOURCE_OBD? R.string.ob : R.string.gps);
			
			//Sens
			sensText.setText(VFrag_Panel_Geoloc.getSourceLabel(geolocData.getSens(), geolocData.getRouteLabel()));
		} else if( "EVT_CA_OBD_PR_OBD".equalsIgnoreCase(eventId) ){
			obdPrText.setText((String)args.get("PARAM_EVT_CA_OBD_PR"));
		} else if("EVT_GD_OBD_COEF_CALIBRATION".equalsIgnoreCase(eventId)){
			// The value is unboxed straight from the args, so the event must carry a Double under
			// this key.
			double coeff = (Double)args.get("PARAM_EVT_GD_OBD_COEF_CALIBRATION");
			coeffText.setText(String.format("%1$02.5f", coeff));
		} else if(eventId.equalsIgnoreCase("EVT_CA_OBD_SIMULATION_GPS")){
			// Mirrors the simulation state reported by the OBD side; as in refreshDisplay, a
			// changed value also runs the checkbox listener.
			simulGpsCheck.setChecked((Boolean)args.get("PARAM_EVT_CA_OBD_SIMULATION_GPS_ACTIF"));
		} else if("EVT_GPK_PR_GPS_DEBUG".equalsIgnoreCase(eventId)) {
			GeolocData geolocData = (GeolocData)args.get("EVT_GPK_PR_GPS_DEBUG_PARAM_GEOLOC");
			gpsPrText.setText(AppConfig.formatIntPair(geolocData.getPrPair()));
		}
	}

	/**
	 * Only emits the reset request. The displayed coefficient changes only when a calibration
	 * event or onResume refreshes it.
	 */
	public void onClickBtnReinitCoeff(View view){
		notifyEvent("EVT_ACT_PK_REINIT_COEFF_CORRECTION");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activite_maintenance_pk);

		// ***Récupération de tous les controles***
		versionGpkText = (TextView)findViewById(R.id.pkAct_lblVersionCalculSens);
		refPrText = (TextView)findViewById(R.id.pkAct_lblRefPrUsed);
		
		autorouteText = (TextView)findViewById(R.id.pkAct_lblAutorouteValide);
		sensText = (TextView)findViewById(R.id.pkAct_lblSensValide);
		pkText = (TextView)findViewById(R.id.pkAct_lblPkValide);
		
		calcTypeText = (TextView)findViewById(R.id.pkAct_lblTypeCalcul);
		obdLayout = (LinearLayout)findViewById(R.id.pkAct_layoutObd);
		obdPrText = (TextView)findViewById(R.id.pkAct_lblPrObd);
		gpsPrText = (TextView)findViewById(R.id.pkAct_lblPrGPS);
		coeffText = (TextView)findViewById(R.id.pkAct_lblCoefCorrection);
		simulGpsCheck = (CheckBox)findViewById(R.id.pkAct_checkSimulPerteGps);
		driveTypeText = (TextView)findViewById(R.id.pkAct_lblDriveType);

		//Affichage infos GPS uniquement si cette fonction est active
		gestionPerteGps = ConfigStore.getString("gestion_perte_gps", "").equalsIgnoreCase("oui");
		// A config value of "oui", in any case, shows the OBD section; a missing key defaults to
		// "" and hides it.
		obdLayout.setVisibility(gestionPerteGps? View.VISIBLE : View.GONE);
		
		simulGpsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SimulGpsChanged(isChecked);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on each resume reloads configuration-backed values that no event pushes.
		refreshDisplay();
	}
}
