package stubs.devices;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the accessory/light box on its RS232 link: answers "OK" to ALIVE and to every
 * command line (init commands, panel states "ETAT:PORTA=...", RB outputs), and keeps the
 * commands it received.
 */
public class AccessoryBox extends LineDevice {

    private final List<String> received = new CopyOnWriteArrayList<>();

    public List<String> getReceived() {
        return received;
    }

    @Override
    protected String answer(String command) {
        received.add(command);
        return "\r\nOK\r\n";
    }
}
