/*
 * Shows module tiles in a grid through a TileAdapter and subscribes this fragment to each module
 * behind a tile, found by tile key through ServiceLocator. Module events come back through
 * onEventReceived and are handed to the adapter along with the key that module was registered
 * under. Taps and long presses on a tile are reported to the client as a shortcut event that
 * carries the tile data and a click type.
 */
package zennodor.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import app.tiles.ModuleTile;
import app.tiles.TileAdapter;
import framework.affichage.desktop.EventFragment;
import fr.evvolia.king.R;
import app.module.Module;
import services.ServiceLocator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleTilesFragment extends EventFragment {
	private final TileAdapter adapter = new TileAdapter();
	private GridView gridView;
	/**
	 * Keyed by module, valued by tile key; it also serves as the set of modules this fragment
	 * listens to.
	 */
	private final Map<Module, String> modulesByKey = new HashMap<Module, String>();

	/**
	 * The map is cleared here, so these keys can be registered again.
	 */
	private void unregisterModules() {
		Iterator<Module> it = modulesByKey.keySet().iterator();

		while (it.hasNext()) {
			it.next().removeListener(this);
		}
		modulesByKey.clear();
	}

	private void registerModules(List<ModuleTile> moduleTiles) {
		for (ModuleTile tile : moduleTiles) {
			String key = tile.getTileKey();

			// containsValue scans the whole map, but it stops a key from being registered twice
			// when setModules receives it again. Keys with no module are skipped and tried again
			// on the next call.
			if (!modulesByKey.containsValue(key)) {
				Module module = ServiceLocator.getInstance().getModule(key);

				if (module != null) {
					modulesByKey.put(module, key);
					module.addListener(this);
				}
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.king_panel_module_tiles;
	}

	@Override
	protected String getStateId() {
		return null;
	}

	@Override
	protected void setupContent() {

	}

	@Override
	public void releaseResources() {
		unregisterModules();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		gridView = (GridView) view.findViewById(R.id.moduleTilesGridView);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ModuleTile tile = adapter.getItem(position);

				// A tap is reported with click type 0, and only for a visible tile.
				if (tile.getTileData().isVisible()) {
					notifyClientEventWithArgs("EVT_FRAG_KEYBOARD_RACCOURCI_PRESSED",
							"EVT_FRAG_KEYBOARD_RACCOURCI_PRESSED_PARAM_VALUE", tile.getTileData(),
							"EVT_FRAG_KEYBOARD_RACCOURCI_PRESSED_PARAM_CLICK_TYPE", 0);
				}
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				ModuleTile tile = adapter.getItem(position);

				// A long press reports click type 1 only for a highlighted tile. It returns true
				// in every case, so the press is consumed even when nothing is sent.
				if (tile.getTileData().isHighlighted()) {
					notifyClientEventWithArgs("EVT_FRAG_KEYBOARD_RACCOURCI_PRESSED",
							"EVT_FRAG_KEYBOARD_RACCOURCI_PRESSED_PARAM_VALUE", tile.getTileData(),
							"EVT_FRAG_KEYBOARD_RACCOURCI_PRESSED_PARAM_CLICK_TYPE", 1);
				}
				return true;
			}
		});
	}

	public void onEventReceived(Object source, String evenement, Map<String, Object> params) {
		// The source must be a Module; a module not in the map yields a null key for the adapter.
		adapter.dispatchEvent(modulesByKey.get((Module) source), evenement, params);
	}

	public void setModules(List<ModuleTile> tiles) {
		// The tiles are replaced, but earlier module registrations stay until releaseResources
		// clears them.
		adapter.clearTiles();
		adapter.addTiles(tiles);
		registerModules(tiles);
	}

}//#########################################################################
