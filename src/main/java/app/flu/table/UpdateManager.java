/*
 * Keeps a set of configuration tables up to date through a message service and the platform
 * DownloadManager. A maj_version_v2 message starts the download of an archive. When the completion
 * broadcast for that download id arrives, the archive is moved into the update directory. The
 * periodic onTick then scans that directory, unzips archives, hands files to the TableLoader whose
 * name matches the file, stores each new version in TableManager, and re-registers the installed
 * versions over IP or asks the radio manager to report them. onStart must run first, because it
 * fills the table map, resolves the user and radio modules and registers the download receiver.
 */
package app.flu.table;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import app.cache2.Command;
import app.cache2.Config;
import app.cache2.GlobalLogger;
import app.config.AppConfig;
import app.config.DeviceInfo;
import app.config2.InscriptionManager;
import app.config2.QueuedTcpHandler;
import app.config3.ConfigStore;
import app.config3.Parameter;
import app.config3.ParametresXml;
import app.log.LogListener;
import app.text.CommonUtils;

import fr.evvolia.king.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateManager extends QueuedTcpHandler implements TableListener {
    private InscriptionManager userManager;
    private TableManager preferences;
    private DownloadManager downloadManager;
    private android.support.v4.app.NotificationCompat.Builder notificationBuilder;
    private File downloadDir;
    /**
     * Table name to loader, in defaultTables order, filled in onStart. This order also sets the
     * order of entries in the version string.
     */
    private Map<String, TableLoader> tables;
    private final String resetTableMessage;
    private final String configNameKey;
    private BroadcastReceiver downloadReceiver;
    /**
     * Id of the download this instance enqueued, 0 when none is pending. It is mirrored under
     * id_dl_in_wait so that a later start can cancel it.
     */
    private long downloadId;
    private final int notifyTimeout;
    /**
     * Wall-clock deadline for the next scan of the update directory. It starts 10000 ahead at
     * construction and is moved 5000 ahead after each scan that unzipped nothing.
     */
    private long checkDelay;
    /**
     * One-shot deadline, set by nanoTimePlus(45000) at construction, for syncConfigDirs; it is
     * zeroed once that has run.
     */
    private long reloadDelay;
    private final String[] requiredKeys;
    private final int retryDelay;
    private boolean radioEnabled;
    private RadioConfigManager radioManager;
    /**
     * Deadline for a delayed registration after a table reset; 0 means none is pending.
     */
    private long inscriptionDelay;
    /**
     * Files still to download, as last reported by each loader; their sum drives the download
     * notification.
     */
    private Map<TableLoader, Integer> tableCounts;
    /**
     * Last table that installed a file. Its received event is sent when pendingDelay expires, or
     * earlier if another table installs a file first.
     */
    private String pendingTable;
    private long pendingDelay;
    /**
     * Loader instances shared by every UpdateManager because the array is static; onStart makes
     * the current instance their listener.
     */
    public static final TableLoader[] defaultTables = new TableLoader[]{
            new AmaTableLoader(),
            new AutorouteTableLoader(),
            new TableDefConfLoader(),
            new FluTableLoader(),
            new PrTableLoader(),
            new PrSizeTableLoader(),
            new ReferenceTableImporter(),
            new RoiTableImporter(),
            new TypeAmaTableImporter(),
            new RoiTypeTableLoader(),
            new ShortcutFileImporter(),
            new ConfigurationsLoader(),
            new AmaIconLoader(),
            new OfflineDocFetcher(),
            new ZadTableLoader(),
            new CarnetDeBordLoader(),
            new MobilityZoneTableLoader(),
            new TableDefMobiliteLoader()
    };

    public UpdateManager() {
        this.requiredKeys = new String[]{"maj_version_v2"};
        this.retryDelay = 5000;
        this.resetTableMessage = "reset_table";
        this.configNameKey = "nom_config";
        this.tables = new LinkedHashMap<>();
        this.checkDelay = CommonUtils.currentTimeMillisPlus(10000L);
        this.reloadDelay = CommonUtils.nanoTimePlus(45000L);
        this.notifyTimeout = 15000;
        this.downloadId = 0L;
        this.downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the completion whose extra_download_id equals the id this instance enqueued
                // is handled; completions of other downloads are ignored.
                if (intent.getLongExtra("extra_download_id", -1L) == downloadId) {
                    onDownloadComplete();
                }
            }
        };
        this.inscriptionDelay = 0L;
        this.pendingTable = null;
        this.pendingDelay = 0L;
        this.tableCounts = new HashMap<>();
    }

    /**
     * Unknown names are ignored. For a known table it purges the data, blanks the stored version
     * and announces an empty version. A transient table in radio mode is then reported by radio;
     * any other table gets an IP registration through onTick 10000 later.
     */
    private void resetTable(String configName) {
        if (tables.containsKey(configName)) {
            tables.get(configName).purge();
            preferences.setString(configName, "");
            GlobalLogger.logWithCode(LogListener.LogLevel.info, "Suppression de la table de config " + configName, logCode);
            notifyEvent("GMAJ_VERSION_RECEIVED", "PARAM_ID_CONFIG", configName, "PARAM_NUM_NEW_VERSION", "");
            if (radioEnabled && tables.get(configName).isTransient()) {
                radioManager.scheduleVersionReport();
            } else {
                inscriptionDelay = CommonUtils.nanoTimePlus(10000L);
            }
        }
    }

    private void copyTestDocument() {
        // Runs unless sl12_test_nom_auto is stored as -1, and only when the file is absent, so an
        // existing copy is never overwritten.
        if (ConfigStore.getStoredInt("sl12_test_nom_auto", 0) != -1) {
            File doc_ama_test = new File(AppConfig.amaDocDirectory + "doc_ama_test.pdf");
            if (!doc_ama_test.exists()) {
                try {
                    InputStream assetFile = context.getAssets().open("doc_ama_test/doc_ama_test.pdf");
                    OutputStream copyTo = new FileOutputStream(doc_ama_test);
                    byte[] bufffer = new byte[1024];
                    // Copies in 1024-byte chunks until read returns 0 or -1.
                    while (true) {
                        int length = assetFile.read(bufffer);
                        if (length <= 0) {
                            break;
                        }
                        copyTo.write(bufffer, 0, length);
                    }
                    assetFile.close();
                    copyTo.close();
                } catch (FileNotFoundException e) {
                    GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e, "", logCode);
                } catch (IOException e2) {
                    GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e2, "", logCode);
                }
            }
        }
    }

    /**
     * Removes the download stored under id_dl_in_wait, for example one left from an earlier run,
     * and stores 0 again. It is called before each new download, so at most one id is tracked.
     */
    public static void cancelPendingDownload(Context context) {
        long pendingId = (long) ConfigStore.getStoredInt("id_dl_in_wait", 0);
        if (pendingId > 0) {
            ((DownloadManager) context.getSystemService("download")).remove(pendingId);
            ConfigStore.setValue("id_dl_in_wait", "0");
        }
    }

    /**
     * A name ending in ~ marks a file that was being loaded. If the same name without ~ is absent,
     * the temp file is renamed back so the next scan loads it again. If that file exists, the
     * plain file is kept and the temp file deleted. For example flu~ with no flu becomes flu.
     */
    private void cleanTemporaryFiles() {
        File updatedir = new File(AppConfig.updateDirectory);
        if (!updatedir.exists()) {
            updatedir.mkdirs();
        }
        File[] updatedirliste = updatedir.listFiles();
        if (updatedirliste.length > 0) {
            for (int i = 0; i < updatedirliste.length; i++) {
                if (updatedirliste[i].isFile() && updatedirliste[i].getName().endsWith("~")) {
                    File orig = new File(updatedirliste[i].getAbsolutePath().substring(0, updatedirliste[i].getAbsolutePath().length() - 1));
                    String tablename = fileTableName(orig);
                    if (!orig.exists()) {
                        GlobalLogger.log(LogListener.LogLevel.info, "Un fichier de table <" + tablename + "> temporaire a ete trouve. Remise du fichier en telechargement");
                        updatedirliste[i].renameTo(orig);
                    } else {
                        GlobalLogger.log(LogListener.LogLevel.info, "Un fichier de table <" + tablename + "> temporaire a ete trouve. Suppression du fichier");
                        updatedirliste[i].delete();
                    }
                }
            }
        }
    }

    /**
     * Returns true only when an archive was unzipped on this pass. onTick then leaves checkDelay
     * elapsed, so the next tick rescans and loads the unpacked content.
     */
    private boolean processDownloadedFiles() {
        boolean hasZip = false;
        File[] updatedirliste = new File(AppConfig.updateDirectory).listFiles();
        if (updatedirliste != null && updatedirliste.length > 0) {
            boolean handled = false;
            boolean isZip = false;
            for (int i = 0; i < updatedirliste.length; i++) {
                // First pass over the directory: archives are unzipped and deleted, and a file
                // whose table name is application goes to installAppUpdate. If either happens,
                // table loading waits for a later pass.
                if (!updatedirliste[i].getName().endsWith("~")) {
                    if (updatedirliste[i].isFile() && updatedirliste[i].getName().endsWith(".zip")) {
                        notifyUnzipStart();
                        boolean result = CommonUtils.unzipFile(updatedirliste[i], AppConfig.updateDirectory);
                        GlobalLogger.logWithCode(LogListener.LogLevel.info, "Decompression du fichier archive " + updatedirliste[i].getName() + (result ? " (Ok)" : " (NOk)"), logCode);
                        updatedirliste[i].delete();
                        notifyUnzipFinished();
                        handled = true;
                        isZip = true;
                    } else if (updatedirliste[i].isFile() && fileTableName(updatedirliste[i]).equalsIgnoreCase("application")) {
                        installAppUpdate(updatedirliste[i]);
                        handled = true;
                    }
                }
            }
            // The table pass runs only when the first pass found nothing to unzip or install. The
            // count given to notifyMajStart covers every entry, files and directories alike.
            if (!handled) {
                notifyMajStart(updatedirliste.length);
                boolean shouldRefresh = false;
                boolean shouldRefreshRadio = false;
                for (int j = 0; j < updatedirliste.length; j++) {
                    // A directory named after a TYPE_TABLE loader is copied into that loader.
                    // Every directory is deleted afterwards, whether it matched a loader or not.
                    if (updatedirliste[j].isDirectory()) {
                        String tablename = updatedirliste[j].getName();
                        if (tables.containsKey(tablename)) {
                            TableLoader table = tables.get(tablename);
                            if (table.getType() == TableLoader.TYPE_TABLE && ((FileTableCache) table).copyDirectory(updatedirliste[j]) == 0) {
                                notifyTableReceived(tablename);
                            }
                        }
                        CommonUtils.deleteRecursively(updatedirliste[j]);
                    } else if (updatedirliste[j].isFile() && !updatedirliste[j].getName().endsWith("~")) {
                        String tableKey = fileTableName(updatedirliste[j]);
                        GlobalLogger.logWithCode(LogListener.LogLevel.info, "Nouveau fichier de <" + tableKey + "> trouve", logCode);
                        if (tables.containsKey(tableKey)) {
                            // Loaded under a ~ name, so that if the process dies mid-load,
                            // cleanTemporaryFiles on the next start puts the file back for another
                            // try.
                            File nix = new File(updatedirliste[j].getAbsolutePath() + "~");
                            updatedirliste[j].renameTo(nix);
                            // loadFile returning 0 counts as success. Only then is the version
                            // stored and announced; the temp file is deleted either way.
                            if (tables.get(tableKey).loadFile(nix) == 0) {
                                preferences.setString(tableKey, tables.get(tableKey).getVersion());
                                notifyEvent("GMAJ_VERSION_RECEIVED", "PARAM_ID_CONFIG", tableKey, "PARAM_NUM_NEW_VERSION", tables.get(tableKey).getVersion());
                            }
                            nix.delete();
                            if (tables.get(tableKey).getType() == TableLoader.TYPE_TABLE) {
                                ((FileTableCache) tables.get(tableKey)).reloadFromTable();
                            }
                            // A transient table in radio mode sets the radio flag; any other table
                            // sets the IP flag. Each flag leads to at most one report per pass,
                            // sent after all files are handled.
                            boolean radioOnly = true;
                            shouldRefresh |= (radioEnabled && tables.get(tableKey).isTransient()) ? false : true;
                            if (!radioEnabled || !tables.get(tableKey).isTransient()) {
                                radioOnly = false;
                            }
                            shouldRefreshRadio |= radioOnly;
                        } else {
                            // Files with no matching loader are deleted without loading.
                            updatedirliste[j].delete();
                            GlobalLogger.logWithCode(LogListener.LogLevel.info, "Definition de table non gere (" + tableKey + ").", logCode);
                        }
                    }
                }
                notifyMajFinished();
                if (shouldRefresh) {
                    notifyUpdatedIp();
                }
                if (shouldRefreshRadio) {
                    notifyUpdatedRadio();
                }
            }
            hasZip = isZip;
        }
        return hasZip;
    }

    /**
     * Called before the version string is built, so a shortcut file name the importer no longer
     * has is stored, and reported, as blank.
     */
    private void cleanShortcuts() {
        String fileName = preferences.getString("fichier_raccourcis");
        if (fileName != null && !fileName.equals("") && !((ShortcutFileImporter) tables.get("fichier_raccourcis")).hasShortcutFile(fileName)) {
            preferences.setString("fichier_raccourcis", "");
        }
    }

    /**
     * Builds the inscription_version_v2 message from the device ids, the version string and the
     * configuration XML, then sends it.
     */
    private void sendRegistration() {
        Map<String, Object> call = new HashMap<>();
        call.put("MessageID", "inscription_version_v2");
        call.put("idmateriel", DeviceInfo.getInstance().getSuffix());
        call.put("idsoft", DeviceInfo.getInstance().getCommand());
        String versions = buildVersionString();
        call.put("versionConf", versions);
        String configs = buildConfigVersions();
        call.put("configurations", configs);
        GlobalLogger.logWithCode(LogListener.LogLevel.debug, "Inscription Version:", logCode);
        GlobalLogger.logWithCode(LogListener.LogLevel.debug, " - " + versions, logCode);
        GlobalLogger.logWithCode(LogListener.LogLevel.debug, " - " + configs, logCode);
        sendMessage(null, call);
    }

    /**
     * Serialises the main and alternate Config values into one parameter XML string.
     */
    private String buildConfigVersions() {
        List<Parameter> values = ParametresXml.fromMap(Config.getValues(), null);
        return ParametresXml.toXml(ParametresXml.fromMap(Config.getAltValues(), null), values);
    }

    /**
     * Table key from a file name: the text before the first dot, with a trailing ~ cut off when
     * the whole name ends with ~. For example flu.xml gives flu and flu~ gives flu. A name
     * starting with a dot keeps its full text, because a dot at index 0 is not treated as a
     * separator.
     */
    private String fileTableName(File file) {
        String filename = file.getName();
        String baseName = filename;
        if (filename.indexOf(".") > 0) {
            baseName = filename.substring(0, filename.indexOf("."));
        }
        if (filename.endsWith("~")) {
            return baseName.substring(0, baseName.length() - 1);
        }
        return baseName;
    }

    /**
     * Writes name=version; for every TYPE_DEFAULT or TYPE_TABLE loader, in table-map order, then a
     * fixed application entry. Transient tables are left out when radio mode is on, because they
     * are reported by radio instead.
     */
    private String buildVersionString() {
        cleanShortcuts();
        StringBuilder output = new StringBuilder();
        for (Map.Entry<String, TableLoader> entry : tables.entrySet()) {
            if ((entry.getValue().getType() == TableLoader.TYPE_DEFAULT || entry.getValue().getType() == TableLoader.TYPE_TABLE) && (!radioEnabled || !entry.getValue().isTransient())) {
                output.append(entry.getKey());
                output.append("=");
                output.append(preferences.getString(entry.getKey()));
                output.append(";");
            }
        }
        output.append("application");
        output.append("=");
        output.append("1.7.5.0");
        output.append(";");
        return output.toString();
    }

    /**
     * The ~ suffix makes later scans skip the file; the renamed path is what GMAJ_MAJ_APP_UPDATE
     * carries.
     */
    private void installAppUpdate(File apk) {
        File nix = new File(apk.getAbsolutePath() + "~");
        apk.renameTo(nix);
        notifyEvent("GMAJ_MAJ_APP_UPDATE", "GMAJ_MAJ_APP_UPDATE_APK_PATH", nix.getPath());
    }

    /**
     * The ongoing notification is created on the first positive count, its text is updated for
     * later counts, and it is cancelled and the builder dropped when the count reaches 0.
     */
    private void updateNotification(int filesLeft) {
        GlobalLogger.logWithCode(LogListener.LogLevel.debug, "Nombre de fichiers restant a telecharger: " + filesLeft, logCode);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        if (notificationBuilder == null && filesLeft > 0) {
            notificationBuilder =

                    AppConfig.createNotificationBuilder((ContextWrapper) context).setSmallIcon(R.drawable.icone_notification_king_update)
                            .setContentTitle(context.getString(R.string.maj_dl_cache_file_title))
                            .setContentText(context.getString(R.string.maj_dl_cache_file_content, filesLeft)).setWhen(System.currentTimeMillis()).setOngoing(true);


        } else if (filesLeft == 0) {
            notificationManager.cancel(12);
            notificationBuilder = null;
            return;
        } else {
            notificationBuilder.setContentText(context.getString(R.string.maj_dl_cache_file_content, filesLeft));
        }
        notificationManager.notify(12, notificationBuilder.build());
    }

    private void notifyUnzipFinished() {
        notifyEvent("EVT_GTK_FINISHED_UNZIP");
    }

    private void notifyMajFinished() {
        notifyEvent("EVT_GTK_MAJ_FINISH");
    }

    private void notifyTableReceived(String tableName) {
        notifyEvent("GMAJ_VERSION_RECEIVED", "PARAM_ID_CONFIG", tableName, "PARAM_NUM_NEW_VERSION", "");
    }

    private void notifyMajStart(int count) {
        notifyEvent("EVT_GTK_MAJ_START", "EVT_GTK_MAJ_START_PARAM_NB_MAJ", count);
    }

    private void notifyUnzipStart() {
        notifyEvent("EVT_GTK_START_UNZIP");
    }

    /**
     * Moves archive.zip from the external files directory into the update directory, where the
     * next scan in onTick unzips it. It then clears the tracked id both in memory and in
     * ConfigStore.
     */
    private void onDownloadComplete() {
        GlobalLogger.logWithCode(LogListener.LogLevel.info, "Reception de la mise a jour", logCode);
        File archive = new File(downloadDir, "archive.zip");
        if (archive.exists()) {
            archive.renameTo(new File(AppConfig.updateDirectory + "archive.zip"));
        } else {
            GlobalLogger.logWithCode(LogListener.LogLevel.warn, "Erreur de telechargement, l'archive n'est pas presente", logCode);
        }
        downloadId = 0L;
        ConfigStore.setValue("id_dl_in_wait", "" + downloadId);
    }

    private void notifyUpdatedIp() {
        GlobalLogger.logWithCode(LogListener.LogLevel.info, "King a ete mis a jour en IP", logCode);
        sendRegistration();
    }

    private void notifyUpdatedRadio() {
        GlobalLogger.logWithCode(LogListener.LogLevel.info, "King a ete mis a jour par radio", logCode);
        radioManager.scheduleVersionReport();
    }

    /**
     * Cancels any earlier tracked download and deletes an old archive first, so the target path is
     * free and only this download's id is tracked and stored.
     */
    private void startDownload(String url) {
        GlobalLogger.logWithCode(LogListener.LogLevel.info, "Demande de telechargement de la mise a jour", logCode);
        cancelPendingDownload(context);
        File file = new File(downloadDir, "archive.zip");
        if (file.exists()) {
            file.delete();
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription("Telechargement du fichier de mise a jour");
        request.setTitle("Maj King");
        request.setDestinationUri(Uri.parse("file://" + file.getPath()));
        downloadId = downloadManager.enqueue(request);
        ConfigStore.setValue("id_dl_in_wait", "" + downloadId);
    }

    /**
     * Asks every TYPE_TABLE loader to reload from its table; onTick runs this once, when
     * reloadDelay expires.
     */
    private void syncConfigDirs() {
        GlobalLogger.logWithCode(LogListener.LogLevel.debug, "Synchronisation des repertoires de configs", logCode);
        for (TableLoader table : tables.values()) {
            if (table.getType() == TableLoader.TYPE_TABLE) {
                ((FileTableCache) tables.get(table.getTableName())).reloadFromTable();
            }
        }
    }

    @Override
    public void onProgress(TableLoader table, int total, int current) {
        // Forwards a loader's progress, current record out of total, as
        // GTK_TABLE_LOADING_PROGRESS.
        notifyEvent("GTK_TABLE_LOADING_PROGRESS", "PARAM_EVT_GTK_TABLE_TYPE", table.getTableName(), "PARAM_EVT_GTK_TABLE_NAME", table.getVersion(), "PARAM_EVT_GTK_TABLE_AVANCEMENT", current, "PARAM_EVT_GTK_TABLE_NB_RECORD", total);
    }

    @Override
    public void onEvent(Object source, String eventName, Map<String, Object> payload) {
        // An authorised inscription reply from the user manager triggers a registration. A radio
        // configuration change is handed to the user manager for processing.
        if (source == userManager) {
            if ("GU_REP_INSCRIPTION".equals(eventName) && ((Boolean) payload.get("GU_INSCRIPTION_PARAM_AUTORISED")).booleanValue()) {
                sendRegistration();
            }
        } else if (source == radioManager && "EVT_GMR_CONFIGS_CHANGE".equals(eventName)) {
            List<Parameter> t = (List<Parameter>) payload.get("EVT_GMR_CONFIGS_CHANGE_PARAM_LIST");
            userManager.requestConfigListProcessing(t);
        }
    }

    @Override
    protected void onTick() {
        super.onTick();
        long nextCheck = checkDelay;
        // Four independent timers. A scan that unzipped an archive leaves checkDelay as it is, so
        // the next tick scans again; otherwise the next scan is 5000 later.
        if (nextCheck > 0 && CommonUtils.isTimeoutElapsed(nextCheck) && !processDownloadedFiles()) {
            checkDelay = CommonUtils.currentTimeMillisPlus(5000L);
        }
        if (inscriptionDelay > 0 && CommonUtils.isTimeoutElapsedNanos(inscriptionDelay)) {
            // Each one-shot deadline is zeroed before it acts, so it fires only once.
            inscriptionDelay = 0;
            sendRegistration();
        }
        if (reloadDelay > 0 && CommonUtils.isTimeoutElapsedNanos(reloadDelay)) {
            reloadDelay = 0;
            syncConfigDirs();
        }
        if (pendingDelay > 0 && CommonUtils.isTimeoutElapsedNanos(pendingDelay)) {
            pendingDelay = 0;
            if (pendingTable != null) {
                notifyTableReceived(pendingTable);
                pendingTable = null;
            }
        }
    }

    @Override
    public void onStart(TableLoader table) {
        notifyEvent("GTK_TABLE_LOADING_START", "PARAM_EVT_GTK_TABLE_TYPE", table.getTableName(), "PARAM_EVT_GTK_TABLE_NAME", table.getVersion());
    }

    @Override
    protected void onCommand(Command command) {
        // Reached through requestReset; any other action is ignored.
        if (command.matchesAction("reset_table")) {
            resetTable(command.getStringExtra("nom_config"));
        }
    }

    @Override
    protected String getServiceName() {
        return "gestionip";
    }

    @Override
    protected String[] getSubscriptions() {
        return requiredKeys;
    }

    @Override
    protected void onConnectionChanged(String ip, boolean active) {
    }

    @Override
    public void onLoaded(TableLoader loader, boolean success, int recordCount) {
        notifyEvent("GTK_TABLE_LOADING_FINISH", "PARAM_EVT_GTK_TABLE_TYPE", loader.getTableName(),
                "PARAM_EVT_GTK_TABLE_SUCCES", Boolean.valueOf(success),
                "PARAM_EVT_GTK_TABLE_NAME", loader.getVersion(),
                "PARAM_EVT_GTK_TABLE_NB_RECORD", recordCount);
    }

    @Override
    protected void handleMessage(Map<String, Object> payload) {
        String msgId = (String) payload.get("MessageID");
        // getSubscriptions returns this same id. Its maj_url starts the archive download.
        if ("maj_version_v2".equalsIgnoreCase(msgId)) {
            startDownload((String) payload.get("maj_url"));
        }
    }


    @Override
    public void onCountChanged(TableLoader table, int last_dl) {
        // Replaces this loader's count and shows the total over all loaders. For example, counts 3
        // and 2 show 5, and the notification is cancelled only when every count is 0.
        tableCounts.remove(table);
        tableCounts.put(table, last_dl);
        int count = 0;
        for (Integer et : tableCounts.values()) {
            count += et.intValue();
        }
        updateNotification(count);
    }

    @Override
    public void onFileInstalled(TableLoader table, String fileName) {
        // Debounces received events. A file for a different table sends the earlier table's event
        // at once, and each call restarts the 10000 deadline after which onTick announces the
        // latest table.
        if (pendingTable != null && !table.getTableName().equals(pendingTable)) {
            notifyTableReceived(pendingTable);
        }
        pendingTable = table.getTableName();
        pendingDelay = CommonUtils.nanoTimePlus(10000L);
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected boolean onStart() {
        // Order matters: loaders are registered with this listener before any scan, and leftover ~
        // files are restored before onTick first scans. radioManager is looked up only when
        // config_maj_par_radio is true, and the other methods use it only when radioEnabled is
        // true.
        logCode = 6;
        downloadDir = context.getExternalFilesDir(null);
        for (TableLoader table : defaultTables) {
            table.setListener(this);
            tables.put(table.getTableName(), table);
        }
        preferences = TableManager.getInstance();
        cleanTemporaryFiles();
        userManager = (InscriptionManager) getModule("gestionusers");
        userManager.addListener(this);
        downloadManager = (DownloadManager) context.getSystemService("download");
        IntentFilter filter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        context.registerReceiver(downloadReceiver, filter);
        cancelPendingDownload(context);
        copyTestDocument();
        radioEnabled = ConfigStore.getStoredBoolean("config_maj_par_radio", false);
        if (radioEnabled) {
            radioManager = (RadioConfigManager) getModule("gestionmajradio");
            radioManager.addListener(this);
        }
        return true;
    }

    public String getDocAmaText(String key) {
        // Needs onStart to have filled the table map, since the doc_ama loader is looked up there.
        return ((OfflineDocFetcher) tables.get("doc_ama")).getDocPath(key);
    }

    public String getPreference(String key) {
        return preferences.getString(key);
    }

    public void requestReset(String configName) {
        // Posts a command instead of resetting directly, so the reset runs later through
        // onCommand.
        postCommand(new Command("reset_table").putExtra("nom_config", configName));
    }
}
