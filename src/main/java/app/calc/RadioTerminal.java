package app.calc;

import java.util.Map;

/**
 * Call commands of a radio (BluetoothModule.getTerminal()); same return convention as
 * RadioCommands.
 */
public interface RadioTerminal {

    short startGroupCall(String gssi, Map<String, Object> params);

    short startIndividualCall(String issi, Map<String, Object> params);

    short endGroupCall(Map<String, Object> params);

    short endIndividualCall(Map<String, Object> params);

    short requestInfo();
}
