/*
 * Adapts the PK conversion base class to GpsTableAccess and supplies its four table loaders, each
 * backed by a local database table. On start it listens to the update module. When that module
 * reports a new version of one of the four tables, the matching reload or update request on the
 * base class is triggered. Table loading start and finish events mark the matching task through
 * setTaskCancelled. The GpsTableAccess methods delegate directly to base-class queries.
 */
package app.calc;

import app.module.Module;
import app.mission.PkConverter;
import autoroute.AutorouteSource;
import autoroute.CoefficientTable;
import autoroute.DatabaseAutorouteSource;
import autoroute.PathResult;
import autoroute.PrSizeCache;
import autoroute.ReferentielCache;
import autoroute.RouteConversion;
import autoroute.RouteSource;
import autoroute.VectorTableCache;
import autoroute.ZoneTable;
import java.util.List;
import java.util.Map;

/**
 * Gestion des tables de conversions PK-GPS
 */
public class TableSyncService extends PkConverter implements GpsTableAccess {

	/** Module de gestion des mises à jour */
	protected Module gestionMaj;

	@Override
	protected ZoneTable createReferenceLoader() {
		ReferentielCache refCache = new ReferentielCache();
		// init only creates the referential table if it is missing; the zones themselves are read
		// later, when clear is called.
		refCache.init();
		return refCache;
	}

	@Override
	protected boolean hasSensCalculation() {
		return true;
	}

	@Override
	public void onEvent(Object sender, String eventName, Map<String, Object> eventData) {
		// The base class sees every event first; the dispatch below reacts only to the update
		// module.
		super.onEvent(sender, eventName, eventData);

		if (sender == gestionMaj) {
			if (eventName.equals("GMAJ_VERSION_RECEIVED")) {
				String idRequete = (String) eventData.get("PARAM_ID_CONFIG");
				// Table identifiers are compared ignoring case here, while the loading events
				// below match exact case; unknown identifiers are ignored.
				if ("table_pr".equalsIgnoreCase(idRequete)) {
					reloadTables();
				} else if ("table_auto".equalsIgnoreCase(idRequete)) {
					requestAutorouteUpdate();
				} else if ("table_pr_size".equalsIgnoreCase(idRequete)) {
					requestSizeUpdate();
				} else if ("table_referentiel_pr".equalsIgnoreCase(idRequete)) {
					requestReferenceUpdate();
				}
			}
			else if (eventName.equals("GTK_TABLE_LOADING_START") || eventName.equals("GTK_TABLE_LOADING_FINISH")) {
				// bStart is true for a loading start and false for a finish, and it is passed as
				// the cancelled flag of that table's task.
				boolean bStart = eventName.equals("GTK_TABLE_LOADING_START");
				String sTableType = (String) eventData.get("PARAM_EVT_GTK_TABLE_TYPE");
				TaskType taskType = null;

				if (sTableType.equals("table_pr")) {
					taskType = TaskType.pr;
				} else if (sTableType.equals("table_auto")) {
					taskType = TaskType.auto;
				} else if (sTableType.equals("table_pr_size")) {
					taskType = TaskType.size;
				} else if (sTableType.equals("table_referentiel_pr")) {
					taskType = TaskType.ref;
				}

				// An unrecognised table type leaves taskType null and is ignored; a missing type
				// parameter throws NullPointerException at equals.
				if (taskType != null) {
					setTaskCancelled(taskType, bStart);
				}
			}
		}
	}

	// Implémentation de GpsTableAccess

	@Override
	public int countBetween(Double lat, Double lon) {
		// Returns 1 inside the PK table, 0 for an allowed position outside it and -10 otherwise;
		// the table check wins when both hold.
		if (isInPkTable(lat, lon)) {
			return 1;
		}

		if (isAllowedPosition(lat, lon)) {
			return 0;
		}

		return -10;
	}

	@Override
	public RouteConversion findPoint(Double latitude, Double longitude, Integer vitesse, Integer cap, boolean negRef) {
		return convertPositionWithSpeed(latitude, longitude, vitesse, cap, negRef);
	}

	@Override
	public List<Integer> getIndices() {
		return getSlabKeys();
	}

	@Override
	public int getCount() {
		return getPkTableRevision();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected boolean onStart() {
		// The update module is fetched and subscribed before the base start runs, and the base
		// start's result becomes this module's result.
		gestionMaj = getModule("gestionmaj");
		gestionMaj.addListener(this);

		return super.onStart();
	}

	@Override
	public int getSize() {
		return getPkTableVersion();
	}

	@Override
	public int getTotal() {
		return getCalculSensVersion();
	}

	@Override
	public List<Integer> getCodes() {
		return getPkKeys();
	}

	@Override
	protected int getStatusCode() {
		return 0;
	}

	@Override
	protected int getLogId() {
		return 2;
	}

	@Override
	public PathResult getRecord(int referentielId, int[] values) {
		return convertPk(referentielId, values);
	}

	@Override
	protected AutorouteSource createAutorouteLoader() {
		DatabaseAutorouteSource source = new DatabaseAutorouteSource();
		// The backing table is created, if missing, before the source is returned.
		source.createTable();
		return source;
	}

	@Override
	protected RouteSource createPkLoader() {
		// logCode must be set by now, because init uses it to log load errors.
		VectorTableCache pkTable = new VectorTableCache();
		// init stores the id, creates the table and calls reset, which clears the vectors and
		// reloads the slab ids and vector count, so this loader reads the database as soon as it
		// is created.
		pkTable.init(logCode);
		return pkTable;
	}

	@Override
	protected CoefficientTable createVectorSizeLoader() {
		PrSizeCache cache = new PrSizeCache();
		// init only creates the size table if it is missing; the sizes are loaded later, through
		// clear.
		cache.init();
		return cache;
	}

}
