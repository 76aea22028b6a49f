/*
 * Maps configuration type names to the module and panel classes that the ServiceLocator base
 * instantiates. createPanel builds a TorlaniaWidget for either of two panel names. createComponent
 * walks a chain of names compared case-insensitively; most entries pass a fixed class to
 * createInstance, while the radio and call entries pass a class picked at call time, with the
 * entry's config, to createConfiguredInstance. The private helpers make that pick from stored
 * settings (terminal_radio, terminal_tetra, srv_recept_geo), so one type name can yield different
 * classes depending on configuration. A null or unknown name yields null.
 */
package app.factory;

import android.content.Context;

import app.accessory.AccessoryController;
import app.accessory.SmsController;
import app.activity2.ActivityTracker;
import app.cache2.ConfigAccessor;
import app.callback.EventSource;
import app.callback.Keyed;
import app.calc.CalculKing;
import app.calc.ConfigDefinitionLoader;
import app.calc.DistanceModule;
import app.calc.GeolocController;
import app.calc.GeolocModule;
import app.calc.GeolocReporter;
import app.calc.GpsManager;
import app.calc.GpsTetraManager;
import app.calc.IncidentReporter;
import app.calc.IpManagementHandler;
import app.calc.IssiDataRouter;
import app.calc.KlaxonController;
import app.calc.Kap4RadioModule;
import app.calc.MissionModule;
import app.calc.NumberedRadioModule;
import app.calc.ObdModule;
import app.calc.JalneviaModule;
import app.calc.PositionTracker;
import app.calc.RadioCommandModule;
import app.calc.SensorModule;
import app.calc.ServerListConnector;
import app.calc.SnapshotUploader;
import app.calc.SpeedCalibrator;
import app.calc.SupervisionService;
import app.calc.TableSyncService;
import app.calc.TetraController;
import app.calc.TopometerController;
import app.calc.WebServerModule;
import app.calc.WidgetServiceController;
import app.config2.InscriptionManager;
import app.config3.ConfigStore;
import app.module.Module;
import services.ServiceLocator;
import app.lightpanel.AutoLightController;
import app.mobility.GroupMobilityManager;
import app.jalnevia.DefaultRadioController;
import app.jalnevia.Kap4AspRadioController;
import app.jalnevia.JalneviaVolumeManager;
import app.jalnevia.RadioController;
import app.flu.table.RadioConfigManager;
import app.flu.table.UpdateManager;
import send.AthenaSendManager;
import send.Kap4SendManager;
import app.service.ShiftService;
import app.sync.AnnuaireSync;
import app.sync.DataObjectHandler;
import app.torlania.SdsFrameHandler;
import app.torlania.TorlaniaAutoController;
import app.torlania.TorlaniaWidget;
import app.tetra.Mtm800CallHandler;
import app.tetra.Mtm800JalneviaHandler;
import carto.CartoCalculator;
import gps.NmeaGpsProvider;
import lantanix.CameraManager2;
import lantanix.CameraModule;
import lantanix.CameraModule2;
import lantanix.CameraPhotoSequence;
import lantanix.PhotoModule;
import bravatro.CarnetDeBordManager;
import obd.ObdManager;
import zenvorix.ZenvoRixManager;
import temperature.TemperatureGateway;
import temperature.TemperatureModule;
import zones.ZadListUpdater;
import zones.ZadTableManager;

public class ScreenFactory extends ServiceLocator {
    /**
     * The class declares no fields, so there is nothing to clear and a reset has no effect here.
     */
    @Override // services.ServiceLocator
    public void onReset() {
    }

    /**
     * Both panel names give the same TorlaniaWidget built on the given Context, so the std/roi
     * distinction is not passed on to the widget. Any other name returns null.
     */
    @Override // services.ServiceLocator
    public EventSource createPanel(String type, Context context) {
        // Checked first because every test below calls equalsIgnoreCase on type itself, which
        // would throw NullPointerException on null.
        if (type == null) {
            return null;
        }
        if (type.equalsIgnoreCase("panel_torlania_auto_std")) {
            return new TorlaniaWidget(context);
        }
        if (type.equalsIgnoreCase("panel_torlania_auto_roi")) {
            return new TorlaniaWidget(context);
        }
        return null;
    }

