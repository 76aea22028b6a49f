/*
 * Drives numbered outputs through text commands. It remembers each output's last reported on/off
 * state, toggles an output by sending the opposite command, and turns each incoming reply into a
 * state notification for the listener.
 */
package app.lightpanel;

import java.util.Map;
import java.util.TreeMap;

import app.text.CommonUtils;

public class RbLightController extends LightController {

    /**
     * Last known state per output number, filled only from replies in applyCommand; an output that
     * was never reported counts as off.
     */
    private Map<Integer, Boolean> rbStates = new TreeMap<>();

    public RbLightController(Listener listener) {
        super(listener);
    }

    @Override
    void requestStatus() {
        // Demande d'envoi d'un état
        sendPanelText("ETAT");
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void setLightState(int val) {

        String message;
        // Toggle: for example, output 2 last reported on sends "RB2_OFF", while an unknown or off
        // output sends "RB2_ON".
        Boolean state = rbStates.get(val);
        if (state != null && state.booleanValue()) {
            message = "RB" + val + "_OFF";
        } else {
            message = "RB" + val + "_ON";
        }
        sendPanelText(message);
    }

    @Override
    public void applyCommand(String command) {
        if (command.startsWith("RB")) {
            // Parsing relies on fixed positions. The single character after "RB" gives the output
            // number, with 0 as the fallback. Text from index 7 must equal "ON" for the output to
            // count as on.
            int num = CommonUtils.parseIntOrDefault(command.substring(2, 3), 0);
            boolean enabled = command.substring(7).equals("ON");
            rbStates.put(num, enabled);
            fireEvent("EVT_CCP_STATE_NOTIFICATION", "EVT_CCP_STATE_NOTIFICATION_PARAM_ID_SORTIE", num,
                    "EVT_CCP_STATE_NOTIFICATION_PARAM_STATE", enabled);
        }
    }
}
