/*
 * List adapter holding the module tiles in display order and routing named events to them. getView
 * lets each tile bind its own view, and dispatchEvent hands an event to every tile whose key
 * matches, ignoring case, then refreshes the list once.
 */
package app.tiles;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TileAdapter extends BaseAdapter
{
	private final List<ModuleTile> tiles = new ArrayList<>();

	public void addTiles(List<ModuleTile> tiles)
	{
		for (ModuleTile it : tiles)
			this.tiles.add(it);

		notifyDataSetChanged();
	}

	public void clearTiles()
	{
		tiles.clear();
		notifyDataSetChanged();
	}

	@Override
	public ModuleTile getItem(int position)
	{
		return tiles.get(position);
	}

	public void dispatchEvent(String key, String event, Map<String, Object> data)
	{
		if (key == null)
			return;

		boolean updated = false;

		for (ModuleTile it : tiles)
		{
			// Tiles returning null from getTileKey never match.
			if (key.equalsIgnoreCase(it.getTileKey()))
			{
				it.handleEvent(event, data);
				updated = true;
			}
		}

		// Redraw only if at least one tile handled the event.
		if (updated)
			notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return tiles.size();
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return tiles.get(position).bindView(convertView, parent);
	}
}
