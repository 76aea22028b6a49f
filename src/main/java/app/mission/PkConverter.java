package app.mission;

import calcul.sens.Calcul_sens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import app.log.LogListener.LogLevel;
import app.module.Module;
import app.cache2.GlobalLogger;
import app.cache2.Command;
import app.text.NumberComparator;
import autoroute.ZoneEntry;
import autoroute.RouteTable;
import autoroute.RouteSource;
import autoroute.AutorouteSource;
import autoroute.CoefficientTable;
import autoroute.ZoneTable;
import autoroute.RouteConversion;
import autoroute.StationInfo;
import autoroute.PathResult;

/**
 * Convertisseur entre coordonnees GPS et Pk autoroutiers.
 */
public abstract class PkConverter extends Module {
	
	/**
	 * Type de tache
	 */
	public static enum TaskType {
		pr, auto, size, ref
	}
	private class AutorouteTask extends Task { @Override public TaskType type() { return TaskType.auto; } }
	private class SizeTask extends Task { @Override public TaskType type() { return TaskType.size; } }
	private class ReferenceTask extends Task { @Override public TaskType type() { return TaskType.ref; } }
	private class PkTask extends Task {
		private final int reference;
		private final int pk;
		public PkTask(int reference, int pk) {
			this.reference = reference;
			this.pk = pk;
		}
		@Override
		public TaskType type() {
			return TaskType.pr;
		}
	}
	private abstract class Task {
		abstract public TaskType type();
		@Override
		public boolean equals(Object other) {
			// Tasks are equal by type alone, so a queued PkTask matches any other PkTask whatever
			// its reference or slab.
			return type().equals(((Task)other).type());
		}
	}

	private Calcul_sens calculSens;
	
	protected final static String EVT_GTPK_TABLE_MAJ = "EVT_GTPK_TABLE_MAJ";
	protected final static String EVT_GTAUTOROUTE_TABLE_MAJ = "EVT_GTAUTOROUTE_TABLE_MAJ";
	
	/**pour les logs*/
	private int logId = 0;
	
	/**Table des reference*/
	private Map<Integer, ZoneEntry> references;
	
	/**
	 * Table de conversion
	 */
	public RouteTable conversionTable = null;
	/**
	 * Table des autoroutes
	 */
	protected AutorouteSource autorouteTable = null;

	/**
	 * Table des pk
	 */
	protected RouteSource pkTable;

	/**
	 * Table contenant la taille des vecteur
	 */
	protected CoefficientTable vectorSizeTable = null;

	/**
	 * Table des referentiels
	 */
	protected ZoneTable referenceTable = null;
	
	/**
	 * pour eviter une double conversion...
	 */
	protected boolean converting = false;

	/**
	 * true si les tables sont en cours de chargement
	 */
	protected volatile boolean loading = false;
	
	/**
	 * true si la table des pk est en cours de chargement
	 */
	protected volatile boolean loadingPkTable = false;

	/**
	 * Table des tailles de vecteur
	 */
	private final Map<Integer, Map<Integer, Integer>> vectorSizes = new TreeMap<Integer, Map<Integer,Integer>>();

	/**
	 * Clé du referentiel choisi par le service 
	 */
	private int referenceId = 0;
	
	/**
	 * Clé de la dalle de référence sélectionnée 
	 */
	private int currentSlab = -1;

	/**
	 * ID de la table de référence à charger  
	 */
	private int pendingReference = -1;

	/**
	 * Liste des taches de chargement restantes
	 */
	private final List<Task> tasks = new LinkedList<PkConverter.Task>();

	/**
	 * Set des taches à exclure
	 */
	private final Set<PkConverter.TaskType> cancelledTasks = new TreeSet<PkConverter.TaskType>();

	/**
	 * Liste des dalles autorisees (vide : toutes)
	 */
	protected final List<Integer> allowedPks = new ArrayList<Integer>();
	
	/**
	 * Flag de rechargement de la table des pk au changement de dalle 
	 */
	private boolean reloadOnSlabChange = true;
	
	/**
	 * Liste des dalles autorisees
	 */
	public List<Integer> getNames() {
		// A copy, so callers cannot change the allowed slabs.
		return new ArrayList<Integer>(allowedPks);
	}
	
	/**
	 * Creation de la table de conversion
	 */
	private void createConversionTable() {
		conversionTable = new RouteTable(pkTable, autorouteTable, hasSensCalculation());
	}

