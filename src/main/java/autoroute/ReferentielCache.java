package autoroute;

import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.log.LogListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache qui retient toutes les colonnes de la table des référentiels de PR
 * (idref, latitude, longitude, label)
 */
public class ReferentielCache implements ZoneTable {

	/** Indique si la dernière opération s'est bien passée */
	private boolean loaded = false;

	/** Correspondance idref -> référentiel de PR */
	Map<Integer, ZoneEntry> referentielsByIdref = new LinkedHashMap<Integer, ZoneEntry>();

	private boolean loadReferentiels() {
		// Cleared first so a failed read leaves no stale entries. The LinkedHashMap keeps the
		// idref order of the ORDER BY.
		referentielsByIdref.clear();
		boolean operationOk = false;

		try {
			ResultSet res = Database.query("select idref,latitude,longitude,label from evvolia$locale_referentiel_pr order by idref");
			if (res != null) {
				while (res.next()) {
					ZoneEntry ref = new ZoneEntry();
					ref.setId(res.getInt("idref"));
					// Latitude is stored as X and longitude as Y.
					ref.setXCoord(res.getDouble("latitude"));
					ref.setYCoord(res.getDouble("longitude"));
					ref.setLabel(res.getString("label"));
					referentielsByIdref.put(ref.getId(), ref);
				}
				operationOk = true;
				res.close();
			}
		} catch (SQLException e) {
			GlobalLogger.logError(LogListener.LogLevel.erreur, getClass().getName(), e,
					"Pb \u00e0 la lecture de la table des references de pr en bdd");
		}
		return operationOk;
	}

	private void createTable() {
		// Création de la table des référentiels de PR si elle n'existe pas
		if (!Database.tableExists("evvolia$locale_referentiel_pr")) {
			// The primary key gives at most one row per idref, so no map entry gets overwritten.
			Database.execute("create table evvolia$locale_referentiel_pr(idref INT,latitude DOUBLE,longitude DOUBLE,label VARCHAR(30),PRIMARY KEY(idref))");
		}
	}

	@Override
	public void clear() {
		// Clearing reloads the table instead of just emptying the cache.
		loaded = loadReferentiels();
	}

	@Override
	public Map<Integer, ZoneEntry> getZones() {
		return referentielsByIdref;
	}

	public void init() {
		createTable();
	}

}
