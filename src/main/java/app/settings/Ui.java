package app.settings;

import app.cache2.GlobalLogger;
import app.callback.ActionSink;
import app.log.LogListener.LogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * The settings sink of Config: the values in an XML properties file over the defaults, the
 * alternative values in a second file beside it ("<file>.alt").
 */
public class Ui implements ActionSink {

    private final String path;
    private final Map<String, String> defaults;
    private final Properties values;
    private final Properties altValues;

    public Ui(String path, Map<String, String> defaults) {
        this.path = path;
        this.defaults = defaults;
        this.values = read(path);
        this.altValues = read(path + ".alt");
    }

    @Override
    public synchronized void putValue(String key, String value) {
        values.setProperty(key, value);
        write(values, path);
    }

    @Override
    public synchronized void setValue(String key, String value) {
        altValues.setProperty(key, value);
        write(altValues, path + ".alt");
    }

    @Override
    public synchronized void commit() {
        values.clear();
        write(values, path);
    }

    @Override
    public synchronized void clear() {
        altValues.clear();
        write(altValues, path + ".alt");
    }

    /** Fills the map with the defaults, then the stored values. */
    @Override
    public synchronized void putAll(Map<String, String> target) {
        if (defaults != null) {
            target.putAll(defaults);
        }
        for (String key : values.stringPropertyNames()) {
            target.put(key, values.getProperty(key));
        }
    }

    /** Fills the map with the stored alternative values. */
    @Override
    public synchronized void restore(Map<String, String> target) {
        for (String key : altValues.stringPropertyNames()) {
            target.put(key, altValues.getProperty(key));
        }
    }

    private static Properties read(String file) {
        Properties properties = new Properties();
        if (file != null && new File(file).isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.loadFromXML(in);
            } catch (IOException e) {
                GlobalLogger.logError(LogLevel.erreur, Ui.class.getName(), e, "lecture " + file);
            }
        }
        return properties;
    }

    private static void write(Properties properties, String file) {
        if (file == null) {
            return;
        }
        File parent = new File(file).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            properties.storeToXML(out, null);
        } catch (IOException e) {
            GlobalLogger.logError(LogLevel.erreur, Ui.class.getName(), e, "ecriture " + file);
        }
    }
}