    /**
     * The first matching name wins. Most branches only assign moduleClass and fall through to
     * createInstance, which receives no config. Branches that need config return directly from
     * createConfiguredInstance. For example, "GestionGPS" matches "gestiongps", so moduleClass
     * becomes GpsManager.class and createInstance(sender, GpsManager.class) builds it.
     */
    @Override // services.ServiceLocator
    public Module createComponent(Object sender, String type, Keyed config) {
        if (type == null) {
            return null;
        }
        // Every branch that assigns this uses a non-null class, and the final else returns first,
        // so it is never null at createInstance.
        Class moduleClass = null;
        if (type.equalsIgnoreCase("gestionip")) {
            moduleClass = ServerListConnector.class;
        } else if (type.equalsIgnoreCase("gestionusers")) {
            moduleClass = InscriptionManager.class;
        } else if (type.equalsIgnoreCase("gestiongps")) {
            moduleClass = GpsManager.class;
        } else if (type.equalsIgnoreCase("gestiongpsinterne")) {
            moduleClass = NmeaGpsProvider.class;
        } else if (type.equalsIgnoreCase("gestiongpstetra")) {
            moduleClass = GpsTetraManager.class;
        } else if (type.equalsIgnoreCase("gestionpk")) {
            moduleClass = PositionTracker.class;
        } else if (type.equalsIgnoreCase("gestiontablepk")) {
            moduleClass = TableSyncService.class;
        } else if (type.equalsIgnoreCase("calculpat")) {
            moduleClass = MissionModule.class;
        } else if (type.equalsIgnoreCase("calculking")) {
            moduleClass = CalculKing.class;
        } else if (type.equalsIgnoreCase("gestiongsm")) {
            moduleClass = SmsController.class;
        } else if (type.equalsIgnoreCase("gestionincident")) {
            moduleClass = IncidentReporter.class;
        } else if (type.equalsIgnoreCase("calculpti")) {
            moduleClass = SensorModule.class;
        } else if (type.equalsIgnoreCase("calculphoto")) {
            moduleClass = PhotoModule.class;
        } else if (type.equalsIgnoreCase("calculvideo")) {
            moduleClass = CameraModule.class;
        } else if (type.equalsIgnoreCase("gestionphoto")) {
            moduleClass = CameraPhotoSequence.class;
        } else if (type.equalsIgnoreCase("gestiondashcam")) {
            moduleClass = CameraModule2.class;
        } else if (type.equalsIgnoreCase("gestioncamera")) {
            moduleClass = CameraManager2.class;
        } else if (type.equalsIgnoreCase("calculcarto")) {
            moduleClass = CartoCalculator.class;
        } else if (type.equalsIgnoreCase("calculmaincourante")) {
            moduleClass = ActivityTracker.class;
        } else if (type.equalsIgnoreCase("calculcodeevt")) {
            moduleClass = GeolocModule.class;
        } else if (type.equalsIgnoreCase("gestiongeoloc")) {
            moduleClass = GeolocReporter.class;
        } else if (type.equalsIgnoreCase("gestionfiletransfert")) {
            moduleClass = SnapshotUploader.class;
        } else if (type.equalsIgnoreCase("gestionsynoptiqueauto")) {
            moduleClass = TorlaniaAutoController.class;
        } else if (type.equalsIgnoreCase("gestion_bouclescpt")) {
            moduleClass = SdsFrameHandler.class;
        } else if (type.equalsIgnoreCase("calculsuivigeo")) {
            moduleClass = GeolocController.class;
        } else if (type.equalsIgnoreCase("gestionmaj")) {
            moduleClass = UpdateManager.class;
        } else if (type.equalsIgnoreCase("gestionserveurweb")) {
            moduleClass = WebServerModule.class;
        } else if (type.equalsIgnoreCase("gestiondistance")) {
            moduleClass = SpeedCalibrator.class;
        } else if (type.equalsIgnoreCase("gestionobd")) {
            moduleClass = ObdManager.class;
        } else if (type.equalsIgnoreCase("calculobd")) {
            moduleClass = ObdModule.class;
        } else if (type.equalsIgnoreCase("calcultopometre")) {
            moduleClass = TopometerController.class;
        } else if (type.equalsIgnoreCase("gestiontopometre")) {
            moduleClass = DistanceModule.class;
        } else if (type.equalsIgnoreCase("gestionenvoi")) {
            // The class comes from srv_recept_geo, which geoReceptionClass reads without config,
            // so the choice is the same for every gestionenvoi entry.
            moduleClass = geoReceptionClass();
        } else if (type.equalsIgnoreCase("gestionradio")) {
            // Radio and jalnevia entries choose their class from the per-config terminal_radio
            // value, so they go through createConfiguredInstance with config. The other entries
            // are created without it.
            return this.createConfiguredInstance(sender, radioClass(config), config);
        } else if (type.equalsIgnoreCase("gestion_Radio")) {
            // Matched case-insensitively like the others, so "GESTION_RADIO" also lands here.
            // Unlike "gestionradio", this entry ignores terminal_radio and always builds
            // TetraController.
            return this.createConfiguredInstance(sender, TetraController.class, config);
        } else if (type.equalsIgnoreCase("gestion_kap4")) {
            // kap4RadioClass returns null when terminal_radio is not a KAP4 terminal.
            return this.createConfiguredInstance(sender, kap4RadioClass(config), config);
        } else if (type.equalsIgnoreCase("calcul_jalnevia")) {
            // Despite its name, this entry gets a fixed class and no config, like the plain
            // entries.
            moduleClass = JalneviaModule.class;
        } else if (type.equalsIgnoreCase("gestion_jalnevia")) {
            // The class depends on terminal_radio and, when that is empty and no specific config
            // applies, on terminal_tetra.
            return this.createConfiguredInstance(sender, jalneviaReceptionClass(config), config);
        } else if (type.equalsIgnoreCase("gestion_appel")) {
            // Uses the same fallback to terminal_tetra as gestion_jalnevia, but each radio type
            // maps to its own call class.
            return this.createConfiguredInstance(sender, jalneviaCallClass(config), config);
        } else if (type.equalsIgnoreCase("calcul_supervision")) {
            moduleClass = SupervisionService.class;
        } else if (type.equalsIgnoreCase("gestion_io")) {
            moduleClass = KlaxonController.class;
        } else if (type.equalsIgnoreCase("gestioncmdsrv")) {
            moduleClass = IpManagementHandler.class;
        } else if (type.equalsIgnoreCase("gestionwidget")) {
            moduleClass = WidgetServiceController.class;
        } else if (type.equalsIgnoreCase("gestiondefconf")) {
            moduleClass = ConfigDefinitionLoader.class;
        } else if (type.equalsIgnoreCase("calculcmdpanneau")) {
            moduleClass = AutoLightController.class;
        } else if (type.equalsIgnoreCase("gestionaccessoire")) {
            moduleClass = AccessoryController.class;
        } else if (type.equalsIgnoreCase("calcultemperature")) {
            moduleClass = TemperatureGateway.class;
        } else if (type.equalsIgnoreCase("gestiontemperature")) {
            moduleClass = TemperatureModule.class;
        } else if (type.equalsIgnoreCase("calculzad")) {
            moduleClass = ZadListUpdater.class;
        } else if (type.equalsIgnoreCase("gestionzad")) {
            moduleClass = ZadTableManager.class;
        } else if (type.equalsIgnoreCase("calculcdb")) {
            moduleClass = CarnetDeBordManager.class;
        } else if (type.equalsIgnoreCase("gestionmajradio")) {
            moduleClass = RadioConfigManager.class;
        } else if (type.equalsIgnoreCase("gestionradiosecondaire")) {
            moduleClass = ZenvoRixManager.class;
        } else if (type.equalsIgnoreCase("gestionmobilite")) {
            moduleClass = GroupMobilityManager.class;
        } else if (type.equalsIgnoreCase("gestionpriseservice")) {
            moduleClass = ShiftService.class;
        } else if (type.equalsIgnoreCase("gestiondata")) {
            moduleClass = IssiDataRouter.class;
        } else {
            // The remaining names in this chain cover modules that are not configured here.
            return null;
        }
        // Only branches that assigned moduleClass reach this call.
        return this.createInstance(sender, moduleClass);
    }

