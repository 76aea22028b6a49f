/*
 * Collects position entries, each holding bornes, an icon, a title and a subtitle, and exposes
 * them as parallel arrays in insertion order for ItemAdapter, which shows the titles as row text
 * and uses the subtitles for getText and for the info icon. add appends without sorting. Only
 * merge orders entries, comparing their bornes through PkConverter.comparePk. merge builds a new
 * list and leaves both sources unchanged.
 */
package app.torlania;

import android.graphics.drawable.Drawable;

import app.mission.PkConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * UNE LISTE D'ELEMENTS DES POSITIONS DU TORLANIA.
 */
public class ItemList
{
	private final List<Item> items;
	//1 : tri par ordre decroissant des bornes
	private final int sortOrder;

	public ItemList(int sort)
	{
		this(new ArrayList<Item>(), sort);
	}

	private ItemList(List<Item> items, int sort)
	{
		this.items = items;
		sortOrder = sort;
	}

	private List<Item> getItems()
	{
		return items;
	}

	public void add(Integer[] bornes, Drawable icon, String title, String subtitle)
	{
		items.add(new Item(bornes, icon, title, subtitle));
	}

	/**
	 * getLabels returns subtitles while getSubtitles returns titles. Index i of every array refers
	 * to the same entry.
	 */
	public String[] getLabels()
	{
		String[] result = new String[items.size()];
		for(int i = 0; i < items.size(); i++)
			result[i] = items.get(i).getSubtitle();
		return result;
	}

	public Drawable[] getIcons()
	{
		Drawable[] result = new Drawable[items.size()];
		for(int i = 0; i < items.size(); i++)
			result[i] = items.get(i).getIcon();
		return result;
	}

	public String[] getSubtitles()
	{
		String[] result = new String[items.size()];
		for(int i = 0; i < items.size(); i++)
			result[i] = items.get(i).getTitle();
		return result;
	}

	public boolean isEmpty()
	{
		return items.isEmpty();
	}

	/**
	 * The result keeps this list's sortOrder, not that of other. Collections.sort is stable, so
	 * entries whose bornes compare equal keep the order this-then-other.
	 */
	public ItemList merge(ItemList other)
	{
		List<Item> objects = new ArrayList<Item>(items);

		objects.addAll(other.getItems());

		Collections.sort(objects, new Comparator<Item>()
		{
			@Override
			public int compare(Item a, Item b)
			{
				int c = PkConverter.comparePk(a.bornes, b.bornes);
				return sortOrder == 1 ? -c : c;
			}
		});

		return new ItemList(objects, sortOrder);
	}

	private class Item implements Comparable<Item>
	{
		private final String title, subtitle;
		private final Integer[] bornes;
		private final Drawable icon;

		private Item(Integer[] bornes, Drawable icon, String title, String subtitle)
		{
			super();
			this.bornes = bornes;
			this.icon = icon;
			// A null title or subtitle becomes an empty string, so ItemAdapter's
			// labels[index].length() check never meets null.
			this.title = title == null ? "" : title;
			this.subtitle = subtitle == null ? "" : subtitle;
		}

		@Override
		public int compareTo(Item other)
		{
			if (sortOrder == 1)
			{
				return -(PkConverter.comparePk(bornes, other.bornes));
			}
			else
			{
				return PkConverter.comparePk(bornes, other.bornes);
			}
		}

		public String getSubtitle()
		{
			return subtitle;
		}

		public Drawable getIcon()
		{
			return icon;
		}

		public String getTitle()
		{
			return title;
		}

	}
}
