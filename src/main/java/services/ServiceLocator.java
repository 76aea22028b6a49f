/*
 * Keeps one process-wide registry, built on the first getInstance by the creator set beforehand,
 * that caches modules by name and configuration. getModule builds missing or stopped modules
 * through the subclass's createComponent. createInstance and createConfiguredInstance are the
 * helpers for obtaining modules from ThreadRegistry. release and shutdown drop modules from the
 * cache and hand them back to ThreadRegistry; the module map is locked for every read and change.
 */
package services;

import android.content.Context;

import app.cache2.ThreadRegistry;
import app.callback.EventSource;
import app.callback.Keyed;
import app.module.Module;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The module registry: each module name is created once, by the subclass that the creator
 * gives (createComponent), started through ThreadRegistry, and released.
 */
public abstract class ServiceLocator {

    /** Gives the registry that maps names to classes. */
    public interface ModuleCreator {
        ServiceLocator create(String name);
    }

    private static ModuleCreator creator;
    private static ServiceLocator instance;

    private final Map<String, Module> modules = new LinkedHashMap<>();

    public static void setCreator(ModuleCreator moduleCreator) {
        creator = moduleCreator;
    }

    public static synchronized ServiceLocator getInstance() {
        // Without a creator this returns null and tries again on later calls; the creator always
        // receives a null name.
        if (instance == null && creator != null) {
            instance = creator.create(null);
        }
        return instance;
    }

    /** Releases every module and forgets the registry. */
    public static synchronized void shutdown() {
        if (instance != null) {
            List<Module> all;
            synchronized (instance.modules) {
                // Copies the modules first because release removes entries from this same map, and
                // iterating the map directly while removing would fail.
                all = new ArrayList<>(instance.modules.values());
            }
            for (Module module : all) {
                instance.release(module);
            }
            // onReset runs after every module is released and before the instance is cleared.
            instance.onReset();
            instance = null;
        }
    }

    public abstract void onReset();

    public abstract EventSource createPanel(String type, Context context);

    public abstract Module createComponent(Object sender, String type, Keyed config);

    /** The module of this name, created and started on first use; null for an unknown name. */
    public Module getModule(String name) {
        return getModule(name, null);
    }

    /** The module of this name for one configuration. */
    public Module getModule(String name, Keyed config) {
        if (name == null) {
            return null;
        }
        // Names ignore case: "GPS" with config key "a" is stored as "gps#a", and without a config
        // as "gps".
        String key = name.toLowerCase() + (config == null ? "" : "#" + config.getKey());
        synchronized (modules) {
            Module module = modules.get(key);
            // A stopped module is replaced by a new one under the same key.
            if (module == null || module.isStopped()) {
                module = createComponent(this, name, config);
                // A null result is not cached, so the next call tries to create the module again.
                if (module != null) {
                    modules.put(key, module);
                }
            }
            return module;
        }
    }

    public void release(Module module) {
        if (module == null) {
            return;
        }
        synchronized (modules) {
            // Removes the module by identity under every key, then releases it through
            // ThreadRegistry outside the lock.
            modules.values().removeIf(m -> m == module);
        }
        ThreadRegistry.release(this, module.getClass(), module.getId());
    }

    public EventSource createEventSource(String type, Context context) {
        return createPanel(type, context);
    }

    /** Creates (or finds) the module of this class for the default configuration and starts it. */
    protected Module createInstance(Object sender, Class clazz) {
        return clazz == null ? null : ThreadRegistry.acquire(sender, clazz);
    }

    protected Module createConfiguredInstance(Object sender, Class clazz, Keyed config) {
        if (clazz == null) {
            return null;
        }
        // A null config uses the default-configuration acquire.
        return config == null ? ThreadRegistry.acquire(sender, clazz) : ThreadRegistry.acquire(sender, clazz, config);
    }
}
