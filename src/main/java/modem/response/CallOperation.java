package modem.response;

import app.text.CommonUtils;
import device.protocol.ParsedResponse;

/**
 * This class is related to voice call traffic
 *
 * @see ParsedResponse
 */
public class CallOperation implements ParsedResponse
{
    /**
     * Indicates whether the message is in the correct format and not corrupted
     */
    private boolean valid = false;

    /** Call id */
    private int callId = -1;

    /**
     * Calling party ID
     */
    private int sourceId = -1;

    /**
     * Call mode
     */
    private int mode = -1;

    /**
     * Call priority
     */
    private int priority = -1;

    /**
     * Numeric call channel value
     */
    private int channel = -1;

    /**
     * Call timeout
     */
    private int timeout = -1;

    /**
     * Call status
     */
    private int state = -1;

    /**
     * Additional flags
     */
    private int flags = -1;


    /**
     * Needs at least eight fields: call id, source id, mode, priority, channel, timeout, state,
     * flags. Fields past the eighth are ignored.
     */
    public CallOperation(String[] params)
    {
        // --- Test the validity of params
        if (params.length > 7) {
            callId = CommonUtils.parseIntOrDefault(params[0], -1);
            sourceId = CommonUtils.parseIntOrDefault(params[1], -1);
            mode = CommonUtils.parseIntOrDefault(params[2], -1);
            priority = CommonUtils.parseIntOrDefault(params[3], -1);
            channel = CommonUtils.parseIntOrDefault(params[4], -1);
            timeout = CommonUtils.parseIntOrDefault(params[5], -1);
            state = CommonUtils.parseIntOrDefault(params[6], -1);
            flags = CommonUtils.parseIntOrDefault(params[7], -1);
            // Call id, source id and state must be non-negative. Mode, priority, channel, timeout
            // and flags may stay -1 in a valid response.
            valid = (callId > -1 && sourceId > -1 && state > -1);
        }
    }


    /*=================== --- Accessors --- ====================*/

    public int getSourceId()
    {
        return sourceId;
    }

    public int getState()
    {
        return state;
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
