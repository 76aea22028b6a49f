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

/**
 * Maps configuration type names to panel and module classes. Names are compared ignoring case.
 */
public class ScreenFactory extends ServiceLocator {
    @Override // app.core.ServiceLocator
    public void onReset() {
    }

    @Override // app.core.ServiceLocator
    public EventSource createPanel(String type, Context context) {
        // A null type yields no panel. So does an unknown type name.
        if (type == null) {
            return null;
        }
        if (type.equalsIgnoreCase("panel_torlania_auto_std")) {
            return new TorlaniaWidget(context);
        }
        // Both panel names build the same widget class.
        if (type.equalsIgnoreCase("panel_torlania_auto_roi")) {
            return new TorlaniaWidget(context);
        }
        return null;
    }

    @Override // app.core.ServiceLocator
    public Module createComponent(Object sender, String type, Keyed config) {
        if (type == null) {
            return null;
        }
        Class terminal2 = null;
        if (type.equalsIgnoreCase("gestionip")) {
            terminal2 = ServerListConnector.class;
        } else if (type.equalsIgnoreCase("gestionusers")) {
            terminal2 = InscriptionManager.class;
        } else if (type.equalsIgnoreCase("gestiongps")) {
            terminal2 = GpsManager.class;
        } else if (type.equalsIgnoreCase("gestiongpsinterne")) {
            terminal2 = NmeaGpsProvider.class;
        } else if (type.equalsIgnoreCase("gestiongpstetra")) {
            terminal2 = GpsTetraManager.class;
        } else if (type.equalsIgnoreCase("gestionpk")) {
            terminal2 = PositionTracker.class;
        } else if (type.equalsIgnoreCase("gestiontablepk")) {
            terminal2 = TableSyncService.class;
        } else if (type.equalsIgnoreCase("calculpat")) {
            terminal2 = MissionModule.class;
        } else if (type.equalsIgnoreCase("calculking")) {
            terminal2 = CalculKing.class;
        } else if (type.equalsIgnoreCase("gestiongsm")) {
            terminal2 = SmsController.class;
        } else if (type.equalsIgnoreCase("gestionincident")) {
            terminal2 = IncidentReporter.class;
        } else if (type.equalsIgnoreCase("calculpti")) {
            terminal2 = SensorModule.class;
        } else if (type.equalsIgnoreCase("calculphoto")) {
            terminal2 = PhotoModule.class;
        } else if (type.equalsIgnoreCase("calculvideo")) {
            terminal2 = CameraModule.class;
        } else if (type.equalsIgnoreCase("gestionphoto")) {
            terminal2 = CameraPhotoSequence.class;
        } else if (type.equalsIgnoreCase("gestiondashcam")) {
            terminal2 = CameraModule2.class;
        } else if (type.equalsIgnoreCase("gestioncamera")) {
            terminal2 = CameraManager2.class;
        } else if (type.equalsIgnoreCase("calculcarto")) {
            terminal2 = CartoCalculator.class;
        } else if (type.equalsIgnoreCase("calculmaincourante")) {
            terminal2 = ActivityTracker.class;
        } else if (type.equalsIgnoreCase("calculcodeevt")) {
            terminal2 = GeolocModule.class;
        } else if (type.equalsIgnoreCase("gestiongeoloc")) {
            terminal2 = GeolocReporter.class;
        } else if (type.equalsIgnoreCase("gestionfiletransfert")) {
            terminal2 = SnapshotUploader.class;
        } else if (type.equalsIgnoreCase("gestionsynoptiqueauto")) {
            terminal2 = TorlaniaAutoController.class;
        } else if (type.equalsIgnoreCase("gestion_bouclescpt")) {
            terminal2 = SdsFrameHandler.class;
        } else if (type.equalsIgnoreCase("calculsuivigeo")) {
            terminal2 = GeolocController.class;
        } else if (type.equalsIgnoreCase("gestionmaj")) {
            terminal2 = UpdateManager.class;
        } else if (type.equalsIgnoreCase("gestionserveurweb")) {
            terminal2 = WebServerModule.class;
        } else if (type.equalsIgnoreCase("gestiondistance")) {
            terminal2 = SpeedCalibrator.class;
        } else if (type.equalsIgnoreCase("gestionobd")) {
            terminal2 = ObdManager.class;
        } else if (type.equalsIgnoreCase("calculobd")) {
            terminal2 = ObdModule.class;
        } else if (type.equalsIgnoreCase("calcultopometre")) {
            terminal2 = TopometerController.class;
        } else if (type.equalsIgnoreCase("gestiontopometre")) {
            terminal2 = DistanceModule.class;
        } else if (type.equalsIgnoreCase("gestionenvoi")) {
            // The class for gestionenvoi is chosen from the global srv_recept_geo setting, not
            // from the passed config.
            terminal2 = geoReceptionClass();
        } else if (type.equalsIgnoreCase("gestionradio")) {
            // Radio and jalnevia entries choose their class from the per-config terminal_radio
            // value, so they go through createConfiguredInstance with config. The other entries
            // are created without it.
            return this.createConfiguredInstance(sender, radioClass(config), config);
        } else if (type.equalsIgnoreCase("gestion_Radio")) {
            return this.createConfiguredInstance(sender, TetraController.class, config);
        } else if (type.equalsIgnoreCase("gestion_kap4")) {
            // kap4RadioClass returns null when terminal_radio is not a KAP4 terminal.
            return this.createConfiguredInstance(sender, kap4RadioClass(config), config);
        } else if (type.equalsIgnoreCase("calcul_jalnevia")) {
            terminal2 = JalneviaModule.class;
        } else if (type.equalsIgnoreCase("gestion_jalnevia")) {
            return this.createConfiguredInstance(sender, jalneviaReceptionClass(config), config);
        } else if (type.equalsIgnoreCase("gestion_appel")) {
            return this.createConfiguredInstance(sender, jalneviaCallClass(config), config);
        } else if (type.equalsIgnoreCase("calcul_supervision")) {
            terminal2 = SupervisionService.class;
        } else if (type.equalsIgnoreCase("gestion_io")) {
            terminal2 = KlaxonController.class;
        } else if (type.equalsIgnoreCase("gestioncmdsrv")) {
            terminal2 = IpManagementHandler.class;
        } else if (type.equalsIgnoreCase("gestionwidget")) {
            terminal2 = WidgetServiceController.class;
        } else if (type.equalsIgnoreCase("gestiondefconf")) {
            terminal2 = ConfigDefinitionLoader.class;
        } else if (type.equalsIgnoreCase("calculcmdpanneau")) {
            terminal2 = AutoLightController.class;
        } else if (type.equalsIgnoreCase("gestionaccessoire")) {
            terminal2 = AccessoryController.class;
        } else if (type.equalsIgnoreCase("calcultemperature")) {
            terminal2 = TemperatureGateway.class;
        } else if (type.equalsIgnoreCase("gestiontemperature")) {
            terminal2 = TemperatureModule.class;
        } else if (type.equalsIgnoreCase("calculzad")) {
            terminal2 = ZadListUpdater.class;
        } else if (type.equalsIgnoreCase("gestionzad")) {
            terminal2 = ZadTableManager.class;
        } else if (type.equalsIgnoreCase("calculcdb")) {
            terminal2 = CarnetDeBordManager.class;
        } else if (type.equalsIgnoreCase("gestionmajradio")) {
            terminal2 = RadioConfigManager.class;
        } else if (type.equalsIgnoreCase("gestionradiosecondaire")) {
            terminal2 = ZenvoRixManager.class;
        } else if (type.equalsIgnoreCase("gestionmobilite")) {
            terminal2 = GroupMobilityManager.class;
        } else if (type.equalsIgnoreCase("gestionpriseservice")) {
            terminal2 = ShiftService.class;
        } else if (type.equalsIgnoreCase("gestiondata")) {
            terminal2 = IssiDataRouter.class;
        } else {
            return null;
        }
        return this.createInstance(sender, terminal2);
    }

