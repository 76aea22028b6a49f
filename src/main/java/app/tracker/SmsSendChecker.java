/*
 * Reports an SMS send result from modem reply lines. Any +CMS ERROR line yields false, and a +CMGS
 * line yields true at once without waiting for OK; otherwise the result is null. Lines are matched
 * ignoring case and in order, so the first decisive line wins.
 */
package app.tracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.text.CommonUtils;

public abstract class SmsSendChecker implements ResponseChecker
{
    private final String okResponse = "OK";

    private final Map<String, Object> params = new HashMap<String, Object>();
    private final String ctrlZ = CommonUtils.byteToString((byte) 26);
    private final String carriageReturn = CommonUtils.byteToString((byte) 13);

    public SmsSendChecker()
    {
        params.put("SEND_WITHOUT_CRLF", true);
    }

    @Override
    public Boolean checkResponse(List<String> response)
    {
        for(String line : response)
        {
            String lowerLine = line.toUpperCase();

            if(lowerLine.contains("+CMS ERROR"))
            {
                return false;
            }
            else if(lowerLine.contains("+CMGS"))
            {
                return true;
            }
        }

        return null;
    }


}
