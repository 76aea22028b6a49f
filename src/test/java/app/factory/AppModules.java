package app.factory;

import app.cache2.ThreadRegistry;
import org.robolectric.RuntimeEnvironment;
import services.ServiceLocator;

/**
 * Joins the modules to the app as MainService.initFramework does behind the licence gate:
 * ScreenFactory is the registry's creator and each module gets the context before its start hook.
 */
public final class AppModules {

    private AppModules() {
    }

    public static ServiceLocator install() {
        ThreadRegistry.setStartListener(module -> module.attach(RuntimeEnvironment.getApplication()));
        ServiceLocator.setCreator(name -> new ScreenFactory());
        return ServiceLocator.getInstance();
    }

    /** What MainService.onDestroy releases. */
    public static void shutdown() {
        ServiceLocator.shutdown();
        ThreadRegistry.stopAll();
        ThreadRegistry.setStartListener(null);
    }
}
