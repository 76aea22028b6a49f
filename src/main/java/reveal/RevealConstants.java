package reveal;

import android.os.Build;

/**
 * Holds the reveal mode, chosen once at class load from the API level.
 */
public class RevealConstants {
    /**
     * Reveal mode: 2 from API 21 on, where the platform circular reveal animator exists, else 1.
     */
    public static final int revealMode;
    static {
        if (Build.VERSION.SDK_INT >= 21) {
            revealMode = 2;
        } else {
            revealMode = 1;
        }
    }
}
