package modem.response;

import app.text.CommonUtils;
import device.protocol.ParsedResponse;

/**
 * This class is related to volume level
 *
 * @see ParsedResponse
 */
public class VolumeLevel implements ParsedResponse
{
    /**
     * Indicates if the response is valid or not
     */
    private boolean valid = false;


    private int volume = -1;


    /**
     * Reads only the first field. An empty array leaves the volume at -1 and the response invalid.
     */
    public VolumeLevel(String[] params)
    {
        // --- Test the validity of params
        if (params.length > 0) {
            volume = CommonUtils.parseIntOrDefault(params[0], -1);
            // Zero is a valid volume. Only an unparsable or negative value is rejected.
            valid = (volume > -1);
        }
    }


    /*=================== --- Accessors --- ====================*/

    public int getVolume()
    {
        return volume;
    }


    /*================== --- Overrides --- ===================*/

    @Override
    public boolean isValid()
    {
        return valid;
    }


}
