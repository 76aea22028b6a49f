package modem.response;

import app.text.CommonUtils;
import device.protocol.ParsedResponse;
import device.protocol.SignalMeasure;

/**
 * This class manages information about the quality of communication with the server
 *
 * @see ParsedResponse
 */
public class SignalQuality implements ParsedResponse, SignalMeasure
{
    /**
     * Indicates whether the request was accurately render or not
     */
    private boolean valid = false;

    /**
     * Received Signal Strength Indication
     *
     * 0 :    -113 dBm or less
     * 1 :    -111 dBm
     * 2...30 -109dBm to -53 dBm
     * 31 :    -51 dBm or greater
     */
    private int rssi = -1;

    /**
     * Bit Error Rate
     */
    private int ber = -1;


    public SignalQuality(String[] params)
    {
        // --- Test the validity of params
        if (params.length > 1) {
            rssi = CommonUtils.parseIntOrDefault(params[0], -1);
            ber = CommonUtils.parseIntOrDefault(params[1], -1);
            // Both fields must parse to non-negative values. Fields past the second are ignored.
            valid = (rssi > -1 && ber > -1);
        }
    }


    /*================== --- SignalMeasure methods --- ===================*/

    /**
     * Retrieves a level indicator in dBm, -1000 for values above 31
     */
    @Override
    public int getLevel()
    {
        int result;
        if (rssi == 0) {
            result = -113;
        }
        else if (rssi == 1) {
            result = -111;
        }
        else if (rssi <= 30) {
            // Each step above 2 adds 2 dBm: rssi 2 gives -109, 15 gives -83, 30 gives -53. The -1
            // left by invalid input also lands here and gives -115, which only isValid tells
            // apart.
            result = 2 * (rssi - 2) - 109;
        }
        else if (rssi == 31) {
            result = -51;
        }
        else {
            // Anything above 31 maps to -1000.
            result = -1000;
        }
        return result;
    }


    /*================== --- Overrides --- ===================*/

    @Override
    public boolean isValid()
    {
        return valid;
    }


}