    /**
     * kap4 and kap4_asp get their class from kap4RadioClass, and tactilon maps to Kap4RadioModule.
     * Any other value, including the empty default, falls back to TetraController.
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
        // The global terminal_tetra setting is used only when terminal_radio is empty and there is
        // no config, or its key is Integer.MIN_VALUE. That value is upper-cased, so "mtm800e" also
        // matches.
        if (typeRadio2.equals("") && (config == null || config.getKey() == Integer.MIN_VALUE)) {
            typeRadio2 = ConfigStore.getStoredString("terminal_tetra", "").toUpperCase();
        }
        // A non-empty terminal_radio is not upper-cased, so it matches only if it is exactly
        // "MTM800" or "MTM800E". Otherwise the class is DataObjectHandler.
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
        // As for reception, terminal_tetra is read only for an empty terminal_radio with a missing
        // config or a key of Integer.MIN_VALUE.
        if (typeRadio2.equals("") && (config == null || config.getKey() == Integer.MIN_VALUE)) {
            typeRadio2 = ConfigStore.getStoredString("terminal_tetra", "").toUpperCase();
        }
        if (typeRadio2.equals("MTM800E") || typeRadio2.equals("MTM800")) {
            return Mtm800CallHandler.class;
        }
        return terminal;
    }
}
