/*
 * Holds numeric constants shared by the response parsers and turns a disconnect cause code into
 * readable text. The call type values are compared against parsed fields in other classes:
 * CallInfo counts a response whose status equals TYPE_DATA as valid with only a non-negative call
 * id, and TransmitGrant reads its count and text only when its type equals TYPE_VOICE.
 * describeCause is a stateless lookup that depends on none of the fields.
 */
package modem.response;

/**
 * This list gives the disconnect causes.
 */
public class DisconnectCauses
{
    /**
     * Compared with the parsed type in TransmitGrant; on a match, params 4 and 5 are read, but
     * only if at least six params arrived.
     */
    public static int TYPE_VOICE = 3;
    /**
     * Compared with the parsed status in CallInfo, so a status of 0 with a call id of 0 or more is
     * valid even when the destination and expected ids are -1.
     */
    public static int TYPE_DATA = 0;
    /**
     * Has no initializer, so it holds the Java default of 0, the same value as TYPE_DATA.
     */
    public static int NONE;

    /**
     * User requested disconnect
     */
    public static int CAUSE_USER_REQUEST = 1;

    /**
     * Called party busy
     */
    public static int CAUSE_BUSY = 2;

    /**
     * Called party not reachable
     */
    public static int CAUSE_UNREACHABLE = 3;



    /**
     * Maps a cause code to a fixed label through a switch. Codes 23 to 30, anything above 40 and
     * negatives such as the -1 that parsers store for unparsable fields all reach the default
     * branch.
     */
    public static String describeCause(int cause)
    {
        String result;
        switch (cause) {
            case 0:
                result = "Not defined or unknown";
                break;
            case 1:
                result = "User request";
                break;
            case 2:
                result = "Called party busy";
                break;
            case 3:
                result = "Called party not reachable";
                break;
            case 4:
                result = "Called party does not support encryption";
                break;
            case 5:
                result = "Network congestion";
                break;
            case 6:
                result = "Not allowed traffic";
                break;
            case 7:
                result = "Incompatible traffic";
                break;
            case 8:
                result = "Service not available";
                break;
            case 9:
                result = "Pre-emption";
                break;
            case 10:
                result = "Invalid call identifier";
                break;
            case 11:
                result = "Called party rejection";
                break;
            case 12:
                result = "No CC entity";
                break;
            case 13:
                result = "Timer expiry";
                break;
            case 14:
                result = "SwMI disconnect";
                break;
            case 15:
                result = "No acknowledgement";
                break;
            case 16:
                result = "Unknown TETRA identity";
                break;
            case 17:
                result = "Supplementary Service dependent";
                break;
            case 18:
                result = "Unknown external subscriber number";
                break;
            case 19:
                result = "Call restoration failed";
                break;
            case 20:
                result = "Called party requires encryption";
                break;
            case 21:
                result = "Concurrent set-up not supported";
                break;
            case 22:
                result = "Called party is under the same DM-GATE as the calling party";
                break;
            case 31:
                result = "Called party offered unacceptable service";
                break;
            case 32:
                result = "Pre-emption by late entering gateway";
                break;
            case 33:
                result = "Link to DM-REP not established or failed";
                break;
            case 34:
                result = "Link to gateway failed";
                break;
            case 35:
                result = "Call rejected by gateway";
                break;
            case 36:
                result = "V+D call set-up failure";
                break;
            case 37:
                result = "V+D resource lost or call timer expired";
                break;
            case 38:
                result = "Transmit authorization lost";
                break;
            case 39:
                result = "Channel has become occupied by other users";
                break;
            case 40:
                result = "Security parameter mismatch";
                break;
            // This label differs from the one for code 0, so an unmapped code can be told apart
            // from code 0.
            default:
                result = "Unknown";
                break;
        }
        return result;
    }


}
