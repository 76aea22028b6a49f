/*
 * Drives a start and stop screen for a countdown: the spinner picks the step type, the edit field
 * holds the step, and the button emits a start event carrying both, then a stop event on the next
 * click. The etape field, 0 for idle and 1 for running, decides which event a click sends and
 * which inputs are enabled, and it is saved to and restored from a Bundle. The two step defaults
 * are read from ConfigStore at construction, and the value typed at start is written back there.
 */
package app.zennodor;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.config3.ConfigStore;
import app.text.CommonUtils;

import fr.evvolia.king.R;

public class CountdownPanel extends BasePanel implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Time of the previous click in elapsedRealtime milliseconds; starting at 0 lets the first
     * click through.
     */
    private long mLastClickTime = 0;

    /**
     * Step of the sequence: 0 allows editing and the button starts, 1 locks the inputs and the
     * button stops.
     */
    private int etape;

    /**
     * Step used for any spinner position other than 0, kept under the topo_pas_tps key with 10 as
     * fallback.
     */
    private int pas_tps;

    /**
     * Step used for spinner position 0, kept under the topo_pas_dst key with 100 as fallback.
     */
    private int pas_dst;

    private final Button button;

    private final TextView tv_etape;

    private final TextView tv_count;

    private final EditText et_pas;

    private final Spinner com_type;

    public CountdownPanel(Context context) {
        super(context, R.layout.activite_zennodor_decompte);
        button = (Button) rootView.findViewById(R.id.topodec_btn1);
        tv_etape = (TextView) rootView.findViewById(R.id.topodec_lblPas);
        tv_count = (TextView) rootView.findViewById(R.id.topodec_lblCompteur);
        et_pas = (EditText) rootView.findViewById(R.id.topodec_editPas);
        com_type = (Spinner) rootView.findViewById(R.id.topodec_comboType);

        // Creation de la liste
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.zennodor_type_decompte_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        com_type.setAdapter(adapter);
        com_type.setOnItemSelectedListener(this);

        // Pas par défaut initialisé
        pas_dst = CommonUtils.parseIntOrDefault(ConfigStore.getString("topo_pas_dst", "100"), 100);
        // Both steps are stored as strings in ConfigStore and parsed with parseIntOrDefault, given
        // the same defaults as the stored fallbacks.
        pas_tps = CommonUtils.parseIntOrDefault(ConfigStore.getString("topo_pas_tps", "10"), 10);

        // Activation des champ de saisie
        setState(0);
    }

    /**
     * The click listener is attached only here, so the button ignores clicks until a listener has
     * been set.
     */
    @Override
    public void setListener(ActionListener actionListener) {
        super.setListener(actionListener);
        button.setOnClickListener(this);
    }

    /** Modifie l'aspect de l'écran en fonction de la séquence */
    private void setState(int nouvelleEtape)
    {
        // Only 0 and 1 change the controls; any other value is still stored in etape, and onClick
        // then does nothing for it.
        if (nouvelleEtape == 0)
        {
            // Edition activé
            et_pas.setEnabled(true);
            com_type.setEnabled(true);

            button.setText(R.string.demarrer);
            button.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.zennodor_run), null, null, null);
        }
        else if (nouvelleEtape == 1)
        {
            button.setText(R.string.arreter);
            // Edition désactivé
            et_pas.setEnabled(false);
            com_type.setEnabled(false);

            button.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.zennodor_stop), null, null, null);
        }

        etape = nouvelleEtape;
    }

    /**
     * Restores the saved step, defaulting to 0 when the key is absent, and reapplies the matching
     * enabled state and button look.
     */
    @Override
    public void onRestore(Bundle savedInstanceState) {
        setState(savedInstanceState.getInt("SAVE_ETAPE_DEC_ENCOURS",0));
    }

    @Override
    public void onSave(Bundle state) {
        // Only etape is saved, under the same key that onRestore reads back.
        state.putInt("SAVE_ETAPE_DEC_ENCOURS",etape);
    }

    /** Actualise le compteur de pas */
    public void showCount(Integer nbPas, int color) {
        tv_count.setTextColor(color);
        // The count is shown as its decimal text; a null nbPas would display the word null because
        // of the string concatenation.
        tv_count.setText(nbPas + "");
    }

    @Override
    public void onClick(View v) {

        // Pour éviter les doubles clis
        long lastLastClickTime = mLastClickTime;
        // The previous time is kept before being overwritten, so a click within 500 ms of the
        // preceding one is dropped, e.g. clicks at 10000 and 10300 ms ignore the second; each
        // dropped click also resets the time, so rapid taps keep being rejected.
        mLastClickTime = SystemClock.elapsedRealtime();
        if (SystemClock.elapsedRealtime() - lastLastClickTime < 500) {
            return;
        }

        if (v == this.button) {
            if (etape == 0) {

                int type = 0;
                int pas = 1;
                // For an ArrayAdapter the item id equals the position, so 0 is the first spinner
                // entry.
                long sel = com_type.getSelectedItemId();
                String pasString = et_pas.getText().toString();
                // Suivant type de sélection
                if (sel == 0) {
                    // The typed text replaces pas_dst and is written back to ConfigStore, so it
                    // becomes the next default; this choice is sent as type 0.
                    pas_dst = CommonUtils.parseIntOrDefault(pasString, 100);
                    ConfigStore.setValueSilently("topo_pas_dst", "" + pas_dst);
                    pas = pas_dst;
                } else {
                    // Any other selection uses pas_tps, written back the same way, and is sent as
                    // type 1.
                    pas_tps = CommonUtils.parseIntOrDefault(pasString, 10);
                    ConfigStore.setValueSilently("topo_pas_tps", "" + pas_tps);
                    pas = pas_tps;
                    type = 1;
                }
                // The type and step go out as name, value pairs, which emit turns into a two-entry
                // map.
                emit("EVT_ACT_TOPO_START_DECOMPTE",
                        "PARAM_EVT_ACT_TOPO_START_DECOMPTE_TYPE", type,
                        "PARAM_EVT_ACT_TOPO_START_DECOMPTE_PAS", pas);
                // Entering step 1 disables the edit field and spinner, so the step cannot change
                // until the stop click.
                setState(1);
            }

            else if (etape == 1) {
                // The stop event carries no parameters, so the listener receives an empty map.
                emit("EVT_ACT_TOPO_STOP_DECOMPTE");
                setState(0);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Si changement de l'étalon
        if (position == 0) {
            // Changing the spinner fills the edit field with the stored step for that choice,
            // replacing whatever was typed but not yet started.
            this.tv_etape.setText(R.string.pas_metre);
            this.et_pas.setText(this.pas_dst + "");
        } else {
            this.tv_etape.setText(R.string.pas_sec);
            this.et_pas.setText(this.pas_tps + "");
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }
}