    /**
     * Chooses the "gestionradio" class from terminal_radio, read with config. The empty default
     * keeps typeRadio non-null, so an unset key fails every test and gives TetraController. kap4
     * and kap4_asp are handed to kap4RadioClass, which reads the key again and returns
     * RadioCommandModule or NumberedRadioModule. tactilon gives Kap4RadioModule directly. Example:
     * "KAP4_ASP" goes to kap4RadioClass and returns NumberedRadioModule; "mtm800" matches nothing
     * and returns TetraController.
     */
    private Class radioClass(Keyed config) {
        Class terminal = TetraController.class;
        String typeRadio = ConfigStore.getStoredString("terminal_radio", "", config);
        if (typeRadio.equalsIgnoreCase("kap4")) {
            return kap4RadioClass(config);
        }
        if (typeRadio.equalsIgnoreCase("kap4_asp")) {
            return kap4RadioClass(config);
        }
        if (typeRadio.equalsIgnoreCase("tactilon")) {
            return Kap4RadioModule.class;
        }
        return terminal;
    }

    /**
     * kap4, kap4_asp and tactilon are mapped as for "gestionradio". Any other value returns null.
     */
    private Class kap4RadioClass(Keyed config) {
        // With the empty default, an unset key reaches the final return null rather than throwing
        // on equalsIgnoreCase.
        String typeRadio = ConfigStore.getStoredString("terminal_radio", "", config);
        if (typeRadio.equalsIgnoreCase("kap4")) {
            return RadioCommandModule.class;
        }
        if (typeRadio.equalsIgnoreCase("kap4_asp")) {
            return NumberedRadioModule.class;
        }
        if (typeRadio.equalsIgnoreCase("tactilon")) {
            return Kap4RadioModule.class;
        }
        return null;
    }

