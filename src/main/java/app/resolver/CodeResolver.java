package app.resolver;

import app.cache2.GlobalLogger;
import app.config.AppConfig;
import app.log.LogListener.LogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Key to value store (table name to version code, ...), kept in a file of the configuration
 * folder named after the class, so that the values outlive a restart.
 */
public class CodeResolver {

    private final Properties values = new Properties();

    private File file() {
        return AppConfig.confDirectory == null ? null : new File(AppConfig.confDirectory, getClass().getSimpleName() + ".properties");
    }

    /** Fills the store from its file. */
    public void load() {
        File file = file();
        if (file != null && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                GlobalLogger.logError(LogLevel.erreur, CodeResolver.class.getName(), e, "lecture " + file);
            }
        }
    }

    /** null for an unknown key. */
    public String getString(String key) {
        return values.getProperty(key);
    }

    public void setString(String key, String value) {
        values.setProperty(key, value);
        File file = file();
        if (file != null) {
            try (OutputStream out = new FileOutputStream(file)) {
                values.store(out, null);
            } catch (IOException e) {
                GlobalLogger.logError(LogLevel.erreur, CodeResolver.class.getName(), e, "ecriture " + file);
            }
        }
    }
}
