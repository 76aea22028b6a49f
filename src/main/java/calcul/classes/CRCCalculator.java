/*
 * Passes a string and its char count to a native routine, from a library loaded when the class
 * initializes, and returns its int result.
 */
package calcul.classes;

public class CRCCalculator {

    static {
        System.loadLibrary("evvolia-crc");
    }

    public static int crc8(String aMessage){
        return computeCRC8(aMessage, aMessage.length());
    }

    private static native int computeCRC8(String aMessage, int dataSize);

}
