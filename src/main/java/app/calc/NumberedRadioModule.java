/*
 * Extends the KAP4 module to answer frames with a radio number stored under numradio. A query
 * frame queues an acknowledgement followed by the padded number. Connected or disconnected frames
 * set radio state 0 or 2, with that number or a blank identity.
 */
package app.calc;

import app.config3.ConfigStore;
import app.jalnevia.RadioController;
import app.jalnevia.RadioFrame;
import app.jalnevia.RadioMessages;

public class NumberedRadioModule extends Kap4RadioModule {

    private String numberRadio;

    @Override
    protected boolean onStart() {
        // Radio number read from configuration
        numberRadio = ConfigStore.getStoredString("numradio", "");

        return super.onStart();
    }

    private void sendRadioNumber() {
        // The acknowledgement is queued before the number so it goes first.
        enqueueSimple(RadioMessages.idRadioAck, "");

        // Send the configured radio number
        enqueueWithParams(RadioMessages.idRadioCmd, "", RadioMessages.idKey, RadioController.padRadioCode(numberRadio));
    }

    @Override
    protected void handleOther(RadioFrame frame) {

        if (frame.isCommand(RadioMessages.idRadioQuery))
            sendRadioNumber();
        else if (frame.isCommand(RadioMessages.asphalteConnected)) {
            setRadioState(0);
            setRadioIdentity(numberRadio, "");
        } else if (frame.isCommand(RadioMessages.asphalteDisconnected)) {
            setRadioState(2);
            setRadioIdentity("", "");
        }

    }
}
