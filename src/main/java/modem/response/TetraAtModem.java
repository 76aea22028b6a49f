package modem.response;

import app.cache2.GlobalLogger;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;
import app.tracker.CommandSender;
import device.protocol.ParsedResponse;
import device.protocol.ResponseHandler;
import device.protocol.Transceiver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * To ensure comunication with Tetra modems
 *
 * @see Transceiver
 */
public class TetraAtModem implements Transceiver
{
    /**
     * To handle the responses of the modem
     */
    private ResponseHandler callback;

    /**
     * Mode of operation, 1 or 2, used by sendQuery
     */
    private int mode;

    /**
     * Received by the modem when it has received the command correctly
     */
    private final String okToken = "OK";

    /**
     * Ctrl-Z character: "\x1a"
     */
    private final String ctrlZ = CommonUtils.byteToString((byte) 26);

    /**
     * Carriage return: "\r"
     */
    private final String cr = CommonUtils.byteToString((byte) 13);

    /**
     * Carriage return and line feed: "\r\n"
     */
    private final String crlf = CommonUtils.byteToString((byte) 13)
                                + CommonUtils.byteToString((byte) 10);

    /**
     * To activate the display of SDS messages
     */
    private final String sdsOnCommand = "AT+CTSDS=12,0" + cr;

    /**
     * To disable the display of SDS messages
     */
    private final String sdsOffCommand = "AT+CTSDS=13,0" + cr;

    /**
     * Default parameters of execution
     */
    private final Map<String, Object> defaultOptions = new HashMap<>();

    /**
     * Groups list waiting complete
     */
    private GroupList pendingGroupList = null;


    /**
     * Send an AT command in text mode (single command)
     *
     *
     * @param command the command to transmit
     * @param expectedResponse the expected response
     * @param options Optional parameters of sending queries
     *
     * @return the command id associated
     *
     * @see sendCommands
     */
    private short sendSingleCommand(String command, String expectedResponse, Map<String, Object> options)
    {
        // Each chain entry is a pair of command and expected response. A single command becomes a
        // one-entry chain.
        ArrayList<String[]> commands = new ArrayList<>();
        commands.add(new String[]{command, expectedResponse});
        return (sendCommands(commands, options));
    }

    /**
     * Send AT commands in text mode
     *
     * @param commands String list of commands, they will be chained
     * @param options Parameters of execution
     *
     * @return the id of command, -1 without callback
     *
     * @see Transceiver
     */
    private short sendCommands(ArrayList<String[]> commands, Map<String, Object> options)
    {
        // --- init the parameters
        int priority = 10;
        // Defaults: priority 10, ttl -1, CR/LF appended, no tag, no acknowledgement callback.
        int ttl = -1;
        boolean withoutcrlf = false;
        Object tag = null;
        CommandSender ack_callback = null;
        // --- Test the received options
        if (options != null) {
            // Each option is cast to a fixed type: Integer for priority and ttl, Boolean for
            // withoutcrlf, CommandSender for ack_callback. Another type throws ClassCastException.
            // A present key with a null value throws NullPointerException when unboxed into the
            // three primitives.
            priority = options.containsKey("priority") ? (Integer) options.get("priority") : priority;
            ttl = options.containsKey("ttl") ? (Integer) options.get("ttl") : ttl;
            withoutcrlf = options.containsKey("withoutcrlf") ? (Boolean) options.get("withoutcrlf") : withoutcrlf;
            tag = options.containsKey("tag") ? options.get("tag") : tag;
            ack_callback = options.containsKey("ack_callback") ? (CommandSender) options.get("ack_callback") : ack_callback;
        }
        short cmdId = -1;
        // Without a registered callback nothing is sent and -1 is returned.
        if (callback != null) {
            // The handler receives the whole chain at once and supplies the command id.
            cmdId = callback.onResponse(commands, priority, ttl, withoutcrlf, tag, ack_callback);
        }
        return cmdId;
    }

    /**
     * A utility method that returns the arguments of the tetra response trams
     *
     * @return  Returns parameters
     *
     * @param tram  is a trame
     */
    private String[] extractParams(String tram)
    {
        // --- Get the first index of ":" and extract parameters
        String[] result = tram.substring(tram.indexOf(":") + 1, tram.length())
                .trim()
                .split(",");
        // Everything after the first colon is trimmed and split on commas. With no colon, indexOf
        // gives -1 and the whole line is split. Example: "+CSQ: 20,99" gives {"20", "99"}. Fields
        // are not trimmed one by one, and split drops trailing empty fields, so "+X: 1,," gives
        // {"1"}.
        return result;
    }

