/*
 * Adjusts, builds and parses packed Android ARGB color ints: adjustBrightness shifts each RGB
 * channel through clampChannel while keeping alpha, and parseColorOr turns unparseable text into a
 * caller default.
 */
package app.text;

/**
 * General purpose color utilities class
 */
public class ColorUtils {

    public static int adjustBrightness(int initialColor, int offset) {
        return android.graphics.Color.argb(
                android.graphics.Color.alpha(initialColor),
                clampChannel(android.graphics.Color.red(initialColor), offset),
                clampChannel(android.graphics.Color.green(initialColor), offset),
                clampChannel(android.graphics.Color.blue(initialColor), offset));
    }

    public static int packRgb(int red, int green, int blue) {
        return android.graphics.Color.rgb(red, green, blue);
    }

    private static int clampChannel(int channel, int offset) {
        // A positive offset caps the sum at 255, any other caps it at 0: channel 250 with +10
        // gives 255, channel 5 with -10 gives 0.
        int result = 0;
        if (offset > 0) {
            result = channel + offset;
            if (result > 255)
                result = 255;
        }
        else {
            result = channel + offset;
            if (result <= 0)
                result = 0;
        }

        return result;
    }

    public static int parseColorOr(String hexOrIntColorDefinition, int defValue) {
        try {
            // Integer.MIN_VALUE marks a value that is not a plain integer
            int result = CommonUtils.parseIntOrDefault(hexOrIntColorDefinition, Integer.MIN_VALUE);
            if (result == Integer.MIN_VALUE)
                result = android.graphics.Color.parseColor(hexOrIntColorDefinition);
            return result;
        }
        catch(Exception e)
        { }

        return defValue;

    }
}
