/*
 * Keeps a patrol logbook as CSV files: each add-entry event becomes one record stamped with radio
 * number, user, time, position and optional temperatures, and that record is appended to the
 * active file. The module also keeps a persisted list of driver identifiants ordered by last use,
 * and loads the operation registry from an XML definition whose name comes from the update
 * manager. When media support is on, it copies the active file to the first mounted volume every
 * five seconds, and starts a new file after a synced volume disappears. onStart must run before
 * any event is handled, since saving relies on the position tracker it fetches.
 */
package bravatro;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.config.AppConfig;
import app.log.LogListener;
import app.cache2.Command;
import app.cache2.Config;
import app.cache2.GlobalLogger;
import app.flu.table.UpdateManager;
import temperature.TemperatureData;
import temperature.TemperatureModule;
import app.logbook.LogbookReader;
import app.module.Module;
import app.calc.PositionTracker;
import app.tracker.GeolocData;
import app.text.CommonUtils;
import app.config3.ConfigStore;

import org.xml.sax.SAXException;

public class CarnetDeBordManager extends Module {
    static final int LOG_CODE = 25;
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    public static final String EVT_RP_ADD_REGISTRE = "EVT_RP_ADD_REGISTRE";
    public static final String EVT_RP_ADD_REGISTRE_PARAM_IDENTIFIANT = "EVT_RP_ADD_REGISTRE_PARAM_IDENTIFIANT";
    public static final String EVT_RP_ADD_REGISTRE_PARAM_OPERATION = "EVT_RP_ADD_REGISTRE_PARAM_OPERATION";
    public static final String EVT_RP_ADD_REGISTRE_PARAM_EVENEMENT = "EVT_RP_ADD_REGISTRE_PARAM_EVENEMENT";
    public static final String EVT_RP_ADD_REGISTRE_PARAM_METEO = "EVT_RP_ADD_REGISTRE_PARAM_METEO";
    public static final String EVT_RP_ADD_REGISTRE_PARAM_MESURE = "EVT_RP_ADD_REGISTRE_PARAM_MESURE";
    public static final String EVT_RP_ADD_REGISTRE_PARAM_SUITE = "EVT_RP_ADD_REGISTRE_PARAM_SUITE";
    public static final String EVT_RP_DELETE_IDENTIFIANT = "EVT_RP_DELETE_IDENTIFIANT";
    public static final String EVT_RP_DELETE_IDENTIFIANT_PARAM_NAME = "EVT_RP_DELETE_IDENTIFIANT_PARAM_NAME";
    public static final String EVT_RP_VALIDATE_IDENTIFIANT = "EVT_RP_VALIDATE_IDENTIFIANT";
    public static final String ID_CFG_CDB = "carnet_de_bord";
    public static final String EVT_CDB_IDENTIFIANT_LISTE_CHANGE = "EVT_CDB_IDENTIFIANT_LISTE_CHANGE";
    /**
     * Column order here must match the order toCsvLine writes; the header is written once, as the
     * first line of each new file.
     */
    public static String CSV_HEADER = "numero radio;nom utilisateur;horodate evt;route;pr;sens;Operation;evenement;nom du conducteur;commentaire;condition meteo;suite a donner;temp chaussée (°C);temp air  (°C);humidité (%);point rosée  (°C)";
    private final static String CONF_IDENTIFIANT_LISTE = "rp_identifiant_list";
    /**
     * One pattern serves both for naming new files and for reading their age back in
     * purgeOldBackups, so changing it also changes which backups can be dated.
     */
    private final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
    /**
     * Set after a successful copy to media; resolveOutputFile reads it to start a fresh file once
     * the volume is gone, then clears it.
     */
    private boolean syncedToMedia = false;
    /**
     * Fixed when the class loads; when false, no sync is scheduled and resolveOutputFile never
     * looks at the mount directory.
     */
    private final static boolean mediaMounted = AppConfig.isParrotDevice();
    /**
     * Both strings are built from single bytes and are used by quotedMesure to flatten line breaks
     * and to wrap the comment field.
     */
    private final static String lineBreakEscape = CommonUtils.byteToString((byte) '\n');
    private final static String fieldQuote = CommonUtils.byteToString((byte) '"');

