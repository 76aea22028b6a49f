package modem.response;

import app.text.CommonUtils;
import device.protocol.ParsedResponse;

/**
 * This class is related to discontinuous trasnmission
 *
 * @see ParsedResponse
 */
public class DtxStatus implements ParsedResponse
{
    /**
     * Indicates if the response is valid or not
     */
    private boolean valid = false;

    /**
     * DTX mode
     */
    private int mode = -1;

    /**
     * Level of the background noise
     */
    private int level = -1;


    /**
     * Expects at least two fields, mode then noise level. With fewer, every field keeps its -1
     * default and the response stays invalid.
     */
    public DtxStatus(String[] params)
    {
        // --- Test the validity of params
        if (params.length > 1) {
            mode = CommonUtils.parseIntOrDefault(params[0], -1);
            level = CommonUtils.parseIntOrDefault(params[1], -1);
            // Only the mode decides validity, so an unparsable level still gives a valid response
            // with level -1.
            valid = (mode > -1);
        }
    }


    /*=================== --- Accessors --- ====================*/

    public int getMode()
    {
        return mode;
    }


    /*================== --- Overrides --- ===================*/

    @Override
    public boolean isValid()
    {
        return valid;
    }


}
