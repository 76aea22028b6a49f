/*
 * Turns portable-radio frames into radio state and identity: connect gives state 1 and a blank
 * identity, connected gives state 0 with the frame's radio id and zone, and disconnected gives
 * state 2 and a blank identity.
 */
package app.calc;

import app.jalnevia.RadioFrame;
import app.jalnevia.RadioMessages;

public class RadioCommandModule extends Kap4RadioModule {

    @Override
    protected void handleOther(RadioFrame frame) {
        if (frame.isCommand(RadioMessages.portableConnect)) {
            setRadioState(1);
            setRadioIdentity("", "");
        }else if(frame.isCommand(RadioMessages.portableConnected)) {
            setRadioState(0);
            setRadioIdentity(frame.getParam(RadioMessages.radioId),
                    frame.getParam(RadioMessages.zone));
        }else if(frame.isCommand(RadioMessages.portableDisconnected)) {
            setRadioState(2);
            setRadioIdentity("", "");
        }
    }
}
