/*
 * Keeps one shared Module per runtime class and key, and tracks which views hold each one. acquire
 * finds or creates, starts and registers a module and records the calling view. release drops a
 * view and stops the module once no view remains. stop and stopAll end modules whatever views
 * still hold them. find is a plain scan that expects its caller to hold the runners lock.
 */
package app.cache2;

import app.callback.Keyed;
import app.log.LogListener;
import app.module.Module;
import app.tags.SimpleTag;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ThreadRegistry {

    public interface StartListener {
        void onStart(Module module);
    }

    /**
     * Maps each live module to the views that acquired it; a module leaves the map when its view
     * set becomes empty or when it is stopped explicitly.
     */
    private static final Map<Module, Set<Object>> runners = new HashMap<>();
    private static StartListener startListener;

    public static void stopAll() {
        List<Module> threads;
        final Map<Module, Set<Object>> registry = runners;
        synchronized (registry) {
            // Copies the keys under the lock so that stop() is then called on each module without
            // holding the registry.
            threads = new ArrayList<>(registry.keySet());
        }
        for (Module module : threads) {
            if (!module.isStopped()) {
                module.stop();
            }
        }
        runners.clear();
    }

    public static void stop(Class clazz, int id) {
        final Map<Module, Set<Object>> registry = runners;
        synchronized (registry) {
            Module module = find(clazz, id);
            if (module != null) {
                if (registry.containsKey(module)) {
                    registry.get(module).clear();
                }
                registry.remove(module);
                if (!module.isStopped()) {
                    module.stop();
                }
            }
        }
    }

    /**
     * Matches the exact runtime class, so subclasses never match, and the id. Returns the first
     * hit or null. Callers hold the runners lock.
     */
    private static Module find(Class clazz, int id) {
        Module thread = null;
        Iterator it = runners.keySet().iterator();
        while (it.hasNext() && thread == null) {
            Module obj = (Module) it.next();
            if (obj.getClass() == clazz && obj.getId() == id) {
                thread = obj;
            }
        }
        return thread;
    }

    public static Module acquire(Object view, Class clazz) {
        // Integer.MIN_VALUE is the key, so every call made without a key shares one instance per
        // class.
        return acquire(view, clazz, new SimpleTag(Integer.MIN_VALUE));
    }

    public static Module acquire(Object view, Class clazz, Keyed key) {
        Module thread;
        final Map<Module, Set<Object>> registry = runners;
        synchronized (registry) {
            thread = find(clazz, key.getKey());
            if (thread == null) {
                try {
                    // The class needs an accessible no-argument constructor. If construction
                    // fails, the error is logged, nothing is registered and null is returned.
                    thread = (Module) clazz.newInstance();
                    thread.init(key);
                    // The start listener attaches the context, which the start hook uses.
                    if (startListener != null) {
                        startListener.onStart(thread);
                    }
                    // Registered before its start hook, so that a module its hook looks up and
                    // that looks it up in turn (radio, supervision, GPS) finds it.
                    Set<Object> views = new HashSet<>();
                    views.add(view);
                    registry.put(thread, views);
                    // start() runs the module's start hook on the caller's thread while the lock
                    // is held. The module is then run on a new thread named after its class.
                    thread.start();
                    new Thread(thread, thread.getClass().getName()).start();
                } catch (InstantiationException | IllegalAccessException e) {
                    LogListener.LogLevel logLevel = LogListener.LogLevel.erreur;
                    String className = ThreadRegistry.class.getName();
                    GlobalLogger.logError(logLevel, className, e, "getcalcul()");
                }
            } else if (registry.containsKey(thread)) {
                // An existing module only gains the view; the Set ignores a view that already
                // holds it.
                registry.get(thread).add(view);
            }
        }
        return thread;
    }

    /**
     * Decides under the lock but calls stop() after the lock is released. A view that never
     * acquired the module, or an id with no module, changes nothing.
     */
    public static void release(Object view, Class clazz, int id) {
        final Map<Module, Set<Object>> registry = runners;
        Module thread;
        boolean needsStop = false;
        synchronized (registry) {
            thread = find(clazz, id);
            if (thread != null && registry.containsKey(thread)) {
                registry.get(thread).remove(view);
                if (registry.get(thread).isEmpty()) {
                    registry.remove(thread);
                    if (!thread.isStopped()) {
                        needsStop = true;
                    }
                }
            }
        }
        if (needsStop && thread != null) {
            thread.stop();
        }
    }

    public static void setStartListener(StartListener listener) {
        startListener = listener;
    }
}
