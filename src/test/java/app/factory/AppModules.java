package app.factory;

import app.cache2.ThreadRegistry;
import app.calc.GpsManager;
import app.calc.TetraRadioDevice;
import app.config.DeviceInfo;
import app.config2.AbstractConnection;
import app.config2.InscriptionManager;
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
        AbstractConnection.setClientId(1, false);
        DeviceInfo.init(RuntimeEnvironment.getApplication());
        InscriptionManager.configure(0, "gestionip", DeviceInfo.getInstance());
        GpsManager.setGpsParams(2, 3);
        TetraRadioDevice.setDefaultPriority(11);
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
