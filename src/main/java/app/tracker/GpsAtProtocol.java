/*
 * Builds AT command strings and parses modem reply lines into maps, for a modem with GPS report,
 * volume, folder and group commands. parseResponse cuts the line at its first colon, classifies
 * the prefix with identifyCommand, then hands the whole line to one helper per reply kind. Each
 * helper finds the colon again and adds its own keys beside "commande" and "raw_data".
 * buildCommand and expectedReply are plain lookups, and CrAtProtocol reuses all of this with a
 * different identifier.
 */
package app.tracker;

import app.text.CommonUtils;
import java.util.HashMap;
import java.util.Map;

public class GpsAtProtocol implements ModemProtocol {
    private void parseFolder(Map<String, Object> result, String raw) {
        // Splits the text after the first colon; the name is kept as sent and only the id is
        // trimmed. Fewer than two fields add nothing.
        String[] parts = raw.substring(raw.indexOf(":") + 1, raw.length()).trim().split(",");
        if (parts.length > 1) {
            result.put("folder_name", parts[0]);
            result.put("folder_id", parts[1].trim());
        }
    }

    private void parseFolderInfo(Map<String, Object> result, String raw) {
        // Same parsing and keys as parseFolder, applied to the folder-list reply.
        String[] parts = raw.substring(raw.indexOf(":") + 1, raw.length()).trim().split(",");
        if (parts.length > 1) {
            result.put("folder_name", parts[0]);
            result.put("folder_id", parts[1].trim());
        }
    }

    private void parseGroup(Map<String, Object> result, String raw) {
        String[] parts = raw.substring(raw.indexOf(":") + 1, raw.length()).trim().split(",");
        if (parts.length > 1) {
            result.put("groupe_name", parts[0]);
            result.put("groupe_issi", parts[1].trim());
        }
    }

    private void parseGroupLast(Map<String, Object> result, String raw) {
        // Takes the last field as the issi, so "+CXGGL: Alpha,1,2,300" gives groupe_issi "300";
        // parseGroup takes the second field instead.
        String[] parts = raw.substring(raw.indexOf(":") + 1, raw.length()).trim().split(",");
        if (parts.length > 1) {
            result.put("groupe_name", parts[0]);
            result.put("groupe_issi", parts[parts.length - 1].trim());
        }
    }