    private final String backupDir = AppConfig.logbookDirectory + "sauvegarde/";
    /**
     * Two hours in milliseconds: 3,600,000 × 2 = 7,200,000, which fits in int arithmetic.
     */
    private final long MAX_BACKUP_AGE = 3600000*2;
    private String configPath = null;
    private UpdateManager configManager = null;
    private PositionTracker pkService = null;
    private TemperatureModule temperatureService = null;
    /**
     * In-memory identifiant list, stored into Config under CONF_IDENTIFIANT_LISTE after each add,
     * update or removal.
     */
    private ArrayList<Identifiant> identifiants = new ArrayList<>();
    /**
     * Empty until a definition is parsed in onTick, then replaced as a whole, so callers that kept
     * the previous instance do not see the new one.
     */
    private UserRegistry registre = new UserRegistry();
    /**
     * Nano-time deadline for the next media copy; 0 means syncing is off.
     */
    private long nextSyncTime = 0;
    /**
     * File that records are appended to; null until it is restored or created, and it stays null
     * if creation fails.
     */
    private File currentCsvFile = null;

    //*****************************************************************************************************
    // Private methods
    //*****************************************************************************************************
    private void doSaveEvent(EvenementRecord record) {
        // pkService is set in onStart and must be non-null here. Temperatures are optional and left
        // out when no sensor module was loaded.
        record.setGeoloc(pkService.getGeolocation());

        if (temperatureService != null) {
            record.setTemperatures(temperatureService.getLastData());
        }

        // Runs before the target is resolved; resolveOutputFile may start a new file, and a null
        // result makes doSaveAsCSV drop the record.
        onRecordSaved(record);
        doSaveAsCSV(resolveOutputFile(), record);
    }

    /**
     * Registers the identifiant first, which refreshes its last-use time, then looks up the
     * registry entry by operation name. If no entry matches, comment and traitement stay empty.
     * Otherwise the comment is kept only when isWithSuite is set, and the boolean is turned to
     * text by booleanToFrenchWord only when isWithUser is set.
     */
    private void doAddRegistreEntry(String identifiant, String operation, String event, String comment, String metierName, boolean traitement) {
        registerIdentifiant(identifiant);
        EvenementRecord record = new EvenementRecord();
        String prepcomment = "", preptraitement = "";
        UserRegistry.UserEntry userReg = registre.getUser(operation);

        if (userReg != null) {
            prepcomment = comment;
            if (!userReg.isWithSuite()) {
                prepcomment = "";
            }
            if (userReg.isWithUser()) {
                preptraitement = CommonUtils.booleanToFrenchWord(traitement);
            }
        }

        record.setEventInfo(identifiant, operation, event, prepcomment, metierName, preptraitement);
        doSaveEvent(record);
    }

    private void onRecordSaved(EvenementRecord record) {
    }

