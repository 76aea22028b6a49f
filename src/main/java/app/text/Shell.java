/*
 * Runs a command line through sh -c, reads and throws away its merged output, and reports success
 * from the exit code.
 */
package app.text;

import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a shell command line.
 */
public class Shell {

    /** Waits for the command; false when it can't run or exits non-zero. */
    public static boolean execute(String command) {
        try {
            // stderr is merged into stdout, so a single read loop empties both pipes.
            Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            // Closing stdin gives the command end-of-input at once instead of leaving it waiting
            // for input.
            process.getOutputStream().close();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                while (in.read(buffer) != -1) {
                    // discard output so the child never blocks on a full pipe
                }
            }
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees the interrupt.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
