/*
 * Scans modem reply lines for the outcome of an SMS send. A +CMS ERROR line yields false. An OK
 * after a +CMGS line yields true, even when the two arrive in separate calls, because the +CMGS
 * sighting is kept in an instance flag. Anything else yields null.
 */
package app.tracker;

import java.util.List;

public abstract class AtResponseChecker implements ResponseChecker
{
    private final String okResponse = "OK";
    private final String atCommand = "AT";
    private final String echoOff = "ATE0";
    private final String cnumQuery = "at+cnum";

    private final String textModeCommand = "AT+CMGF=7";
    private final String ctspCommand = "AT+CTSP=1,2";
    private final String ctsdsOnCommand = "AT+CTSDS=12,0";
    private final String ctsdsOffCommand = "AT+CTSDS=13,0";

    private boolean sawCmgs = false;

    @Override
    public Boolean checkResponse(List<String> response)
    {
        for(String line : response)
        {
            // Upper-casing makes every match case-insensitive.
            String lowerLine = line.toUpperCase();

            if(lowerLine.contains("+CMS ERROR"))
            {
                return false;
            }
            else if(lowerLine.contains("+CMGS"))
            {
                sawCmgs = true;
            }
            else if(lowerLine.contains(okResponse) && sawCmgs)
            {
                // Clearing the flag means the next send must see its own +CMGS before an OK counts
                // again.
                sawCmgs = false;
                return true;
            }
        }

        return null;
    }


}
