package modem.response;

import app.text.CommonUtils;
import device.protocol.ParsedResponse;

/**
 * This class is related to call traffic
 *
 * @see ParsedResponse
 */
public class CallStatus implements ParsedResponse
{
    /**
     * Indicates whether the message is in the correct format and not corrupted
     */
    private boolean valid = false;

    /**
     * Call id
     */
    private int callId = -1;

    private int priority = -1;

    private int direction = -1;

    private int ttl = -1;

    private int flags = -1;

    private int state = -1;

    private int extra = -1;


    /**
     * Needs at least seven fields in the order call id, priority, direction, ttl, flags, state,
     * extra. Fields past the seventh are ignored.
     */
    public CallStatus(String[] params)
    {
        // --- Test the validity of params
        if (params.length > 6) {
            callId = CommonUtils.parseIntOrDefault(params[0], -1);
            priority = CommonUtils.parseIntOrDefault(params[1], -1);
            direction = CommonUtils.parseIntOrDefault(params[2], -1);
            ttl = CommonUtils.parseIntOrDefault(params[3], -1);
            flags = CommonUtils.parseIntOrDefault(params[4], -1);
            state = CommonUtils.parseIntOrDefault(params[5], -1);
            extra = CommonUtils.parseIntOrDefault(params[6], -1);
            // Only call id and state decide validity. The other five fields may stay -1 in a valid
            // response.
            valid = (callId > -1 && state > -1);
        }
    }


    /*=================== --- Accessors --- ====================*/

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
