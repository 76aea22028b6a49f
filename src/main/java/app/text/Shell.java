package app.text;

import java.io.IOException;

/**
 * Runs a shell command line.
 */
public class Shell {

    /** Waits for the command; false when it can't run or exits non-zero. */
    public static boolean execute(String command) {
        try {
            return new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start().waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
