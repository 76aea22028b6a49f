/*
 * Shared base for the topometer counter tabs. It owns the entry spinner, the counter list and four
 * buttons, and turns user actions into emit calls. Subclasses supply the event names and the
 * conversion of a counter object into a Measurement row. Data comes back in through showEntry,
 * showCounters and showCounter, which rebuild or patch the measurements list behind
 * DistanceAdapter. entryId is the shared state: it is the spinner position, it is saved per
 * calcType, and it is sent as PARAM_EVT_ACT_TOPO_ID_EVT with almost every event.
 */
package app.zennodor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import fr.evvolia.king.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Topometer tab listing the counters of one entry (picked in the spinner) through DistanceAdapter.
 * calcType is the module's PARAM_EVT_ACT_TOPO_CALCUL_TYPE: 0 events, 1 distances.
 */
abstract class CounterPanel extends BasePanel implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        AdapterView.OnItemLongClickListener {

    protected final int calcType;
    protected final Button actionButton;
    private final Spinner entrySpinner;
    private final ListView counterList;
    private final Button newButton;
    private final Button counterButton;
    private final Button resetButton;
    /**
     * Backing list for the adapter. Its indices match the list rows, which onItemLongClick depends
     * on.
     */
    private final List<Measurement> measurements = new ArrayList<>();
    private DistanceAdapter adapter;
    /** Entry shown, as the module numbers them. */
    protected int entryId = 0;

    /**
     * All views are looked up in rootView from BasePanel, so the super call has to come before
     * these lookups.
     */
    CounterPanel(Context context, int calcType) {
        super(context, R.layout.activite_zennodor_compteurs);
        this.calcType = calcType;
        entrySpinner = (Spinner) rootView.findViewById(R.id.topo_comboEvt);
        counterList = (ListView) rootView.findViewById(R.id.topo_listCompteurs);
        actionButton = (Button) rootView.findViewById(R.id.topo_btnAction);
        newButton = (Button) rootView.findViewById(R.id.topo_btnNouveau);
        counterButton = (Button) rootView.findViewById(R.id.topo_btnCompteur);
        resetButton = (Button) rootView.findViewById(R.id.topo_btnRaz);
        adapter = new DistanceAdapter(context, measurements);
        counterList.setAdapter(adapter);
        counterList.setOnItemLongClickListener(this);
        entrySpinner.setOnItemSelectedListener(this);
        actionButton.setOnClickListener(this);
        newButton.setOnClickListener(this);
        counterButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
    }

    /** The row of one counter: its id, value and date. */
    protected abstract Measurement toMeasurement(Object counter);

    /** The user pressed the action button of the shown entry. */
    protected abstract void onActionPressed();

    protected abstract String addCounterAction();

    protected abstract String resetAction();

    protected abstract String deleteCounterAction();

    protected abstract String resumeAction();

    /** The names of the entries of this type. */
    public void updateEventDistances(ArrayList names) {
        // Copies the names into a new list, so later changes to the caller's list do not reach the
        // spinner.
        ArrayAdapter<Object> entries = new ArrayAdapter<Object>(context, R.layout.simple_spinner_item, new ArrayList<Object>(names));
        entries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        entrySpinner.setAdapter(entries);
        // Reselects the current entry only if it still exists. For example, entryId 3 with 2 names
        // leaves the spinner at its default selection.
        if (entryId < names.size()) {
            entrySpinner.setSelection(entryId);
        }
    }

    /**
     * A null id keeps the current entry. entryId is updated before setSelection, so if that
     * selection fires onItemSelected, the position equals entryId and no request is sent.
     */
    protected void showEntry(ArrayList counters, Integer id) {
        if (id != null) {
            entryId = id;
            if (entryId < entrySpinner.getCount()) {
                entrySpinner.setSelection(entryId);
            }
        }
        showCounters(counters);
    }

    /** The whole counter list of the shown entry. */
    protected void showCounters(ArrayList counters) {
        measurements.clear();
        if (counters != null) {
            for (Object counter : counters) {
                measurements.add(toMeasurement(counter));
            }
        }
        // A new adapter is set every time instead of notifying the old one.
        adapter = new DistanceAdapter(context, measurements);
        counterList.setAdapter(adapter);
    }

    /** One counter changed: its row is refreshed when the shown entry holds it. */
    protected void showCounter(Object counter) {
        // Rows are matched on getTimeMillis. A counter with no matching row, such as one from
        // another entry, is ignored.
        Measurement changed = toMeasurement(counter);
        for (int i = 0; i < measurements.size(); i++) {
            if (measurements.get(i).getTimeMillis() == changed.getTimeMillis()) {
                measurements.set(i, changed);
                adapter.updateItem(i, changed);
                return;
            }
        }
    }

    @Override
    public void onShow() {
        // Asks the module to send the view data for the shown entry again when the tab appears.
        emit(resumeAction(), "PARAM_EVT_ACT_TOPO_ID_EVT", entryId);
    }

    @Override
    public void onSave(Bundle state) {
        // The key includes calcType so two tabs saving into one Bundle do not overwrite each
        // other; for example, the distance tab uses "SAVE_ID_EVT_1".
        state.putInt("SAVE_ID_EVT_" + calcType, entryId);
    }

    @Override
    public void onRestore(Bundle savedInstanceState) {
        // Keeps the current entryId when the key is missing, then requests that entry's counters.
        entryId = savedInstanceState.getInt("SAVE_ID_EVT_" + calcType, entryId);
        emit("EVT_ACT_TOPO_GET_EVT_DST", "PARAM_EVT_ACT_TOPO_CALCUL_TYPE", calcType, "PARAM_EVT_ACT_TOPO_ID_EVT", entryId);
    }

    @Override
    public void onClick(View v) {
        if (v == newButton) {
            // A new entry is requested with an empty name.
            emit("EVT_ACT_TOPO_ADD_EVT_DST", "PARAM_EVT_ACT_TOPO_CALCUL_TYPE", calcType, "PARAM_EVT_ACT_TOPO_NOM_EVT", "");
        } else if (v == counterButton) {
            emit(addCounterAction(), "PARAM_EVT_ACT_TOPO_ID_EVT", entryId);
        } else if (v == resetButton) {
            emit(resetAction(), "PARAM_EVT_ACT_TOPO_ID_EVT", entryId);
        } else if (v == actionButton) {
            onActionPressed();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Selecting the position already shown sends nothing. This also absorbs the callback that
        // fires when showEntry or updateEventDistances select entryId.
        if (position != entryId) {
            entryId = position;
            emit("EVT_ACT_TOPO_GET_EVT_DST", "PARAM_EVT_ACT_TOPO_CALCUL_TYPE", calcType, "PARAM_EVT_ACT_TOPO_ID_EVT", entryId);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Sends the row's getTimeMillis value as the id of the counter to delete. The list itself
        // changes only when the module sends new data.
        emit(deleteCounterAction(), "PARAM_EVT_ACT_TOPO_DEL_CPT_DST_ID", measurements.get(position).getTimeMillis(),
                "PARAM_EVT_ACT_TOPO_ID_EVT", entryId);
        // Returning true consumes the long click, so no ordinary click follows it.
        return true;
    }
}
