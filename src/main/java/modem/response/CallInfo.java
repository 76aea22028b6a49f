package modem.response;

import app.text.CommonUtils;
import device.protocol.ParsedResponse;

/**
 * This class is related to current calls
 *
 * @see ParsedResponse
 */
public class CallInfo implements ParsedResponse
{
    /**
     * Indicates whether the message is in the correct format and not corrupted
     */
    private boolean valid = false;

    /**
     * Call id
     */
    private int callId = -1;

    /**
     * Tetra mode
     */
    private int tetraMode = -1;

    /**
     * Calling party
     */
    private int sourceId = -1;

    /**
     * Called party
     */
    private int destId = -1;

    /**
     * Label associated with source_id or dest_id
     */
    private String label = "";

    /**
     * Call priority
     */
    private int priority = -1;

    /**
     * Disconnect cause
     */
    private int cause = -1;

    /**
     * Call timeout
     */
    private int timeout = -1;

    /**
     * Call status
     */
    private int status = -1;

    /**
     * Call speed
     */
    private int speed = -1;

    /**
     * Expected call id
     */
    private int expectedId = -1;

    /**
     * Text message
     */
    private String text = "";

    /**
     * Call reference
     */
    private int ref = -1;

    /**
     * Needs at least thirteen fields in a fixed order. The label at index 4 and the text at index
     * 11 stay raw text. Every other field is parsed as an integer, with -1 when parsing fails.
     */
    public CallInfo(String[] params)
    {
        // --- Test the validity of params
        if (params.length > 12) {
            callId = CommonUtils.parseIntOrDefault(params[0], -1);
            tetraMode = CommonUtils.parseIntOrDefault(params[1], -1);
            sourceId = CommonUtils.parseIntOrDefault(params[2], -1);
            destId = CommonUtils.parseIntOrDefault(params[3], -1);
            label = params[4];
            priority = CommonUtils.parseIntOrDefault(params[5], -1);
            cause = CommonUtils.parseIntOrDefault(params[6], -1);
            timeout = CommonUtils.parseIntOrDefault(params[7], -1);
            status = CommonUtils.parseIntOrDefault(params[8], -1);
            speed = CommonUtils.parseIntOrDefault(params[9], -1);
            expectedId = CommonUtils.parseIntOrDefault(params[10], -1);
            text = params[11];
            ref = CommonUtils.parseIntOrDefault(params[12], -1);
            // A non-negative call id is always required. When status equals
            // DisconnectCauses.TYPE_DATA, initialised to 0, destination and expected id may be
            // missing. For any other status, both must parse to non-negative values.
            valid = (callId > -1 && (status == DisconnectCauses.TYPE_DATA || (destId > -1 && expectedId > -1)));
        }
    }


    /*=================== --- Accessors --- ====================*/

    public String getLabel()
    {
        return label;
    }

    public int getStatus()
    {
        return status;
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
