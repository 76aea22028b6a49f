/*
 * Drives a synoptic motorway view. It builds an ordered stack of layers, keeps a window allocator
 * set around the current or scrolled position, and redraws every layer into one bitmap that it
 * broadcasts. Events arrive through dispatch: NEW_POSITION updates are applied only while
 * following the vehicle, and scroll events switch to manual scrolling and move lastSynoPosition
 * instead. initialize must run before positions are applied or scrolls handled, and bitmaps exist
 * only after the allocator has non-zero dimensions, set through NEW_SIZE. Events coming from
 * registered layers are relayed outward through fire.
 */
package app.torlania;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import app.callback.ContentListener;
import app.cache2.GlobalLogger;
import app.config3.ConfigStore;
import app.events.BroadcastSource;
import app.layer.BitmapLayer;
import app.layer.Layer;
import services.ServiceLocator;
import app.log.LogListener.LogLevel;
import app.mission.PkConverter;
import framework.affichage.desktop.ThemeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class TorlaniaView extends BroadcastSource implements ContentListener {
	/**
	 * The layers are copied into listeners in initialize, and that order is the render order.
	 */
	private ArrayList<Layer> mesCouches = new ArrayList<Layer>();

	private final WindowAllocator gestionTorlania;

	private Paint paintFond;
	protected int logLevel = 0;
	
	private int bgTop;
	private int bgBottom;

	// initialization flag
	private boolean iAmInitialized = false;

	// scroll synoptic mode flag:
	// FALSE -> follow the current position
	// TRUE -> manual scrolling
	private boolean scrollMode = false;

	// last position applied to the synoptic
	private TorlaniaPosition lastSynoPosition;

	// last position received through NEW_POSITION
	private TorlaniaPosition currentPosition;
	
	private Boolean scrollModeLocked = Boolean.FALSE;

	/**
	 * Fetched lazily in applyPosition. ON_SCROLL relies on it, which holds because
	 * lastSynoPosition is only set along paths that pass through applyPosition.
	 */
	private PkConverter gestionTablePk;
	
	// guards scroll and position updates
	private final Object torlaniaLock = new Object();

	private boolean loadBouclesCpt = false;
	private boolean loadFlu = false;

	/**
	 * coeff_largeur_bau is a percentage, so the default 10 becomes 0.1. The module list is matched
	 * case-insensitively against "bouclescpt".
	 */
	public TorlaniaView(int log) {

		boolean inversionSens = ConfigStore.getStoredBoolean(
				"left_drive", false);

		double bauWidth = ConfigStore.getStoredInt("coeff_largeur_bau", 10);

		gestionTorlania = new DefaultWindowAllocator(
                inversionSens, bauWidth / 100.0);

		logLevel = log;

		String tabModulesAutorises[] = ConfigStore.getString(
				"modules_autorised", "").split(";");

		for (String module : tabModulesAutorises)
			if (module.equalsIgnoreCase("bouclescpt")) {
				
				loadBouclesCpt = true;
				break;
			}

		loadFlu = ConfigStore.getBoolean("flu_option", true);
		
	}

	/**
	 * pos, when given, must hold four values: the first two become the lower clamp (points) and
	 * the last two the upper clamp (secondaryBornes) used by ON_SCROLL. A null pos disables
	 * clamping.
	 */
	private void showBoucle(String label, int number, Integer[] borne, int prLength, int sens, String sensLabel,
			Integer[] pos) {
		// Initialisation du pk du clic sur le torlania
		Integer[] points;
		Integer[] secondaryBornes;

		// calcul des 2 bornes autorisées de cliques sur le torlania par l'utilisateur
		if (pos != null) {
			points = new Integer[] { pos[0], pos[1] };
			secondaryBornes = new Integer[] { pos[2], pos[3] };
		} else
			points = secondaryBornes = null;

		// - on bascule en scroll mode
		// - on mémorise la position avec les 2 bornes autorisées
		// - on applique et on diffuse cette position
		setScrollMode(true);
		lastSynoPosition = new TorlaniaPosition(label, number, points, secondaryBornes, borne,
				prLength, sens, sensLabel, false, 0, 0);
		updatePosition(lastSynoPosition);

	}

	/**
	 * Acts only on an actual change. The layer notification and the snap back to currentPosition
	 * happen only after initialization, while the GSYN event fires in either case. Leaving scroll
	 * mode reapplies the last received position and redraws, so the view returns to following.
	 */
	private void setScrollMode(boolean scroll) {

		if (scrollMode != scroll) {

			scrollMode = scroll;
			if (iAmInitialized) {
				notifyListeners("ACTION_SCROLL_MODE",
						"ACTION_SCROLL_MODE_PARAM_ACTIVATED", scrollMode);

				if (scrollMode == false) {
					applyPosition(currentPosition);
					redrawTorlania();
				}
			}

			fireWith("GSYN_AC_SCROLL_MODE_CHANGE",
					"GSYN_AC_SCROLL_MODE_CHANGE_PARAM_ACTIVATED", scrollMode);

		}
	}

	/**
	 * Applies first and then broadcasts, so listeners receive a position the allocator already
	 * reflects.
	 */
	private void updatePosition(TorlaniaPosition position) {
		applyPosition(position);

		fireWith("GSYN_AC_MAJ_PK_SCROLL", "GSYN_AC_MAJ_PK_SCROLL_PARAM_POSITION", position);

	}

	private void deactivateScrollMode() {

		setScrollMode(false);
		
		fireWith("EVT_PSYN_DEACTIVATE_SCROLL_MODE");

	}

	/**
	 * Layers registered with addListener send their content events back here, where
	 * onContentUpdate re-fires them. The base, text and grid layers are not registered.
	 */
	private void addScrollLayer() {

		Layer arrow = new StandardAmaLayer();

		mesCouches.add(arrow);

		arrow.addListener(this);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("context", context);

		arrow.attach(gestionTorlania, params);
		arrow.setVisible(true);
	}
	
	private void addBaseLayer() {

		Layer back = new RoadBackgroundLayer();
		mesCouches.add(back);
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("context", context);
		back.attach(gestionTorlania, params);
	}

	/**
	 * Does nothing until both dimensions are positive. On OutOfMemoryError the error is logged and
	 * target keeps its previous value, so redraws stay skipped if it was still null.
	 */
	private synchronized void createBitmaps() {

		if ((gestionTorlania.getHeight() > 0)
				&& (gestionTorlania.getWidth() > 0)) {

			long t0 = System.currentTimeMillis();
			try
			{
				target = BitmapLayer.create(gestionTorlania.getWidth(),
						gestionTorlania.getHeight());

				paintFond = new Paint();
				
				for (Layer e : listeners)
					e.initialize();
				}
				catch (OutOfMemoryError e) {
					
					GlobalLogger
					.logWithCode(
							LogLevel.erreur,
							getClass().getName()
									+ " -> Impossible de créer le bitmap du torlania autoroute. details:OutOfMemoryError ("
									+ e.getMessage() + ")", logLevel);
				}
		
			long elapsed = System.currentTimeMillis() - t0;
			GlobalLogger.logWithCode(LogLevel.debug, getClass().getName() + "-> Création des " + listeners.length + " couches graphique en " + elapsed + " ms", logLevel);
		}

		
	}
	
	private void addFluLayer() {

		Layer flu = new SynopticLinkLayer();
		mesCouches.add(flu);
		flu.addListener(this);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("context", context);

		flu.attach(gestionTorlania, params);
		flu.setVisible(true);
	}

	private void addAmaLayer() {

		Layer mesSatellites = new SynopticBackgroundLayer();
		mesCouches.add(mesSatellites);
		mesSatellites.addListener(this);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("context", context);

		mesSatellites.attach(gestionTorlania, params);
		mesSatellites.setVisible(true);
	}

	private void addTextLayer() {

		Layer txtFlu = new TorlaniaFluView();
		mesCouches.add(txtFlu);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("context", context);

		txtFlu.attach(gestionTorlania, params);
		txtFlu.setVisible(true);
	}

	private void addGridLayer() {

		Layer grille = new SynopticMarkerLayer();
		mesCouches.add(grille);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("context", context);

		grille.attach(gestionTorlania, params);
		grille.setVisible(true);
	}
	
	/**
	 * Before initialize, listeners is null, so only the colours are read. Afterwards each layer
	 * rebuilds, and the bitmaps are recreated for the new theme.
	 */
	private void reloadTheme() {

		bgBottom =ThemeManager.getColor("fond_torlania_bas");
		bgTop =ThemeManager.getColor("fond_torlania_haut");
		
		if (listeners != null) {
			for (Layer e : listeners)
				e.rebuild();
			
			createBitmaps();
		}

	}
	
	private void applyDimension(IntPair dimension) {

		gestionTorlania.setCapacityAndStep(dimension.first, dimension.second);
	}

	/**
	 * A null position is ignored. Any other position is recorded even when invalid, but the window
	 * is reconfigured only for a valid position with a non-zero sens. Layers are notified only
	 * once a target bitmap exists.
	 */
	private void applyPosition(TorlaniaPosition position) {

		if (position == null)
			return;

		this.lastSynoPosition = position;

		if (gestionTablePk == null) {

			gestionTablePk = ((PkConverter)ServiceLocator.getInstance().getModule("gestiontablepk"));

		}
				
		if (position.isValid() && (position.getSens() != 0)) {

			// The visible range runs from stepPkPosition with offsets -200 and 200 to
			// stepPkPosition with offsets 1000 and 1000, and the same pair is passed twice to
			// configure.
			Integer[] minVisiblePK = gestionTablePk.stepPkPosition(position.getNumber(),
					position.getSens(), position.getBornes(), -200, 200);				

			// 1 km après la position
			Integer[] maxVisiblePK = gestionTablePk.stepPkPosition(position.getNumber(),
					position.getSens(), position.getBornes(), 1000, 1000);			
			
			gestionTorlania.configure(position.getNumber(),
					  minVisiblePK, maxVisiblePK, 
					  minVisiblePK, maxVisiblePK, 
					  (byte) position.getSens());

						
		}
				
		if (target != null) {

			long t0 = System.currentTimeMillis();
			// notify layers
			notifyListeners("ACTION_NEW_POSITION", "ACTION_PARAM_POSITION",
					position);			

			long elapsed = System.currentTimeMillis() - t0;
			GlobalLogger.logWithCode(LogLevel.debug, getClass().getName() + "-> Mise a jour de la position en " + elapsed + " ms", logLevel);	

		}

	}
			
	@Override
	public void onContentEvent(Object source, String type, Map<String, Object> params, ContentAction action) {
		
		onContentUpdate(source, type, params);
		
	}
	
	@Override
	public void onContentUpdate(Object source, String eventType, Map<String, Object> params) {
		
		fire(eventType, params);
	}
	
	@Override
	public void dispatch(Object source, String eventType, Map<String, Object> params) {
		
		if (eventType.equals("NEW_SIZE")) {
			
			applyDimension((IntPair) params.get("GSYN_PARAM_DIMENSION"));
			
		} else if (eventType.equals("INIT_BMP")) {
			
			createBitmaps();
		}
		else if (eventType.equals("NEW_POSITION")) {
			
	      // Stored even when not applied, so leaving scroll mode can catch up to the latest
	      // position.
	      currentPosition = (TorlaniaPosition) params.get("GSYN_PARAM_POSITION");
	        
	      if (iAmInitialized && (scrollMode == false) && this.isEnabled()) {
	        	
	        applyPosition(currentPosition);
	      	} 

		} else if (eventType.equals("MAJ_TORLANIA")) {

			if(iAmInitialized==false)
				return;
			
			if (!isEnabled())
				return;

			redrawTorlania();

		}

		else if (eventType.equals("TEST_FLU")) {

			notifyListeners("ACTION_TEST_FLU");

		}
		else if (eventType.equals("RELOAD_FLU")) {

			notifyListeners("ACTION_RELOAD_FLU");

		}
		else if (eventType.equals("RELOAD_TYPE_AMA")) {

			notifyListeners("ACTION_RELOAD_TYPE_AMA");
		}
		else if (eventType.equals("RELOAD_AMA")) {

			notifyListeners("ACTION_RELOAD_AMA");
		}
		else if (eventType.equals("RELOAD_THEME")) {

			reloadTheme();
		}

		else if (eventType.equals("ON_CLICK")) {

			if (this.isEnabled())
				notifyListeners("ACTION_ON_CLICK",
						"ACTION_ON_CLICK_PARAM_X",
						params.get("GSYN_ON_CLICK_PARAM_X"),
						"ACTION_ON_CLICK_PARAM_Y",
						params.get("GSYN_ON_CLICK_PARAM_Y"));
		}

		else if (eventType.equals("ON_SCROLL")) {
			if(iAmInitialized==false)
				return;

			if (lastSynoPosition == null
					|| lastSynoPosition.isValid() == false) {
				
				return;
			}

			if (!this.isEnabled())
				return;

			setScrollMode(true);

			float scrollY = (Float) params.get("GSYN_ON_SCROLL_PARAM_Y");

			// Maps the touch height onto the table. For example, scrollY 150 on a height of 300
			// with a table size of 40 gives index 20.
			float fPk = scrollY / gestionTorlania.getHeight()
					* gestionTorlania.getTableSize();
			
			Integer[] pr = null;
			synchronized (torlaniaLock) {
				pr = gestionTorlania.lookupRangeAt(lastSynoPosition
						.getBornes(), 1, Math.round(fPk));

				// si le pk est en dehors on ne retient pas
				if (lastSynoPosition.getPoints() != null) {
					// Clamps the looked-up pk into [points, secondaryBornes]. A result below
					// points is replaced by points, and one above secondaryBornes is replaced by
					// secondaryBornes.
					if (PkConverter.comparePk(pr,
							lastSynoPosition.getPoints()) == -1)
						pr = lastSynoPosition.getPoints();
					else
					if (PkConverter.comparePk(pr, lastSynoPosition
							.getSecondaryBornes()) == +1)
						pr = lastSynoPosition.getSecondaryBornes();
				}

				int l = gestionTablePk.indexOfPair(lastSynoPosition.getNumber(),
						pr[0]);
				lastSynoPosition = lastSynoPosition.withBornes(pr, l);
				updatePosition(lastSynoPosition);
				
				} 

			// Redraws outside the lock, so rendering does not hold torlaniaLock.
			redrawTorlania();
			
		} else if (eventType.equals("DEACTIVATE_SCROLL_MODE")) {

			if (this.isEnabled())
				deactivateScrollMode();

			// Reset even when the view is disabled and scroll mode stays on.
			scrollModeLocked = Boolean.FALSE;

		} else if (eventType.equals("EVT_GSYN_LOCK_SCROLL_MODE")) {
			scrollModeLocked = (Boolean) params
					.get("EVT_GSYN_LOCK_SCROLL_MODE_PARAM_ON");
			
		}
		else if  (eventType.equals("BOUCLES_CPT")) {
			notifyListeners("ACTION_BOUCLES_CPT",
					"ACTION_BOUCLES_CPT_PARAM_LIST",
					params.get("GSYN_BOUCLES_CPT_PARAM_LIST"));
		}
		else if(eventType.equals("SET_POSITION_VISU")) {

			String label = (String) params.get("EVT_GSYN_SET_POSITION_VISU_PARAM_AUTOROUTE_LBL");
			// Every key must be present, because unboxing a missing Integer throws
			// NullPointerException.
			int number = (Integer) params.get("EVT_GSYN_SET_POSITION_VISU_PARAM_AUTOROUTE_NUM");
			Integer[] bornes = (Integer[]) params.get("EVT_GSYN_SET_POSITION_VISU_PARAM_BORNES");
			// Only the PR number is given, so the metre part is set to 0.
			Integer[] borne = { ((Integer) params.get("EVT_GSYN_SET_POSITION_VISU_PARAM_PR")).intValue(), 0 };
			int prLength = (Integer) params.get("EVT_GSYN_SET_POSITION_VISU_PARAM_LONGUEUR_PR");
			int sens = (Integer) params.get("EVT_GSYN_SET_POSITION_VISU_PARAM_SENS");
			String sensLabel = (String) params.get("EVT_GSYN_SET_POSITION_VISU_PARAM_LBL_SENS");

			synchronized (torlaniaLock) {
				showBoucle(label, number, borne, prLength, sens, sensLabel, bornes);
			}

			redrawTorlania();
		}
	
	}

	/**
	 * Layers are added bottom to top: the base layer, an optional text layer, the grid, an
	 * optional flu layer, the scroll layer and then the AMA layer. reloadTheme then creates the
	 * bitmaps if dimensions are known, and the initialized flag is set last so that dispatch
	 * ignores positions until every layer exists.
	 */
	@Override
	protected boolean initialize() {

		gestionTorlania.setAlphaBeta(0.2, 1);

		addBaseLayer();

		if(loadFlu)
			addTextLayer();
		
		addGridLayer();

		if (loadBouclesCpt)
			addFluLayer();
				
		addScrollLayer();
		
		addAmaLayer();

		listeners = mesCouches.toArray(new Layer[mesCouches.size()]);
	
		reloadTheme();
		
		iAmInitialized = true;
		
		return true;
		
	}
	
	/**
	 * Re-enabling while in scroll mode re-applies and rebroadcasts the scrolled position, so the
	 * display does not jump back to the vehicle.
	 */
	@Override
	public void setEnabled(boolean active) {
		super.setEnabled(active);

		if (active && scrollMode)
			updatePosition(lastSynoPosition);
	}
	
	/**
	 * Skipped when there is no target, when the view is disabled, or when the bitmap has been
	 * released. Otherwise it paints a top-to-bottom gradient over the allocator height, renders
	 * the layers in order, and broadcasts the bitmap together with the scroll mode flag.
	 */
	protected void redrawTorlania() {
		
		if((target != null) && enabled) {
			
			if(target.isReleased())
				return;
			
			paintFond.setShader(new LinearGradient(0, 0, 0, gestionTorlania.getHeight(), bgTop,
					bgBottom, Shader.TileMode.MIRROR));
	
			target.getCanvas().drawPaint(paintFond);
			
			for (Layer couche : listeners) {
	
				couche.render(target);
	
			}
			
			fireWith("AC_MAJ_TORLANIA",
					"GSYN_AC_PARAM_IMG_TORLANIA", 
					target,
					"GSYN_AC_PARAM_SCROLL_MODE",
					scrollMode
			);
		}
	}
}