    /**
     * Opens the file in append mode with ISO-8859-1, the same charset createCsvFile uses for the
     * header. A null file or a null record writes nothing; I/O errors are logged and the record is
     * lost.
     */
    private void doSaveAsCSV(File file, EvenementRecord evenement) {
        if (file != null && evenement != null) {
            try {
                BufferedWriter buf = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "ISO-8859-1"));

                buf.append(evenement.toCsvLine());
                buf.newLine();
                buf.flush();
                buf.close();
            } catch (IOException e) {
                GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, this.getClass().getName(), e, "", logCode);
            }
        }
    }

    /**
     * With media support on and the mount directory empty or unlistable, a file that was synced
     * earlier is left as it is and a new one is created, then the sync flag is cleared. In every
     * other case the active file is reused, or recreated if it is missing.
     */
    private File resolveOutputFile() {
        File dcimDir, out;

        if (mediaMounted) {
            dcimDir = new File("/tmp/udev/dev/.mnt/");

            // listFiles returns null when the path is missing or is not a directory; that counts
            // as no volume mounted.
            if ((dcimDir.listFiles() != null ? dcimDir.listFiles() : new File[0]).length == 0) {
                if (syncedToMedia) {
                    this.currentCsvFile = createCsvFile();
                    out = currentCsvFile;
                } else {
                    out = ensureCsvFile();
                }

                syncedToMedia = false;
                return out;
            }
        }

        return ensureCsvFile();
    }

    /**
     * Matches names exactly and case-sensitively, then stamps the current wall-clock time, which
     * sets the most-recent-first order of getIdentifiantNames. The whole list is serialized again
     * and stored on every call.
     */
    private void registerIdentifiant(String identifiant) {
        Identifiant identObj = findIdentifiant(identifiant);
        if (identObj == null) {
            identObj = new Identifiant(identifiant);

            identifiants.add(identObj);
        }

        identObj.setLastUsed(System.currentTimeMillis());
        Config.setValue(CONF_IDENTIFIANT_LISTE, serializeIdentifiants(identifiants));
    }

    /**
     * Deletes backups whose name starts with a timestamp in fileNameFormat that is more than two
     * hours old. Parsing with a ParsePosition returns null instead of throwing, so files whose
     * names don't start with that pattern are kept. Example: a name three hours old gives
     * 10,800,000 ms, which is above 7,200,000, so the file is deleted.
     */
    private void purgeOldBackups() {
        File[] files = new File(backupDir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return !file.isDirectory();
            }
        });

        if (files != null) {
            for (File file : files) {
                ParsePosition pos = new ParsePosition(0);
                Date fileDate = fileNameFormat.parse(file.getName(), pos);

                if (fileDate != null && System.currentTimeMillis() - fileDate.getTime() > MAX_BACKUP_AGE) {
                    boolean deleted = file.delete();
                    GlobalLogger.logWithCode(LogListener.LogLevel.info, "Suppression du fichier " + file.getName() + " de la sauvegarde." + (deleted ? " succes" : " echec"), logCode);
                }
            }
        }
    }

    /**
     * Removes the first entry with that name and stores the list; an unknown name changes nothing
     * and stores nothing.
     */
    private void removeIdentifiant(String idName) {
        Identifiant ident = findIdentifiant(idName);

        if (ident != null) {
            identifiants.remove(ident);
            Config.setValue(CONF_IDENTIFIANT_LISTE, serializeIdentifiants(identifiants));
        }
    }

    /**
     * registre is replaced only on success; after a parse or read error the previous registry
     * stays in use.
     */
    private void loadDefinition(String configPath) {
        try {
            LogbookReader reader = new LogbookReader(configPath);
            registre = reader.getLogbook();
        } catch (SAXException | IOException e) {
            GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, this.getClass().getName(), e, "doLoadDefinition()", logCode);
        }
    }

    /**
     * Creates a file when none is set or the old one was removed from disk; createCsvFile also
     * moves every other pending file to the backup folder.
     */
    private File ensureCsvFile() {
        if (currentCsvFile == null || !currentCsvFile.exists()) {
            this.currentCsvFile = createCsvFile();
        }

        return currentCsvFile;
    }

    /**
     * Returns the plain files in the logbook directory, or an empty array when that directory is
     * missing.
     */
    private File[] listPendingFiles() {
        File[] files = new File[]{};
        File cdbDir = new File(AppConfig.logbookDirectory);

        if (cdbDir.exists() && cdbDir.isDirectory()) {
            files = cdbDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return !file.isDirectory();
                }
            });
        }

        return files;
    }

    /**
     * Linear search by exact name; returns null when no entry matches.
     */
    private Identifiant findIdentifiant(String idName) {
        Identifiant foundIdentifiant = null;

        for (Identifiant id : identifiants) {
            if (id.name.equals(idName)) {
                foundIdentifiant = id;
                break;
            }
        }
        return foundIdentifiant;
    }

    /**
     * First moves every plain file in the logbook directory into the backup folder, so that when
     * each move succeeds only the new file is left there. The new name is the current time in
     * fileNameFormat, an underscore, the stored username and .csv, and its first line is the
     * header. Returns null when the name already exists or writing fails, so later saves write
     * nothing until another file is created.
     */
    private File createCsvFile() {
        AppConfig.ensureDirectory(AppConfig.logbookDirectory);
        AppConfig.ensureDirectory(backupDir);

        for (File f : listPendingFiles()) {
            File nouveauFichier = new File(backupDir + f.getName());

            boolean done = f.renameTo(nouveauFichier);
            GlobalLogger.logWithCode(LogListener.LogLevel.info, "Deplacement du fichier " + f.getPath() + " en " + backupDir + f.getName() + (done ? " (succes)" : " (echec)"), logCode);
        }
        String userName = ConfigStore.getStoredString("username", "");
        File finalFile = new File(AppConfig.logbookDirectory + fileNameFormat.format(new Date()) + "_" + userName + ".csv");
        File file = null;

        try {
            // createNewFile returns false if the name exists, for example after a second file in
            // the same second for the same user; then no header is written and null is returned.
            if (finalFile.createNewFile()) {
                BufferedWriter buf = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(finalFile), "ISO-8859-1"));
                buf.append(CSV_HEADER);
                buf.newLine();
                buf.flush();
                buf.close();
                file = finalFile;
            }
            GlobalLogger.logWithCode(LogListener.LogLevel.info, "Création du fichier " + finalFile.getPath() + (file != null ? " succes" : " echec"), logCode);
        } catch (IOException e) {
            GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, this.getClass().getName(), e, "", logCode);
        }

        return file;
    }

    /**
     * Writes each entry as name,lastUsed; in list order, e.g. A used at 1000 and B at 2000 give
     * A,1000;B,2000;. Names must not contain ',' or ';' if they are to be read back as one entry.
     */
    private String serializeIdentifiants(List<Identifiant> identList) {
        StringBuilder storedIdentifiants = new StringBuilder();
        for (Identifiant identifiant : identList) {
            storedIdentifiants.append(identifiant.name);
            storedIdentifiants.append(",");
            storedIdentifiants.append(identifiant.lastUsed);
            storedIdentifiants.append(";");
        }
        return storedIdentifiants.toString();
    }

    /**
     * An empty preference leaves configPath unchanged; the path is only recorded here and is
     * parsed on the next onTick.
     */
    private void loadConfigPath() {
        //Load regles carnet config
        String cdbName = configManager.getPreference("carnet_de_bord");

        if (!cdbName.equals("")) {
            this.configPath = AppConfig.cacheDirectory + "conf/cdb/" + cdbName + ".xml";
        }
    }

    /**
     * After a restart, takes the first plain file in the logbook directory as the active file, so
     * records go on being appended to it.
     */
    private void restoreCurrentFile() {
        File[] files = listPendingFiles();

        if (files.length > 0) {
            this.currentCsvFile = files[0];
        }
    }

    /**
     * Reverses serializeIdentifiants by splitting on ';' and then on ','. Parts with fewer than
     * two fields are skipped, and a bad timestamp becomes 0, which sorts that name last. Example:
     * A,1000;B;C,x gives A at 1000 and C at 0.
     */
    private void parseIdentifiants(String idsString, List<Identifiant> identers) {
        if (idsString != null && !idsString.equals("")) {
            String[] idList = idsString.split(";");

            for (String idString : idList) {
                String[] idData = idString.split(",");

                if (idData.length > 1) {
                    Identifiant identifiant = new Identifiant(idData[0]);
                    identifiant.setLastUsed(CommonUtils.parseLongOrDefault(idData[1], 0L));
                    identers.add(identifiant);
                }
            }
        }
    }

    /**
     * Copies the whole active file, under the same name, into a carnet_de_bord folder on the first
     * entry of the mount directory. If the folder is missing, the volume is remounted writable
     * before the folder is created; if the folder exists but is not writable, the method only
     * remounts and the copy waits for a later tick. A successful copy sets syncedToMedia, and
     * nothing happens when no volume is listed.
     */
    private void syncToMedia(File file) {
        try {
            File dcimDir = new File("/tmp/udev/dev/.mnt/");
            File[] files = dcimDir.listFiles() != null ? dcimDir.listFiles() : new File[]{};

            if (files.length > 0) {
                File outFile = new File(files[0].getAbsolutePath() + "/carnet_de_bord/");

                if (!outFile.exists()) {
                    AppConfig.remountWritable(files[0]);
                    outFile.mkdir();
                }

                if (outFile.isDirectory()) {
                    if (!outFile.canWrite()) {
                        AppConfig.remountWritable(files[0]);
                    } else if (file.exists()) {
                        final File geoloFile = new File(outFile.getPath() + "/" + file.getName());

                        if (!geoloFile.exists()) {
                            geoloFile.createNewFile();
                        }

                        CommonUtils.copyPath(file, geoloFile, true);
                        syncedToMedia = true;
                    }
                }
            }
        } catch (IOException e) {
            GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, this.getClass().getName(), e, "Erreur a la synchro du carnet de note", logCode);
        }
    }

    //*****************************************************************************************************
    // Overridden methods
    //*****************************************************************************************************
    @Override
    protected void onCommand(Command command) {
    }

    @Override
    protected void onStop() {
    }

    /**
     * Sets logCode first, so that later logging uses this module's code. temperatureService stays
     * null unless the temperature name is allowed, and then records carry no temperature columns.
     */
    @Override
    protected boolean onStart() {
        logCode = LOG_CODE;

        //Init configuration manager
        configManager = (UpdateManager) getModule("gestionmaj");
        configManager.addListener(this);
        configManager.registerClient(this);

        //Init position tracking
        pkService = (PositionTracker) getModule("gestionpk");
        //Init temperature sensor
        if (AppConfig.isAllowedName("temperature")) {
            temperatureService = (TemperatureModule) getModule("gestiontemperature");
        }

        //Load identifier list
        final String idListStr = Config.getValueOrDefault(CarnetDeBordManager.CONF_IDENTIFIANT_LISTE, "");
        parseIdentifiants(idListStr, identifiants);

        if (mediaMounted) {
            // First copy five seconds after start; onTick schedules each later one.
            nextSyncTime = CommonUtils.nanoTimePlus(5000L);
        }
        restoreCurrentFile();
        purgeOldBackups();

        return true;
    }

    @Override
    protected void onTick() {
        // The event handler only records the path and parsing happens here; clearing the path
        // afterwards makes each definition parse once.
        if (configPath != null) {
            loadDefinition(configPath);
            configPath = null;
        }

        // Active only when onStart set a deadline; with no active file the copy is skipped but the
        // next one is still scheduled.
        if (nextSyncTime > 0 && CommonUtils.isTimeoutElapsedNanos(nextSyncTime)) {
            if (currentCsvFile != null) {
                syncToMedia(currentCsvFile);
            }
            nextSyncTime = CommonUtils.nanoTimePlus(5000L);
        }
    }

    @Override
    public void onEvent(Object o, String event, Map<String, Object> param) {
        if (o == configManager) {
            // && binds tighter than ||, so CALCUL_INIT always reloads, while a version-received
            // event reloads only when its PARAM_ID_CONFIG equals carnet_de_bord.
            if (event.equals("CALCUL_INIT") || "GMAJ_VERSION_RECEIVED".equalsIgnoreCase(event) && ((String) param.get("PARAM_ID_CONFIG")).equals(ID_CFG_CDB)) {
                loadConfigPath();
            }
        } else if (EVT_RP_DELETE_IDENTIFIANT.equalsIgnoreCase(event)) {
            removeIdentifiant((String) param.get(EVT_RP_DELETE_IDENTIFIANT_PARAM_NAME));
            notifyEvent(EVT_CDB_IDENTIFIANT_LISTE_CHANGE);
        } else if (EVT_RP_VALIDATE_IDENTIFIANT.equalsIgnoreCase(event)) {
            // The validate event carries its name under the same key as delete; registering
            // refreshes the last-use time, which moves the name to the top of the list.
            registerIdentifiant((String) param.get(EVT_RP_DELETE_IDENTIFIANT_PARAM_NAME));
            notifyEvent(EVT_CDB_IDENTIFIANT_LISTE_CHANGE);
        } else if (EVT_RP_ADD_REGISTRE.equalsIgnoreCase(event)) {
            // The SUITE value is cast to Boolean and unboxed into a boolean parameter, so it must
            // be present. The MESURE value becomes the comment and the METEO value the meteo
            // column.
            doAddRegistreEntry((String) param.get(EVT_RP_ADD_REGISTRE_PARAM_IDENTIFIANT), (String) param.get(EVT_RP_ADD_REGISTRE_PARAM_OPERATION), (String) param.get(EVT_RP_ADD_REGISTRE_PARAM_EVENEMENT), (String) param.get(EVT_RP_ADD_REGISTRE_PARAM_MESURE), (String) param.get(EVT_RP_ADD_REGISTRE_PARAM_METEO), (Boolean) param.get(EVT_RP_ADD_REGISTRE_PARAM_SUITE));
        }
    }

    //*****************************************************************************************************
    // Public methods
    //*****************************************************************************************************
    public ArrayList<String> getIdentifiantNames() {
        ArrayList<String> identifiantNames = new ArrayList<>();
        // Sorts the shared list in place, most recently used first, so index 0 of the result is
        // the last name used.
        Collections.sort(identifiants);

        for (Identifiant identifiant : identifiants) {
            identifiantNames.add(identifiant.name);
        }

        return identifiantNames;
    }

    public UserRegistry getRegistre() {
        return registre;
    }

    /**
     * Driver identifiant with its last-use time in epoch milliseconds; equality depends only on
     * the name.
     */
    public class Identifiant implements Comparable<Identifiant> {
        private final String name;
        private long lastUsed = 0;

        public Identifiant(String identifiantName) {
            name = identifiantName;
        }

        public void setLastUsed(long lastUsed) {
            this.lastUsed = lastUsed;
        }

        @Override
        public int compareTo(Identifiant o) {
            // Compares in reverse, so the larger lastUsed sorts first, e.g. 2000 before 1000.
            return Long.compare(o.lastUsed, this.lastUsed);
        }

        @Override
        public boolean equals(Object o) {
            return (o != null && (o instanceof Identifiant) && ((Identifiant) o).name.equals(this.name));
        }
    }

    /**
     * One logbook line. Fields default to empty strings, so parts that are never set leave empty
     * columns; setEventInfo must be called before toCsvLine because it sets horodate, which
     * toCsvLine formats.
     */
    private class EvenementRecord {
        String numRadio = "";
        String userName = "";
        Date horodate;

        boolean hasGeoloc = false;
        String autoroute = "";
        Integer[] milepost;
        String direction = "";

        String operation = "";
        String evenement = "";
        String nomConducteur = "";
        String mesurePrise = "";
        String meteo = "";
        String suite = "";

        boolean hasTemperature = false;
        String tempChaussee = "";
        String tempAir = "";
        String humidite = "";
        String pointRosee = "";

        private String quotedMesure() {
            // Replaces \r\n line breaks and wraps the value in quotes, so that a multi-line
            // comment stays in one CSV field.
            String mesureWithBreaks = mesurePrise.replace("\r\n", lineBreakEscape);

            return fieldQuote + mesureWithBreaks + fieldQuote;
        }

        private void fillUserInfo() {
            numRadio = ConfigStore.getStoredString("numradio", "");
            userName = ConfigStore.getStoredString("username", "");
            // Stored as UTC and turned back to local time in toCsvLine before DATE_FORMAT formats
            // it.
            horodate = CommonUtils.toUtcDate(new Date());
        }

        /**
         * Writes fields in CSV_HEADER order. Without a position, two separators plus the one that
         * opens the operation part leave route, pr and sens empty. Each field after the date ends
         * with ';', so every line ends with a separator, and the four temperature columns are left
         * out entirely when no data was set.
         */
        public String toCsvLine() {
            StringBuilder buf = new StringBuilder();

            buf.append(numRadio).append(";");
            buf.append(userName).append(";");
            buf.append(DATE_FORMAT.format(CommonUtils.toLocalDate(horodate))).append(";");
            if (hasGeoloc) {
                buf.append(autoroute).append(";").append(AppConfig.formatIntPair(milepost)).append(";").append(direction);
            } else {
                buf.append(";").append(";");
            }

            buf.append(";").append(operation).append(";").append(evenement).append(";").append(nomConducteur).append(";").append(quotedMesure()).append(";").append(meteo).append(";").append(suite).append(";");

            if (hasTemperature) {
                buf.append(tempChaussee).append(";").append(tempAir).append(";").append(humidite).append(";").append(pointRosee).append(";");
            }

            return buf.toString();
        }

        public void setGeoloc(GeolocData coords) {
            // Position columns are filled only when data exists and its detail flag is set;
            // otherwise hasGeoloc stays false.
            if (coords != null && coords.isDetailFlag()) {
                this.hasGeoloc = true;
                this.autoroute = coords.getAutoroute();
                this.milepost = coords.getPrPair();
                this.direction = coords.getRouteLabel();
            }
        }

        public void setEventInfo(String identifiant, String operation, String event, String comment, String metierName, String traitement) {
            fillUserInfo();

            // identifiant fills the driver column, comment the commentaire column, metierName the
            // meteo column and traitement the suite column.
            this.nomConducteur = identifiant;
            this.operation = operation;
            this.evenement = event;
            this.mesurePrise = comment;
            this.meteo = metierName;
            this.suite = traitement;
        }

        public void setTemperatures(TemperatureData tempData) {
            if (tempData != null) {
                hasTemperature = true;
                // One decimal in the default locale, e.g. 3.456 gives 3.5; indices 0 to 3 fill the
                // road, air, humidity and dew point columns in header order.
                tempChaussee = String.format("%1$01.1f", tempData.getValue(0));
                tempAir = String.format("%1$01.1f", tempData.getValue(1));
                humidite = String.format("%1$01.1f", tempData.getValue(2));
                pointRosee = String.format("%1$01.1f", tempData.getValue(3));
            }
        }

        /**
         * Labels every field; Arrays.toString prints null when no position was set.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Evenement{");
            sb.append("numRadio='").append(numRadio).append('\'');
            sb.append(", nomUtilisateur='").append(userName).append('\'');
            sb.append(", horoEvtGmt=").append(horodate);
            sb.append(", hasGeoloc=").append(hasGeoloc);
            sb.append(", autoroute='").append(autoroute).append('\'');
            sb.append(", pr=").append(Arrays.toString(milepost));
            sb.append(", sens='").append(direction).append('\'');
            sb.append(", operation='").append(operation).append('\'');
            sb.append(", evenement='").append(evenement).append('\'');
            sb.append(", nomConducteur='").append(nomConducteur).append('\'');
            sb.append(", mesure_prise='").append(mesurePrise).append('\'');
            sb.append(", meteo='").append(meteo).append('\'');
            sb.append(", suite=").append(suite);
            sb.append(", hasTemperature=").append(hasTemperature);
            sb.append(", tempChaussee='").append(tempChaussee).append('\'');
            sb.append(", tempAir='").append(tempAir).append('\'');
            sb.append(", humidite='").append(humidite).append('\'');
            sb.append(", pointRosee='").append(pointRosee).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
