/*
 * Runs SQL against one SQLite database opened through DatabaseHelper. Calls return booleans or a
 * wrapped Cursor, and statements and SQL errors are logged through GlobalLogger. Single calls take
 * and give back the permit themselves. A script takes the permit in beginScript and runs
 * insertOrFail and deleteInScript inside one transaction; endScript then commits or rolls back and
 * gives the permit back. open must come first, because every call uses the static database field,
 * and each open notifies the ChangeListener objects added with addListener.
 */
package app.cache2;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.callback.ChangeListener;
import sql.SqlEscaper;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Static wrapper over one SQLiteDatabase. A fair semaphore with one permit serialises callers. The
 * lock is not reentrant: between beginScript and endScript only insertOrFail and deleteInScript
 * may be used on that thread, because the other calls would wait forever for the permit.
 */
public class Database
{
    public interface VersionListener
    {
        void onVersionChange(int oldVersion, int newVersion);
    }


    private static final Semaphore lock = new Semaphore(1, true);
    /**
     * Filled by addListener, including sources passed to Config.setSource, and told about every
     * open.
     */
    private static final List<ChangeListener> listeners = new LinkedList<>();

    private static DatabaseHelper helper;
    private static SQLiteDatabase database;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Cleared by any failed insertOrFail and reset by beginScript. endScript commits only while it
     * is still true.
     */
    private static boolean scriptOk = true;


    public static void addListener(ChangeListener listener)
    {
        listeners.add(listener);
    }


    public static void close()
    {
        // No permit left means a script or call still holds the lock, so it is handed back before
        // closing. An open transaction on this thread is ended without being marked successful,
        // which rolls it back.
        if (lock.availablePermits() == 0)
            releaseLock();

        if (database.isDbLockedByCurrentThread())
            database.endTransaction();
        if (database.isDbLockedByOtherThreads())
            System.err.println("!!!! La base de données est verrouillé !!!!");

        database.close();
    }


    public static boolean delete(String tableName, String clause)
    {
        int result = 0;
        acquireLock();
        try
        {
            result = database.delete(tableName, clause, null);
        } catch (android.database.SQLException ex)
        {
            logSqlError(ex, "");
        } finally
        {
            releaseLock();
        }
        // True only when at least one row was removed. An SQL error and a clause that matches
        // nothing both give false.
        return (result > 0);
    }


    public static boolean dropTable(String tableName)
    {
        return execute("Drop table " + tableName);
    }


    public static ResultSet query(String request)
    {
        return queryWithCheck(request, true);
    }

    /**
     * must_check only decides whether the request is logged. Returns null when the database is
     * closed or the query fails, so callers must check for null.
     */
    public static ResultSet queryWithCheck(String request, boolean must_check)
    {
        ResultSet record_set = null;
        acquireLock();
        try
        {
            if (database != null && database.isOpen())
            {
                if (must_check)
                    logInfo(request);
                // No bind arguments are passed, so any values must already be escaped into the
                // text, for example with toSqlString.
                Cursor cursor = database.rawQuery(request, null);
                record_set = new CursorResultSet(cursor);
            }
        } catch (android.database.SQLException ex)
        {
            logSqlError(ex, request);
        } finally
        {
            releaseLock();
        }
        return record_set;
    }


    public static boolean execute(String statement)
    {
        return executeWithCheck(statement, true);
    }

    /**
     * Returns true only when execSQL ran without error. A closed database gives false without
     * logging.
     */
    public static boolean executeWithCheck(String statement, boolean must_check)
    {
        boolean result = false;
        acquireLock();
        try
        {
            if (database != null && database.isOpen())
            {
                if (must_check)
                    logInfo(statement);
                database.execSQL(statement);
                result = true;
            }
        } catch (android.database.SQLException ex)
        {
            logSqlError(ex, statement);
        } finally
        {
            releaseLock();
        }
        return result;
    }


    public static boolean endScript(String name, boolean succeeded)
    {
        // Example: beginScript, then two insertOrFail calls where the second fails, then
        // endScript("x", true). scriptOk is false, so the transaction ends without success, both
        // inserts roll back and false is returned.
        if (scriptOk && succeeded)
            database.setTransactionSuccessful();

        database.endTransaction();
        // Gives back the permit taken by beginScript, so endScript must only follow a matching
        // beginScript.
        releaseLock();
        logInfo(scriptOk && succeeded ? "Execution du script " + name : "Annulation du script");
        return scriptOk && succeeded;
    }


    protected static void logSqlError(android.database.SQLException ex, String statement)
    {
        GlobalLogger.print("Erreur SQL: " + ex.getMessage() + "  Requete: " + statement);
    }


    protected static void logInfo(String statement)
    {
        GlobalLogger.print(statement);
    }


    public synchronized static String toSqlInt(int value)
    {
        // The digits of the int pass through SqlEscaper.formatNumber before being placed in SQL
        // text.
        String vstring = "" + value;
        if (vstring.equals(""))
            vstring = "null";
        else
            vstring = SqlEscaper.formatNumber(vstring);
        return vstring;
    }


