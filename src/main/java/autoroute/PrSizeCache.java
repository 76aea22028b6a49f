package autoroute;

import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.log.LogListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** Cache qui retient la taille des vecteurs pour chaque num auto et chaque pr */
public class PrSizeCache implements CoefficientTable {

	/** Indique si la dernière opération s'est bien passée */
	private boolean loaded = false;

	/** Correspondance num auto -> < pr, taille du vecteur > */
	Map<Integer, Map<Integer, Integer>> sizesByNumAuto = new HashMap<Integer, Map<Integer, Integer>>();

	private boolean loadSizes() {
		// Clearing first means a failed read leaves an empty map and not stale data.
		sizesByNumAuto.clear();
		boolean operationOk = false;

		try {
			// The ORDER BY is required. A new inner map is opened each time num_auto changes, so
			// unsorted rows would replace the earlier map of the same num_auto.
			ResultSet res = Database.query("select num_auto,pr,size from evvolia$locale_table_pr_size order by num_auto,pr");
			if (res != null) {
				int lastNumAuto = -1;
				Map<Integer, Integer> lastPrSizes = null;
				while (res.next()) {
					int numAuto = res.getInt("num_auto");
					if (numAuto != lastNumAuto) {
						lastPrSizes = new TreeMap<Integer, Integer>();
						sizesByNumAuto.put(numAuto, lastPrSizes);
						lastNumAuto = numAuto;
					}

					if (lastPrSizes != null) {
						lastPrSizes.put(res.getInt("pr"), res.getInt("size"));
					}
				}
				// Only true once the result set has been read to the end.
				operationOk = true;
				res.close();
			}
		} catch (SQLException e) {
			GlobalLogger.logError(LogListener.LogLevel.erreur, getClass().getName(), e, "Pb \u00e0 la lecture de la table des taille de vecteurs en bdd");
		}

		return operationOk;
	}

	private void createTable() {
		// Création de la table des tailles de vecteurs si elle n'existe pas
		if (!Database.tableExists("evvolia$locale_table_pr_size")) {
			Database.execute("create table evvolia$locale_table_pr_size(num_auto INT,pr INT,size INT, PRIMARY KEY (num_auto,pr))");
		}
	}

	@Override
	public void clear() {
		// Clearing reloads the table instead of just emptying the cache.
		loaded = loadSizes();
	}

	@Override
	public Map<Integer, Map<Integer, Integer>> getCoefficients() {
		// Live map, refilled in place by clear.
		return sizesByNumAuto;
	}

	public void init() {
		createTable();
	}

}
