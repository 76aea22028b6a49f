/*
 * Builds an app whose licence registration has been refused, inside a given directory. Settings
 * point at a RegistrationServerStub on loopback, then configuration, logging, theme, database and
 * passwords are set up, and installing the modules sends the registration that the stub turns
 * down. Each constructor step relies on the ones before it. close() shuts the modules before the
 * stub and the database, then empties the static Config values so the next test starts with none.
 */
package app.factory;

import android.content.Context;

import app.cache2.Config;
import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.config.AppConfig;
import app.config.MenuController;
import app.config3.ConfigStore;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import app.config.DefaultStyleProvider;
import configurations.VAct_Configuration;
import fr.evvolia.king.AppLogger;
import framework.affichage.desktop.ThemeManager;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

import stubs.RegistrationServerStub;

/**
 * The app as MainService leaves it when the licence server refuses: settings and database open,
 * the registration over "gestionip" pointed at the refusing stand-in on loopback, modules joined
 * through ScreenFactory.
 */
public final class BehindGate {

    /**
     * The server the modules register with, kept so tests can read what the app sent it.
     */
    public final RegistrationServerStub registration;

    public BehindGate(File dir) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        registration = new RegistrationServerStub();
        // Config needs a source before any value can be cleared or set below.
        Config.setSource(new Ui(new File(dir, "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        // A fresh install: nothing kept from an earlier test in this process.
        Config.clearValues();
        Config.clearAltValues();
        ConfigStore.initialize(app, new File(dir, "params.xml").getPath(), VAct_Configuration.REQUIRED_ITEMS);
        // The registration address is read from these two values, so they must be in place before
        // AppModules.install(). The port is whichever one the stub bound.
        Config.setValue("IP_ECOUTE_SERVEUR", "127.0.0.1");
        Config.setValue("PORT_ECOUTE_SERVEUR", String.valueOf(registration.getPort()));
        ConfigStore.setValue("sl12_test_nom_auto", "-1");
        AppConfig.initDirectories(app);
        AppLogger.initialize(app);
        GlobalLogger.setLogger(AppLogger.getInstance());
        ThemeManager.initialize(AppConfig.themeDirectory, null, new DefaultStyleProvider());
        Database.open(app, "Wayking", 13, null);
        MenuController.loadPasswords();
        // MainService asks for its licence at once; the stand-in refuses it.
        AppModules.install().getModule("gestionusers");
    }

    public void close() throws Exception {
        // Modules stop first, so none is still using the stub or the database while those close.
        AppModules.shutdown();
        registration.close();
        Database.close();
        Config.clearValues();
        Config.clearAltValues();
    }
}
