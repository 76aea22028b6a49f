/*
 * Keeps the in-memory message pile mirrored in a database table so queued messages can be rebuilt
 * after a restart. Construction creates the table when it is absent and rebuilds a message from
 * every row. After that, the insert, remove and clear hooks add, delete and purge rows as the pile
 * changes. savedCount tracks how many rows are stored and caps new rows at MAX_SAVED; beyond that,
 * messages stay in memory only.
 */
package app.outbox;

import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.cache2.RowValues;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;

import messaging.TransmitMessage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Pile persistante en base de donnees
 *
 */
public class PersistentOutbox extends TimedSender
{
    /**
     * Cap on stored rows across all output ids, checked only by onInserted.
     */
    private final int MAX_SAVED = 1200;
    private int savedCount = 0;
    private String tableName = "evvolia$pile_mesaem_kap4";
	private String queueName = "";


    private final int logId;
   

    public PersistentOutbox(int logId) 
    {
        super();

        this.logId = logId;
        
        // The table must exist before loadFromDatabase selects from it; logId is set before this
        // because loading logs with it.
        createTableIfMissing();
        loadFromDatabase();
    }
    
    /**
     * Creation d'une PersistentOutbox (pile persistante).
     * Rq: queueId sert de suffixe pour le nom de la table.
     * @param queueId
     * @param logId
     */
    public PersistentOutbox(String queueId, int logId) 
    {
        super();
        this.logId = logId;
        
		queueName = queueId;
		// Each queue id gets its own table, named by appending the id to the base name.
		tableName = tableName + queueId;
        
        createTableIfMissing();
        loadFromDatabase();
    }

    private String createTableSql()
    {
        return "create table " + tableName + "(idsortie INTEGER,data VARCHAR(500),secured VARCHAR(3),priorite INTEGER)";
    }

    private void createTableIfMissing() 
    {
        boolean exists = Database.tableExists(tableName);
        if (!exists) {
            Database.execute(createTableSql());
        }
    }

    @SuppressWarnings("unused")
	private void loadFromDatabase() 
    { 
        try 
        {
            // Resets the count so it reflects only rows read here; if the query returns null,
            // nothing is loaded and the count stays 0.
            savedCount = 0;
            ResultSet rs = Database.query("select * from " + tableName);
            if (rs != null) 
            {
                while(rs.next()) 
                {
                    Map<String, Object> fields = new HashMap<String, Object>();
                    String s = rs.getString("data");
                    char[] chars = s.toCharArray();
                    int id = rs.getInt("idsortie");
                    fields.put("PM_PARAM_DATA", chars);
                    TransmitMessage message = new TransmitMessage(fields, rs.getInt("priorite"), new int[] {id});
                    message.setPriorityOffset(1);
                    // The stored word is parsed back into a Boolean, with true passed as the
                    // default value.
                    message.getParams().put("PARAM_SECURED_MSG", CommonUtils.toBoolean(rs.getString("secured"), true));
                    if (!(Boolean)message.getParams().get("PARAM_SECURED_MSG")) 
                    {
                        // Only non-secured messages get a lifetime; during construction
                        // timeoutSeconds still holds its initial 7200, since setTimeoutSeconds
                        // cannot have run yet.
                        message.setLifetime(timeoutSeconds);
                    }

                    addToPile(message, id);
                    savedCount += 1;
                }
                String initMsg = "Pile mesaem "+ queueName + " chargée ("+savedCount+" données)";
                GlobalLogger.logWithCode(LogLevel.debug, initMsg, logId);
                // Reorders the pile once after all rows are added rather than once per row.
                this.resortAll();
                rs.close();
            }
        }
        catch (SQLException ex) 
        {
            // A read error keeps whatever messages were already added before it.
            GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), ex, "Pb à la lecture de la pile mesaem", logId);
        }
    }

    /*
     * (non-Javadoc)
     * @see messaging.InMemoryMessageStore#onPileCleared(int)
     */
    @Override
    protected void onPileCleared(int filter) {
        // Removes every saved row for that output id, then recounts the saved rows.
        Database.delete(tableName, "idsortie="+filter);
        try {
            // Recounting reads the real total, since the number of rows the delete removed is not
            // returned.
            ResultSet rs = Database.query("select count(*) from " + tableName);
            if (rs != null) {
                if (rs.next()) {
                    savedCount = rs.getInt(1);
                }
                rs.close();
            }
        } catch (SQLException ex) {
            GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), ex, "Pb au comptage de la pile mesaem", logId);
        }
    }

    /*
     * (non-Javadoc)
     * @see messaging.InMemoryMessageStore#onRemoved(messaging.TransmitMessage, int)
     */
    @Override
    protected void onRemoved(TransmitMessage message, int id) {
        String s = new String((char[])message.getParams().get("PM_PARAM_DATA"));
        // Same width as the data column, as written by onInserted.
        if (s.length() > 500) {
            s = s.substring(0, 500);
        }
        // echappement des apostrophes pour la requete SQL
        if (Database.delete(tableName, "idsortie="+id+" and data='"+s.replace("'", "''")+"'")) {
            savedCount -= 1;
        }
    }

    /*
     * (non-Javadoc)
     * @see messaging.InMemoryMessageStore#onInserted(messaging.TransmitMessage, int)
     */
    @Override
    protected void onInserted(TransmitMessage message, int id) {
        // At the cap the message is still queued in memory, but no row is written and a warning is
        // logged.
        if (savedCount < MAX_SAVED) {
            RowValues rv = new RowValues();
            rv.putInteger("idsortie", id);
            String data = new String((char[])message.getParams().get("PM_PARAM_DATA"));
            rv.putTruncated("data", data, 500);
            // The secured flag is stored as a word cut to 3 characters, the column width.
            rv.putTruncated("secured", CommonUtils.booleanToFrenchWord((Boolean)message.getParams().get("PARAM_SECURED_MSG")), 3);
            // The effective priority is stored, and the loader reads it back as the base priority.
            rv.putInteger("priorite", message.getEffectivePriority());
            if (Database.insertRow(tableName, rv)) {
                savedCount += 1;
            }
        }
        else {
        	GlobalLogger.logWithCode(LogLevel.warn, "Pile de sauvegarde pleine. Donnée non sauvegardée", logId);
        }
    }
}