    /**
     * Returns a ParsedResponse object corresponding to the response sent
     *
     * @param response Response received from modem and to parse
     *
     * @return an object implements ParsedReponse interface
     *
     * @see ParsedResponse
     */
    @Override
    public ParsedResponse getSession(String response)
    {
        // --- Drop anything before the first plus
        if (response.indexOf("+") > 0) {
            // Only a plus past position 0 trims the line. A line without a plus is kept whole and
            // matches none of the prefixes below.
            response = response.substring(response.indexOf("+"));
        }
        // --- Init result
        ParsedResponse result = null;
        // --- Is it a SdsMessage ?
        if (response.toUpperCase().indexOf("+CMT") == 0) {
            // This test heads the else-if chain below, so a +CMT line never reaches the pending
            // group list and its result is kept.
            result = new SdsMessage(extractParams(response));
        }
        // --- Is it a Info Call ?
        else if (response.toUpperCase().indexOf("+CTICN") == 0) {
            result = new CallInfo(extractParams(response));
        }
        // --- Is it a OP call ?
        else if (response.toUpperCase().indexOf("+CTOCP") == 0) {
            result = new CallOperation(extractParams(response));
        }
        // --- Is it a Status call ?
        else if (response.toUpperCase().indexOf("+CTCC") == 0) {
            result = new CallStatus(extractParams(response));
        }
        // --- Is it a Transmit Grant ?
        else if (response.toUpperCase().indexOf("+CTXG") == 0) {
            result = new TransmitGrant(extractParams(response));
        }
        // --- Is a Dtx ?
        else if (response.toUpperCase().indexOf("+CDTXC") == 0) {
            result = new DtxStatus(extractParams(response));
        }
        // --- Is a Restore ?
        else if (response.toUpperCase().indexOf("+CTCR") == 0) {
            result = new CallRestoration(extractParams(response));
        }
        // --- Is a SignalQuality ?
        else if (response.toUpperCase().indexOf("+CSQ") == 0) {
            result = new SignalQuality(extractParams(response));
        }
        // --- Is a Volume level ?
        else if (response.toUpperCase().indexOf("+CLVL") == 0) {
            result = new VolumeLevel(extractParams(response));
        }
        // --- Is a Current Group ?
        else if (response.toUpperCase().indexOf("+CTGS") == 0) {
            result = new SelectedGroup(extractParams(response));
        }
        // --- If it is the first group
        // --- we need to initialize the build with the expected counts
        else if (response.toUpperCase().indexOf("+CTGL") == 0) {
            // ---  complete the current folders
            if (pendingGroupList == null) {
                // The first +CTGL line after no pending list is read as the header carrying the
                // expected folder and group counts. Later +CTGL lines are list lines. This branch
                // never checks completion, so it never returns the list.
                pendingGroupList = new GroupList();
                pendingGroupList.setExpected(extractParams(response));
            }
            else {
                pendingGroupList.addLine(extractParams(response));
            }
        }
        // --- Complete and add groups
        else if (pendingGroupList != null) {
            // While a list is pending, any line matching none of the known prefixes is taken as a
            // list line. The list is returned only once both counts match.
            pendingGroupList.addLine(extractParams(response));
            //We recover this list as soon as it is completed.
            if (pendingGroupList.isComplete()) {
                result = pendingGroupList;
                // Cleared so the next +CTGL line starts a new list with its own header.
                pendingGroupList = null;
            }
        }
        return result;
    }

    /**
     * Not supported
     *
     * @param options
     *
     * @return -10
     */
    @Override
    public short sendStatusRequest(Map<String, Object> options)
    {
        // -10 marks a request this modem does not support.
        return -10;
    }

    @Override
    public short sendCommand(String message, Map<String, Object> options)
    {
        ArrayList<String[]> commands = new ArrayList<>();
        // Sends the same AT+CTSP=1,1,11 as open() before the group selection. The message is
        // appended to AT+CTGS=1, as given.
        commands.add(new String[]{"AT+CTSP=1,1,11", okToken});
        message = "AT+CTGS=1," + message;
        commands.add(new String[]{message, okToken});

        return (sendCommands(commands, options));
    }

    /**
     * Send text in Pdu mode to dest device
     *
     * @param dest Destination of the message
     * @param text Text of message to send, cut to 4 characters
     * @param options Parameters of sending
     *
     * @return The id of message
     */
    @Override
    public short sendPairedCommand(String dest, String text, Map<String, Object> options)
    {
        // --- Simplification of the text
        text = text.length() > 4 ? text.substring(0, 4) : text;
        // Header and body go out as one command: the header ends with CR and the body with Ctrl-Z.
        // withoutcrlf keeps a CR/LF off the end.
        String fc_simplifie = "at+cmgs=" + dest + ",1,0,16,0" + cr;
        String text_pdu = text + ctrlZ;
        ArrayList<String[]> commands = new ArrayList<>();
        commands.add(new String[]{fc_simplifie + text_pdu, okToken});
        // The caller's map is changed in place, so an unmodifiable map throws
        // UnsupportedOperationException. With null, defaultOptions is used, and it carries
        // withoutcrlf only after reset() has run.
        if (options != null) {
            options.put("withoutcrlf", true);
        }
        else {
            options = defaultOptions;
        }
        return (sendCommands(commands, options));
    }

