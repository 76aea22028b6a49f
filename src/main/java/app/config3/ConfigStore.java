package app.config3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;
import java.util.Properties;

import android.support.v4.content.LocalBroadcastManager;
import app.cache2.GlobalLogger;
import app.callback.Keyed;
import app.log.LogListener;
import app.text.CommonUtils;

/**
 * Centralise l'accès aux configurations de l'application.
 *
 * <p>Le stockage réel est délégué à une implémentation (Properties).
 * Cette classe expose un singleton (instance) et propose des méthodes statiques
 * pour lire, écrire et surveiller les changements.</p>
 */
public abstract class ConfigStore {

    /**
     * Maps each listener to its receiver. Registering the same listener twice replaces the entry,
     * so unregisterListener removes only the later receiver.
     */
    private static final Map<ConfigListener, ChangeReceiver> receivers = new HashMap<>();
    /**
     * Null until initialize(); every static accessor dereferences it and throws
     * NullPointerException before then.
     */
    private static ConfigStore instance;
    protected Context context;

    public static boolean isInitialized() {
        return instance != null;
    }

    public static void unregisterListener(Context w, ConfigListener listener) {
        // Unknown listeners are ignored.
        if (receivers.containsKey(listener)) {
            ConfigStore.ChangeReceiver r = receivers.remove(listener);
            LocalBroadcastManager.getInstance(w).unregisterReceiver(r);
        }
    }

    public static void setValue(String key, String value) {
        setValue(key, value, null);
    }

    public static void setValue(String key, String value, Keyed type) {
        instance.storeValue(key, value, type);
    }

    public static void setValueSilently(String key, String value) {
        setValueSilently(key, value, null);
    }

    public static void setValueSilently(String key, String value, Keyed type) {
        instance.storeValueSilently(key, value, type);
    }

    public static void setBooleanValue(String key, String value, boolean def) {
        setBooleanValue(key, value, def, null);
    }

    public static void setBooleanValue(String key, String value, boolean def, Keyed type) {
        instance.storeBooleanValue(key, value, def, type);
    }

    /**
     * Enregistre un listener de changement de configuration (via LocalBroadcastManager).
     */
    public static void registerListener(Context w, ConfigListener listener) {
        ChangeReceiver recv = new ChangeReceiver(listener);
        receivers.put(listener, recv);
        // The action string must match the one used in broadcastChange.
        LocalBroadcastManager.getInstance(w).registerReceiver(recv, new IntentFilter("confchange"));
    }

    /**
     * Déclenche le démarrage de la surveillance (si nécessaire).
     */
    public static void startMonitoring() {
        instance.onStartMonitoring();
    }

    /**
     * Arrête la surveillance (si nécessaire).
     */
    public static void stopMonitoring() {
        instance.onStopMonitoring();
    }

    /**
     * Lecture booléenne stockée.
     */
    public static boolean getStoredBoolean(String key, boolean def) {
        return getStoredBoolean(key, def, null);
    }

    /**
     * Lecture booléenne stockée (type explicite).
     */
    public static boolean getStoredBoolean(String key, boolean def, Keyed type) {
        // Reads with a null default so that def is applied by the boolean conversion, not by the
        // store.
        return CommonUtils.toBoolean(instance.readStoredValue(key, null, type), def);
    }

    /**
     * Lecture booléenne (valeur « effective »).
     */
    public static boolean getBoolean(String key, boolean def) {
        return getBoolean(key, def, null);
    }

    /**
     * Lecture booléenne (type explicite).
     */
    public static boolean getBoolean(String key, boolean def, Keyed type) {
        return CommonUtils.toBoolean(instance.readValue(key, null, type), def);
    }

    /**
     * Lecture String stockée.
     */
    public static String getStoredString(String key, String def) {
        return getStoredString(key, def, null);
    }

    /**
     * Lecture String stockée (type explicite).
     */
    public static String getStoredString(String key, String def, Keyed type) {
        return instance.readStoredValue(key, def, type);
    }

    /**
     * Liste toutes les entrées connues (stockées + actuelles).
     */
    public static Map<String, String[]> getEntries() {
        return instance.getAllEntries();
    }

    /**
     * Lecture int stockée.
     */
    public static int getStoredInt(String key, int def) {
        return getStoredInt(key, def, null);
    }

    /**
     * Lecture int stockée (type explicite).
     */
    public static int getStoredInt(String key, int def, Keyed type) {
        // Reads with a null default so that def is applied by the integer conversion.
        return CommonUtils.parseIntOrDefault(instance.readStoredValue(key, null, type), def);
    }