    /**
     * Only "kap4" (any case) selects Kap4SendManager. Anything else, including an unset value, gives
     * AthenaSendManager.
     */
    private Class geoReceptionClass() {
        Class terminal = AthenaSendManager.class;
        // Read through the two-argument getStoredString, with no Keyed config, so the setting is
        // global rather than per entry.
        String typeServ = ConfigStore.getStoredString("srv_recept_geo", "");
        if (typeServ.equalsIgnoreCase("kap4")) {
            return Kap4SendManager.class;
        }
        return terminal;
    }

    /**
     * Unlike its siblings, this reads terminal_radio through ConfigAccessor.getStringFor. kap4,
     * kap4_asp and tactilon all share JalneviaVolumeManager.
     */
    private Class jalneviaReceptionClass(Keyed config) {
        Class terminal = DataObjectHandler.class;
        String typeRadio = ConfigAccessor.getStringFor("terminal_radio", "", config);
        if (typeRadio.equalsIgnoreCase("kap4") || typeRadio.equalsIgnoreCase("kap4_asp") || typeRadio.equalsIgnoreCase("tactilon")) {
            return JalneviaVolumeManager.class;
        }
        String typeRadio2 = typeRadio;
        // Falls back to terminal_tetra only when terminal_radio is empty and config is either null
        // or has the key Integer.MIN_VALUE. Only the fallback value is upper-cased, so the test
        // below is case-sensitive for terminal_radio. Example: terminal_radio "", config null,
        // terminal_tetra "mtm800" gives "MTM800" and so Mtm800JalneviaHandler. By contrast,
        // terminal_radio "mtm800" keeps its lower case and gives DataObjectHandler.
        if (typeRadio2.equals("") && (config == null || config.getKey() == Integer.MIN_VALUE)) {
            typeRadio2 = ConfigStore.getStoredString("terminal_tetra", "").toUpperCase();
        }
        if (typeRadio2.equals("MTM800E") || typeRadio2.equals("MTM800")) {
            return Mtm800JalneviaHandler.class;
        }
        return terminal;
    }

    /**
     * Same selection rules as jalneviaReceptionClass, except that each radio type has its own
     * controller. Other values fall back to AnnuaireSync.
     */
    private Class jalneviaCallClass(Keyed config) {
        Class terminal = AnnuaireSync.class;
        // Unlike jalneviaReceptionClass, this reads terminal_radio through ConfigStore with
        // config. The matches for kap4, kap4_asp and tactilon ignore case.
        String typeRadio = ConfigStore.getStoredString("terminal_radio", "", config);
        if (typeRadio.equalsIgnoreCase("kap4")) {
            return DefaultRadioController.class;
        }
        if (typeRadio.equalsIgnoreCase("kap4_asp")) {
            return Kap4AspRadioController.class;
        }
        if (typeRadio.equalsIgnoreCase("tactilon")) {
            return RadioController.class;
        }
        String typeRadio2 = typeRadio;
        // The same terminal_tetra fallback applies. Example: terminal_radio "", a config keyed
        // Integer.MIN_VALUE and terminal_tetra "Mtm800E" give "MTM800E", so Mtm800CallHandler is
        // returned; a non-empty unmatched terminal_radio gives AnnuaireSync.
        if (typeRadio2.equals("") && (config == null || config.getKey() == Integer.MIN_VALUE)) {
            typeRadio2 = ConfigStore.getStoredString("terminal_tetra", "").toUpperCase();
        }
        if (typeRadio2.equals("MTM800E") || typeRadio2.equals("MTM800")) {
            return Mtm800CallHandler.class;
        }
        return terminal;
    }
}