	/**
	 * Permet de connaitre la cle de la dalle a partir des lat, long.
	 * @param latitude
	 * @param longitude
	 * @return cle de la dalle
	 */
	public static int slabOf(double latitude, double longitude) {
		// Slab key: 1000000 north of the equator or 2000000 south, plus the 1.5-degree longitude
		// column times 1000 (longitude is shifted into 0..360 first, so columns run 0..239), plus
		// the whole degrees of absolute latitude. Example: lat 45.7, lon 4.8 gives 1000000 +
		// 3*1000 + 45 = 1003045; lon -1.0 becomes 359, column 239.
		return (int) ((latitude >= 0. ? 1000000 : 2000000) + Math.floor((longitude >= 0. ? longitude : longitude + 360) / 1.5) * 1000. + Math.floor(Math.abs(latitude)));
	}


	/**
	 * Avance d'un nombre donne de hectometres
	 * @param slabId cle de la dalle
	 * @param currentPk numero du pk
	 * @param hundredMetreCount nombre d'hectometres
	 * @return les valeurs atteintes
	 */
	private Integer[] advance(int slabId, Integer[] currentPk, int hundredMetreCount) {
		Integer[] result = new Integer[]{currentPk[0], currentPk[1]};
		int slabRange = indexOfPair(slabId, result[0]);
		// Crosses into the next pk with the leftover hundredths; landing exactly on the pk size
		// stays in the current pk. Example with size 1000: [5, 900] plus 250 gives [6, 0] plus
		// 150, so [6, 150].
		if (result[1] + hundredMetreCount > slabRange) {
			int remainingHundredMeterCount = hundredMetreCount - (slabRange - result[1]);
			++result[0];
			result[1] = 0;
			result = advance(slabId, result, remainingHundredMeterCount);
		} else {
			result[1] += hundredMetreCount;
		}
		return result;
	}

	/**
	 * Recule du nombre de centieme donne
	 * @param slabId cle de la dalle
	 * @param currentPk pk courant
	 * @param decrement decrement
	 * @param pkLowerBound borne (en valeur absolue) du centieme negatif atteignable au premier pk
	 * @return les donnees recherchees
	 */
	private Integer[] retreat(int slabId, Integer[] currentPk, int decrement, int pkLowerBound) {
		Integer[] result = new Integer[]{currentPk[0], currentPk[1]};
		// Size of the previous pk, used as the offset when stepping back into it.
		int sectionCount = indexOfPair(slabId, result[0] - 1);
		if (result[1] - decrement < 0) {
			int reducedDecrement = decrement - result[1];
			--result[0];
			// Before the first pk the position stays on pk 0 with a negative offset, limited to
			// -pkLowerBound. Example: [0, 100] back 250 with bound 100 gives [0, -100]; with bound
			// 0 it gives [0, 0].
			if (result[0] < 0) {
				result[0] = 0;
				result[1] = Math.max(result[1] - decrement, -pkLowerBound);
			} else {
				// Example with size 1000: [5, 100] back 250 gives [4, 1000], then back 150, so [4,
				// 850].
				result[1] = sectionCount;
				result = retreat(slabId, result, reducedDecrement, pkLowerBound);
			}
		} else {
			result[1] -= decrement;
		}
		return result;
	}
	
