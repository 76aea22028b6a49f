/*
 * Parses the three fields of a +CXGPSLR line into mode, sentence and rate; each stays -1 when it
 * is absent or not a number.
 */
package response;

import app.text.CommonUtils;
import device.protocol.ParsedResponse;

/**
 * Réponse à une demande de trame NMEA (+CXGPSLR: mode,trame,période).
 */
public class GpsReport implements ParsedResponse
{
    private boolean valid = false;
    private int mode = -1;
    private int sentence = -1;
    private int rate = -1;

    public GpsReport(String[] params)
    {
        // With fewer than three fields the report stays invalid with all values at -1; extra
        // fields are ignored.
        if (params.length > 2) {
            mode = CommonUtils.parseIntOrDefault(params[0].trim(), -1);
            sentence = CommonUtils.parseIntOrDefault(params[1].trim(), -1);
            rate = CommonUtils.parseIntOrDefault(params[2].trim(), -1);
            // Valid only when all three fields parse to zero or more, so one bad field invalidates
            // the whole report.
            valid = (mode > -1 && sentence > -1 && rate > -1);
        }
    }

    public int getMode()
    {
        return mode;
    }

    /** Trame rendue, CallReleaseCause.codeSix quand la radio n'a pas de position */
    public int getSentence()
    {
        return sentence;
    }

    public int getRate()
    {
        return rate;
    }

    @Override
    public boolean isValid()
    {
        return valid;
    }
}
