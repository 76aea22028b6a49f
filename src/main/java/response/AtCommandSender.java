/*
 * Decodes radio lines by their prefix into report objects and builds AT command strings for the
 * registered ResponseHandler. Unknown lines and most requests go to an inner TetraAtModem that
 * receives the same handler, so registerHandler must run before anything is sent. Each command is
 * queued as a pair of its text and the expected "OK", with options read from the caller's map.
 */
package response;

import app.text.CommonUtils;
import app.tracker.CommandSender;
import device.protocol.ParsedResponse;
import device.protocol.ResponseHandler;
import device.protocol.Transceiver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import modem.response.SignalQuality;
import modem.response.TetraAtModem;
import modem.response.VolumeLevel;

/**
 * Commandes et réponses des radios du jeu AT +CX (modes 1 et 4): SDS de données, trames NMEA,
 * pages de l'annuaire (AT+CPBR);
 * les autres lignes et demandes (appels et raccroché, groupes, volume, SDS de statut) sont celles
 * du jeu PEI. Les demandes que ce jeu n'a pas rendent -10.
 */
public class AtCommandSender implements Transceiver
{
    private ResponseHandler handler;
    /**
     * Gets the same handler and mode in registerHandler, so its commands reach the same handler.
     */
    private final TetraAtModem peiLines = new TetraAtModem();
    private final String okToken = "OK";
    /**
     * Ctrl-Z as a one-character string, used to end an SDS body.
     */
    private final String ctrlZ = CommonUtils.byteToString((byte) 26);
    private final String cr = CommonUtils.byteToString((byte) 13);

    /** Envoie la chaîne au gestionnaire; -1 sans gestionnaire */
    private short sendCommands(ArrayList<String[]> commands, Map<String, Object> options)
    {
        // Defaults when an option is absent: priority 10, ttl -1, and a line ending added.
        int priority = 10;
        int ttl = -1;
        boolean withoutcrlf = false;
        Object tag = null;
        CommandSender ackCallback = null;
        if (options != null) {
            priority = options.containsKey("priority") ? (Integer) options.get("priority") : priority;
            ttl = options.containsKey("ttl") ? (Integer) options.get("ttl") : ttl;
            withoutcrlf = options.containsKey("withoutcrlf") ? (Boolean) options.get("withoutcrlf") : withoutcrlf;
            tag = options.get("tag");
            ackCallback = (CommandSender) options.get("ack_callback");
        }
        // Without a handler nothing is queued and -1 is returned; otherwise the handler's result
        // is returned as is.
        if (handler == null) {
            return -1;
        }
        return handler.onResponse(commands, priority, ttl, withoutcrlf, tag, ackCallback);
    }

    private short sendSingleCommand(String command, Map<String, Object> options)
    {
        ArrayList<String[]> commands = new ArrayList<>();
        commands.add(new String[]{command, okToken});
        return sendCommands(commands, options);
    }

    private String[] extractParams(String line)
    {
        // Takes everything after the first colon: "+CSQ: 20,99" gives ["20", "99"]; a line without
        // a colon is split whole, because indexOf gives -1 and the substring starts at 0.
        return line.substring(line.indexOf(":") + 1).trim().split(",");
    }

    @Override
    public ParsedResponse getSession(String response)
    {
        // Only the prefix test ignores case; fields come from the original line. Anything
        // unmatched, including +CPBR lines with fewer than four fields, is decoded by the PEI
        // parser.
        String upper = response.toUpperCase();
        if (upper.startsWith("+CTSDSR")) {
            return new SdsReport(extractParams(response));
        } else if (upper.startsWith("+CXGPSLR")) {
            return new GpsReport(extractParams(response));
        } else if (upper.startsWith("+CSQ")) {
            return new SignalQuality(extractParams(response));
        } else if (upper.startsWith("+CXRVOL")) {
            return new VolumeLevel(extractParams(response));
        } else if (upper.startsWith("+CPBR") && extractParams(response).length > 3) {
            // +CPBR: <index>,"<numéro>",<type>,"<nom>"
            String[] entry = extractParams(response);
            // The index is -1 when it is not a number. The name and number come from fields 3 and
            // 1 with quotes removed, so the constructor's argument order differs from the line's.
            return new PhonebookEntry(CommonUtils.parseIntOrDefault(entry[0].trim(), -1),
                    entry[3].replace("\"", "").trim(), entry[1].replace("\"", "").trim());
        }
        // call, group and volume lines are those of the PEI set
        return peiLines.getSession(response);
    }

    @Override
    public void registerHandler(int mode, ResponseHandler responseHandler)
    {
        this.handler = responseHandler;
        peiLines.registerHandler(mode, responseHandler);
    }

