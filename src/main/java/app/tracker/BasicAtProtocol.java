/*
 * Builds AT command strings from command types and parses single modem reply lines into a
 * key/value map. parseResponse splits a line at its first colon and classifies the prefix with
 * identifyCommand. It then routes the text to one helper per reply kind, and each helper adds its
 * own keys next to "commande" and "raw_data". Signal and cell helpers get the text starting two
 * characters past the colon; the volume and SDS helpers get the whole line and find the colon
 * themselves. buildCommand and expectedReply are separate lookups with no shared state.
 */
package app.tracker;

import app.text.CommonUtils;
import java.util.HashMap;
import java.util.Map;

public class BasicAtProtocol implements ModemProtocol {

    /**
     * Converts the first comma field, with spaces removed, into dBm. 0 gives -113 and 1 gives
     * -111; 2 to 30 follow (code-2)*2-109, so 10 gives -93; 31 gives -51. Unparsable text defaults
     * to 99 and, like any code above 31, leaves -1000; negative codes take the formula branch.
     */
    private void parseSignal(Map<String, Object> result, String signal) {
        String[] parts = signal.split(",");
        if (parts != null && parts.length > 0) {

            int code = CommonUtils.parseIntOrDefault(parts[0].replaceAll(" ", ""), 99);
            int rssi = -1000;
            if (code == 0)
                rssi = -113;
            else if (code == 1)
                rssi = -111;
            else if (code <= 30)
                rssi = (code - 2) * 2 - 109;
            else if (code == 31)
                rssi = -51;

            result.put("rssi", new Integer(rssi));
        }
    }

    private void parseSdsCaller(Map<String, Object> result, String value) {
        // Only the text after the first colon is split, and fewer than three fields add nothing.
        // For "+CMT: 100,x,256", caller_issi is "100" and data_size_in_bit is "256", both kept as
        // strings.
        String[] parts = value.substring(value.indexOf(":") + 1, value.length()).trim().split(",");
        if (parts.length > 2) {
            result.put("caller_issi", parts[0]);
            result.put("data_size_in_bit", parts[2]);
        }
    }

    private void parseVolumeValue(Map<String, Object> result, String volume) {
        // Unparsable or negative text is stored as null, so every call leaves a "volume" key in
        // the map.
        int vol = CommonUtils.parseIntOrDefault(volume.substring(volume.indexOf(":") + 1, volume.length()).trim(), -1);
        result.put("volume", vol > -1 ? (Integer) vol : null);
    }

