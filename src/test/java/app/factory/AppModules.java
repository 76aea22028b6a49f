/*
 * Sets up the modules for tests the way the app does. install sets the static client id, device
 * info, registration target, GPS values and default priority, then a start listener and the
 * registry's creator. The settings sources must be set before install, directly or with the
 * settings helper. shutdown releases the registry and the module threads and clears the listener,
 * so each test can install again.
 */
package app.factory;

import app.cache2.Config;
import app.cache2.ThreadRegistry;
import app.callback.Keyed;
import app.callback.ParamResolver;
import app.calc.GpsManager;
import app.calc.TetraRadioDevice;
import app.config.DeviceInfo;
import app.config2.AbstractConnection;
import app.config2.InscriptionManager;
import app.config3.ConfigStore;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import java.io.File;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import services.ServiceLocator;

/**
 * Joins the modules to the app as MainService.initFramework does behind the licence gate:
 * the same static settings, ScreenFactory as the registry's creator, and the context given to each
 * module before its start hook.
 */
public final class AppModules {

    private AppModules() {
    }

    public static ServiceLocator install() {
        // Fixed static values that every test shares. They are set before any module is created,
        // so modules read them when they start.
        AbstractConnection.setClientId(1, false);
        DeviceInfo.init(RuntimeEnvironment.getApplication());
        InscriptionManager.configure(0, "gestionip", DeviceInfo.getInstance());
        GpsManager.setGpsParams(2, 3);
        TetraRadioDevice.setDefaultPriority(11);
        // Every module that starts gets the application context attached first.
        ThreadRegistry.setStartListener(module -> module.attach(RuntimeEnvironment.getApplication()));
        // The requested name is ignored: every module name gets a new ScreenFactory.
        ServiceLocator.setCreator(name -> new ScreenFactory());
        return ServiceLocator.getInstance();
    }

    /** The app's settings from a map (appli.xml) and its stored parameters (p.xml), both in dir. */
    public static void settings(File dir, Map<String, String> settings) {
        Config.setSource(new Ui(new File(dir, "appli.xml").getPath(), settings), RadioKeyMapper.getInstance());
        // The empty array gives no parameter names to the store.
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), new File(dir, "p.xml").getPath(), new String[0]);
        // Loads the map's values, so they can be read at once.
        Config.loadValues();
    }

    /**
     * Settings that MainService resolves for the modules, read from a map; a setting of one module
     * ("KEY#2" for config key 2) comes before the common one.
     */
    public static class Settings implements ParamResolver {
        public final Map<String, String> values;

        public Settings(Map<String, String> values) {
            this.values = values;
        }

        /**
         * The config argument is ignored; a missing key gives def.
         */
        @Override public String resolveString(String key, String def, Keyed config) { return values.getOrDefault(key, def); }
        @Override public Integer resolveInteger(String key, Integer def, Keyed config) {
            // A missing key gives def, which may be null. A value that is not a number throws
            // NumberFormatException.
            return values.containsKey(key) ? Integer.valueOf(values.get(key)) : def;
        }
        @Override public String resolveValue(String key, String def, Keyed config) {
            // A module's own setting comes first. With {"PORT#2"="80", "PORT"="90"}, config key 2
            // gets "80", key 3 gets "90", and a null config skips the lookup and gets "90".
            String own = config == null ? null : values.get(key + "#" + config.getKey());
            return own != null ? own : values.getOrDefault(key, def);
        }
    }

    /** What MainService.onDestroy releases. */
    public static void shutdown() {
        ServiceLocator.shutdown();
        // The registry is released first, then the module threads are stopped. The start listener
        // is cleared last, so a later install sets a fresh one.
        ThreadRegistry.stopAll();
        ThreadRegistry.setStartListener(null);
    }
}