    /**
     * Not supported
     *
     * @param cmd
     * @param options
     *
     * @return -10
     */
    @Override
    public short sendCommandWithInt(String cmd, int flag, Map<String, Object> options)
    {
        return -10;
    }

    /**
     * Send AT+CTGS? to the modem
     *
     * @param options
     *
     * @return the command id
     */
    @Override
    public short requestPosition(Map<String, Object> options)
    {
        // Sends the same query as requestStatus.
        return sendSingleCommand("AT+CTGS?", okToken, options);
    }

    /**
     * Define a listener for events
     *
     * @param mode  mode of operation
     * @param callback  to be executed at each event
     */
    @Override
    public void registerHandler(int mode, ResponseHandler callback)
    {
        // The mode is read only by sendQuery. Until this runs, mode is 0 and sendQuery sends
        // nothing.
        this.callback = callback;
        this.mode = mode;
    }

    /**
     * Send ATA to the modem
     *
     * @param options Parameters of sending
     *
     * @return id command
     */
    @Override
    public short requestVersion(Map<String, Object> options)
    {
        return sendSingleCommand("ATA", okToken, options);
    }

    /**
     * Not supported
     *
     * @param options
     *
     * @return -10
     */
    @Override
    public short requestConfig(Map<String, Object> options)
    {
        return -10;
    }

    /**
     * Not supported
     *
     * @param networkPeriod network status
     * @param gpsPeriod gps/odoband status
     * @param options parameters of sending
     *
     * @return -10
     */
    @Override
    public short setPeriod(int networkPeriod, int gpsPeriod, Map<String, Object> options)
    {
        return -10;
    }

    /**
     * Make the default options send without CR/LF
     */
    @Override
    public void reset()
    {
        // The only entry ever put in defaultOptions, and it is never removed.
        defaultOptions.put("withoutcrlf", true);
    }

    /**
     * Send AT+CTGS? to the modem
     *
     * @param options Parameters of sending
     *
     * @return id of querry
     */
    @Override
    public short requestStatus(Map<String, Object> options)
    {
        return sendSingleCommand("AT+CTGS?", okToken, options);
    }

    /**
     * Not supported
     *
     * @param requesType
     * @param options Parameters
     *
     * @return 0
     */
    @Override
    public short sendSentence(SentenceType requesType, Map<String, Object> options)
    {
        // Returns 0 instead of the -10 that the other unsupported requests return.
        return 0;
    }

    /**
     * Send Pdu data to the destination
     *
     * @param dest la destination
     * @param data  data to send
     * @param encrypted true if encrypted is necessary
     * @param track Tx register
     * @param options parameters of sending
     *
     * @return the id of request
     */
    @Override
    public short sendRaw(String dest, short[] data, boolean encrypted, int track, Map<String, Object> options)
    {
        // --- Prepare of data
        String resultString = "82" + (encrypted ? "08" : "00") + String.format("%02X", track) + "01" + CommonUtils.shortsToHex(data);
        // modification de la taille des données
        String size = String.valueOf(resultString.length() * 4);
        // --- Concat the header /
        String fc_simplifie = "at+cmgs=" + dest + ",1,0," + size + ",4" + cr;
        // The size counts bits, four per hex digit. An encrypted header on track 5 is "82" "08"
        // "05" "01": 8 digits, 32 bits, before the data. A track above 255 formats to more than
        // two digits and lengthens the header.
        String text_pdu = resultString + ctrlZ;
        ArrayList<String[]> commands = new ArrayList<>();
        commands.add(new String[]{fc_simplifie + text_pdu, okToken});
        // Same in-place change to the caller's map, with defaultOptions as the fallback, as in
        // sendPairedCommand.
        if (options != null) {
            options.put("withoutcrlf", true);
        }
        else {
            options = defaultOptions;
        }
        return (sendCommands(commands, options));
    }

    /**
     * Not supported
     *
     * @param text
     * @param options Parameters of sending
     *
     * @return -10
     */
    @Override
    public short sendText(String text, Map<String, Object> options)
    {
        return -10;
    }

    /**
     * Send ATH0 to the modem
     *
     * @param options Parameters of sending
     *
     * @return the id of querry
     */
    @Override
    public short startGps(Map<String, Object> options)
    {
        return sendSingleCommand("ATH0", okToken, options);
    }

