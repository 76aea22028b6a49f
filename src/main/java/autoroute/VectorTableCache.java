package autoroute;

import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.log.LogListener;
import app.text.CommonUtils;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Cache mémoire des vecteurs de la table PK, lus en base.
 */
public class VectorTableCache implements RouteSource {

	private int moduleId;

	/** Liste des identifiants de dalle présentes dans la table */
	private Set<Integer> dalleIds;
	/** Nombre de vecteurs (segments) dans la table */
	private int vectorCount;

	/** Correspondance identifiant de dalle -> liste des vecteurs de la dalle */
	private final Map<Integer, ArrayList<short[]>> vectorsByDalle = new TreeMap<Integer, ArrayList<short[]>>();

	/** Indique si le dernier chargement s'est bien passé. */
	private boolean loaded = false;

	/** Identifiant du référentiel dont le cache est chargé */
	private int currentReferentiel = -1;

	/**
	 * Collects the distinct dalle ids of the whole table, for every referentiel. A null result or
	 * an SQL error gives an empty or partial set, and the error is logged under moduleId.
	 */
	private Set<Integer> loadDalleIds() {
		Set<Integer> dalleIds = new TreeSet<Integer>();

		try {
			ResultSet res = Database.query("select distinct id_dalle from evvolia$locale_table_pr");
			if (res != null) {
				while (res.next()) {
					int idDalle = res.getInt("id_dalle");
					dalleIds.add(idDalle);
				}
				res.close();
			}
		} catch (SQLException e) {
			GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e, "Erreur au chargement des dalles", moduleId);
		}

