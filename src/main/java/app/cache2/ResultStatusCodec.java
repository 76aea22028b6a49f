/*
 * Converts ResultStatus values to and from short text labels. toText and fromText use the same
 * spellings, so a status written out reads back as itself, and any unrecognised text becomes
 * unknown.
 */
package app.cache2;

public class ResultStatusCodec {

    public enum ResultStatus {
        unknown,
        ok,
        timeOut,
        bufferOverflow,
        notEndOfTrame
    }

    public static String toText(ResultStatus status) {
        // A null status throws here, because switching on a null enum raises NullPointerException;
        // unknown itself takes the default branch.
        switch (status) {
            case ok:
                return "ok";
            case timeOut:
                return "timeout";
            case bufferOverflow:
                return "bufferOverflow";
            case notEndOfTrame:
                return "notEndOfTrame";
            default:
                return "unknown";
        }
    }

    /**
     * Matching ignores case, so "TIMEOUT" and "timeOut" both give timeOut. A null value throws,
     * because equalsIgnoreCase is called on it.
     */
    public static ResultStatus fromText(String value) {
        ResultStatus status = ResultStatus.unknown;
        if (value.equalsIgnoreCase("ok")) {
            return ResultStatus.ok;
        }
        if (value.equalsIgnoreCase("timeout")) {
            return ResultStatus.timeOut;
        }
        if (value.equalsIgnoreCase("bufferOverflow")) {
            return ResultStatus.bufferOverflow;
        }
        if (value.equalsIgnoreCase("notEndOfTrame")) {
            return ResultStatus.notEndOfTrame;
        }
        return status;
    }
}