    private void parseRssi(Map<String, Object> result, String raw) {
        // Skips the colon and one following character without trimming, so "+CSQ: 15,99" gives
        // code 15 and (15-2)*2-109 = -83 dBm. Other codes map as in BasicAtProtocol.parseSignal,
        // with -1000 for 99 or unparsable text.
        String[] parts = raw.substring(raw.indexOf(":") + 2, raw.length()).split(",");
        if (parts != null && parts.length > 0) {
            int code = CommonUtils.parseIntOrDefault(parts[0], 99);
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

    private void parseCaller(Map<String, Object> result, String value) {
        String[] parts = value.substring(value.indexOf(":") + 1, value.length()).trim().split(",");
        // Needs at least four fields, and the second needs at least two characters because its
        // first and last are stripped. "+CTSDSR: 12,"1001",0,96" gives caller_issi 1001 and
        // data_size_in_bit "96".
        if (parts.length > 3) {
            result.put("caller_issi", parts[1].substring(1, parts[1].length() - 1));
            result.put("data_size_in_bit", parts[3]);
        }
    }

    private void parseVolume(Map<String, Object> result, String raw) {
        // Unparsable or negative text is stored as null under "volume".
        int volume = CommonUtils.parseIntOrDefault(raw.substring(raw.indexOf(":") + 1, raw.length()).trim(), -1);
        result.put("volume", volume > -1 ? (Integer) volume : null);
    }

    /**
     * @noinspection IfCanBeSwitch
     */
    @Override
    public Map<String, Object> parseResponse(String data) {
        Map<String, Object> result = new HashMap<String, Object>();
        int separator = data.indexOf(":");
        // A line with no colon, including a bare "OK", is tagged NC.
        if (separator > -1) {
            ModemProtocol.CommandType command =
                    identifyCommand(data.substring(0, separator));

            result.put("commande", command);

            // Every helper here receives the full line, unlike BasicAtProtocol, which passes its
            // signal and cell helpers only the text after the colon.
            if (command == CommandType.MCH)
                parseRssi(result, data);
            else if (command == CommandType.MCHMS)
                parseLocation(result, data);
            else if (command == CommandType.VOLUME)
                parseVolume(result, data);
            else if (command == CommandType.FOLDER)
                parseFolder(result, data);
            else if (command == CommandType.GROUPE)
                parseGroup(result, data);
            else if (command == CommandType.FOLDERS_LIST)
                parseFolderInfo(result, data);
            else if (command == CommandType.GROUPS_LIST)
                parseGroupLast(result, data);
            else if (command == CommandType.SDS)
                parseCaller(result, data);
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
        // GGA, RMC and GTV differ only in the second parameter of AT+CXGPSLR. Commands not listed,
        // such as SDS, return the empty string.
        switch (command) {
            case AT:
                result = "AT";
                break;
            case RESET:
                result = "AT+CXRRST";
                break;

            case MCH:
                result = "at+csq";
                break;
            case MCHMS:
                result = "AT+CINET";

                break;
            case ECHO:
                result = "ATE0";
                break;
            case GGA:
                result = "AT+CXGPSLR=1,1";
                break;
            case RMC:
                result = "AT+CXGPSLR=1,6";
                break;
            case GTV:
                result = "AT+CXGPSLR=1,7";
                break;
            case VOLUME:
                result = "AT+CXRVOL?";
                break;
            case FOLDER:
                result = "AT+CXGF?";
                break;
            case GROUPE:
                result = "AT+CXGG?";
                break;
            case FOLDERS_LIST:
                result = "AT+CXGFL?";
                break;
            case GROUPS_LIST:
                result = "AT+CXGGL=0";

                break;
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
            case GGA:
            case RMC:
            case GTV:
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
        return true;
    }

    public void parseLocation(Map<String, Object> result, String raw) {
        // Fields are parsed as decimal ints with 0 as the default and stored without conversion
        // under "lac", "cn" and "rssi". Fewer than three fields add nothing.
        String[] parts = raw.substring(raw.indexOf(":") + 2, raw.length()).split(",");
        if (parts.length > 2) {
            int longitude = CommonUtils.parseIntOrDefault(parts[0], 0);
            int latitude = CommonUtils.parseIntOrDefault(parts[1], 0);
            int rssi = CommonUtils.parseIntOrDefault(parts[2], 0);
            result.put("lac", new Integer(longitude));
            result.put("cn", new Integer(latitude));
            result.put("rssi", new Integer(rssi));
        }
    }


    public ModemProtocol.CommandType identifyCommand(String data) {
        CommandType result = ModemProtocol.CommandType.NC;
        // Prefixes are compared on the uppercased text before the colon, and the longer prefixes
        // must be tested first. "+CXGFL" also starts with "+CXGF" and "+CXGGL" with "+CXGG", so
        // swapping the order would report list replies as FOLDER or GROUPE. Any +CXGPSLR reply
        // maps to GGA, whichever report was requested.
        if (data.toUpperCase().indexOf("OK") == 0)
            result = ModemProtocol.CommandType.AT;
        else if (data.toUpperCase().indexOf("+CSQ") == 0)
            result = ModemProtocol.CommandType.MCH;
        else if (data.toUpperCase().indexOf("+CINET") == 0)
            result = ModemProtocol.CommandType.MCHMS;
        else if (data.toUpperCase().indexOf("+CXGPSLR") == 0)
            result = ModemProtocol.CommandType.GGA;
        else if (data.toUpperCase().indexOf("+CXRVOL") == 0)
            result = CommandType.VOLUME;
        else if (data.toUpperCase().indexOf("+CXGFL") == 0)
            result = CommandType.FOLDERS_LIST;
        else if (data.toUpperCase().indexOf("+CXGF") == 0)
            result = CommandType.FOLDER;
        else if (data.toUpperCase().indexOf("+CXGGL") == 0)
            result = CommandType.GROUPS_LIST;
        else if (data.toUpperCase().indexOf("+CXGG") == 0)
            result = CommandType.GROUPE;
        else if (data.toUpperCase().indexOf("+CTSDSR") == 0)
            result = CommandType.SDS;
        return result;
    }
}
