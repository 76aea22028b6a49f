/*
 * Persists a message pile in a database table so it can be rebuilt: construction creates the table
 * if it is missing and reloads the stored rows into the pile. The overridden insert, remove and
 * clear hooks mirror pile changes as row inserts and deletes. Each payload is stored as hex text
 * capped at 500 digits, together with the sortie id, a secured word and the effective priority.
 * size tracks stored rows and stops saving at 1200.
 */
package app.messaging;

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

public class SqlMessageQueue extends TimedFrameSender {
	
	private final int logId;
	private final int maxQueueSize = 1200;
	private int size = 0;
	/**
	 * A queue name is appended to this, giving each named queue its own table.
	 */
	private String tableName = "evvolia$pile_mesaem";
	private String queueName = "";

	public SqlMessageQueue(int cid) {
		logId = cid;
		createTableIfMissing();
		loadQueue();
	}

	public SqlMessageQueue(String queue_name, int cid) {
		logId = cid;
		queueName = queue_name;
		tableName += queue_name;
		createTableIfMissing();
		loadQueue();
	}

	private String buildCreateTableSql() {
		return "create table " + tableName + "("
				+ "idsortie INTEGER,"
				+ "data VARCHAR(500),"
				+ "secured VARCHAR(3),"
				+ "priorite INTEGER"
				+ ")";
	}

	private void createTableIfMissing() {
		if (!Database.tableExists(tableName)) {
			String insSql = buildCreateTableSql();
			Database.execute(insSql);
		}
	}

	private void loadQueue() {
		try {
			size = 0;
			// size counts only the rows that were actually reloaded.
			ResultSet data = Database.query("select * from " + tableName);
			if (data != null) {
				while (data.next()) {
					Map<String, Object> params = new HashMap<String, Object>();
					String content = data.getString("data");
					char[] chars = CommonUtils.hexToChars(content);
					// A row whose decoded length is not half its hex length is logged and skipped.
					if (content.length()/2 != chars.length) {
						GlobalLogger.logWithCode(LogLevel.debug,
								"Chargement de la pile mesaem: donnée incoherente " + content + " dataLength=" + content.length(), logId);
						continue;
					}
					int sortieId = data.getInt("idsortie");
					params.put("PM_PARAM_DATA", chars);
					TransmitMessage m = new TransmitMessage(params,
							data.getInt("priorite"), new int[] { sortieId });
					m.setPriorityOffset(1);
					m.getParams().put("PARAM_SECURED_MSG",
							CommonUtils.toBoolean(data.getString("secured"), true));
					// Unsecured messages get the queue's lifetime so they can expire; secured ones
					// are loaded without it.
					if (!((Boolean)m.getParams().get("PARAM_SECURED_MSG"))) {
						m.setLifetime(timeoutSeconds);
					}
					addToPile(m, sortieId);
					size++;
				}
				GlobalLogger.logWithCode(LogLevel.debug, "Pile mesaem " + queueName + " chargée ("
						+ size + " données)", logId);
                // Sorted once after every row is added rather than once per row.
                resortAll();
				data.close();
			}

		} catch (SQLException e) {
			GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), e,
					"Pb à la lecture de la pile mesaem", logId);
		}
	}

	@Override
	protected void onPileCleared(int sortieId) {
		// Deletes every stored row for that sortie, then recounts the stored rows.
		Database.delete(tableName,"idsortie="+sortieId);
		try {
			// Recounts from the table rather than subtracting, because the delete can remove any
			// number of rows.
			ResultSet count = Database.query("select count(*) from " + tableName);
			if (count != null) {
				if (count.next()) {
					size = count.getInt(1);
				}
				count.close();
			}
		} catch (SQLException e) {
			GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), e,
					"Pb au comptage de la pile mesaem", logId);
		}
	}

	@Override
	protected void onRemoved(TransmitMessage message, int sortieId) {
	 	String hexString = CommonUtils.stringToHex(new String(((char[])message.getParams().get("PM_PARAM_DATA"))));
		// This is the same 500-digit cut that onInserted applies, so long payloads still equal
		// their stored text.
		if (hexString.length() > 500) {
			hexString = hexString.substring(0, 500);
		}
		// A row is matched by sortie and by its hex payload as stored (cut to 500 digits).
		if (Database.delete(tableName, "idsortie=" + sortieId
                + " and data='" + hexString + "'")) {
			// Only a delete that reports success lowers the count.
			size--;
		}
	}

	@Override
	protected void onInserted(TransmitMessage message, int sortieId) {
		// At 1200 stored rows, new messages are not saved; only a warning is logged.
		if (size < maxQueueSize) {
			RowValues values = new RowValues();
			values.putInteger("idsortie", sortieId);
			values.putTruncated("data", CommonUtils.stringToHex(new String(((char[]) message.getParams().get("PM_PARAM_DATA")))), 500);
			// The secured column holds at most 3 chars, so the word is cut to fit.
			values.putTruncated("secured", CommonUtils.booleanToFrenchWord((Boolean) message.getParams().get("PARAM_SECURED_MSG")), 3);
			values.putInteger("priorite", message.getEffectivePriority());
			if (Database.insertRow(tableName, values)) {
                size++;
			}
		} else {
			GlobalLogger.logWithCode(LogLevel.warn, "Pile de sauvegarde pleine. Donnée non sauvegardée", logId);
		}
	}

}