		return dalleIds;
	}

	/**
	 * Counts the non-null vecteur rows of the whole table, for every referentiel. The count stays
	 * 0 on a null result or an SQL error.
	 */
	private int countVectors() {
		int vectorCount = 0;
		try {
			ResultSet res = Database.query("select count(vecteur) as nbvecteur from evvolia$locale_table_pr");
			if (res != null) {
				if (res.next()) {
					vectorCount = res.getInt("nbvecteur");
				}
				res.close();
			}
		} catch (SQLException e) {
			GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e,
					"Erreur au calcul du nombre de vecteurs", moduleId);
		}
		return vectorCount;
	}

	/**
	 * Ajoute un segment (conversion en short[])
	 * 
	 * @param idDalle
	 *            Identifiant de la dalle
	 * @param segment
	 *            Description hexadécimal du segment
	 */
	private void addVector(Integer idDalle, String segment) {
		short[] container = CommonUtils.hexToShorts(segment);
		// The dalle must already have an entry from ensureEntries, because get returns null for an
		// absent key.
		vectorsByDalle.get(idDalle).add(container);
	}

	/**
	 * Garde les identifiants de dalle absents de l'autre ensemble
	 * 
	 * @param others
	 *            Autre ensemble
	 * @param idsDalles
	 *            Liste des identifiants de dalle
	 * @return Nouvelle liste des identifiants de dalle
	 */
	private List<Integer> filterNotIn(Set<Integer> others, List<Integer> idsDalles) {
		// Keeps the order and any duplicates of idsDalles.
		List<Integer> res = new LinkedList<Integer>();
		for (Integer idDalle : idsDalles) {
			if (!others.contains(idDalle)) {
				res.add(idDalle);
			}
		}
		return res;
	}

	/**
	 * Liste les identifiants de l'ensemble absents de la liste
	 * 
	 * @param others
	 *            Autre ensemble
	 * @param idsDalles
	 *            Liste des identifiants de dalle
	 * @return Nouvelle liste des identifiants de dalle
	 */
	private List<Integer> keysNotIn(Set<Integer> others, List<Integer> idsDalles) {
		// Walks the set, so the result follows its order; contains on the list is a linear scan.
		List<Integer> res = new LinkedList<Integer>();
		for (Integer k : others) {
			if (!idsDalles.contains(k)) {
				res.add(k);
			}
		}
		return res;
	}

	/**
	 * S'assure qu'un enregistrement est créé pour toutes les dalles
	 * 
	 * @param idsDalles
	 *            Liste des identifiants de dalle
	 */
	private void ensureEntries(List<Integer> idsDalles) {
		for (Integer idDalle : idsDalles) {
			if (!vectorsByDalle.containsKey(idDalle)) {
				vectorsByDalle.put(idDalle, new ArrayList<short[]>());
			}
		}
	}

	/** Crée la table des vecteurs si elle n'existe pas */
	private void createTable() {
		if (!Database.tableExists("evvolia$locale_table_pr")) {
			// The unique constraint stops the same vector being stored twice for one dalle and
			// referentiel.
			Database.execute("create table evvolia$locale_table_pr(id_dalle INT,id_referentiel INT,vecteur VARCHAR(60),UNIQUE(id_dalle,id_referentiel,vecteur))");
		}
	}

	@Override
	public ArrayList<short[]> getCoordinates() {
		// Builds a new list on every call, in ascending dalle order because the map is a TreeMap;
		// the short[] arrays are shared with the cache.
		ArrayList<short[]> res = new ArrayList<short[]>();

		for (ArrayList<short[]> vecteurs : vectorsByDalle.values()) {
			res.addAll(vecteurs);
		}

		return res;
	}

	@Override
	public int getSegmentCount() {
		return vectorCount;
	}

	@Override
	public Set<Integer> getTollIds() {
		// This is the live key set, so it changes on every addTolls or reset.
		return vectorsByDalle.keySet();
	}

	@Override
	public Set<Integer> getExitIds() {
		return dalleIds;
	}

	@Override
	public int getRouteId() {
		// Counts the vectors held in memory now, which can differ from getSegmentCount, the count
		// of the whole table.
		int vecteurCount = 0;
		for (ArrayList<short[]> vecteurs : vectorsByDalle.values()) {
			vecteurCount += vecteurs.size();
		}
		return vecteurCount;
	}

	@Override
	public void reset() {
		loaded = false;

		// currentReferentiel is kept, so the next addTolls with the same referentiel finds an
		// empty map and reloads every requested dalle.
		vectorsByDalle.clear();

		refresh();
	}

	@Override
	public void addTolls(int idReferentiel, List<Integer> idsDalles) {
		// Stays false if the query throws; it becomes true without a query when no dalle needs
		// reading.
		loaded = false;

		List<Integer> ids = null;

		// A change of referentiel drops every cached dalle and reads the whole request again.
		if (currentReferentiel != idReferentiel) {
			currentReferentiel = idReferentiel;
			vectorsByDalle.clear();
			ids = idsDalles;
		} else {
			// Filtre les identifiants de dalle
			ids = filterNotIn(vectorsByDalle.keySet(), idsDalles);

			// Efface les dalles non-recherchées
			for (Integer idDalle : keysNotIn(vectorsByDalle.keySet(), idsDalles)) {
				vectorsByDalle.remove(idDalle);
			}
		}

		try {
			if ((ids != null) && (ids.size() > 0)) {
				// Construit le filtre des dalles à lire
				String filtreDalles = " and (";
				for (Integer idDalle : ids) {
					filtreDalles += "id_dalle=" + Database.toSqlInt(idDalle) + " or ";
				}
				// Strips the trailing " or " (4 characters) before closing the parenthesis, giving
				// " and (id_dalle=… or id_dalle=…)".
				filtreDalles = filtreDalles.substring(0, filtreDalles.length() - 4) + ")";

				ResultSet res = Database.query("select id_dalle,vecteur from evvolia$locale_table_pr where id_referentiel="
						+ Database.toSqlInt(idReferentiel) + filtreDalles);
				if (res != null) {
					// Uses the full request, so requested dalles with no rows still get an empty
					// entry; entries that already exist are left alone. This must run before
					// addVector.
					ensureEntries(idsDalles);
					while (res.next()) {
						int idDalle = res.getInt("id_dalle");
						String vecteur = res.getString("vecteur");
						// Null or empty vectors are skipped.
						if ((vecteur != null) && !"".equals(vecteur)) {
							addVector(idDalle, vecteur);
						}
					}
					res.close();
				}
			}

			loaded = true;
		} catch (SQLException e) {
			GlobalLogger.logError(LogListener.LogLevel.erreur, getClass().getName(), e, "Pb \u00e0 la lecture de la table des pk en bdd");
		}
	}

	@Override
	public boolean isValid() {
		return loaded;
	}

	public void refresh() {
		// Reads from the whole table and does not depend on what the cache holds.
		dalleIds = loadDalleIds();
		vectorCount = countVectors();
	}

	public void init(int moduleId) {
		this.moduleId = moduleId;
		// The table must exist before reset runs its queries.
		createTable();
		reset();
	}

}
