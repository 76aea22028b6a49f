/*
 * Distance version of the counter tab (calcType 1). Rows show each counter's total divided by
 * 1000, and the action button starts or stops counting for the shown entry. step mirrors the
 * module's state: onEventDistance sets it, each press flips it locally, and the button label
 * follows it through showStep.
 */
package app.zennodor;

import android.content.Context;

import app.calc.TopometerController.DistanceCounter;

import fr.evvolia.king.R;

import java.util.ArrayList;

/**
 * Topometer "distance" tab: the distance counters of one entry in km, started and stopped by the
 * action button. The entry's step (1 counting, 0 stopped) is kept by the module.
 */
public class DistancePanel extends CounterPanel {

    private int step = 0;

    public DistancePanel(Context context) {
        super(context, 1);
        showStep();
    }

    public void onEventDistance(ArrayList counters, Integer id, Integer stepId) {
        // A missing step is treated as 0, so the button offers to start.
        step = stepId != null ? stepId : 0;
        showStep();
        showEntry(counters, id);
    }

    public void updateDistanceCounters(ArrayList counters) {
        showCounters(counters);
    }

    public void updateDistanceCounter(DistanceCounter counter) {
        showCounter(counter);
    }

    private void showStep() {
        actionButton.setText(step == 1 ? R.string.arreter : R.string.demarrer);
    }

    @Override
    protected Measurement toMeasurement(Object counter) {
        DistanceCounter c = (DistanceCounter) counter;
        Measurement m = new Measurement(c.getStartValue(), 0);
        // The total is divided by 1000; for example, 2500 shows as 2.5.
        m.setValue(c.getTotal() / 1000d);
        m.setDate(c.getDate());
        return m;
    }

    @Override
    protected void onActionPressed() {
        // The step is flipped before sending, so both events carry the new step. Pressing while
        // step is 0 sends ACTIVE_COMPTAGE and then SAVE_ETAPE_DST with step 1.
        step = step == 1 ? 0 : 1;
        emit(step == 1 ? "EVT_ACT_TOPO_ACTIVE_COMPTAGE" : "EVT_ACT_TOPO_STOP_COMPTAGE", "PARAM_EVT_ACT_TOPO_ID_EVT", entryId);
        emit("EVT_ACT_TOPO_SAVE_ETAPE_DST", "PARAM_EVT_ACT_TOPO_CALCUL_TYPE", calcType, "PARAM_EVT_ACT_TOPO_ID_EVT", entryId,
                "PARAM_EVT_ACT_ETAPE_ID", step);
        showStep();
    }

    @Override
    protected String addCounterAction() {
        return "EVT_ACT_TOPO_ADD_CPT_DST";
    }

    @Override
    protected String resetAction() {
        return "EVT_ACT_TOPO_REINIT_COMPTAGE";
    }

    @Override
    protected String deleteCounterAction() {
        return "EVT_ACT_TOPO_DEL_CPT_DST";
    }

    @Override
    protected String resumeAction() {
        return "EVT_ACT_TOPO_RESUME_VIEW_DST";
    }
}
