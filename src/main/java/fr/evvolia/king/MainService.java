/*
 * Runs the application's long-lived background service. On creation it wires process-wide
 * framework hooks (logging, module locator, caches, theme, configuration resolver), opens and
 * migrates the local database, loads stored settings and then decides whether the device may run.
 * That decision comes either from a locally stored flag or from a registration reply from the
 * user-management module, which reaches handleServiceEvent through onContentUpdate and a Handler;
 * a network-dependent timer reports an error if no reply arrives. Once authorised, loadModules
 * builds the active module list from a semicolon-separated name list, and the result is broadcast
 * to activities as an init message over the local event bus. onStartCommand resends that message
 * after a restart and shows the service notification, while onDestroy releases modules, closes the
 * cache and database and ends the process.
 */
package fr.evvolia.king;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import configurations.VAct_Configuration;

import app.accessory.RadioDevice;
import app.activity.LogManager;
import android.support.v4.content.LocalBroadcastManager;
import app.cache2.Config;
import app.cache2.ConfigAccessor;
import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.cache2.RowValues;
import app.cache2.ThreadRegistry;
import app.cache3.CacheManager2;
import app.calc.BluetoothModule;
import app.calc.Kap4RadioModule;
import app.calc.GpsManager;
import app.calc.SupervisionService;
import app.calc.TetraRadioDevice;
import app.callback.ContentListener;
import app.callback.Keyed;
import app.callback.ParamResolver;
import app.config.AppConfig;
import app.config.DefaultStyleProvider;
import app.config.DeviceInfo;
import app.config.MenuController;
import app.config2.AbstractConnection;
import app.config2.InscriptionManager;
import app.config3.ConfigStore;
import app.event.ActionReceiver;
import app.event.LocalBroadcastHelper;
import app.event.ReceiverListener;
import app.factory.ScreenFactory;
import app.flu.table.UpdateManager;
import app.init.InitMessage;
import app.log.LogListener;
import app.mission.PkConverter;
import app.radio.RadioKeyMapper;
import app.module.Module;
import services.ServiceLocator;
import app.settings.Ui;
import app.text.CommonUtils;
import app.text.Shell;

import framework.affichage.desktop.ThemeManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import lantanix.VAct_Photos;

public class MainService extends Service implements ContentListener, ReceiverListener {
    /**
     * Local event bus created in onCreate; every message to the activities (init result,
     * configuration updates, authentication requests) goes through it, so nothing that sends may
     * run before onCreate has assigned it.
     */
    private LocalBroadcastHelper eventBus;
    /**
     * Static flag that other classes can read without binding; it turns true only at the very end
     * of a complete onCreate and false at the start of teardown in onDestroy.
     */
    public static boolean running = false;
    /**
     * User-management module fetched in onCreate. handleServiceEvent acts only on events whose
     * sender is this instance, and onAction forwards login credentials to it.
     */
    private InscriptionManager userManager;
    /**
     * Last init result sent to the activities, null until one init path has finished;
     * onStartCommand resends a clone of it when the service is started again.
     */
    private InitMessage initMessage;
    private final IBinder binder = new LocalBinder();
    private NotificationManager notificationManager;
    /**
     * Module instances obtained from ServiceLocator by loadModules, rebuilt from scratch on each
     * call and released one by one in onDestroy.
     */
    private final List<Module> modules = new LinkedList<Module>();
    /**
     * Raw names from the last module list, including names that map to no module; loadModules
     * compares them with the previous list to decide whether a reload must be requested.
     */
    private final List<String> moduleNames = new LinkedList<String>();
    /**
     * Set as soon as any value is stored under "materiel_autorised", even one that is not "true";
     * onInitTimeout uses it to choose between an init error and a server-timeout message.
     */
    private boolean authorised = false;
    private ConnectivityManager connectivityManager;
    private BroadcastReceiver standByReceiver;
    /**
     * Null until loadModules first registers the GPS provider receiver; each later call
     * unregisters the old instance before registering a new one.
     */
    private BroadcastReceiver gpsReceiver = null;
    private SupervisionService supervision;
    /**
     * Set when the server authorised the device but no "idaff" value is stored yet; the init event
     * is then held back until a GU_MAJ_CONFIGURATION event arrives.
     */
    private boolean waitingForMajConfig = false;
    /**
     * Serialises building the GPS-disabled notification and handling provider changes, so a show
     * and a cancel of notification 5 cannot interleave.
     */
    private final Object lock = new Object();
    /**
     * Set when a registration reply or an authentication request arrives; the timeout task reads
     * it, so a reply that comes in time turns the pending timeout into a no-op.
     */
    private boolean authRequested = false;
    /**
     * Latches to true once any activity reports itself visible and never returns to false;
     * onCreate reads it to tell supervision that no screen is shown.
     */
    private boolean visible = false;
    private AppLogger.LogListener logListener;
    /**
     * True only when logging started in onCreate; onDestroy skips all teardown otherwise, because
     * the early return left receivers and modules unset.
     */
    private boolean initialized = false;
    /**
     * Timer that waits for the server's registration reply; it is created only when a data network
     * is connected.
     */
    Timer rebootTimer;