    public synchronized static String toSqlString(String text, int length)
    {
        // Truncation happens before quoting, so length counts only the text's own characters. For
        // example, "abcdef" with length 3 becomes "abc" and is then quoted.
        if (text.length() > length)
            text = text.substring(0, length);

        text = SqlEscaper.quoteString(text);
        return text;
    }


    private static void acquireLock()
    {
        try
        {
            // Blocks until the permit is free. Because the semaphore is fair, waiting threads get
            // the permit in arrival order.
            lock.acquire();
        } catch (InterruptedException ex)
        {
            // On interrupt, the flag is set again and the wait continues uninterruptibly, so the
            // caller always returns holding the permit. Otherwise the releaseLock in each caller's
            // finally block would add an extra permit.
            GlobalLogger.print("Erreur Database: " + ex.getMessage() + " -> Interruption de la thread en attente d'acces à la bdd");
            Thread.currentThread().interrupt();
            lock.acquireUninterruptibly();
        }
    }


    public static void open(Context context, String db_name, int version, VersionListener version_listener)
    {
        helper = new DatabaseHelper(context, db_name, version);
        // getWritableDatabase runs onUpgrade when the stored version is lower than version, and
        // that is what fills the helper's version fields.
        database = helper.getWritableDatabase();
        // A script left open still holds the lock: roll it back
        if (lock.availablePermits() == 0)
        {
            database.endTransaction();
            releaseLock();
        }
        // newVersion stays -1 unless onUpgrade ran, so the listener fires only on an upgrade, not
        // on a fresh create or an unchanged version.
        if (version_listener != null && helper.newVersion > -1)
        {
            version_listener.onVersionChange(helper.oldVersion, helper.newVersion);
        }
        notifyListeners();
    }


    public static void beginScript()
    {
        // The permit stays held until endScript, so no other thread can run database calls during
        // the script.
        acquireLock();
        logInfo("Initialisation du script");
        database.beginTransaction();
        scriptOk = true;
    }


    public static boolean insertRow(String table, RowValues values)
    {
        boolean result = true;
        acquireLock();
        try
        {
            // Each row gets its own transaction, committed only when insert returns a positive row
            // id; SQLiteDatabase.insert returns -1 on failure.
            database.beginTransaction();
            try
            {
                result = database.insert(table, null, values.getValues()) > 0;
                if (result)
                    database.setTransactionSuccessful();
            } finally
            {
                database.endTransaction();
            }
        } catch (android.database.SQLException ex)
        {
            logSqlError(ex, "");
            result = false;
        } finally
        {
            releaseLock();
        }
        return result;
    }


    public static void insertOrFail(String table, RowValues values)
    {
        // No lock is taken here; it relies on beginScript holding the permit. A failed insert
        // marks the whole script for rollback instead of stopping it.
        boolean result = database.insert(table, null, values.getValues()) > 0;
        scriptOk &= result;
        if (!result)
            logSqlError(new android.database.SQLException("Erreur à l'insertion"), "Echec de l'insertion dans la table " + table);
    }


    /**
     * Takes no lock, like insertOrFail; it runs inside a beginScript/endScript pair, so the rows
     * come back if endScript rolls the script back.
     */
    public static void deleteInScript(String tableName, String clause)
    {
        database.delete(tableName, clause, null);
    }


    public static boolean tableExists(String table_name)
    {
        acquireLock();
        try
        {
            if (database == null || !database.isOpen())
            {
                return false;
            }
            if (table_name == null)
            {
                return false;
            }
            if (database == null || !database.isOpen())
            {
                return false;
            }

            // The name is bound as a parameter, and the number of matching table entries in
            // sqlite_master decides the result.
            Cursor cursor = database.rawQuery(
                    "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
                    new String[]{"table", table_name}
            );

            if (!cursor.moveToFirst())
            {
                return false;
            }

            int count = cursor.getInt(0);
            cursor.close();
            return count > 0;
        } finally
        {
            releaseLock();
        }
    }


    private static void releaseLock()
    {
        lock.release();
    }


    private static void notifyListeners()
    {
        for (ChangeListener listener : listeners)
            listener.onDatabaseOpened();
    }


    public static class DatabaseHelper extends SQLiteOpenHelper
    {
        private final Context context;
        /**
         * Both stay -1 until onUpgrade records the versions; open uses them to decide whether to
         * call its VersionListener.
         */
        private int oldVersion = -1;
        private int newVersion = -1;


        public DatabaseHelper(Context context, String name, int version)
        {
            super(context, name, null, version);
            this.context = context;
        }


        @Override
        public void onCreate(SQLiteDatabase db)
        {
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int old_version, int current_version)
        {
            this.oldVersion = old_version;
            this.newVersion = current_version;
        }
    }
}
