/*
 * Event version of the counter tab (calcType 0). Rows show each counter's event count, and the
 * action button asks the module to add an event to the shown entry. It keeps no step, so the
 * button label is set once in the constructor and never changes.
 */
package app.zennodor;

import android.content.Context;

import app.calc.TopometerController.EventCounter;

import fr.evvolia.king.R;

import java.util.ArrayList;

/**
 * Topometer "event tracking" tab: the event counters of one entry; the action button counts one
 * event on each enabled counter.
 */
public class SuiviGeoCalc extends CounterPanel {

    public SuiviGeoCalc(Context context) {
        super(context, 0);
        actionButton.setText(R.string.topo_ajout_evt);
    }

    public void onEventDistance(ArrayList counters, Integer id) {
        showEntry(counters, id);
    }

    public void updateEventCounters(ArrayList counters) {
        showCounters(counters);
    }

    public void updateEventCounter(EventCounter counter) {
        showCounter(counter);
    }

    @Override
    protected Measurement toMeasurement(Object counter) {
        EventCounter c = (EventCounter) counter;
        Measurement m = new Measurement(c.getStartTime(), 1);
        // The count is shown as given, with no unit conversion.
        m.setValue(c.getCount());
        m.setDate(c.getDate());
        return m;
    }

    @Override
    protected void onActionPressed() {
        // Only the entry id is sent; which counters take the event is decided by the module.
        emit("EVT_ACT_TOPO_ADD_EVT", "PARAM_EVT_ACT_TOPO_ID_EVT", entryId);
    }

    @Override
    protected String addCounterAction() {
        return "EVT_ACT_TOPO_ADD_CPT_EVT";
    }

    @Override
    protected String resetAction() {
        return "EVT_ACT_TOPO_REINIT_COMPTAGE_EVT";
    }

    @Override
    protected String deleteCounterAction() {
        return "EVT_ACT_TOPO_DEL_CPT_EVT";
    }

    @Override
    protected String resumeAction() {
        return "EVT_ACT_TOPO_RESUME_VIEW_EVT";
    }
}
