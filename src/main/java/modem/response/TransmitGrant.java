package modem.response;

import app.text.CommonUtils;
import device.protocol.ParsedResponse;

/**
 * This class is related to transmit traffic
 *
 * @see ParsedResponse
 */
public class TransmitGrant implements ParsedResponse
{
    /**
     * Indicates whether the message is in the correct format and not corrupted
     */
    private boolean valid = false;

    /** Call id */
    private int callId = -1;

    /**
     * Transmission type
     */
    private int type = -1;

    /**
     * Call priority
     */
    private int priority = -1;

    /**
     * Call time to live
     */
    private int ttl = -1;

    /**
     * Count, only read for the voice type
     */
    private int count = -1;

    /**
     * Text, only read for the voice type
     */
    private String text = "";


    /**
     * The first four fields are mandatory. Count and text are read only when the type is voice.
     */
    public TransmitGrant(String[] params)
    {
        // --- Test the validity of params
        if (params.length > 3) {
            callId = CommonUtils.parseIntOrDefault(params[0], -1);
            type = CommonUtils.parseIntOrDefault(params[1], -1);
            priority = CommonUtils.parseIntOrDefault(params[2], -1);
            ttl = CommonUtils.parseIntOrDefault(params[3], -1);
            // A voice grant with only four or five fields leaves count at -1 and text empty, and
            // it still counts as valid.
            if (type == DisconnectCauses.TYPE_VOICE && params.length > 5) {
                count = CommonUtils.parseIntOrDefault(params[4], -1);
                text = params[5];
            }
            // Validity needs only the call id and the type.
            valid = (callId > -1 && type > -1);
        }
    }


    /*=================== --- Accessors --- ====================*/

    public int getCallId()
    {
        return callId;
    }

    public String getText()
    {
        return text;
    }

    public int getType()
    {
        return type;
    }


    /*================== --- Overrides --- ===================*/

    @Override
    public boolean isValid()
    {
        return valid;
    }


}