    // lecture d'un entier en hexadécimal
    public static int parseHexOrDefault(String toConvert, int valeurParDefaut) {
        // Integer.parseInt throws NumberFormatException for null, empty, non-hex or out-of-range
        // text, and each such case returns the default. For example, "FFFFFFFF" exceeds int and
        // gives the default, while "-1F" parses to -31.
        int result = valeurParDefaut;
        try {
            result = Integer.parseInt(toConvert, 16);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    /**
     * @noinspection IfCanBeSwitch
     */
    @Override
    public Map<String, Object> parseResponse(String data) {
        Map<String, Object> result = new HashMap<String, Object>();
        // A line with no colon is tagged NC without calling identifyCommand, so a bare "OK" is NC
        // here.
        int separator = data.indexOf(":");
        if (separator > -1) {
            ModemProtocol.CommandType command =
                    identifyCommand(data.substring(0, separator));
            // Skips the colon and the character after it, so "+CSQ: 15,99" gives "15,99". A colon
            // in last position makes this substring throw.
            String value = data.substring(data.indexOf(":") + 2, data.length());
            result.put("commande", command);


            // Commands without a helper, such as AT or NC, get only "commande" and "raw_data".
            if (command == CommandType.MCH)
                parseSignal(result, value);
            else if (command == CommandType.MCHMS)
                parseCellLocation(result, value);
            else if (command == CommandType.VOLUME)
                parseVolumeValue(result, data);
            else if (command == CommandType.SDS)
                parseSdsCaller(result, data);
        } else
            result.put("commande", CommandType.NC);
        result.put("raw_data", data);
        return result;
    }

    /**
     * @noinspection SwitchStatementWithoutDefaultBranch, EnhancedSwitchMigration
     */
    @Override
    public String buildCommand(CommandType command) {
        String result = "";
        // Commands not listed, such as SDS or NC, return the empty string.
        switch (command) {
            case AT:
                result = "AT";
                break;
            case RESET:
                result = "ATR";
                break;

            case MCH:
                result = "AT+CSQ?";
                break;
            case MCHMS:
                result = "AT+GCLI?";
                break;
            case ECHO:
                result = "ATE0";
                break;
            case VOLUME:
                result = "AT+CLVL?";
        }
        return result;
    }

    @Override
    public String getName() {
        return "";
    }

    /**
     * @noinspection EnhancedSwitchMigration, SwitchStatementWithoutDefaultBranch
     */
    @Override
    public String expectedReply(CommandType command) {
        // Every command except RESET expects "OK"; RESET expects the empty string.
        String result = "OK";
        switch (command) {
            case AT:
            case MCH:
            case ECHO:
                result = "OK";
                break;
            case RESET:
                result = "";
                break;
        }
        return result;
    }

    @Override
    public String getIdentifier() {
        return "\r\n";
    }

    @Override
    public Boolean isReady() {
        // Reports not ready, unlike GpsAtProtocol, which returns true.
        return false;
    }

    public void parseCellLocation(Map<String, Object> result, String raw) {
        // Adds nothing when parseCellInfo returns null, so the map may lack all four keys.
        int[] parts = parseCellInfo(raw);
        if (parts == null)
            return;
        result.put("lac", new Integer(parts[0]));
        result.put("cn", new Integer(parts[1]));
        result.put("rssi", new Integer(parts[2]));
        result.put("cx", new Integer(parts[3]));
    }

    public int[] parseCellInfo(String data) {
        // Needs a comma and at least four fields, else returns null; extra fields are ignored. The
        // array holds lac, cn, rssi and ci in that order.
        if (data.indexOf(",") >= 0) {
            String[] parts = data.split(",");
            if (parts.length > 3) {
                int[] result = new int[4];

                int lac = CommonUtils.parseIntOrDefault(parts[0], 0);
                // The second field is read as hex and keeps only its low 12 bits: "1A2B" is 6699,
                // which masks to 2603. Unparsable text gives 0.
                int cn = parseHexOrDefault(parts[1], 0) & 0xFFF;
                int rssi = CommonUtils.parseIntOrDefault(parts[2], 99);

                // Same dBm mapping as parseSignal, but the explicit else gives -1000 for any code
                // above 31, including the default 99.
                if (rssi == 0)
                    rssi = -113;
                else if (rssi == 1)
                    rssi = -111;
                else if (rssi <= 30)
                    rssi = (rssi - 2) * 2 - 109;
                else if (rssi == 31)
                    rssi = -51;
                else
                    rssi = -1000;
                int ci = CommonUtils.parseIntOrDefault(parts[3], 0);
                result[0] = lac;
                result[1] = cn;
                result[2] = rssi;
                result[3] = ci;
                return result;
            }
        }
        return null;
    }


    public ModemProtocol.CommandType identifyCommand(String data) {
        CommandType result = ModemProtocol.CommandType.NC;
        // Matches on the uppercased text before the colon, so "+csq" and "+CSQ" both map to MCH;
        // anything unmatched stays NC.
        if (data.toUpperCase().indexOf("OK") == 0)
            result = ModemProtocol.CommandType.AT;
        else if (data.toUpperCase().indexOf("+CSQ") == 0)
            result = ModemProtocol.CommandType.MCH;
        else if (data.toUpperCase().indexOf("+GCLI") == 0)
            result = ModemProtocol.CommandType.MCHMS;
        else if (data.toUpperCase().indexOf("+CMT") == 0)
            result = ModemProtocol.CommandType.SDS;
        else if (data.toUpperCase().indexOf("+CLVL") == 0)
            result = CommandType.VOLUME;
        return result;
    }
}