    /**
     * Lecture int (valeur « effective »).
     */
    public static int getInt(String key, int def) {
        return getInt(key, def, null);
    }

    /**
     * Lecture int (type explicite).
     */
    public static int getInt(String key, int def, Keyed type) {
        return CommonUtils.parseIntOrDefault(instance.readValue(key, null, type), def);
    }

    /**
     * Lecture String (valeur « effective »).
     */
    public static String getString(String key, String def) {
        return getString(key, def, null);
    }

    /**
     * Lecture String (type explicite).
     */
    public static String getString(String key, String def, Keyed type) {
        return instance.readValue(key, def, type);
    }

    /**
     * Initialise le ConfigStore (instance unique) en mode Properties.
     */
    public static void initialize(Context c, String filePath, String[] paramsToStoreOnChange) {
        // singleton d'implémentation : Properties
        PropertiesConfigStore i = new PropertiesConfigStore();
        i.setup(c, filePath, paramsToStoreOnChange);
        instance = i;
    }

    /**
     * Notifie les listeners que la configuration a changé.
     */
    protected void broadcastChange(String key) {
        // No context means no broadcast; context is set by the implementation's setup.
        if (context != null) {
            Intent i = new Intent("confchange");
            // ChangeReceiver only forwards intents carrying this extra.
            i.putExtra("extra_list", key);
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(i);
        }
    }

    /**
     * Writes XML and overwrites the file; failures are only logged, never thrown.
     */
    protected void saveProperties(Properties p, String propertiesFilePath) {
        try {
            FileOutputStream fos = new FileOutputStream(propertiesFilePath);
            p.storeToXML(fos, null);
            fos.close();
        } catch (FileNotFoundException e) {
            GlobalLogger.log(LogListener.LogLevel.erreur, "stockerFichierPropriete => FileNotFoundException:" + e.getMessage());
        } catch (IOException e) {
            GlobalLogger.log(LogListener.LogLevel.erreur, "stockerFichierPropriete => IOException:" + e.getMessage());
        }
    }

    /**
     * Démarre la surveillance (si l'implémentation en a besoin).
     */
    protected abstract void onStartMonitoring();

    /**
     * Arrête la surveillance (si l'implémentation en a besoin).
     */
    protected abstract void onStopMonitoring();

    /**
     * Lecture de la valeur stockée (respecte valeur alternative si existante).
     */
    protected abstract String readStoredValue(String key, String def, Keyed type);

    /**
     * Retourne toutes les entrées (stockées + courantes) dans une Map.
     */
    protected abstract Map<String, String[]> getAllEntries();

    /**
     * Lecture de la valeur effective (alternative si existante, sinon valeur courante).
     */
    protected abstract String readValue(String key, String def, Keyed type);

    /**
     * Définit une valeur « alternative » (auto-save).
     */
    protected abstract void storeValue(String key, String value, Keyed type);

    /**
     * Définit une valeur silencieusement (auto-save).
     */
    protected abstract void storeValueSilently(String key, String value, Keyed type);

    /**
     * Définit un booléen (auto-save).
     */
    protected abstract void storeBooleanValue(String key, String value, boolean def, Keyed type);

    /**
     * A missing file only logs a warning and leaves p unchanged; parse and read errors are logged,
     * not thrown.
     */
    protected void loadProperties(Properties p, String filePath) {
        File f = new File(filePath);
        if (!f.exists()) GlobalLogger.log(LogListener.LogLevel.warn, "Fichier de propriete " + filePath + " non trouvé.");
        else try {
            FileInputStream fis = new FileInputStream(filePath);
            p.loadFromXML(fis);
            fis.close();
            GlobalLogger.log(LogListener.LogLevel.info, "Fichier de propriete " + filePath + " chargé");
        } catch (FileNotFoundException e) {
            GlobalLogger.log(LogListener.LogLevel.erreur, "chargerFichierPropriete => FileNotFoundException:" + e.getMessage());
        } catch (InvalidPropertiesFormatException e) {
            GlobalLogger.log(LogListener.LogLevel.erreur, "chargerFichierPropriete => InvalidPropertiesFormatException:" + e.getMessage());
        } catch (IOException e) {
            GlobalLogger.log(LogListener.LogLevel.erreur, "chargerFichierPropriete => IOException:" + e.getMessage());
        }
    }

    private static class ChangeReceiver extends BroadcastReceiver {
        private final ConfigListener l;

        public ChangeReceiver(ConfigListener l) {
            this.l = l;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without the extra are ignored.
            if (l != null && intent.hasExtra("extra_list")) {
                String k = intent.getStringExtra("extra_list");
                l.onChanged(k);
            }
        }
    }

}
