/*
 * Shared load steps for table loaders. readFileParams parses the header at the top of a file and
 * records its parameters, and checkHeader turns a failed header read into an IOException inside
 * the loader's script. startProgress, addBytesRead, notifyProgress and notifyLoaded report to the
 * single listener set through setListener. Subclasses supply loadFile, purge, the table name and
 * the type. The params, version and headerFailed state from one readFileParams call is overwritten
 * by the next call.
 */
package app.flu.table;

import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.log.LogListener.LogLevel;
import app.text.JsonMapUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Base of loaders that fill a local table from a file. An optional header sets the version and
 * parameters stored per "type" in evvolia$locale_table_entete.
 */
public abstract class TableLoader {
    /**
     * Values returned by getType: DefaultTable returns TYPE_DEFAULT and FileTableCache returns
     * TYPE_TABLE.
     */
    public static int TYPE_DEFAULT = 0;
    public static int TYPE_TABLE = 1;
    public static int TYPE_OTHER = 2;
    protected TableListener listener;
    protected int logModule = 6;
    private String version = null;
    private long total = 0L;
    private long progress = 0L;
    private Map<String, Object> params;
    /**
     * readFileParams resets this at each call and sets it when the header read fails; checkHeader
     * checks it.
     */
    private boolean headerFailed = false;

    /**
     * Creates the shared header table when absent; its key is the type plus the parameter name.
     */
    public TableLoader() {
        this.params = new HashMap();
        if (!Database.tableExists("evvolia$locale_table_entete")) {
            Database.execute("create table evvolia$locale_table_entete(type VARCHAR(30),parametre VARCHAR(50),value VARCHAR(1000),PRIMARY KEY (type, parametre));");
        }

    }

    /**
     * Joins every leading line that starts with "#", without the "#", into one JSON text. For
     * example, "#{\"type\":\"x\"," followed by "#\"version\":\"3\"}" parses to type x and version
     * 3. Returns the first line that does not start with "#", or null at end of file.
     */
    private String readHeader(BufferedReader reader, Map<String, Object> params) throws IOException, JSONException {
        StringBuilder sb = new StringBuilder();

        String currentLine;
        while (true) {
            currentLine = reader.readLine();
            if (currentLine == null || !currentLine.startsWith("#")) {
                break;
            }

            sb.append(currentLine.substring(1));
        }

        String jsonHeaders = sb.toString();
        if (!jsonHeaders.equals("")) {
            JsonMapUtils.parseJsonInto(jsonHeaders, params);
        }

        return currentLine;
    }

    /**
     * Only rows for this header's type are deleted, so other types' parameters remain.
     */
    private void deleteOldEntries() {
        if (this.params.containsKey("type")) {
            String sql = "delete from evvolia$locale_table_entete WHERE type = " + Database.toSqlString((String) this.params.get("type"), 30);
            Database.execute(sql);
        }

    }

    public abstract String getTableName();

    protected boolean hasParam(String name) {
        return this.params.containsKey(name);
    }

    protected Object getParam(String name) {
        return this.params.get(name);
    }

    public String getVersion() {
        return this.version != null ? this.version : "";
    }

    protected void setVersion(String version) {
        this.version = version;
    }

    protected void addBytesRead(long len) {
        this.progress += len;
    }

    protected void notifyLoaded(boolean success, int length) {
        if (this.listener != null) {
            this.listener.onLoaded(this, success, length);
        }

    }

    protected void notifyProgress(int position) {
        if (this.listener != null) {
            // Rounded percentage of bytes read, so 512 of 2048 gives 25.
            int i = (int) Math.round((double) this.progress * 100.0D / (double) this.total);
            this.listener.onProgress(this, position, i);
        }

    }

    protected void startProgress(long total) {
        this.total = total;
        this.progress = 0L;
        if (this.listener != null) {
            this.listener.onStart(this);
        }

    }

    public abstract boolean isTransient();

    public abstract int getType();

    /**
     * Returns the first data line for the caller to process. A plain first line such as
     * "version:12" is accepted only when there is no JSON header; it is matched without regard to
     * case and gives version "12". A JSON "version" value takes precedence. When a "type"
     * parameter is present, that type's stored rows are replaced by every current parameter, type
     * included.
     */
    protected String readFileParams(BufferedReader reader) {
        String currentLine = "";
        String loadParam = null;

        this.headerFailed = false;
        try {
            this.params.clear();
            loadParam = this.readHeader(reader, this.params);
            if (this.params.isEmpty() && loadParam != null && loadParam.toUpperCase().startsWith("VERSION:")) {
                currentLine = loadParam.substring("VERSION:".length());
                loadParam = reader.readLine();
            }

            if (this.params.containsKey("version")) {
                currentLine = this.params.get("version").toString();
            }

            if (this.params.containsKey("type")) {
                this.deleteOldEntries();

                for (String key : this.params.keySet()) {
                    String query = "insert into evvolia$locale_table_entete (type, parametre, value) values (" + Database.toSqlString((String) this.params.get("type"), 30) + ", " + Database.toSqlString(key, 50) + ", " + Database.toSqlString(String.valueOf(this.params.get(key)), 1000) + ");";
                    Database.execute(query);
                }
            }
        } catch (IOException | JSONException ex) {
            // On a read or JSON error the version stays "" and the parameters may be partly
            // filled. checkHeader then fails the load.
            this.headerFailed = true;
            GlobalLogger.logWithCode(LogLevel.debug, "parseFileParams: " + ex, this.logModule);
        }

        this.setVersion(currentLine);
        return loadParam;
    }

    /**
     * Called by each loader once its script has begun: a header that could not be read fails the
     * load, so the script is rolled back and the table keeps its rows.
     */
    protected void checkHeader() throws IOException {
        if (this.headerFailed) {
            throw new IOException("En-tête de fichier illisible");
        }
    }

    protected abstract int loadFile(File file);

    public abstract void purge();

    public void setListener(TableListener listener) {
        this.listener = listener;
    }
}
