/*
 * Checks that GlobalLogger's static log calls reach the general.log file written by AppLogger. The
 * test grants write-storage permission, initialises the directories and then the logger, and
 * points GlobalLogger at the AppLogger instance before logging two messages.
 */
package app.cache2;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import app.config.AppConfig;
import app.log.LogListener.LogLevel;
import fr.evvolia.king.AppLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class GlobalLoggerTest {

    @Test
    public void staticLogsReachTheAppLoggerFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppConfig.initDirectories(app);
        AppLogger.initialize(app);
        GlobalLogger.setLogger(AppLogger.getInstance());

        GlobalLogger.log(LogLevel.warn, "liaison radio perdue");
        GlobalLogger.logWithCode(LogLevel.info, "position recue", 0);

        // The file is read right after the two calls with no wait, so the test only passes if both
        // lines are written before the log calls return.
        String text = new String(Files.readAllBytes(new File(AppConfig.logsDirectory + "general.log").toPath()), StandardCharsets.UTF_8);
        // The file text is the assertion message, so a failure shows what the log held.
        assertTrue(text, text.contains("liaison radio perdue"));
        assertTrue(text, text.contains("position recue"));
    }
}
