package modem.response;

import app.text.CommonUtils;
import device.protocol.ParsedResponse;

/**
 * SDS messages management
 *
 * @see ParsedResponse
 */
public class SdsMessage implements ParsedResponse
{
    /**
     * Indicates whether the message is in the correct format and not corrupted
     */
    private boolean valid = false;

    /**
     * Sender ID of the message
     */
    private String sender = "";

    /**
     * Type of the data being sent
     */
    private int type = -1;

    /**
     * Status field of the message
     */
    private int status = -1;

    /**
     * Needs at least three fields: sender, data type, status. The sender is kept as raw text,
     * without parsing.
     */
    public SdsMessage(String[] params)
    {
        // --- Test the validity of params
        if (params.length > 2) {
            sender = params[0];
            type = CommonUtils.parseIntOrDefault(params[1], -1);
            status = CommonUtils.parseIntOrDefault(params[2], -1);
            // Validity rests on the status alone, so a type that fails to parse stays -1 without
            // rejecting the message.
            valid = (status > -1);
        }
    }


    /*=================== --- Accessors --- ====================*/

    public String getSender()
    {
        return sender;
    }

    public int getStatus()
    {
        return status;
    }


    /*================== --- Overrides --- ===================*/

    @Override
    public boolean isValid()
    {
        return valid;
    }


}
