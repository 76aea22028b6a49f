package app.technician.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import configurations.VAct_Configuration_Technicien;

/**
 * Base of the activite_configuration_technicien binding, as the data binding build would generate
 * it: the bound views and the view model (variable id 1).
 */
public abstract class ConfigOptionsBindingBase extends ViewDataBinding {

    /** Variable id of the view model, as notified by setViewModel. */
    public static final int VIEW_MODEL_ID = 1;

    public final CheckBox apksTechnicienCheckBox;
    public final CheckBox accesMaintenanceCheckBox;
    public final CheckBox accesMaintenanceBddCheckBox;
    public final CheckBox accesMaintenanceCartoCheckBox;
    public final CheckBox accesMaintenanceConnexionCheckBox;
    public final CheckBox accesMaintenanceGpsCheckBox;
    public final CheckBox accesMaintenanceImagesCheckBox;
    public final CheckBox accesMaintenanceIoCheckBox;
    public final CheckBox accesMobiliteCheckBox;
    public final CheckBox accesMaintenanceObdCheckBox;
    public final CheckBox accesMaintenancePkCheckBox;
    public final CheckBox accesRadioSecondaireCheckBox;
    public final CheckBox accesMaintenanceTracesCheckBox;
    public final CheckBox canStopWithoutPwdCheckBox;
    public final CheckBox canStopSystemCheckBox;
    public final CheckBox bipChgtSensCheckBox;
    public final CheckBox bipChgtVoieCheckBox;
    public final CheckBox canDesactiveGpsCheckBox;
    public final CheckBox fullLogCheckBox;
    public final CheckBox logKmlCheckBox;
    public final CheckBox logSatellitesCheckBox;
    public final CheckBox skipMdpTechniqueCheckBox;
    public final CheckBox resetBtCheckBox;
    public final CheckBox stayOnTopCheckBox;
    public final CheckBox torlaniaSearchPositionCheckBox;
    public final LinearLayout maintenanceLayout;
    public final CheckBox startOnBootCheckBox;
    public final CheckBox accesMaintenanceGeolocCheckBox;

    protected VAct_Configuration_Technicien.TechnicienSettings viewModel;

    protected ConfigOptionsBindingBase(DataBindingComponent bindingComponent, View root, int localFieldCount,
            CheckBox apksTechnicienCheckBox,
            CheckBox accesMaintenanceCheckBox,
            CheckBox accesMaintenanceBddCheckBox,
            CheckBox accesMaintenanceCartoCheckBox,
            CheckBox accesMaintenanceConnexionCheckBox,
            CheckBox accesMaintenanceGpsCheckBox,
            CheckBox accesMaintenanceImagesCheckBox,
            CheckBox accesMaintenanceIoCheckBox,
            CheckBox accesMobiliteCheckBox,
            CheckBox accesMaintenanceObdCheckBox,
            CheckBox accesMaintenancePkCheckBox,
            CheckBox accesRadioSecondaireCheckBox,
            CheckBox accesMaintenanceTracesCheckBox,
            CheckBox canStopWithoutPwdCheckBox,
            CheckBox canStopSystemCheckBox,
            CheckBox bipChgtSensCheckBox,
            CheckBox bipChgtVoieCheckBox,
            CheckBox canDesactiveGpsCheckBox,
            CheckBox fullLogCheckBox,
            CheckBox logKmlCheckBox,
            CheckBox logSatellitesCheckBox,
            CheckBox skipMdpTechniqueCheckBox,
            CheckBox resetBtCheckBox,
            CheckBox stayOnTopCheckBox,
            CheckBox torlaniaSearchPositionCheckBox,
            LinearLayout maintenanceLayout,
            CheckBox startOnBootCheckBox,
            CheckBox accesMaintenanceGeolocCheckBox) {
        super(bindingComponent, root, localFieldCount);
        this.apksTechnicienCheckBox = apksTechnicienCheckBox;
        this.accesMaintenanceCheckBox = accesMaintenanceCheckBox;
        this.accesMaintenanceBddCheckBox = accesMaintenanceBddCheckBox;
        this.accesMaintenanceCartoCheckBox = accesMaintenanceCartoCheckBox;
        this.accesMaintenanceConnexionCheckBox = accesMaintenanceConnexionCheckBox;
        this.accesMaintenanceGpsCheckBox = accesMaintenanceGpsCheckBox;
        this.accesMaintenanceImagesCheckBox = accesMaintenanceImagesCheckBox;
        this.accesMaintenanceIoCheckBox = accesMaintenanceIoCheckBox;
        this.accesMobiliteCheckBox = accesMobiliteCheckBox;
        this.accesMaintenanceObdCheckBox = accesMaintenanceObdCheckBox;
        this.accesMaintenancePkCheckBox = accesMaintenancePkCheckBox;
        this.accesRadioSecondaireCheckBox = accesRadioSecondaireCheckBox;
        this.accesMaintenanceTracesCheckBox = accesMaintenanceTracesCheckBox;
        this.canStopWithoutPwdCheckBox = canStopWithoutPwdCheckBox;
        this.canStopSystemCheckBox = canStopSystemCheckBox;
        this.bipChgtSensCheckBox = bipChgtSensCheckBox;
        this.bipChgtVoieCheckBox = bipChgtVoieCheckBox;
        this.canDesactiveGpsCheckBox = canDesactiveGpsCheckBox;
        this.fullLogCheckBox = fullLogCheckBox;
        this.logKmlCheckBox = logKmlCheckBox;
        this.logSatellitesCheckBox = logSatellitesCheckBox;
        this.skipMdpTechniqueCheckBox = skipMdpTechniqueCheckBox;
        this.resetBtCheckBox = resetBtCheckBox;
        this.stayOnTopCheckBox = stayOnTopCheckBox;
        this.torlaniaSearchPositionCheckBox = torlaniaSearchPositionCheckBox;
        this.maintenanceLayout = maintenanceLayout;
        this.startOnBootCheckBox = startOnBootCheckBox;
        this.accesMaintenanceGeolocCheckBox = accesMaintenanceGeolocCheckBox;
    }

    public abstract void setViewModel(VAct_Configuration_Technicien.TechnicienSettings viewModel);

    public VAct_Configuration_Technicien.TechnicienSettings getViewModel() {
        return viewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == VIEW_MODEL_ID) {
            setViewModel((VAct_Configuration_Technicien.TechnicienSettings) variable);
            return true;
        }
        return false;
    }
}