	/**
	 * Conversion de coordonnees GPS en lieu routier
	 * @param coordX latitude
	 * @param coordY longitude
	 * @param refId referentiel a utiliser
	 * @return lieu routier correspondant ou {@code null}
	 */
	private RouteConversion convertPosition(Double coordX, Double coordY, Integer refId) {
		//chgt de dalle 
		int slabId = PkConverter.slabOf(coordX, coordY);
		// The pk reload is only queued here; this call still converts with the table already
		// loaded.
		if (currentSlab == -1 || (currentSlab != slabId && reloadOnSlabChange)) {
			GlobalLogger.logWithCode(LogLevel.info, "Changement de dalle. Nouvelle dalle = "+slabId, logId);
			this.requestPkUpdate(referenceId, slabId);
			currentSlab = slabId;
		}
		
		RouteConversion result = null;
		if (!loading) {
			// While converting is true, onTick starts no task, so no table load begins in
			// the middle of a conversion.
			converting = true;
			try {
			    if (conversionTable != null && conversionTable.isReady()) {
			    	result = conversionTable.convert(coordX, coordY, refId);
			    }
			    if (result == null) {
			        result = convertFallback(coordX, coordY);
			    }
				if (result == null && loadingPkTable) {
					result = new RouteConversion(RouteConversion.ConversionState.CONVERSION_NOK_LOADING);
				}
            } catch (Exception e) {
            	GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), e, "erreur a la conversion GPS", logCode);
            } finally {
            	converting = false;
            }
        } else {
        	GlobalLogger.logWithCode(LogLevel.info, "Conversion Pr impossible, les tables sont en cours de chargement", logCode);
			result = new RouteConversion(RouteConversion.ConversionState.CONVERSION_NOK_LOADING);
        }
		if (result != null) {
			result.setLoading(loadingPkTable);
		}
		return result;
	}

	/**
	 * Ajout d'une tache
	 * @param task tache a ajouter
	 */
	private void enqueueTask(final Task task) {
		// At most one task per type stays queued: an older task of the same type is dropped and
		// the new one goes to the end, so the latest pk request wins.
		synchronized (tasks) {
			if (tasks.contains(task)) {
				tasks.remove(task);
			}
			tasks.add(task);
		}
	}
	
	/**
	 * Si autorise ajout du pk dans le result
	 * @param result liste a modifier
	 * @param pk element a ajouter si possible
	 */
	private void addIfAllowed(final List<Integer> result, final Integer pk) {
		if (isAllowedPk(pk)) {
			result.add(pk);
		}
	}
	
	/**
	 * Comptage du nombre de centième entre deux pk d'une dalle 
	 * @param slabId cle de la dalle
	 * @param startSimpleRange pk de debut (modifie)
	 * @param endSimpleRange pk de fin
	 * @param count compte deja accumule
	 * @return nombre de centiemes
	 */
	private int countStepsBetween(int slabId, Integer[] startSimpleRange, Integer[] endSimpleRange, int count) {
		// startSimpleRange[0] is incremented in place, so callers must pass a copy. Adds the full
		// size of every pk from start up to end-1, then the offset difference. Example with sizes
		// of 1000: [3, 800] to [5, 200] gives 1000 + 1000 + 200 - 800 = 1400.
		if (startSimpleRange[0] < endSimpleRange[0]) {
			count += indexOfPair(slabId, startSimpleRange[0]);
			++startSimpleRange[0];
			count = countStepsBetween(slabId, startSimpleRange, endSimpleRange, count);
		} else {
			count += endSimpleRange[1] - startSimpleRange[1];
		}
		return count;
	}

	/**
	 * Remplacement des valeurs des tables
	 */
	private void rebuildPkTable() {
		// The new table is built aside and swapped in at the end, so conversionTable never refers
		// to a half-built table. The swap also happens when the build failed.
		RouteTable newTable = new RouteTable(pkTable, autorouteTable, hasSensCalculation());
		try {
			newTable.buildTable();

			if (!newTable.isReady()) {
				GlobalLogger.logWithCode(LogLevel.erreur, "La table des pk n'a pas ete chargee.", logCode);
			} else {
				GlobalLogger.logWithCode(LogLevel.info, "Table des pk chargee (" + newTable.recordCount() + " lignes)", logCode);
			}
        } catch (Exception e) {
        	GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), e, "Erreur a l'init de la table des pk", logCode);
        }
		newTable.loadStations();
		// Keeps the referential origin already applied to the current table.
		newTable.setOrigin(conversionTable.getLatitude(), conversionTable.getLongitude());
		conversionTable = newTable;
	}

	/**
	 * Comparaison de deux Pk
	 * @param pk1 un premier pk
	 * @param pk2 un second pk
	 * @return negatif, 0 ou positif selon l'ordre des deux pk
	 */
	public static int comparePk(Integer[] pk1, Integer[] pk2) {
		return NumberComparator.compare(NumberComparator.compare(pk1[0], pk2[0])==0 ? pk1[1] : pk1[0], NumberComparator.compare(pk1[0], pk2[0])==0 ? pk2[1] : pk2[0]);
	}

	/**
	 * Application d'une origine de referentiel donné
	 * @param reference referentiel a appliquer 
	 */
	private void applyReference(int reference) {
		// Selecting the referential already in use does nothing. An unknown id falls back to
		// referential 0 with the default origin.
		if (referenceId != reference) {
			if (references.containsKey(reference)) {
				referenceId = reference;
				ZoneEntry req = references.get(new Integer(reference));
				conversionTable.setOrigin(req.getXCoord(), req.getYCoord());
				GlobalLogger.logWithCode(LogLevel.info,"Définition du référentiel Pr. Référentiel "+reference+" ("+references.get(reference).getLabel()+") utilisé", logCode);
			} else { 
				referenceId = 0;
				conversionTable.resetOrigin();
				GlobalLogger.logWithCode(LogLevel.info,"Définition du référentiel Pr. Référentiel par défaut utilisé", logCode);
			}
			// A new origin changes the pk table, so the current slab is queued for reload once one
			// is known.
			if (currentSlab > -1) {
				requestPkUpdate(referenceId, currentSlab);
			}
		}
	}

	/**
	 * Ecart d'angle entre deux caps
	 * @param cap1 cap1
	 * @param cap2 cap2
	 * @param sens le mode de calcul (1 ou 2)
	 * @return resultat
	 */
	public static Integer angleDiff(Integer cap1, Integer cap2, int sens) {
		Integer result = null;
		// Null when either heading is missing or sens is neither 1 nor 2. Mode 1 gives the folded
		// gap in 0..180; mode 2 adds 180 modulo 360. Example: 350 and 10 give 20, then 200 in mode
		// 2.
		if (cap1 != null && cap2 != null && (sens == 1 || sens == 2)) {
			result = Math.abs(cap1 - cap2);
			if (result > 180) {
				result = 360-result;
			}
			if (sens == 2) {
				result = (result+180)%360;
			}
		}
		return result;
	}

	/**
	 * @param c chaussee
	 * @param pk pk
	 * @param e etirement
	 * @return le code du pk associé
	 */
	private Integer encodePk(int c, int pk, int e) {
		// Longitude columns wrap: -1 becomes 239 and 240 becomes 0, matching the 240 columns of
		// slabOf.
		pk = pk < 0 ? pk + 240 : pk;
		pk = pk % 240;
		// A latitude index of -1 crosses the equator: the hemisphere digit flips (1 to 2, anything
		// else to 1) and the index becomes |e|-1. Example: c=1, e=-1 gives c=2, e=0.
		if (e < 0) {
			c = c == 1 ? 2 : 1;
			e = Math.abs(e) - 1;
		}
		return c*1000000+pk*1000+e;
	}
	

	protected abstract ZoneTable createReferenceLoader();

	/**
	 * Permet de recuperer la version de la table des PK utilisee
	 * @return version de la table des Pk
	 */
	public int getPkTableVersion() {
		// -1 when no pk loader was created.
		return pkTable!=null? pkTable.getSegmentCount() : -1;
	}

	/**
	 * Permet de recuperer la version de la libairie de calcul de sens
	 * @return version de calcul sens
	 */
	public int getCalculSensVersion() {
		return calculSens!=null ? calculSens.getVersionCalculSens(): -1;
	}

	protected abstract boolean hasSensCalculation();
	
	/**
	 * Donne l'info de position autorisee
	 * @param coordX latitude
	 * @param coordY longitude
	 * @return true si la dalle de la position est autorisee
	 */
	public boolean isAllowedPosition(Double coordX, Double coordY) {
		return coordX != null && coordY != null && isAllowedPk(PkConverter.slabOf(coordX, coordY));
	}
	/**
	 * Donne l'info de pr autorise
	 * @param pk cle de la dalle
	 * @return true si autorise
	 */
	protected boolean isAllowedPk(final Integer pk) {
		// An empty list allows every slab.
		return allowedPks.isEmpty() || allowedPks.contains(pk);
	}
	
	/**
	 * Bornes de la dalle.
	 *
	 * @param slabId cle de la dalle
	 * @return bornes de la dalle
	 */
	public synchronized Integer[] getLevels(int slabId) {
		return conversionTable.findBounds(slabId);
	}

	/**
	 * Traitement d'une commande recue sur le bus
	 * @param fromEtat
	 * @param evt
	 * @param struct
	 */
	@Override
	public void onEvent(final Object fromEtat, final String evt, final Map<String, Object> struct) {
		//Rien
	}
	
	/**
	 * Test de la presence du Pk dans la table
	 * @param coordX latitude
	 * @param coordY longitude
	 * @return resultat
	 */
	public boolean isInPkTable(Double coordX, Double coordY) {
		return coordX != null && coordY != null && pkTable != null && pkTable.getTollIds().contains(PkConverter.slabOf(coordX, coordY));
	}

	/**
	 * Conversion de coordonnees GPS en lieu routier
	 * @param coordX latitude
	 * @param coordY longitude
	 * @param speed vitesse
	 * @param direction cap
	 * @param calcSens prise en compte de l'argument sens
	 * @return les donnees de la station la plus proche
	 */
	public synchronized RouteConversion convertPositionWithSpeed(Double coordX, Double coordY, Integer speed, Integer direction, boolean calcSens) {
		RouteConversion result = convertPosition(coordX, coordY, null);
		if (result != null && result.getStatus() == RouteConversion.ConversionState.CONVERSION_OK) {			
			// Sizes of the current, previous and next pk of the matched code, defaulting to 1000
			// when unknown.
			result.setThresholdX(indexOfPair(result.getCode(), result.getPk()[0]));
			result.setThresholdY(indexOfPair(result.getCode(), result.getPk()[0] - 1));
			result.setThresholdZ(indexOfPair(result.getCode(), result.getPk()[0] + 1));
			if (hasSensCalculation()) {
				//calc de sens
				if (speed != null && direction != null && calculSens != null) {
					calculSens.calculSens(result, speed, direction, calcSens);
                }
			} else {
				// Without the sens library the direction comes from the sign of getEc(): positive
				// gives 1, otherwise 2.
				if (result.getEc()>0) {
					result.setCalcSens(1);
				} else {
					result.setCalcSens(2);
				}
			}
			result.setLabel(getLabel(result.getCode(), result.getSegment()));
		}
		StringBuilder b = new StringBuilder();
		b.append(coordX).append(" ").append(coordY).append(" vit ").append(speed).append(" cap ").append(direction).append(" ").append(result);
		if (result != null) {
            Integer dcap = result.convertValue(direction);
            if (dcap != null) {
            	b.append(" delta_cap ").append(dcap);
            }
        }
		GlobalLogger.logWithCode(LogLevel.debug, b.toString(), logId);
		return result;
	}

	@Override
	protected void onTick() {
		// A requested referential is applied only after the referentials are loaded and no load is
		// running; -1 means no request.
		if (pendingReference > -1 && !loading && references != null) {
			applyReference(pendingReference);
			pendingReference = -1;
		}
		Task t = null;
		synchronized (tasks) {
			// At most one task runs per cycle. Cancelled types stay queued and are skipped until
			// they are uncancelled.
			if (!tasks.isEmpty() && !converting) {
				for (Task candidate : tasks) {
					if (cancelledTasks.contains(candidate.type())) {
						continue;
					}
					t = candidate;
					break;
				}
				if (t != null) {
					tasks.remove(t);
				}
			}
		}
		if (t != null) {
			switch (t.type()) {
                case pr:
                	PkTask prt = (PkTask)t;
                    loadPkTable(prt.reference, prt.pk);
	                break;
                case size:
                	loadVectorSizes();
	                break;
                case ref:
                	loadReferences();
	                break;
                case auto:
                	loadAutorouteTable();
	                break;
                default:
	                break;
            }			
		}
	}

	protected void setTaskCancelled(TaskType pr, boolean cancelled) {
		if (pr != null) {
			// Locked on tasks because onTick reads cancelledTasks under the same lock.
			synchronized (tasks) {
				if (cancelled) {
					cancelledTasks.add(pr);
				} else {
					cancelledTasks.remove(pr);
				}
			}
		}
	}
	
	/**
	 * Post traitement au chargement de la PK table
	 * @param pks la liste des pk chargés
	 */
	protected void onPkListLoaded(List<Integer> pks) {
		//NOP
	}
	
	/**
	 * Conversion d'un lieu routier en coordonnees GPS
	 * @param referenceId cle du referentiel
	 * @param pk pk
	 * @return position correspondant ou {@code null}
	 */
	public PathResult convertPk(int referenceId, int[] pk) {
		return convertPkWithOffset(referenceId, pk, 0);
	}
	
	/**
	 * Conversion d'un lieu routier en coordonnees GPS
	 *
	 * @param referenceId cle du referentiel
	 * @param pk pk
	 * @param offset décalage à appliquer
	 * @return position correspondant ou {@code null}
	 */
	public synchronized PathResult convertPkWithOffset(int referenceId, int[] pk, int offset) {
		PathResult r = null;
		if (!loading) {
			converting = true;
            try {
				if (pk != null && pk.length > 1 && conversionTable != null && conversionTable.isReady()) {
					r = conversionTable.locate(referenceId, pk, offset);
				} 
			} catch (Exception e) {
				GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), e, "erreur a la conversion Pk", logCode);
			} finally {
				converting = false;
			}
		} else {
			GlobalLogger.logWithCode(LogLevel.info, "Conversion Lat/Long impossible, les tables sont en cours de chargement", logCode);
		}
		return r;
	}

	/**
	 * Comptage du nombre de centiemes entre deux pk
	 * @param slabId cle de la dalle
	 * @param startRange pk de debut
	 * @param endRange pk de fin 
	 * @return nombre de centiemes, negatif si le debut est apres la fin
	 */
	public int countMatching(int slabId, Integer[] startRange, Integer[] endRange) {
		Integer[] startSimpleRange = new Integer[]{startRange[0], startRange[1]};
		Integer[] endSimpleRange = new Integer[]{endRange[0], endRange[1]};
		// Start and end are swapped when start lies after end, and the count is negated, so the
		// result is signed.
		if (PkConverter.comparePk(startSimpleRange, endSimpleRange) > 0) {
			return -countStepsBetween(slabId, endSimpleRange, startSimpleRange, 0);
		}
		return countStepsBetween(slabId, startSimpleRange, endSimpleRange, 0);
	}
	
	/**
	 * Notification du prochain référentiel
	 * @param referenceId clé de la zone recherchée
	 */
	public void requestReference(int referenceId) {
		// Only recorded here; onTick applies it.
		pendingReference = referenceId;
	}

	@Override
	protected void onCommand(Command cmd) {
		//Rien
	}

	/**
	 * Rechargement des tables associees aux pk 
	 */
	protected void reloadTables() {
		if (pkTable != null) {
			pkTable.reset();
		}
		// Without a selected slab there is no pk table to rebuild, so listeners are notified at
		// once.
		if (currentSlab > -1) {
			requestPkUpdate(referenceId, currentSlab);
		} else {
			notifyEvent(EVT_GTPK_TABLE_MAJ);
		}
	}

	/**
	 * Cherche avancer ou reculer d'un nombre donne de centieme, 
	 * sur la route courante, le nombre de centieme est exprime par hectometre
	 * @param origin depart de la recherche 
	 * @param decrement decrement
	 * @return les donnees atteintes
	 */
	public Integer[] stepPkPosition(int slabId, int x, Integer[] origin, int decrement, int pkLowerBound) {
		// && binds tighter than ||: direction 1 moves forward on a non-negative step, direction 2
		// on a negative one; every other case, including an x that is neither 1 nor 2, moves
		// backward.
		if (x == 1 && decrement >= 0 || x == 2 && decrement < 0) {
			return advance(slabId, origin, Math.abs(decrement));
		} else {
			return retreat(slabId, origin, Math.abs(decrement), pkLowerBound);
		}
	}

	/**
	 * @param slabId cle de la dalle
	 * @param pk numero du pk
	 * @return nombre de segments dans le pk donnee ou defaut si non trouve
	 */
	public int indexOfPair(int slabId, int pk)  {
		// Pk size defaults to 1000 hundredths when the slab or pk has no entry.
		int result = 1000;
		// Locked because loadVectorSizes clears and refills this map.
		synchronized (vectorSizes) {
			if (vectorSizes.containsKey(slabId)) {
				Map<Integer, Integer> subMap = vectorSizes.get(slabId);
				if (subMap != null && subMap.containsKey(pk)) {
					Integer i = subMap.get(pk);
					if (i != null) {
						result = i;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Demande du rechargement des tables necessaires a la conversion
	 */
	public void requestAllUpdates() {
		requestAutorouteUpdate();
		requestSizeUpdate();
    	requestReferenceUpdate();
	}

	/**
	 * Demande du rechargement des tables d'autoroute nationale
	 */
	public void requestAutorouteUpdate() {
		enqueueTask(new AutorouteTask());
	}

	/**
	 * Demande du rechargement de la pkTable
	 * @param referenceId cle du referentiel
	 * @param slabPkId cle de la dalle dont on veut connaitre la table des pk
	 */
	public void requestPkUpdate(int referenceId, int slabPkId) {
		enqueueTask(new PkTask(referenceId, slabPkId));
	}

	/**
	 * Demande du rechargement des tables de vecteurs
	 */
	public void requestSizeUpdate() {
		enqueueTask(new SizeTask());
	}

	/**
	 * Demande du rechargement des referentiels
	 */
	public void requestReferenceUpdate() {
		enqueueTask(new ReferenceTask());
	}

	@Override
	protected void onStarted() {
		//RIEN
	}

	@Override
	protected void onStop() {
		//RIEN
	}

	/**
	 * Chargement de la table des autoroutes
	 */
	protected void loadAutorouteTable() {
		if (autorouteTable != null) {
			// Conversions are refused while the autoroute table and its stations reload.
			loading = true;
			autorouteTable.load();
			conversionTable.loadStations();
			if (!conversionTable.hasStations()) {
				GlobalLogger.logWithCode(LogLevel.erreur, "La table des autoroutes n'a pas ete chargee.", logCode);
			} else {
				GlobalLogger.logWithCode(LogLevel.info, "Table des autoroutes chargee", logCode);
			}
			loading = false;
			notifyEvent(EVT_GTAUTOROUTE_TABLE_MAJ);
		}
	}
	
	/**
	 * Initialisation du module
	 */
	@Override
	protected boolean onStart() {
		logCode = getStatusCode();
		logId = getLogId();
		
		pkTable = createPkLoader();
		autorouteTable = createAutorouteLoader();
		vectorSizeTable = createVectorSizeLoader();
		referenceTable = createReferenceLoader();
		if (hasSensCalculation()) {
	        try {
	        	calculSens = new Calcul_sens();
	        	//calc de sens
	        	GlobalLogger.logWithCode(LogLevel.info, "Initialisation du calcul de sens version "+calculSens.getVersionCalculSens(), logCode);
	        } catch (Exception e) {
	        	GlobalLogger.logErrorWithCode(LogLevel.warn, this.getClass().getName(), e, "Erreur a l'init du calcul de sens. Verifier si la librairie est bien configurée.", logCode);
	        	
	        	// With no sens library, convertPositionWithSpeed skips the sens computation.
	        	calculSens = null;
	        }
		}
		
		// Created last, since it needs the pk and autoroute loaders created above.
		createConversionTable();
		return true;
	}

	/**
	 * Chargement de la table des pk
	 */
	protected void loadPkTable(int referenceId, int slabId) {
		if (pkTable != null) {
			// While true, a conversion that finds no result reports CONVERSION_NOK_LOADING instead
			// of null.
			loadingPkTable = true;
			GlobalLogger.logWithCode(LogLevel.info, "Debut de Chargement de la table des pk", logCode);
			long start = System.currentTimeMillis();
			List<Integer> surroundings = getNeighbourPks(slabId);		
			// Subclasses see the neighbour list before the tolls are added to the pk table.
			onPkListLoaded(surroundings);
			pkTable.addTolls(referenceId, surroundings);
			GlobalLogger.logWithCode(LogLevel.info, "Chargement de la table des pk en " + (System.currentTimeMillis() - start) + "ms", logCode);
			rebuildPkTable();
			loadingPkTable = false;
			notifyEvent(EVT_GTPK_TABLE_MAJ);
		} else {
			GlobalLogger.logWithCode(LogLevel.info, "Erreur au chargement de la table des pk  tablePkLoader non definit", logCode);
		}
	}
	
	/**
	 * Chargement de la table
	 */
	protected void loadVectorSizes() {
		if (vectorSizeTable != null) {
			// The loading flag makes conversions return CONVERSION_NOK_LOADING during the reload.
			loading = true;
			long start = System.currentTimeMillis();
			vectorSizeTable.clear();
			synchronized (vectorSizes) {
				vectorSizes.clear();
				for (Map.Entry<Integer, Map<Integer, Integer>> s : vectorSizeTable.getCoefficients().entrySet()) {
					// Each inner map is copied into a sorted TreeMap held only by this class.
					TreeMap<Integer, Integer> m = new TreeMap<Integer, Integer>(s.getValue());
					vectorSizes.put(s.getKey(), m);
				}
			}
			//Chargement de la table des tailles de vecteur chargee en
			GlobalLogger.logWithCode(LogLevel.info, "Chargement de la table des tailles de vecteur chargee en " + (System.currentTimeMillis() - start) + "ms", logCode);
			loading = false;
		}
	}
	
	/**
	 * Selection des valeurs encadrantes 
	 * @param slabId cle de la dalle
	 * @param x sens de la direction (1 ou 2)
	 * @param origin tableau a deux entrees contenant le pk de depart
	 * @param decrement decrement souhaite en nombre d'hectomètre
	 * @return tableau a deux entree contenant le pk atteint
	 */
	public Integer[] selectValues(int slabId, int x, Integer[] origin, int decrement) {
		// Same rule as stepPkPosition, with a retreat bound of 0, so the result never goes below
		// [0, 0].
		if (x == 1 && decrement >= 0 || x == 2 && decrement < 0) {
			return advance(slabId, origin, Math.abs(decrement));
		} else {
			return retreat(slabId, origin, Math.abs(decrement), 0);
		}
	}

	protected void loadReferences() {
		if (referenceTable != null) {
			loading = true;
			long start = System.currentTimeMillis();
			referenceTable.clear();
			// A fresh LinkedHashMap keeps the loader's order, which getReferenceNames follows.
			references = new LinkedHashMap<Integer, ZoneEntry>();
			references.putAll(referenceTable.getZones());
			//Chargement de la table des references de conversion chargee en
			GlobalLogger.logWithCode(LogLevel.info, "Chargement de la table des references de conversion chargee en " + (System.currentTimeMillis() - start) + "ms", logCode);
			loading = false;
		}
	}

	protected RouteConversion convertFallback(Double coordX, Double coordY) {
    	return null;
    }

	protected abstract AutorouteSource createAutorouteLoader();

	public Map<Integer, StationInfo> getAutorouteMap() { 
		if (autorouteTable!=null && autorouteTable.isLoaded()) {
			return new HashMap<Integer, StationInfo>(autorouteTable.getEntries());
		}
    	return new HashMap<Integer, StationInfo>();
    } 


	protected abstract RouteSource createPkLoader();
	protected abstract CoefficientTable createVectorSizeLoader();

	/**
	 * Cles des dalles voisines (3x3 autour de la dalle donnee), filtrees par les dalles autorisees
	 */
	protected List<Integer> getNeighbourPks(int id) {
		List<Integer> result = new ArrayList<Integer>(9);
		// Splits the key as built by slabOf: hemisphere digit, three-digit longitude column,
		// three-digit latitude index. The nine neighbours are emitted row by row with the origin
		// fifth; all nine pass when allowedPks is empty.
		int c = id/1000000;
		int pk = id/1000%1000;
		int e = id%1000;
		int previousPk = pk - 1;
		int previousE = e - 1;
		addIfAllowed(result, encodePk(c, previousPk, previousE));
		addIfAllowed(result, encodePk(c, pk, previousE));
		int nextPk = pk + 1;
		addIfAllowed(result, encodePk(c, nextPk, previousE));
		addIfAllowed(result, encodePk(c, previousPk, e));
		addIfAllowed(result, encodePk(c, pk, e));  //origine
		addIfAllowed(result, encodePk(c, nextPk, e));
		int nextE = e + 1;
		addIfAllowed(result, encodePk(c, previousPk, nextE));
		addIfAllowed(result, encodePk(c, pk, nextE));
		addIfAllowed(result, encodePk(c, nextPk, nextE));
		return result;
	}

	protected int getStatusCode() {
		return 0;
	}
	
	protected int getLogId() {
		return 0;
	}

	/**
	 * Récupération libellé en fonction de la clé station et du segment
	 * @param code cle de la station
	 * @param segment type de segment
	 * @return libelle, vide si non trouve
	 */
	public String getLabel(int code, int segment) {		
		String label = "";
		StationInfo s = autorouteTable.getEntries().get(code);
		// Segment 0, an unknown segment or an unknown code gives an empty label; 11 and 12 read
		// the same fields as 3 and 4.
		if (s != null && segment != 0) {
			switch(segment) {
				case 1:
					label = s.getChaussee();
					break;
				case 2:
					label = s.getEc();
					break;
				case 3:
				case 11:
					label = s.getLabel();
					break;
				case 4:
				case 12:
					label = s.getName();
					break;
			}
		}
		return label;
	}

	/**
	 * Récupération de la liste des référentiels
	 * @return libelles des referentiels par identifiant
	 */
	public Map<Integer, String> getReferenceNames() {

		Map<Integer, String> result = new LinkedHashMap<Integer, String>();
		if (references!= null) {
			for (ZoneEntry req : references.values()) {
				result.put(req.getId(), req.getLabel());
			}
		}
		return result;
    }

	/**
	 * Récupération de l'ensemble des clés de dalle
	 * @return liste des cles
	 */
	public List<Integer> getSlabKeys() {
		return pkTable != null ? new LinkedList<Integer>(pkTable.getTollIds()) : new LinkedList<Integer>();
	}
	
	/**
	 * Récupération de l'ensemble des clé de pk
	 * @return liste des cles
	 */
	public List<Integer> getPkKeys() {
		return pkTable != null ? new LinkedList<Integer>(pkTable.getExitIds()) : new LinkedList<Integer>();
	}

	/**
	 * Récupération de l'identifiant de la table des pk
	 * @return identifiant ou -1
	 */
	public int getPkTableRevision() {
		return pkTable != null ? pkTable.getRouteId() : -1;
	}

	/**
	 * Récupération de l'identifiant du référentiel actif
	 * @return identifiant du referentiel
	 */
	public int getReferenceId() {
		return referenceId;
	}
	
}
