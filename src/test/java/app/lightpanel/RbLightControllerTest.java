/*
 * Checks that RbLightController sends "RB1_ON" for an output that has no reported state, and
 * "RB1_OFF" once the box reports that output on. The first notified event carries TRUE at index 3.
 */
package app.lightpanel;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The relay panel toggles an output from the state the box last reported. */
public class RbLightControllerTest {

    @Test
    public void outputToggledFromItsReportedState() {
        List<String> sent = new ArrayList<>();
        List<Object[]> states = new ArrayList<>();
        RbLightController panel = new RbLightController(new LightController.Listener() {
            @Override
            public void sendText(String message) {
                sent.add(message);
            }

            @Override
            public void notifyEvent(String eventname, Object... params) {
                states.add(params);
            }
        });
        panel.setLightState(1); // never reported: switched on
        // The box's "RB1_ST_ON" report records output 1 as on, so the next setLightState call
        // turns it off.
        panel.applyCommand("RB1_ST_ON");
        panel.setLightState(1);
        assertEquals(List.of("RB1_ON", "RB1_OFF"), sent);
        assertEquals(Boolean.TRUE, states.get(0)[3]);
    }
}
