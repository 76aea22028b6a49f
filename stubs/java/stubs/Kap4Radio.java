package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in KAP4 radio terminal: reads the CRLF text frames the app writes on its line (serial
 * pseudo-terminal or Bluetooth socket) and answers each command "CMD" with "OK_CMD"; queries
 * (VERSION?, RSSI?, ETAT_CONNEXION?, VOLUME?) are then followed by their information frame.
 * Frames are "COMMAND<TAB>name=value..."; the app's own acknowledgements (OK_...) and RESET get
 * no answer. The echo can be silenced to let the app lose the Alive. Klaxon enabling is answered
 * OK_KLAXON then INFO_KLAXON; a call request (DEMANDE_APPEL) is set up as a call from this radio
 * (DEBUT_APPEL, then ACK_APPEL); call(...) and endCall() play calls coming from the network.
 * An activity code (CODE_ACTIVITE) is relayed to the server, whose confirmation comes back as
 * CODE_TRANSMIS.
 */
public class Kap4Radio implements Runnable {

    private final InputStream fromApp;
    private final OutputStream toApp;
    private final Thread thread;
    /** Every frame the app wrote, without CRLF. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public volatile boolean answerEcho = true;
    public volatile String version = "KAP4 2.1";
    public volatile int rssi = 23;
    /** Sent after ETAT_CONNEXION?, e.g. "PORTATIF_CONNECTE\tID_Radio=1234\tZone=7". */
    public volatile String connectionState = "PORTATIF_CONNECTE\tID_Radio=1234\tZone=7";
    public volatile int volume = 3;

    public Kap4Radio(InputStream fromApp, OutputStream toApp) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        thread = new Thread(this, "kap4-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Sends a frame to the app (CRLF added). */
    public synchronized void send(String frame) {
        try {
            toApp.write((frame + "\r\n").getBytes(StandardCharsets.UTF_8));
            toApp.flush();
        } catch (IOException e) {
            // line closed: nothing more to answer
        }
    }

    /** Waits until the app has written a frame starting with prefix; null after timeoutMs. */
    public String await(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (String frame : received) {
                if (frame.startsWith(prefix)) {
                    return frame;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** A call set up by the network: type AIG (duplex), ALV (group) or any other (individual). */
    public void call(String from, String to, String type) {
        send("DEBUT_APPEL\tID_Src=" + from + "\tID_Dest=" + to + "\tType=" + type);
    }

    public void endCall() {
        send("FIN_COM");
    }

    public int count(String prefix) {
        int n = 0;
        for (String frame : received) {
            if (frame.startsWith(prefix)) n++;
        }
        return n;
    }

    @Override
    public void run() {
        StringBuilder line = new StringBuilder();
        try {
            int b;
            while ((b = fromApp.read()) >= 0) {
                if (b == '\n') {
                    String frame = line.toString().replace("\r", "");
                    line.setLength(0);
                    if (!frame.isEmpty()) {
                        received.add(frame);
                        answer(frame);
                    }
                } else {
                    line.append((char) b);
                }
            }
        } catch (IOException e) {
            // line closed
        }
    }

    private void answer(String frame) {
        String command = frame.split("\t")[0];
        if (command.equals("RESET") || command.startsWith("OK_")) {
            return;
        }
        if (command.equals("ECHO_KING") && !answerEcho) {
            return;
        }
        String name = command.endsWith("?") ? command.substring(0, command.length() - 1) : command;
        send("OK_" + (command.endsWith("_KLAXON") ? "KLAXON" : name));
        switch (command) {
            case "ENABLE_KLAXON":
            case "DISABLE_KLAXON":
                send("INFO_KLAXON\tEtat=" + (command.startsWith("ENABLE") ? "Actif" : "Inactif"));
                break;
            case "DEMANDE_APPEL":
                String params = frame.substring(command.length());
                send("DEBUT_APPEL" + params);
                send("ACK_APPEL" + params + "\tAck_value=OK\tAck_info=Appel etabli");
                break;
            case "VERSION?":
                send("INFO_VERSION\tVersion=" + version);
                break;
            case "RSSI?":
                send("RSSI\tchamp=" + rssi);
                break;
            case "ETAT_CONNEXION?":
                send(connectionState);
                break;
            case "CODE_ACTIVITE":
                send("CODE_TRANSMIS");
                break;
            case "VOLUME?":
                send("INFO_VOLUME\tVol=" + volume);
                break;
            case "VOLUME":
                String value = frame.replaceAll(".*Vol=", "");
                volume = Integer.parseInt(value.trim());
                send("INFO_VOLUME\tVol=" + volume);
                break;
            default:
                break;
        }
    }
}
