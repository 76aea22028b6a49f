package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in TETRA radio: answers the AT dialogue that the app sends over its link (echo off, AT,
 * signal, reset, GPS activation and NMEA position requests, SDS sending, directory pages, talkgroups and volume) and
 * sends SDS and call notices to the app.
 * pei = false speaks the +CX set (terminal modes 1 and 4), pei = true the MTM800 PEI set (modes 2
 * and 3). A command ends with CR/LF, or with Ctrl-Z for an SDS.
 */
public class TetraRadio implements Runnable {

    private final InputStream fromApp;
    private final OutputStream toApp;
    private final boolean pei;
    private final Thread thread;
    private volatile boolean running = true;

    /** Every command received, without its terminator. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** SDS sent by the app: "destination:hex user data". */
    public final List<String> sentSds = new CopyOnWriteArrayList<>();
    /** Resets asked for. */
    public volatile int resets = 0;
    /** No reply at all while false (a radio gone silent). */
    public volatile boolean answering = true;
    /** SDS sending refused (+CMS ERROR) while true. */
    public volatile boolean refuseSds = false;
    /** Signal code of +CSQ (0..31). */
    public volatile int signal = 21;
    /** Directory (phonebook) entries, index 1 first: {number, name}. */
    public final List<String[]> phonebook = new CopyOnWriteArrayList<>();
    /** Directory reads refused (+CME ERROR) before one is answered. */
    public volatile int refusePhonebook = 0;
    /** Position given to NMEA requests; null: no fix. */
    public volatile double[] position = {45.0, 5.0};
    /** Talkgroup folders {index, name}, talkgroups {folder index, GSSI, name}, the selected GSSI. */
    public final List<String[]> folders = new CopyOnWriteArrayList<>();
    public final List<String[]> groups = new CopyOnWriteArrayList<>();
    public volatile String selectedGroup = "";
    /** Volume level (AT+CLVL). */
    public volatile int volume = 3;

