package modem.response;

import app.text.CommonUtils;
import device.protocol.ParsedResponse;

/**
 * This class is related to call restoration
 *
 * @see ParsedResponse
 */
public class CallRestoration implements ParsedResponse
{
    /**
     * Indicates whether the message is in the correct format and not corrupted
     */
    private boolean valid = false;

    /**
     * Call id
     */
    private int callId = -1;

    private int restoreCode = -1;


    /**
     * Needs two fields, call id then restore code. Both must parse to non-negative values for the
     * response to be valid, and extra fields are ignored.
     */
    public CallRestoration(String[] params)
    {
        // --- Test the validity of params
        if (params.length > 1) {
            callId = CommonUtils.parseIntOrDefault(params[0], -1);
            restoreCode = CommonUtils.parseIntOrDefault(params[1], -1);
            valid = (callId > -1 && restoreCode > -1);
        }
    }


    /*=================== --- Accessors --- ====================*/

    public int getRestoreCode()
    {
        return restoreCode;
    }

    public int getCallId()
    {
        return callId;
    }


    /*================== --- Overrides --- ===================*/

    @Override
    public boolean isValid()
    {
        return valid;
    }


}
