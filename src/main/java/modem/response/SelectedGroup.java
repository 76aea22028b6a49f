package modem.response;

import device.protocol.ParsedResponse;

/**
 * This class monitors the selected group(s)
 *
 * @see ParsedResponse
 */
public class SelectedGroup implements ParsedResponse
{
    /**
     * Indicates if the response is valid or not
     */
    private boolean valid = false;

    /**
     * Index of the group
     */
    private String index = "";

    /**
     * Name of the group
     */
    private String groupName = "";


    /**
     * Needs at least two fields, index then group name. Both are kept as raw text, and any two
     * fields make the response valid, even empty ones.
     */
    public SelectedGroup(String[] params)
    {
        if (params.length > 1) {
            // --- Save the indexes
            index = params[0];
            // --- Save the group name and complete the result
            groupName = params[1];
            valid = true;
        }
    }


    /*=================== --- Accessors --- ====================*/

    public String getIndex()
    {
        return index;
    }

    public String getGroupName()
    {
        return groupName;
    }


    /*================== --- Overrides --- ===================*/

    @Override
    public boolean isValid()
    {
        return valid;
    }


}
