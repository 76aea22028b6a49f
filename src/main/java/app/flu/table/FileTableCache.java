/*
 * Keeps a local directory of files in step with a database table of name, size and remote path
 * rows. loadFile fills that table from a tab-separated list file that follows the shared header.
 * reloadFromTable compares each row with the file on disk and asks CacheManager2 to fetch any file
 * that is missing or has another size. The shared callback copies each fetched file into place and
 * drops it from pendingDownloads. The listener hears the pending count after each pass and after
 * each install, and removeCache or purge clear the rows and, when forced, the directory.
 */
package app.flu.table;

import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.cache2.RowValues;
import app.cache3.CacheManager2;
import app.config.AppConfig;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;
import download.TransferListenerAdapter;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class FileTableCache extends TableLoader {
    /**
     * Holds the fetches not yet installed. The fetch callback and reloadFromTable both use it, so
     * each locks on it. Ordering comes from CachedFile.compareTo, so two entries with the same
     * file name count as one.
     */
    private final Set<CachedFile> pendingDownloads = new TreeSet();
    /**
     * Handed to every fetchFile call. When it fires, the file at remotePath is installed into the
     * CachedFile passed as context, then the pending count is reported.
     */
    private final TransferListenerAdapter downloadCallback = new TransferListenerAdapter() {
        @Override
        public void onStart(String remotePath, Object context) {
            FileTableCache.installFile(remotePath, (CachedFile) context);
            synchronized (FileTableCache.this.pendingDownloads) {
                FileTableCache.this.pendingDownloads.remove(context);
            }
            if (FileTableCache.this.listener != null) {
                FileTableCache.this.listener.onCountChanged(FileTableCache.this, FileTableCache.this.pendingDownloads.size());
            }
        }
    };

    /**
     * The columns match the nom, taille and path values that loadFile inserts and reloadFromTable
     * selects.
     */
    private String createTableSql() {
        return "create table " + this.getTableSqlName() + "(nom VARCHAR(150),taille INT,path VARCHAR(200))";
    }

    protected abstract String getDirectoryPath();

    protected String getTableSqlName() {
        return "evvolia$locale_table_" + this.getTableName();
    }

    /**
     * Copies the fetched file over the local target, deletes the fetched copy, then tells the
     * owner's listener. A copy failure is logged and skips both the delete and the notice, so the
     * fetched file stays where it was.
     */
    protected static void installFile(String remotePath, CachedFile cached) {
        try {
            File source = new File(remotePath);
            CommonUtils.copyFile(source, cached.file);
            CommonUtils.deleteRecursively(source);
            cached.owner.notifyFileInstalled(cached.file.toString());
        } catch (IOException ex) {
            GlobalLogger.logError(LogLevel.erreur, FileTableCache.class.getName(), ex, "");
        }
    }

    /**
     * Progress starts with a total of 0 because no bytes are counted here. The loaded notice
     * reports success with a count of 1, and the method returns 0 even when the copy throws; the
     * error is only logged.
     */
    protected int copyDirectory(File source) {
        this.startProgress(0L);
        try {
            GlobalLogger.logWithCode(LogLevel.info, "Repertoire " + this.getTableName() + " trouvé.", this.logModule);
            CommonUtils.copyPath(source, new File(this.getDirectoryPath()), true);
        } catch (IOException ex) {
            GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), ex, "", this.logModule);
        }

        this.notifyLoaded(true, 1);
        return 0;
    }

    protected void notifyFileInstalled(String path) {
        if (this.listener != null) {
            this.listener.onFileInstalled(this, path);
        }

    }

    /**
     * Clears this table's rows first; with force the local directory is deleted as well. The
     * directory is recreated in both cases so later writes have a place to go.
     */
    public void removeCache(boolean force) {
        Database.delete(this.getTableSqlName(), "");
        if (force) {
            GlobalLogger.logWithCode(LogLevel.debug, "Suppression du repertoire " + this.getDirectoryPath(), this.logModule);
            File file = new File(this.getDirectoryPath());
            CommonUtils.deleteRecursively(file);
        }

        AppConfig.ensureDirectory(this.getDirectoryPath());
    }

    /**
     * Does nothing when the table is absent.
     */
    public void reloadFromTable() {
        if (Database.tableExists(this.getTableSqlName())) {
            boolean changed = false;
            // Collects every listed name, including rejected ones, so the cleanup below keeps
            // them.
            List<String> fileNames = new ArrayList();

            try {
                AppConfig.ensureDirectory(this.getDirectoryPath());
                String sql = "select nom,taille,path from " + this.getTableSqlName();
                ResultSet resultSet = Database.query(sql);
                if (resultSet != null) {
                    while (resultSet.next()) {
                        String fileName = resultSet.getString("nom");
                        int fileSize = resultSet.getInt("taille");
                        String remotePath = resultSet.getString("path");
                        fileNames.add(fileName);
                        File localFile = new File(this.getDirectoryPath() + fileName);
                        // Rejects a name that resolves outside the directory, such as one with
                        // "../" parts, before any fetch or write.
                        if (!this.isInsideDirectory(localFile)) {
                            GlobalLogger.logWithCode(LogLevel.warn, "Table " + this.getTableName() + ": nom de fichier non valide \"" + fileName + "\"", this.logModule);
                            continue;
                        }
                        // A size mismatch also triggers a fetch: a row with taille 1024 and a
                        // local file of 900 bytes is fetched again.
                        if (!localFile.exists() || localFile.length() != (long) fileSize) {
                            changed = true;

                            String remoteFile = remotePath + fileName;
                            CachedFile cachedFile = new CachedFile();
                            cachedFile.owner = this;
                            cachedFile.fileName = fileName;
                            cachedFile.file = localFile;
                            // Remote path and name are joined as given, then backslashes become
                            // forward slashes, so "img\\" plus "a.png" is requested as
                            // "img/a.png".
                            CacheManager2.getInstance().fetchFile(remoteFile.replace("\\", "/"), cachedFile, 0, this.downloadCallback);
                            synchronized (this.pendingDownloads) {
                                this.pendingDownloads.add(cachedFile);
                            }
                        }
                    }

                    resultSet.close();
                }
            } catch (SQLException ex) {
                GlobalLogger.logError(LogLevel.erreur, this.getClass().getName(), ex, "Pb à la lecture de la table de definition des configurations");
            }

            // Cleanup runs only when every listed file is already present at its size, so nothing
            // is removed while this pass started a fetch. Names not in the table are deleted only
            // when acceptEntry accepts them, and the default accepts none.
            if (!changed) {
                File directory = new File(this.getDirectoryPath());
                List<String> maybeDeleted = new ArrayList(Arrays.asList(directory.list()));
                maybeDeleted.removeAll(fileNames);

                for (String fileName : maybeDeleted) {
                    if (this.acceptEntry(fileName)) {
                        CommonUtils.deleteRecursively(new File(this.getDirectoryPath() + fileName));
                    }
                }
            }

            // The count reported here includes fetches still running from earlier passes.
            if (this.listener != null) {
                this.listener.onCountChanged(this, this.pendingDownloads.size());
            }

        }
    }

    @Override
    public boolean isTransient() {
        return false;
    }

    @Override
    protected int loadFile(File file) {
        if (file.exists()) {
            long time = System.currentTimeMillis();
            String tableName = this.getTableSqlName();
            if (!Database.tableExists(tableName)) {
                Database.execute(this.createTableSql());
            }

            int rows = 0;
            BufferedReader bufferedReader = null;
            boolean completed = false;

            try {
                bufferedReader = new BufferedReader(new FileReader(file));
                // The header is read first so its version and parameters are set. line then holds
                // the first data line, or null when the file has only a header.
                String line = this.readFileParams(bufferedReader);
                this.startProgress(file.length());
                // Old rows are removed before the insert script begins.
                this.removeCache(false);
                Database.beginScript();
                // Throws inside the try when the header could not be read, so completed stays
                // false and endScript is told the script did not complete.
                checkHeader();
                if (line != null) {
                    while (true) {
                        // empty lines are skipped
                        if (!line.equals("")) {
                            // Progress counts characters without line endings, so the percentage
                            // ends somewhat below 100.
                            this.addBytesRead((long) line.length());
                            String[] cells = line.split("\t");
                            // Each row needs name, size and remote path separated by tabs:
                            // "a.png\t1024\timg\\" inserts nom a.png, taille 1024 and path img\. A
                            // size that does not parse becomes -1, and that row is dropped without
                            // a warning.
                            if (cells.length > 2) {
                                int size = CommonUtils.parseIntOrDefault(cells[1], -1);
                                if (size > -1) {
                                    RowValues insertValues = new RowValues();
                                    // Values are cut to 100 and 150 characters, shorter than the
                                    // column widths.
                                    insertValues.putTruncated("nom", cells[0], 100);
                                    insertValues.putInteger("taille", size);
                                    insertValues.putTruncated("path", cells[2], 150);
                                    Database.insertOrFail(tableName, insertValues);
                                    ++rows;
                                    // Progress is sent once every 100 rows, not once per row.
                                    if (rows % 100 == 0) {
                                        this.notifyProgress(rows);
                                    }
                                }
                            } else {
                                GlobalLogger.logWithCode(LogLevel.warn, "Table " + tableName + ": Ligne non coherente \"" + line + "\"", this.logModule);
                            }
                        }

                        line = bufferedReader.readLine();
                        if (line == null) {
                            break;
                        }
                    }
                }

                completed = true;
            } catch (Exception ex) {
                GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), ex, "Pb à la lecture de la table des " + tableName, this.logModule);
            } finally {
                // The finally block ends the script and sends the loaded notice on every path,
                // passing the rows inserted before any failure.
                int duration = (int) (System.currentTimeMillis() - time);
                boolean succeeded = Database.endScript("Script d'insertion des " + tableName + " (" + rows + ")", completed);
                if (succeeded) {
                    GlobalLogger.logWithCode(LogLevel.info, "Nouveau fichier de table de " + this.getTableName() + " chargé. Version  " + rows + " lignes chargées en " + duration + " ms", this.logModule);
                }

                this.notifyLoaded(succeeded, rows);
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ex) {
                        GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), ex, "", this.logModule);
                    }
                }

            }

            return completed ? 0 : -1;
        } else {
            return -2;
        }
    }

    @Override
    public int getType() {
        return TYPE_TABLE;
    }

    @Override
    public void purge() {
        this.removeCache(true);
    }

    /**
     * Override to let reloadFromTable delete directory entries that are not listed; returning
     * false keeps them.
     */
    protected boolean acceptEntry(String fileName) {
        return false;
    }

    /**
     * Compares canonical paths so that "." and ".." parts and links are resolved. The trailing
     * separator stops a sibling such as "/data/tables2/x" from matching a base of "/data/tables".
     * Any IOException counts as outside.
     */
    private boolean isInsideDirectory(File file) {
        try {
            String base = new File(this.getDirectoryPath()).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * One pending fetch: the owning cache, the listed name and the local target.
     */
    protected class CachedFile implements Comparable<CachedFile> {
        FileTableCache owner;
        String fileName;
        File file;

        @Override
        public int compareTo(CachedFile entry) {
            return entry.fileName.compareTo(this.fileName);
        }
    }
}
