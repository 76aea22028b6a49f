package stubs.devices;

/**
 * Stand-in for an ELM327-type OBD-II dongle: AT commands (ATZ, ATE0, ATSPn, ATI) and mode 01
 * requests (0100/0120 supported PIDs, 010D speed, 010C RPM). The car answers only on its own
 * protocol (or with ATSP0, automatic). Every answer ends with the '>' prompt.
 */
public class Elm327Dongle extends LineDevice {

    private final String carProtocol;
    private volatile String protocol = "0";
    private volatile boolean echo = true;
    private volatile int speed;
    private volatile int rpm;

    public Elm327Dongle(String carProtocol) {
        this.carProtocol = carProtocol;
    }

    public void setSpeed(int kmh) {
        speed = kmh;
    }

    public void setRpm(int rpm) {
        this.rpm = rpm;
    }

    @Override
    protected String answer(String command) {
        String cmd = command.trim().toUpperCase().replace(" ", "");
        String prefix = echo ? command + "\r" : "";
        String reply;
        if (cmd.equals("ATZ")) {
            echo = true;
            reply = "\r\rELM327 v1.5";
        } else if (cmd.equals("ATE0")) {
            echo = false;
            reply = "OK";
        } else if (cmd.equals("ATI")) {
            reply = "ELM327 v1.5";
        } else if (cmd.startsWith("ATSP")) {
            protocol = cmd.substring(4);
            reply = "OK";
        } else if (cmd.startsWith("01")) {
            // A real ELM327 on ATSP0 prints SEARCHING... before its first answer after a protocol
            // search; this stub answers at once.
            reply = protocol.equals("0") || protocol.equals(carProtocol) ? mode01(cmd.substring(2)) : "UNABLE TO CONNECT";
        } else {
            reply = "?";
        }
        return prefix + reply + "\r\r>";
    }

    private String mode01(String pid) {
        switch (pid) {
            case "00":
                return "41 00 BE 1F B8 11"; // 01-20: includes 0C, 0D and 20
            case "20":
                return "41 20 80 00 00 00";
            case "0D":
                return String.format("41 0D %02X", speed & 0xFF);
            case "0C":
                int quarter = rpm * 4;
                return String.format("41 0C %02X %02X", (quarter >> 8) & 0xFF, quarter & 0xFF);
            default:
                return "NO DATA";
        }
    }
}