    /**
     * Chooses between the local and the server path: a stored "true" under "materiel_autorised"
     * loads the stored modules and sends the init event at once; otherwise it waits for the
     * registration reply with a timeout that depends on the network type, or reports an error
     * right away when no data network is connected.
     */
    private void startInit() {
        Boolean authLocal;
        String authoriseLocal = ConfigStore.getString("materiel_autorised", "");
        // An empty value means nothing was stored. Boolean.parseBoolean yields true only for
        // "true" in any case, so a stored "false" falls through to the network wait with
        // authorised already true.
        if(authoriseLocal.length() > 0) {
            authorised = true;
            authLocal = Boolean.parseBoolean(authoriseLocal);
            String modulesLocal = ConfigStore.getString("modules_autorised", "");
            if (authLocal) {
                GlobalLogger.log(LogListener.LogLevel.debug, "Application autorisée par la configuration locale");
                loadModules(modulesLocal);
                initMessage = new InitMessage(true, true, false, "", modulesLocal, "startInitialisation");
                eventBus.send("EVT_SERVICE_INIT", "INIT_OBJECT", initMessage);
                // Returning here skips the timer, so no timeout can fire on the local path.
                return;
            }
        }

        // Délai d'attente de la réponse du serveur selon le type de réseau
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active; that case, like a network
        // that is not connected, leaves the delay at 0.
        NetworkInfo networkActive = connectivityManager.getActiveNetworkInfo();
        int delaiEnvoi = 0;
        if (networkActive != null && networkActive.isConnected()) {
            // For example, a connected Wi-Fi or WiMAX network gives 15000 ms, while a connected
            // mobile network gives 30000 ms.
            if( networkActive.getType() == ConnectivityManager.TYPE_WIFI || networkActive.getType() == ConnectivityManager.TYPE_WIMAX)
                delaiEnvoi = 15000;
            else
                delaiEnvoi = 30000;
        }

        // A zero delay only arises when no data network is connected, so no reply can be expected
        // and the error is sent immediately.
        if(delaiEnvoi != 0){
            rebootTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer's own thread. If a reply already set authRequested, the
                    // task does nothing; the timer itself is never cancelled.
                    if(!authRequested)
                        onInitTimeout();
                }
            };
            rebootTimer.schedule(task, delaiEnvoi); // "delaiEnvoi" en millisecondes
        }
        else {
            GlobalLogger.log(LogListener.LogLevel.debug, "Erreur a l'init. Reseau data non accessible");
            notifyInitError();
        }
    }

    /**
     * Called from the timer thread when no reply came in time. Without any stored authorisation
     * value the activities get the init-error message; with a stored value that was not "true"
     * they get an init message tagged "timeOutConnexionServeur".
     */
    private void onInitTimeout() {
        if (!authorised) {
            GlobalLogger.log(LogListener.LogLevel.debug, "Erreur a l'init. Le serveur n'a pas repondu");
            notifyInitError();
        }
        else {
            GlobalLogger.log(LogListener.LogLevel.debug, "Application non autorisée par la configuration locale. Le serveur n'a pas repondu");
            initMessage = new InitMessage(true, false, false, "", "", "timeOutConnexionServeur");
            eventBus.send("EVT_SERVICE_INIT", "INIT_OBJECT", initMessage);
        }
    }

    /**
     * Handles the server's registration answer. It stores the answer without notifications so the
     * next startInit can take the local path, loads modules when authorised, and sends the init
     * event at once if the device was refused or an "idaff" is already stored; otherwise it defers
     * the event until the configuration update arrives.
     */
    private void onRegistrationReply(boolean autoriseEnvoi, String typeLicence, String raisonRefus, String modulesAutorises, Map<String, String> mapConfigurations) {
        // Marks the reply as received so the pending timeout task stays silent.
        authRequested = true;
        ConfigStore.setValueSilently("materiel_autorised", Boolean.toString(autoriseEnvoi));
        ConfigStore.setValueSilently("modules_autorised", modulesAutorises);
        ConfigStore.setValueSilently("licence", typeLicence);
        GlobalLogger.log(LogListener.LogLevel.debug, autoriseEnvoi ? "Application autorisée par le serveur" : "Application non autorisée par le serveur");
        if (autoriseEnvoi) {
            loadModules(modulesAutorises);
        }
        initMessage = new InitMessage(false, autoriseEnvoi, true, raisonRefus, modulesAutorises, "traiteRepInsc");
        // Example: authorised with an empty stored "idaff" sets waitingForMajConfig, and the init
        // event then goes out from the GU_MAJ_CONFIGURATION branch of handleServiceEvent.
        if (!ConfigStore.getStoredString("idaff", "").equals("") || !autoriseEnvoi) {
            sendInitEvent();
        }
        else {
            waitingForMajConfig = true;
        }
    }

    /**
     * Sends whatever initMessage currently holds; callers must assign it first.
     */
    private void sendInitEvent() {
        eventBus.send("EVT_SERVICE_INIT", "INIT_OBJECT", initMessage);
    }

    /**
     * Loads the service module instances from the given list.
     */
    private synchronized void loadModules(String param) {
        // Synchronized on the service, like onAction. The method always loads the three base
        // modules first, then one module per recognised name, with names compared
        // case-insensitively. For example, "pti;photo" yields the three base modules plus
        // calculpti and calculphoto, and also calculvideo when the capture mode is 3 or 0.
        AppLogger.logInfo(LogListener.LogLevel.info, "Chargement des modules: " + param);
        // Copies the previous names before clearing, because the comparison further down needs
        // them.
        List<String> oldList = new LinkedList<String>(moduleNames);
        moduleNames.clear();
        modules.clear();
        // Les modules 'gestioncmdsrv', 'gestiondefconf' et 'gestionserveurweb' sont toujours chargés.
        modules.add(ServiceLocator.getInstance().getModule("gestioncmdsrv"));
        modules.add(ServiceLocator.getInstance().getModule("gestiondefconf"));
        modules.add(ServiceLocator.getInstance().getModule("gestionserveurweb"));

        // An empty list splits into one empty name, which adds no optional module, and a trailing
        // ";" produces no extra empty name.
        String[] splitValues = param.split(";");
        // Publishes the allowed names; the visibility receiver in onCreate later checks "widget"
        // against them.
        AppConfig.setAllowedNames(splitValues);

        for(String value : splitValues) {
            moduleNames.add(value);

            if (value.equalsIgnoreCase("pti")) {
                modules.add(ServiceLocator.getInstance().getModule("calculpti"));
            }
            else if (value.equalsIgnoreCase("suivigeo")) {
                modules.add(ServiceLocator.getInstance().getModule("calculsuivigeo"));
            }
            else if (value.equalsIgnoreCase("obd")) {
                modules.add(ServiceLocator.getInstance().getModule("calculobd"));
            }
            else if(value.equalsIgnoreCase("photo")) {
                modules.add(ServiceLocator.getInstance().getModule("calculphoto"));
            }
            // This is a second, separate if chain, so "photo" adds calculphoto above and may also
            // add calculvideo here. The else-if branches below hang off this test and are checked
            // only for names other than "dashcam" and "photo".
            if(value.equalsIgnoreCase("dashcam") || value.equalsIgnoreCase("photo")) {
                GlobalLogger.logWithCode(LogListener.LogLevel.debug, "--------------- initService: ", 0);
                int cameraMode = VAct_Photos.getCaptureMode(this);
                if (cameraMode == 3 || cameraMode == 0) {
                    modules.add(ServiceLocator.getInstance().getModule("calculvideo"));
                }
            }
            else if (value.equalsIgnoreCase("zennodor")) {
                modules.add(ServiceLocator.getInstance().getModule("calcultopometre"));
            }
            else if (value.equalsIgnoreCase("jalnevia")) {
                modules.add(ServiceLocator.getInstance().getModule("calcul_jalnevia"));
            }
            else if (value.equalsIgnoreCase("cartographie")) {
                modules.add(ServiceLocator.getInstance().getModule("calculcarto"));
            }
            else if (value.equalsIgnoreCase("maincourante")) {
                modules.add(ServiceLocator.getInstance().getModule("calculmaincourante"));
            }
            else if (value.equalsIgnoreCase("codeevent")) {
                modules.add(ServiceLocator.getInstance().getModule("calculcodeevt"));
            }
            else if (value.equalsIgnoreCase("widget")) {
                modules.add(ServiceLocator.getInstance().getModule("gestionwidget"));
                // Supervision is told only when it exists; onCreate fetches it before startInit
                // can reach this method.
                if(supervision != null) {
                    supervision.setWidgetEnabled(true);
                }
            }
            else if (value.equalsIgnoreCase("cmdpanneau")) {
                modules.add(ServiceLocator.getInstance().getModule("calculcmdpanneau"));
            }
            else if (value.equalsIgnoreCase("temperature")) {
                modules.add(ServiceLocator.getInstance().getModule("calcultemperature"));
            }
            else if(value.equalsIgnoreCase("zad")) {
                modules.add(ServiceLocator.getInstance().getModule("calculzad"));
            }
            else if(value.equalsIgnoreCase("carnetbord")) {
                modules.add(ServiceLocator.getInstance().getModule("calculcdb"));
            }
        }

        // Skipped on the first load, when there is no previous list. A list of a different size
        // always requests a reload. For the same size, the reload happens when the first or third
        // list returned by partitionByMembership is non-empty; for example, old [pti] and new
        // [pti, photo] differ in size and send EVT_MAJ_CONFIG.
        if(oldList.size() > 0) {
            boolean restart = false;
            if(moduleNames.size() == oldList.size()){
                List<String>[] lists = CommonUtils.partitionByMembership(moduleNames, oldList);
                restart = (lists[0].size() > 0 || lists[2].size() > 0) ? true : false;
            }
            else
                restart = true;
            if(restart) {
                GlobalLogger.log(LogListener.LogLevel.info, "Mise à jour de la liste des modules. Reboot du king");
                eventBus.send("EVT_MAJ_CONFIG");
            }
        }
        // conf du start au boot
        boolean bBootConfig = ConfigStore.getBoolean("start_on_boot", false);
        // Start-on-boot is reread from the store on every module load.
        AppConfig.setStartOnBoot(bBootConfig);

        // Re-registering on every load keeps a single GPS receiver even after repeated module
        // reloads.
        registerGpsReceiver();
    }

    /**
     * Watches location provider changes and keeps the GPS-disabled notification (id 5) in step
     * with the GPS provider's state.
     */
    private void registerGpsReceiver() {
        if(gpsReceiver != null) {
            // Unregistering the previous instance first prevents a second receiver from handling
            // the same broadcast.
            unregisterReceiver(gpsReceiver);
        }
        gpsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized(lock) {
                    LocationManager mgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                    if(mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // Uses the shared notificationManager field, which showServiceNotification
                        // or showGpsDisabledNotification assign.
                        notificationManager.cancel(5);
                    } else {
                        showGpsDisabledNotification();
                    }
                }
            }
        };

        this.registerReceiver(gpsReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));

        // The broadcast fires only on changes, so the current state is checked once at
        // registration.
        if(!AppConfig.isGpsAvailable(this)) {
            showGpsDisabledNotification();
        }
    }

    /**
     * Installs the process-wide hooks. It must run before the database and ConfigStore are opened
     * in onCreate, because Config.setSource here precedes Config.loadValues there.
     */
    private void initFramework() {
        // Initialize logging.
        GlobalLogger.setLogger (AppLogger.getInstance());

        // Framework: Thread Registry
        ThreadRegistry.setStartListener (new ThreadRegistry.StartListener() {
            @Override
            public void onStart(Module module) {
                // Every started module is attached to the service before any type-specific setup,
                // whatever its type.
                module.attach(MainService.this);
                if(module instanceof PkConverter) {
                    PkConverter converter = (PkConverter)module;
                    converter.requestAllUpdates();
                    // The reference comes from ConfigStore.getInt and falls back to the stored
                    // value when that gives -1; if both are absent, -1 is passed on.
                    Integer reference = ConfigStore.getInt("configuration_reference_pr", -1);
                    if(reference.intValue() == -1) {
                        reference = ConfigStore.getStoredInt("configuration_reference_pr", -1);
                    }
                    converter.requestReference(reference);
                }
                if(module instanceof BluetoothModule) {
                    TetraRadioDevice tetra = (TetraRadioDevice)module;
                    // The terminal name comes from the module's own configuration and falls back
                    // to the global "terminal_tetra". It is uppercased so that the exact
                    // comparisons below match any case. The three recognised strings give modes 2,
                    // 3 and 4, and anything else, including an empty name, gives 1.
                    String terminal = ConfigStore.getStoredString("terminal_radio", "", module.getConfig()).toUpperCase();
                    if(terminal.equals("")) {
                        terminal = ConfigStore.getStoredString("terminal_tetra", "").toUpperCase();
                    }
                    int type;
                    if(terminal.equals("MTM800E")) {
                        type = 2;
                    } else if(terminal.equals("MTM800")) {
                        type = 3;
                    } else if(terminal.equals("TH9")) {
                        type = 4;
                    } else {
                        type = 1;
                    }
                    tetra.setMode(type);
                    // Reuses the variable with a default of 1 for the call type; the two
                    // recognised infrastructure names give 3 and 2.
                    type = 1;
                    String infra = ConfigStore.getStoredString("infra_tetra", "", module.getConfig()).toUpperCase();
                    if(infra.equalsIgnoreCase("aprr")) {
                        type = 3;
                    } else if(infra.equalsIgnoreCase("area")) {
                        type = 2;
                    }
                    tetra.setCallType(type);
                    // Auto-reset defaults to enabled when the module has no setting.
                    boolean boul = ConfigStore.getBoolean("tetra_reboot_mobile", true, module.getConfig());
                    tetra.setAutoResetEnabled(boul);
                }

                boolean bValue = false;
                if(module instanceof RadioDevice) {
                    // Signal polling starts only when "radio_ask_rssi" is true (the default) and
                    // the device reports itself alive; the period is then set to 2 and the signal
                    // notification is shown.
                    bValue = ConfigStore.getStoredBoolean("radio_ask_rssi", true, module.getConfig());
                    if(bValue) {
                        RadioDevice device = (RadioDevice)module;
                        if (device.isAlive()) {
                            device.setPeriod(2);
                            device.showSignalNotification(true, 1, true);
                        }
                    }
                }

                if(module instanceof Kap4RadioModule) {
                    bValue = ConfigStore.getStoredBoolean("radio_ask_rssi", true, module.getConfig());
                    if(bValue) {
                        Kap4RadioModule device = (Kap4RadioModule)module;
                        if(device.isAlive()) {
                            device.setPeriod(2);
                            device.showSignalNotification(true, 1, true);
                        }
                    }
                }
            }
        });
        ServiceLocator.setCreator(new ServiceLocator.ModuleCreator() {
            @Override
            public ServiceLocator create(String nom_module) {
                ServiceLocator u;
                u = new ScreenFactory();
                return u;
            }
        });

        //Initialise le cacheManager2
        CacheManager2.init(this, AppConfig.cacheDirectory, 9);

        //Initialise le ThemeManager
        ThemeManager.initialize(AppConfig.themeDirectory, null, new DefaultStyleProvider());

        Config.setSource(new Ui(AppConfig.appPropertiesFile, AppConfig.getDefaultSettings()), RadioKeyMapper.getInstance());

        // String and integer lookups read ConfigStore directly, while resolveValue first maps the
        // key through Config.translate with the caller's context and then reads Config's raw
        // value.
        ConfigAccessor.setProvider(new ParamResolver() {
            @Override
            public String resolveString(String key, String defaultValue, Keyed context) {
                return ConfigStore.getStoredString(key, defaultValue, context);
            }

            @Override
            public Integer resolveInteger(String key, Integer defaultValue, Keyed context) {
                return ConfigStore.getStoredInt(key, defaultValue, context);
            }

            @Override
            public String resolveValue(String key, String defaultValue, Keyed context) {
                String fullKey = Config.translate(key, context);
                return Config.getRawValueOrDefault(fullKey, defaultValue);
            }
        });

        AbstractConnection.setClientId (1, false);
        DeviceInfo.init (this);
        InscriptionManager.configure (0, "gestionip", DeviceInfo.getInstance());
        GpsManager.setGpsParams(2, 3);
        TetraRadioDevice.setDefaultPriority(11);
    }

    /**
     * Maps GPS_TYPE to Config raw values: 0 selects the internal GPS, 2 selects serial input from
     * the Bluetooth device in GPS_MODULE_BT, and 1 selects a simulation file if it exists. Any
     * other type only logs "Non reconnu" and leaves MODE_FONCTIONNEMENT unchanged.
     */
    private void configureGps() {
        String gpsSource = "interne";
        int type = ConfigStore.getInt("GPS_TYPE", 0);
        switch(type) {
            default:
                gpsSource = "Non reconnu";
                break;
            case 0:
                Config.setRawValue("MODE_FONCTIONNEMENT", "GPS");
                gpsSource = "interne";
                break;
            case 2:
                String device = ConfigStore.getString("GPS_MODULE_BT", "");
                Config.setRawValue("MODE_FONCTIONNEMENT", "GPS_RS232");
                Config.setRawValue("MODULE_BLUETOOTH", device);
                gpsSource = "RS232 (" + device + ")";
                break;
            case 1:
                // Example: with GPS_SIMU_FILE unset, the path is the test directory followed by
                // "simulation_GPS.txt". If that file is missing, the mode falls back to GPS while
                // the logged source still reads "interne".
                String simu = AppConfig.testDirectory + ConfigStore.getString("GPS_SIMU_FILE", "simulation_GPS.txt");
                if(new File(simu).exists()) {
                    Config.setRawValue("MODE_FONCTIONNEMENT", "SIMULATION");
                    Config.setRawValue("GPS_DATA_TEST", simu);
                    gpsSource = "simulation";
                }
                else
                    Config.setRawValue("MODE_FONCTIONNEMENT", "GPS");
                break;
        }

        GlobalLogger.logWithCode(LogListener.LogLevel.debug, "Source GPS: " + gpsSource, 2);

        // Map some things
        Config.setRawValue("TETRA_MODULE_BT", ConfigStore.getString("PARAM_CONFIG_RADIO_MODULE_BT", ""));
        Config.setRawValue("TETRA_MODULE_BT_2", ConfigStore.getString("radio_module_bt_2", ""));
        // The null default means the raw PIN values are set to null when no PIN is configured.
        Config.setRawValue("PARAM_CONFIG_RADIO_MODULE_BT_PIN", ConfigStore.getString("PARAM_CONFIG_RADIO_MODULE_BT_PIN", null));
        Config.setRawValue("PARAM_CONFIG_RADIO_MODULE_BT_PIN_2", ConfigStore.getString("PARAM_CONFIG_RADIO_MODULE_BT_PIN_2", null));

        // Gestion de l'utilisation d'un tetra en source GPS
        String moduleGps = ConfigStore.getStoredString("module_gps", "");
        // Using the radio as the GPS source writes LOCATION_TIMER with setValue, unlike the silent
        // setters used during registration.
        if(moduleGps.equals("tetra")){
            ConfigStore.setValue("LOCATION_TIMER", "2");
        }
    }

    /**
     * Builds an ongoing, high-priority notification with id 5 that opens the location settings
     * when tapped. It holds the same lock as the provider receiver, so a show cannot interleave
     * with its cancel.
     */
    private void showGpsDisabledNotification() {
        synchronized(lock) {
            // Construit la notification à afficher
            NotificationCompat.Builder builder = AppConfig.createNotificationBuilder(this)
                    .setSmallIcon(R.drawable.icone_notification_warn)
                    .setContentTitle(getString(R.string.main_gps_non_actif))
                    .setContentText(getString(R.string.main_gps_non_actif_content))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(getString(R.string.main_gps_non_actif_content_big)))
                    .setOngoing(true).setWhen(0).setPriority(2);

            // The PendingIntent is explicitly immutable, as current Android versions require a
            // mutability flag when one is created.
            android.app.PendingIntent intent = android.app.PendingIntent.getActivity(this, 0, new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), android.app.PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(intent);

            // Display
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(5, builder.build());
        }
    }

    /**
     * Shows the ongoing service notification with id 1000. The flag is the service-only mode from
     * onStartCommand: when false, tapping opens LaunchActivity; when true, the content intent has
     * no target.
     */
    private void showServiceNotification(boolean b) {

        // Mise en place notification service
        NotificationCompat.Builder builder = AppConfig.createNotificationBuilder(MainService.this)
                .setSmallIcon(R.drawable.icone_app)
                .setContentTitle(getResources().getString(R.string.service_king_demarre))
                .setOngoing(true).setWhen(0).setPriority(2);

        PendingIntent pIntent;
        if(!b)
            pIntent = PendingIntent.getActivity(this, 0, new Intent(this, LaunchActivity.class), PendingIntent.FLAG_IMMUTABLE);
        else
            pIntent = PendingIntent.getActivity(this,0, new Intent(), PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(pIntent);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O the notification is attached through startForeground, as background
        // services there must run in the foreground; earlier versions only post it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1000, builder.build());
        }
        else {
            notificationManager.notify(1000, builder.build());
        }
    }

    /**
     * Askes the activities to display the init error dialog.
     */
    private void notifyInitError() {
        // Replaces initMessage, so a later onStartCommand resends this error message.
        initMessage = new InitMessage("notifieEchecInit");
        eventBus.send("EVT_SERVICE_INIT", "INIT_OBJECT", initMessage);
    }

    /**
     * Schedules a restart of the King after 3 seconds.
     */
    private void scheduleReboot() {
        // Waits 3000 ms on a named timer thread, then hands MenuController.scheduleRestart a
        // further 3000 ms.
        new Timer("TimerRebootKing").schedule(new TimerTask() {
            @Override
            public void run() {
                MenuController.scheduleRestart(MainService.this, 3000);
            }
        }, 3000);
    }

    @Override
    public void onContentEvent(Object source_p, String objectId_p, Map<String, Object> param_p, ContentAction action_p) {
        // The action argument is dropped; every content event is handled like an update.
        onContentUpdate(source_p, objectId_p, param_p);
    }

    @Override
    public void onContentUpdate(Object source, String eventType, Map<String, Object> params) {
        // Events can arrive on any thread. Wrapping them in a MessageHolder and posting them to
        // the handler makes handleServiceEvent run on the handler's thread, one event at a time
        // and in arrival order.
        Message msg = new Message();
        msg.what = 0;
        msg.obj = new MessageHolder(source, eventType, params);
        handler.sendMessage(msg);
    }

    @Override
    public synchronized void onAction(ActionReceiver receiver) {
        if(receiver.matchesClass(LaunchActivity.class)) {
            if(receiver.matchesAction("EVT_REP_AUTH")) {
                userManager.sendAuthentication((String)receiver.getExtra("AUTH_LOGIN"), (String)receiver.getExtra("AUTH_PASSWORD"));
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder has no methods, so binding only gives clients a handle to the running
        // service.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Directories and the logger are set up first, because every later step may write to them.
        AppConfig.initDirectories(this);
        AppLogger.initialize(this);

        // Register LaunchActivity to receive custom actions.
        eventBus = new LocalBroadcastHelper(getClass(), this, this);
        eventBus.register(LaunchActivity.class);
        
        // On failure the method returns early with initialized still false. Nothing else is then
        // set up, and running stays false.
        if(!AppConfig.startLogging()) {
            eventBus.send("EVT_SERVICE_ERREUR_INIT", "ERREUR_INIT_TEXT", getString(R.string.stockage_interne_nok));
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppConfig.createNotificationChannel2(this);
        }
        initialized = true;
        // Mirrors every log line into LogManager; the listener is kept so onDestroy can remove it.
        AppLogger.getInstance().addListener(logListener = new AppLogger.LogListener() {
            @Override
            public void onLog(String tag, String message, int level) {
                LogManager.getInstance().log(message, level);
            }
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String activityID = intent.getStringExtra("ACTIVITY_STATE_CHANGE_PARAM_ACTIVITY_ID");

                String param = intent.getStringExtra("ACTIVITY_STATE_CHANGE_PARAM_STATE_ID");

                if (param.equals("ACTIVITY_STATE_CHANGE_VALUE_STATE_ID_VISIBILITY")) {
                    boolean visibilityValue_loc = intent.getBooleanExtra("ACTIVITY_STATE_CHANGE_PARAM_VIBILITY_VALUE", false);
                    // Only a transition to visible is latched; a later invisible report leaves the
                    // field true.
                    if(!visible)
                        visible = visibilityValue_loc;

                    // With "stay_on_top" true (the default), every visibility change reaches
                    // supervision; when it is false, only reports of becoming visible do.
                    if ( ConfigStore.getBoolean("stay_on_top", true) || visibilityValue_loc) {
                        if (supervision != null) {
                            supervision.onScreenStateChanged(activityID, visibilityValue_loc);
                        } else {
                            GlobalLogger.log(LogListener.LogLevel.debug, "------------ calcul_Supervision=null ----------------");
                        }
                    }

                    // The widget text follows visibility only while "widget" is among the names
                    // published by loadModules.
                    if(AppConfig.isAllowedName("widget")) {
                        if(supervision != null) {
                            supervision.setWidgetTextEnabled(visibilityValue_loc);
                        } else {
                            GlobalLogger.log(LogListener.LogLevel.debug, "------------ calcul_Supervision=null ----------------");
                        }
                    }
                }
            }
        }, new IntentFilter("ACTIVITY_STATE_CHANGE"));

        // Must precede ConfigStore and Config loading below; see initFramework.
        initFramework();

        // Data cache: open database.
        int defVersion = 13;
        // Version 13 matches the last step in DatabaseMigrator, so raising this number needs a
        // matching "oldVersion <" step there.
        Database.open(this, "Wayking", defVersion, new DatabaseMigrator());

        // Loads the stored configuration.
        ConfigStore.initialize(this, AppConfig.appParamsFile, VAct_Configuration.REQUIRED_ITEMS);
        Config.loadValues ();
        Config.loadAltValues ();
            
        GlobalLogger.logWithCode(LogListener.LogLevel.debug, "Configurations chargées", 0);
        MenuController.loadPasswords();

        // The listener is registered before startInit, so a registration reply can reach
        // handleServiceEvent.
        userManager = (InscriptionManager) ServiceLocator.getInstance().getModule("gestionusers");
        userManager.addListener(this);

        // Applies the customized theme.
        ThemeManager.getInstance().setTheme(ConfigStore.getString("theme", ""));
        ThemeManager.getInstance().setNightMode(CommonUtils.parseIntOrDefault(ConfigStore.getString("theme_selector", "0"), 0));

        // GPS
        configureGps();

        AppLogger.getInstance().applyModuleFilter(ConfigStore.getBoolean("full_log", false));
        eventBus.send("EVT_SERVICE_STARTED");
        // Fetched before startInit, because loadModules may already call setWidgetEnabled on it.
        supervision = (SupervisionService) ServiceLocator.getInstance().getModule("calcul_supervision");

        startInit();

        // Asteroid et câble d'adaptation FTDI
        if(AppConfig.isParrotAsteroidTablet()) {
            int iType = ConfigStore.getStoredInt("radio_rs232_access_type", 0);
            int obdType = ConfigStore.getStoredInt("obd_access_type", 0);
            if(iType == 1 || obdType == 1) {
                Shell.execute("modprobe ftdi_sio");
            }
        }

        // Listener sur mise en veille du terminal
        standByReceiver = new BroadcastReceiver() {
            String reason = "reason";
            String shutdownBtn = "buttonOff";
            String shutdownBtn2 = "keyOff";
            String shutdownFP = "FrontPanelOff";
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast that carries extras is treated as a shutdown: all extras are logged
                // as key=value pairs and the service stops itself. A broadcast without extras is
                // only logged as a start.
                if(intent.getExtras() != null) {
                    String intentValue = "";
                    for (String param : intent.getExtras().keySet()) {
                        // getStringExtra returns null for extras that are not strings, so those
                        // values appear as "null" in the log.
                        intentValue += param + "=" + intent.getStringExtra(param) + ";";
                    }
                    GlobalLogger.log(LogListener.LogLevel.info, "Arret du terminal: " + intentValue);
                    Intent service = new Intent(MainService.this, MainService.class);
                    stopService(service);
                }
                else {
                    GlobalLogger.log(LogListener.LogLevel.info, "Demarrage du terminal");
                }
            }
        };

        registerReceiver(standByReceiver, new IntentFilter("com.parrot.asteroid.StandBy"));

        // If no activity reported itself visible during onCreate, supervision is told that no
        // screen is shown, using an empty activity id.
        if(!visible) {
            supervision.onScreenStateChanged("", false);
        }

        // Message d'information à afficher au démarrage
        int icoIndex = ConfigStore.getInt("message_information_on_start", -1);
        // Only when no startup message is configured does the minimum version decide. For example,
        // soft_version_min 30 gives message 1000, while 27 or an unset value gives no message.
        if(icoIndex == -1) {
            int systemVersion = ConfigStore.getStoredInt("soft_version_min", -1);
            if (systemVersion > -1) {
                // Version minimale demandée supérieure à 27
                if(27 < systemVersion)
                    icoIndex = 1000;
            }
        }

        if (icoIndex > -1) {
            // The message is sent on a timer thread 5000 ms after creation.
            new Timer().schedule(new MessageTask(icoIndex), 5000);
        }

        AppConfig.saveAppsName(this);
        // Set last, so running is true only after a complete start.
        running = true;
    }

    @Override
    public void onDestroy() {
        // Teardown runs only after a complete start. Process.killProcess ends the process at the
        // end of this block, so super.onDestroy is reached only when initialized is false.
        if(initialized) {
            running = false;
            unregisterReceiver(standByReceiver);
            if(gpsReceiver != null)
                unregisterReceiver(gpsReceiver);

            eventBus.unregister(LaunchActivity.class);

            // Removes notification 1000 and the GPS notification 5 together.
            notificationManager.cancelAll();
            // Cache: close the CacheManager2 instance.
            CacheManager2.closeInstance();
            // Cancels pending downloads.
            UpdateManager.cancelPendingDownload(MainService.this);
            String idAff = ConfigStore.getStoredString("idaff", "");
            if (idAff.equals("king_tech")) {
                // The "calculking" module is released only when idaff is "king_tech".
                Module calculking = ServiceLocator.getInstance().getModule ("calculking");
                ServiceLocator.getInstance().release (calculking);
            }

            // Each module from the last loadModules call is released before the ServiceLocator
            // itself shuts down.
            if (!modules.isEmpty()) {
                for (Module module : modules) {
                    ServiceLocator.getInstance().release(module);
                }
            }

            AppConfig.logShutdown();

            // Module: close the ServiceLocator.
            ServiceLocator.shutdown();
            // Data cache: close the database.
            Database.close();

            AppConfig.logShutdown();
            AppLogger.getInstance().removeListener(logListener);
            // Process: kills the process.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Si le message d'init existe déjà, le service a été relancé : on renvoie une copie
        // du message d'init pour que les autres composants de l'application le reçoivent.
        if (initMessage != null) {
            try {
                // Cloning keeps the message already sent unchanged while the copy gets the resent
                // flag and the new origin. A CloneNotSupportedException is only logged, and
                // nothing is sent.
                initMessage = initMessage.clone();
                initMessage.setResent(true);
                initMessage.setOrigin("onStartCommand");
                eventBus.send("EVT_SERVICE_INIT", "INIT_OBJECT", initMessage);
            } catch (CloneNotSupportedException e) {
                GlobalLogger.logError(LogListener.LogLevel.erreur, getClass().getName(), e, "");
            }
        }
        else if (authRequested) {
            eventBus.send("EVT_DEM_AUTH");
        }

        // The intent can be null when the system restarts the service; that case counts as normal,
        // not service-only, mode.
        boolean serviceMode = intent != null && intent.getBooleanExtra("service_only", false);
        supervision = (SupervisionService) ServiceLocator.getInstance().getModule("calcul_supervision");
        // In service-only mode, bringing the UI to the front is disabled and the "gestionpk"
        // module is fetched so that it exists without any screen.
        supervision.setBringToFrontEnabled(!serviceMode);
        if(serviceMode) {
            ServiceLocator.getInstance().getModule("gestionpk");
        }
        showServiceNotification(serviceMode);
        return super.onStartCommand (intent, flags, startId);
    }

    /**
     * Acts only on events whose sender is the user manager, and runs on the handler's thread.
     * GU_REP_INSCRIPTION goes to onRegistrationReply, GU_MAJ_CONFIGURATION triggers a reboot or a
     * configuration broadcast, and GU_DEM_AUTH clears the stored authorisation and asks the
     * activities for credentials.
     */
    public void handleServiceEvent(Object sender, String eventType, Map<String, Object> params) {

        if(sender == userManager) {
            if("GU_REP_INSCRIPTION".equals(eventType)) {
                onRegistrationReply(
                        (Boolean)params.get("GU_INSCRIPTION_PARAM_AUTORISED"),
                        (String)params.get("GU_INSCRIPTION_PARAM_LICENCE_NAME"),
                        (String)params.get("GU_INSCRIPTION_PARAM_RAISON_REFUS"),
                        (String) params.get("GU_INSCRIPTION_PARAM_MODULES"),
                        (Map<String, String>) params.get("GU_INSCRIPTION_PARAM_CONFIGS")
                );
            } else if ("GU_MAJ_CONFIGURATION".equals(eventType)) {
                String s2 = Config.getRawValue ("reinit_licence_in_progress");
                // A licence reinitialisation in progress takes priority over every other
                // configuration handling and sends EVT_REBOOT_KING.
                if (s2 != null && "oui".equals (s2)) {
                    eventBus.send("EVT_REBOOT_KING");
                } else if (!ConfigStore.getStoredString("idaff", "").equalsIgnoreCase("king_empty")) {
                    if (waitingForMajConfig) {
                        // The deferred init event from onRegistrationReply is sent first;
                        // EVT_MAJ_CONFIG follows on a timer thread 3000 ms later.
                        waitingForMajConfig = false;
                        sendInitEvent();
                        // Petite tempo avant l'envoi de EVT_MAJ_CONFIG
                        new Timer("TimerBroadcastMaj").schedule(new TimerTask() {
                            @Override
                            public void run() {
                                eventBus.send("EVT_MAJ_CONFIG");
                            }
                        }, 3000);
                    }
                    else {
                        eventBus.send("EVT_MAJ_CONFIG");
                    }
                } else {
                    // idaff à "king_empty" : redémarrage du King
                    scheduleReboot();
                }
            } else if("GU_DEM_AUTH".equals(eventType)) {
                authRequested = true;
                // Clearing the value to "" makes the next startInit skip the local path and wait
                // for the server again.
                ConfigStore.setValueSilently("materiel_autorised", "");
                // Raz matériel autorisé
                eventBus.send("EVT_DEM_AUTH");
            }
        }
    }

    /**
     * The local binder.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * Timer task that asks the activities to show the message with the given id; it runs on the
     * timer's thread.
     */
    private class MessageTask extends TimerTask {
        int messageId;
        MessageTask(int id) {
            messageId = id;
        }

        @Override
        public void run() {
            eventBus.send("EVT_SERVICE_SHOW_MESSAGE", "EVT_SERVICE_SHOW_MESSAGE_PARAM_ID", messageId);
        }
    }

    /**
     * Upgrades the schema step by step. Each "oldVersion < n" block brings the database to version
     * n, and the blocks run in order, so an upgrade from 9 applies steps 10 to 13. Calls with
     * newVersion not above oldVersion change nothing.
     */
    private class DatabaseMigrator implements Database.VersionListener {
        public DatabaseMigrator() {

        }

        @Override
        public void onVersionChange(int oldVersion, int newVersion) {
            if (newVersion > oldVersion) {
                // Drops the two tables and inserts the default "idautoroute" parameter row, with
                // field lengths capped at 50 and 1000 by putTruncated.
                if (oldVersion < 2) {
                    Database.dropTable("evvolia$locale_table_auto");
                    Database.dropTable("evvolia$locale_table_pr");
                    RowValues values = new RowValues();
                    values.putTruncated("parametre", "idautoroute", 50);
                    // default value
                    values.putTruncated("value", "APRR", 1000);
                    Database.insertRow("evvolia$locale_configuration", values);
                }
                if (oldVersion < 3) {
                    Database.execute("ALTER TABLE evvolia$locale_table_ama ADD description VARCHAR(100)");
                    Database.execute("ALTER TABLE evvolia$locale_table_ama ADD fichier_doc VARCHAR(50)");
                }
                if (oldVersion < 4) {
                    Database.execute("ALTER TABLE evvolia$locale_configuration ALTER COLUMN TYPE value VARCHAR(1000)");
                    Database.execute("ALTER TABLE evvolia$locale_parametre ALTER COLUMN TYPE value VARCHAR(1000)");
                }
                if (oldVersion < 5) {
                    Database.execute("ALTER TABLE evvolia$locale_table_ama ADD affichage INT");
                }
                if (oldVersion < 6) {
                    Database.execute("ALTER TABLE evvolia$locale_table_ama ADD fixe VARCHAR(3)");
                }
                if (oldVersion < 7) {
                    Database.execute("ALTER TABLE evvolia$locale_table_auto ADD labels1 VARCHAR(10)");
                    Database.execute("ALTER TABLE evvolia$locale_table_auto ADD labels2 VARCHAR(10)");
                    Database.execute("ALTER TABLE evvolia$locale_table_auto ADD labelpp1 VARCHAR(10)");
                    Database.execute("ALTER TABLE evvolia$locale_table_auto ADD labelpp2 VARCHAR(10)");
                }
                if (oldVersion < 8) {
                    Database.execute("ALTER TABLE evvolia$locale_table_auto ADD labellong VARCHAR(20)");
                }
                if (oldVersion < 9) {
                    Database.execute("ALTER TABLE evvolia$locale_table_ama ADD latitude VARCHAR(15)");
                    Database.execute("ALTER TABLE evvolia$locale_table_ama ADD longitude VARCHAR(15)");
                    Database.execute("ALTER TABLE evvolia$locale_table_type_ama ADD familleid INT");
                    Database.execute("ALTER TABLE evvolia$locale_table_flu ALTER COLUMN TYPE type VARCHAR(20)");
                    Database.execute("ALTER TABLE evvolia$locale_table_flu ALTER COLUMN TYPE position VARCHAR(30)");
                    Database.execute("ALTER TABLE evvolia$locale_table_flu ADD couleur VARCHAR(30)");
                    Database.execute("ALTER TABLE evvolia$locale_table_flu ADD renderer_order INT");
                }
                if (oldVersion < 10) {
                    Database.execute("ALTER TABLE evvolia$locale_table_type_ama ADD position_defaut VARCHAR(20)");
                }
                if (oldVersion < 11) {
                    Database.execute("ALTER TABLE evvolia$locale_table_ama ALTER COLUMN TYPE fichier_doc VARCHAR(150)");
                    Database.execute("ALTER TABLE evvolia$locale_table_ama ADD cliquable VARCHAR(3)");
                }
                if (oldVersion < 12) {
                    Database.execute("ALTER TABLE evvolia$locale_table_type_zad ADD couleur_fond INT");
                    Database.execute("ALTER TABLE evvolia$locale_table_type_zad ADD couleur_texte INT");
                }
                if(oldVersion < 13) {
                    Database.execute("ALTER TABLE evvolia$locale_table_ama ADD id_ama VARCHAR(100)");
                    Database.execute("ALTER TABLE evvolia$locale_table_ama ADD ama_associated VARCHAR(500)");
                    Database.execute("ALTER TABLE evvolia$locale_table_roi ADD ama_associated VARCHAR(500)");
                }
            }
        }

    }

    /**
     * Carries an event's source, type and parameters from onContentUpdate to the handler inside
     * Message.obj.
     */
    private class MessageHolder {
        Object target;
        String action;
        Map<String, Object> params;

        public MessageHolder(Object target, String action, Map<String, Object> params) {
            this.target = target;
            this.action = action;
            this.params = params;
        }
    }

    /**
     * Created during field initialisation, so it is bound to the thread that constructs the
     * service (the main thread for Android services). Only message code 0 is handled, and any
     * other code is ignored.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    MessageHolder data = (MessageHolder) msg.obj;
                    handleServiceEvent(data.target, data.action, data.params);
                    break;
            }
        }
    };
}