    public TetraRadio(InputStream fromApp, OutputStream toApp, boolean pei) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        this.pei = pei;
        thread = new Thread(this, "TetraRadio");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
    }

    /** An SDS from another terminal: header line, then the user data line. */
    public void receiveSds(String from, String hex) throws IOException {
        int bits = hex.length() * 4;
        if (pei) {
            send("+CMT: " + from + ",4," + bits);
        } else {
            send("+CTSDSR: 12,\"" + from + "\",0," + bits);
        }
        send(hex);
    }

    /** An unsolicited line from the radio (call notices such as +CTICN, +CTCR). */
    public void report(String line) throws IOException {
        send(line);
    }

    private synchronized void send(String line) throws IOException {
        toApp.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        toApp.flush();
    }

    @Override
    public void run() {
        StringBuilder command = new StringBuilder();
        try {
            while (running) {
                if (fromApp.available() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                int b = fromApp.read();
                if (b == '\n' || b == 26) {
                    String text = command.toString().replace("\r", b == 26 ? "\r" : "").trim();
                    command.setLength(0);
                    if (!text.isEmpty()) {
                        commands.add(text);
                        if (text.equalsIgnoreCase("AT+CXRRST") || text.equalsIgnoreCase("ATR")) {
                            resets++;
                        } else if (answering) {
                            answer(text);
                        }
                    }
                } else {
                    command.append((char) b);
                }
            }
        } catch (IOException | InterruptedException e) {
            running = false;
        }
    }

    private void answer(String command) throws IOException {
        String upper = command.toUpperCase();
        if (upper.startsWith("AT+CMGS=")) {
            int cr = command.indexOf('\r');
            String dest = command.substring(8, command.indexOf(','));
            sentSds.add(dest + ":" + (cr > 0 ? command.substring(cr + 1) : ""));
            if (refuseSds) {
                send("+CMS ERROR: 1");
            } else {
                send("+CMGS: 0,4,1");
                send("OK");
            }
        } else if (upper.startsWith("AT+CPBR=")) {
            if (refusePhonebook > 0) {
                refusePhonebook--;
                send("+CME ERROR: 3");
                return;
            }
            String[] range = upper.substring(8).split(",");
            int last = Math.min(Integer.parseInt(range[1].trim()), phonebook.size());
            for (int i = Integer.parseInt(range[0].trim()); i <= last; i++) {
                send("+CPBR: " + i + ",\"" + phonebook.get(i - 1)[0] + "\",129,\"" + phonebook.get(i - 1)[1] + "\"");
            }
            send("OK");
        } else if (upper.startsWith("AT+CSQ")) {
            send("+CSQ: " + signal + ",99");
            send("OK");
        } else if (upper.startsWith("AT+CXGPSLR=1,")) {
            int sentence = Integer.parseInt(upper.substring(13).trim());
            double[] fix = position;
            send("+CXGPSLR: 1," + (fix == null ? 0 : sentence) + ",0");
            send("OK");
            if (fix != null) {
                send(nmea(sentence, fix));
            }
        } else if (upper.startsWith("AT+CTG") || upper.startsWith("AT+CLVL")) {
            answerGroups(upper);
        } else if (upper.startsWith("AT")) {
            send("OK");
        }
    }

    /**
     * Talkgroups and volume as the app reads them: AT+CTGL=0 gives the counts (+CTGL: folders,
     * groups) then one line per folder, AT+CTGL=1,0 one line per group; AT+CTGS? the selected
     * group (+CTGS: 1,GSSI), which AT+CTGS=1,GSSI changes and reports; AT+CLVL? / AT+CLVL=n.
     */
    private void answerGroups(String command) throws IOException {
        if (folders.isEmpty() && command.startsWith("AT+CTG")) {
            // no talkgroups: a plain OK
        } else if (command.equals("AT+CTGL=0")) {
            send("+CTGL: " + folders.size() + "," + groups.size());
            for (String[] f : folders) send(f[0] + "," + f[1]);
        } else if (command.equals("AT+CTGL=1,0")) {
            for (String[] g : groups) send(g[0] + "," + g[1] + "," + g[2]);
        } else if (command.startsWith("AT+CTGS=1,")) {
            selectedGroup = command.substring(10);
            send("+CTGS: 1," + selectedGroup);
        } else if (command.equals("AT+CTGS?")) {
            send("+CTGS: 1," + selectedGroup);
        } else if (command.startsWith("AT+CLVL=")) {
            volume = Integer.parseInt(command.substring(8).trim());
        } else if (command.equals("AT+CLVL?")) {
            send("+CLVL: " + volume);
        }
        send("OK");
    }

    /** GGA (1), RMC (6) or VTG (7) for the position, with its checksum. */
    private static String nmea(int sentence, double[] fix) {
        String lat = degrees(Math.abs(fix[0]), 2) + (fix[0] < 0 ? ",S" : ",N");
        String lon = degrees(Math.abs(fix[1]), 3) + (fix[1] < 0 ? ",O" : ",E");
        String body;
        if (sentence == 1) {
            // The time and the RMC date are fixed here, as are altitude, satellite count and the
            // whole VTG sentence, where a real receiver reports current UTC and its own course and
            // speed.
            body = "GPGGA,120000.00," + lat + "," + lon + ",1,08,0.9,250.0,M,48.0,M,,";
        } else if (sentence == 7) {
            body = "GPVTG,054.7,T,034.4,M,005.5,N,010.2,K,A";
        } else {
            body = "GPRMC,120000.00,A," + lat + "," + lon + ",005.5,054.7,141226,,,A";
        }
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return "$" + body + String.format("*%02X", sum);
    }

    private static String degrees(double value, int width) {
        int deg = (int) value;
        double minutes = (value - deg) * 60;
        return String.format(java.util.Locale.ROOT, "%0" + width + "d%07.4f", deg, minutes);
    }
}