    /** GGA, RMC ou VTG (GTV) rendue une fois par la radio */
    @Override
    public short sendSentence(SentenceType type, Map<String, Object> params)
    {
        // GGA sends 1, RMC sends 6 and any other type sends 7.
        String sentence = type == SentenceType.GGA ? "1" : type == SentenceType.RMC ? "6" : "7";
        return sendSingleCommand("AT+CXGPSLR=1," + sentence, params);
    }

    /**
     * SDS de données: en-tête de 4 octets (82, chiffré 08/00, piste, 01) puis les données, taille
     * en bits, fin par Ctrl-Z sans CR/LF.
     */
    @Override
    public short sendRaw(String dest, short[] data, boolean encrypted, int track, Map<String, Object> options)
    {
        // The four header bytes are eight hex characters; track fills exactly two hex digits only
        // for values 0 to 255.
        String payload = "82" + (encrypted ? "08" : "00") + String.format("%02X", track) + "01" + CommonUtils.shortsToHex(data);
        // The size is in bits at four per hex character, so a 12-character payload gives 48. CR
        // ends the command line before the body.
        String header = "AT+CMGS=" + dest + "," + (payload.length() * 4) + cr;
        ArrayList<String[]> commands = new ArrayList<>();
        // Header, body and Ctrl-Z go as one single command.
        commands.add(new String[]{header + payload + ctrlZ, okToken});
        if (options == null) {
            options = new HashMap<>();
        }
        // Put into the caller's own map when one is given, so the flag stays set in that map after
        // the call.
        options.put("withoutcrlf", true);
        return sendCommands(commands, options);
    }

    @Override
    public short requestSerial(Map<String, Object> params)
    {
        return peiLines.requestSerial(params);
    }

    @Override
    public short requestStatus(Map<String, Object> params)
    {
        return peiLines.requestStatus(params);
    }

    @Override
    public short requestInfo(Map<String, Object> params)
    {
        return peiLines.requestInfo(params);
    }

    @Override
    public short sendCommand(String sendCommand, Map<String, Object> params)
    {
        return peiLines.sendCommand(sendCommand, params);
    }

    @Override
    public short sendText(String sendCommand, Map<String, Object> params)
    {
        return -10;
    }

    @Override
    public short startGps(Map<String, Object> params)
    {
        return peiLines.startGps(params);
    }

    @Override
    public short sendQuery(String reqName, Map<String, Object> params)
    {
        return peiLines.sendQuery(reqName, params);
    }

    @Override
    public short sendPairedCommand(String commandName, String mode, Map<String, Object> params)
    {
        return peiLines.sendPairedCommand(commandName, mode, params);
    }

    @Override
    public short sendCommandWithInt(String commandName, int commandParams, Map<String, Object> params)
    {
        return -10;
    }

    @Override
    public short sendModeCommand(int commandName, Map<String, Object> params)
    {
        return peiLines.sendModeCommand(commandName, params);
    }

    @Override
    public short sendNamed(String commandName, Map<String, Object> params)
    {
        return peiLines.sendNamed(commandName, params);
    }

    @Override
    public short requestVersion(Map<String, Object> params)
    {
        return -10;
    }

    @Override
    public short requestDiagnostics(Map<String, Object> params)
    {
        return -10;
    }

    @Override
    public short requestPosition(Map<String, Object> params)
    {
        return peiLines.requestPosition(params);
    }

    @Override
    public short requestConfig(Map<String, Object> params)
    {
        return -10;
    }

    /** Lecture des entrées first à last de l'annuaire de la radio (AT+CPBR), une page de l'annuaire */
    @Override
    public short setPeriod(int first, int last, Map<String, Object> params)
    {
        // First 1 and last 10 send AT+CPBR=1,10; each +CPBR line of the reply is decoded by
        // getSession.
        return sendSingleCommand("AT+CPBR=" + first + "," + last, params);
    }

    @Override
    public short sendStatusRequest(Map<String, Object> params)
    {
        return -10;
    }

    @Override
    @Deprecated
    public short sendLegacy(String dest, String text, boolean encrypted, int track, Map<String, Object> options)
    {
        // SDS de texte: le SDS de données des codes des caractères
        short[] data = new short[text.length()];
        for (int i = 0; i < data.length; i++) {
            // A text of n characters gives n shorts, which then follow the same header and size
            // rules as sendRaw.
            data[i] = (short) text.charAt(i);
        }
        return sendRaw(dest, data, encrypted, track, options);
    }

    @Override
    public void close()
    {
    }

    @Override
    public void open()
    {
    }

    @Override
    public void reset()
    {
    }
}
