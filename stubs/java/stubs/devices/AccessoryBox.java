package stubs.devices;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the accessory/light box on its RS232 link: answers "OK" to ALIVE and to every
 * command line (init commands, panel states "ETAT:PORTA=...", RB outputs), and keeps the
 * commands it received. Its RB outputs follow "RBn_ON"/"RBn_OFF", each change reported as
 * "RBn_ST_ON"/"RBn_ST_OFF"; "ETAT" reports every output switched so far.
 */
public class AccessoryBox extends LineDevice {

    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Map<String, String> outputs = new TreeMap<>();

    public List<String> getReceived() {
        return received;
    }

    @Override
    protected String answer(String command) {
        received.add(command);
        String reply = "\r\nOK\r\n";
        if (command.matches("RB\\d_(ON|OFF)")) {
            outputs.put(command.substring(0, 3), command.substring(4));
            reply += command.substring(0, 3) + "_ST_" + command.substring(4) + "\r\n";
        } else if (command.equals("ETAT")) {
            for (Map.Entry<String, String> output : outputs.entrySet()) {
                reply += output.getKey() + "_ST_" + output.getValue() + "\r\n";
            }
        }
        return reply;
    }
}
