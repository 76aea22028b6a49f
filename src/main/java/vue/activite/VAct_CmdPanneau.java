/*
 * Mirrors three signal-panel outputs, numbered 1, 4 and 5, on toggle buttons. A tap sends
 * EVT_PAN_RB_CHANGE carrying the button's new checked state and its output number.
 * EVT_CCP_STATE_NOTIFICATION events come back with an output number and a state, and set the
 * matching button. Each resume requests EVT_PAN_GET_STATUS, so the buttons are resynced with the
 * panel after the screen has been away.
 */
package vue.activite;

import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import java.util.Map;

/**
 * Classe représentant l'activité de commande/suivi du panneau de signalisation.
 */
public class VAct_CmdPanneau extends EventFragmentActivity {

    ToggleButton rb4Button;
    ToggleButton rb1Button;
    ToggleButton rb5Button;

    @Override
    protected void setupContent() {

    }

    @Override
    protected String getStateId() {
        return "calculcmdpanneau";
    }

    @Override
    public void releaseResources() {

    }

    @Override
    public void onEventReceived(final Object source, final String eventId, final Map<String, Object> parameters) {
        // Other event ids are ignored; the two parameters are cast to Integer and Boolean and
        // unboxed into setToggleChecked.
        if (eventId.equals("EVT_CCP_STATE_NOTIFICATION")) {
            setToggleChecked((Integer) parameters.get("EVT_CCP_STATE_NOTIFICATION_PARAM_ID_SORTIE"),
                    (Boolean) parameters.get("EVT_CCP_STATE_NOTIFICATION_PARAM_STATE"));
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activite_cmd_panneau);
        rb4Button = (ToggleButton) findViewById(R.id.cmdpanneau_btn_rb4);
        rb1Button = (ToggleButton) findViewById(R.id.cmdpanneau_btn_rb1);
        rb5Button = (ToggleButton) findViewById(R.id.cmdpanneau_btn_rb5);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        notifyEvent("EVT_PAN_GET_STATUS");
    }

    /**
     * Receives the tapped button; isChecked already holds the state after the tap, so that new
     * state is what gets sent. Example: tapping the unchecked rb4 button sends state true with
     * output 4.
     */
    public void onToggleClicked(final View view) {
        final boolean on = ((ToggleButton) view).isChecked();

        if (view.getId() == R.id.cmdpanneau_btn_rb4) {

            notifyEventWithArgs("EVT_PAN_RB_CHANGE", "EVT_PAN_PARAM_STATE", on,
                    "EVT_PAN_PARAM_NUM_SORTIE", 4);

        } else if (view.getId() == R.id.cmdpanneau_btn_rb1) {

            notifyEventWithArgs("EVT_PAN_RB_CHANGE", "EVT_PAN_PARAM_STATE", on,
                    "EVT_PAN_PARAM_NUM_SORTIE", 1);

        } else if (view.getId() == R.id.cmdpanneau_btn_rb5) {

            notifyEventWithArgs("EVT_PAN_RB_CHANGE", "EVT_PAN_PARAM_STATE", on,
                    "EVT_PAN_PARAM_NUM_SORTIE", 5);

        }
    }

    /**
     * Maps an output number to its button; numbers other than 1, 4 and 5 return without changing
     * anything. setChecked does not fire click handlers, so an update coming from a notification
     * is not sent back as a change command.
     */
    private void setToggleChecked(final int numSortie, final boolean state) {
        ToggleButton rb;
        switch (numSortie) {
            case 1:
                rb = rb1Button;
                break;
            case 4:
                rb = rb4Button;
                break;
            case 5:
                rb = rb5Button;
                break;
            default:
                return;
        }

        rb.setChecked(state);
    }
}
