/*
 * Declares what a modem protocol provides: the command and expected reply for each CommandType,
 * parsing of raw replies into named values, and its name, identifier and readiness.
 */
package app.tracker;

import java.util.Map;

public interface ModemProtocol
{
    Map<String, Object> parseResponse(String rawResponse);

    public String getName();

    public String buildCommand(CommandType type);
    
    public String expectedReply(CommandType type);

    public String getIdentifier();

    public Boolean isReady();

    enum CommandType
    {
        NC, RESET, AT, MCH, MCHMS, ECHO, MCH_STATUS, GGA, RMC, GTV, VOLUME, FOLDER, GROUPE, FOLDERS_LIST, GROUPS_LIST,SDS
    }

}