    /**
     * Send text to dest device
     *
     * @deprecated
     *
     * @param dest Destination of the message
     * @param text Text of message to send
     * @param encrypted true if necessary for encryption
     * @param track
     * @param options
     *
     * @return The id of message
     */
    @Override
    @Deprecated
    public short sendLegacy(String dest, String text, boolean encrypted, int track, Map<String, Object> options)
    {
        // --- Convert text to hex
        String resultString = "82" + (encrypted ? "08" : "00") + String.format("%02X", track) + "01" + CommonUtils.stringToHex(text);
        // modification de la taille des données
        String size = String.valueOf(resultString.length() * 4);
        //---  Concat the header
        String fc_simplifie = "at+cmgs=" + dest + ",1,0," + size + ",4" + cr;
        // Same layout and size rule as sendRaw, but the payload is the hex of the text.
        String text_pdu = resultString + ctrlZ;
        ArrayList<String[]> commands = new ArrayList<>();
        commands.add(new String[]{fc_simplifie + text_pdu, okToken});
        if (options != null) {
            options.put("withoutcrlf", true);
        }
        else {
            options = defaultOptions;
        }
        return (sendCommands(commands, options));
    }

    /**
     * Query the volume level
     *
     * @param options options of request
     *
     * @return the command id
     */
    @Override
    public short requestSerial(Map<String, Object> options)
    {
        // The +CLVL reply is parsed by getSession into a VolumeLevel.
        return sendSingleCommand("AT+CLVL?", okToken, options);
    }

    /**
     * Send a request to the peer
     *
     * @param number  contact number
     * @param options commands options
     *
     * @return The id of command, -1 for an unknown mode
     */
    @Override
    public short sendQuery(String number, Map<String, Object> options)
    {
        // Mode 1 sets up and dials a call. Mode 2 sends the fixed four characters "FEFD" through
        // sendPairedCommand. Any other mode sends nothing and returns -1.
        short result = -1;
        if (mode == 1) {
            ArrayList<String[]> commands = new ArrayList<>();
            commands.add(new String[]{"AT+CTSDC=0,4,0,0,0,0,0,1", okToken});
            commands.add(new String[]{"ATD" + number, okToken});
            result = sendCommands(commands, options);
        }
        else if (mode == 2) {
            result = sendPairedCommand(number, "FEFD", options);
        }
        return result;
    }

    /**
     * Close the modem connexion
     */
    @Override
    public void close()
    {
        // Null options mean the built-in defaults, not defaultOptions, so CR/LF is appended even
        // after reset().
        sendSingleCommand("AT+CTSP=2,0,0", okToken, null);
    }

    /**
     * Send a request to the peer
     *
     * @param number  contact number
     * @param options commands options
     *
     * @return The id of command
     */
    @Override
    public short sendNamed(String number, Map<String, Object> options)
    {
        ArrayList<String[]> commands = new ArrayList<>();
        // Same dial chain as mode 1 of sendQuery, but with a different AT+CTSDC parameter set.
        commands.add(new String[]{"AT+CTSDC=0,0,0,0,0,0,0,1,0,0,0", okToken});
        commands.add(new String[]{"ATD" + number, okToken});
        return (sendCommands(commands, options));
    }

    /**
     * Open the modem connexion
     */
    @Override
    public void open()
    {
        // Null options behave as in close(): built-in defaults, with CR/LF appended.
        sendSingleCommand("AT+CTSP=1,1,11", okToken, null);
    }

    @Override
    public short requestInfo(Map<String, Object> options)
    {
        // Dropping the unfinished list means the next +CTGL line is read as a new header, even if
        // it answers the older request.
        if (pendingGroupList != null) {
            GlobalLogger.log(LogLevel.warn, this.getClass().getName() + ".askFolderList() -> "
                    + "Demande des groupes Tetra alors qu'une autre demande n'a pas été terminée. "
                    + "Reset de la reference precedente: (" + pendingGroupList + ")");
            pendingGroupList = null;
        }
        // --- Request the folders, then the groups
        ArrayList<String[]> commands = new ArrayList<>();
        // In getSession, the first +CTGL reply to arrive becomes the header. The order of this
        // chain therefore decides which reply supplies the expected counts.
        commands.add(new String[]{"AT+CTGL=0", okToken});
        commands.add(new String[]{"AT+CTGL?", okToken});
        commands.add(new String[]{"AT+CTGL=1,0", okToken});
        commands.add(new String[]{"AT+CTGL?", okToken});
        return sendCommands(commands, options);
    }

    @Override
    public short requestDiagnostics(Map<String, Object> options)
    {
        return -10;
    }

    /**
     * Set the volume level
     *
     * @param mode
     * @param options
     *
     * @return the id command
     */
    @Override
    public short sendModeCommand(int mode, Map<String, Object> options)
    {
        // The mode parameter is the volume level written into AT+CLVL. It shadows the field that
        // setCallback sets and does not change it.
        return sendSingleCommand("AT+CLVL=" + mode, okToken, options);
    }


}
