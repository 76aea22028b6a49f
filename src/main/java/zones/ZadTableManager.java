/*
 * Keeps the zone tables in memory: zone types by code, and zone entries grouped by road number,
 * each group sorted by start position. Both are loaded in onStart and reloaded when the update
 * module reports a new version for "table_zad". getZadType and findZadsAt are the lookups used by
 * the list builder, and they read whatever the last load left.
 */
package zones;

import app.cache2.Command;
import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.log.LogListener;
import app.flu.table.UpdateManager;
import app.mission.PkConverter;
import app.module.Module;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZadTableManager extends Module
{
	protected class ZadType
	{
		private String type;
		private String description;
		private int backgroundColor;
		private int textColor;

		public ZadType(String type, String description, int backgroundColor, int textColor)
		{
			this.type = type;
			this.description = description;
			this.backgroundColor = backgroundColor;
			this.textColor = textColor;
		}

		public int getBackgroundColor()
		{
			return backgroundColor;
		}

		public int getTextColor()
		{
			return textColor;
		}

		public String getDescription()
		{
			return description;
		}
	}

	private UpdateManager majModule = null;
	private final Map<String, ZadType> typesByCode = new HashMap<>();
	private final Map<Integer, List<ZadEntry>> zadsByNum = new HashMap<>();

	/**
	 * Each map is cleared just before its query, so rows gone from the database disappear; a later
	 * row with a repeated type code replaces the earlier one. If a query or read throws, the error
	 * is logged and the maps keep what was loaded up to that point.
	 */
	private void reloadTables()
	{
		try
		{
			typesByCode.clear();

			ResultSet records = Database.query("select * from evvolia$locale_table_type_zad");
			if (records != null)
			{
				while (records.next())
				{
					String type = records.getString("type");
					String description = records.getString("description");
					int backgroundColor = records.getInt("couleur_fond");
					int textColor = records.getInt("couleur_texte");
					typesByCode.put(type, new ZadType(type, description, backgroundColor, textColor));
				}

				records.close();
			}

			zadsByNum.clear();

			records = Database.query("select * from evvolia$locale_table_zad");

			if (records != null)
			{
				while (records.next())
				{
                    ZadEntry entry = new ZadEntry();
					entry.num = records.getInt("num_auto");

					entry.startPosition[0] = records.getInt("pr_debut_km");
					entry.startPosition[1] = records.getInt("pr_debut_m");

					entry.endPosition[0] = records.getInt("pr_fin_km");
					entry.endPosition[1] = records.getInt("pr_fin_m");

					entry.type = records.getString("type");
					entry.name = records.getString("nom");

					List<ZadEntry> items;

					// A group starts the first time a num_auto value appears, and later rows with
					// that value join it.
					if (!zadsByNum.containsKey(entry.num))
					{
						items = new ArrayList<>();
						zadsByNum.put(entry.num, items);
					}
					else
					{
						items = zadsByNum.get(entry.num);
					}

					items.add(entry);
				}

				records.close();
			}

			// Sorting uses ZadEntry.compareTo, so each group runs in road order by start position.
			for (List<ZadEntry> values : zadsByNum.values())
			{
				Collections.sort(values);
			}
		}
		catch (Exception ex)
		{
			GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur,
										  this.getClass().getName(),
										  ex,
										  "",
										  logCode);


		}
	}

	private void refresh()
	{
		reloadTables();
	}

	@Override
	public void onEvent(Object source, String code, Map<String, Object> arguments)
	{
		if (source == majModule)
		{
			if (code.equals("GMAJ_VERSION_RECEIVED"))
			{
				String configId = (String) arguments.get("PARAM_ID_CONFIG");

				// Update notices for other configuration ids leave the tables untouched.
				if ("table_zad".equalsIgnoreCase(configId))
				{
					refresh();
				}
			}
		}
	}

	@Override
	protected void onTick()
	{

	}

	@Override
	protected void onCommand(Command parameters)
	{

	}

	/**
	 * Returns null for an unknown code, which callers must check.
	 */
	public ZadType getZadType(String code)
	{
		if (typesByCode.containsKey(code))
		{
			return typesByCode.get(code);
		}

		return null;
	}

	/**
	 * Half-open match, start <= pr < end: a zone from 12 km 0 m to 13 km 500 m matches {13, 0} but
	 * not {13, 500}. An unknown num gives an empty list.
	 */
	public List<ZadEntry> findZadsAt(int num, Integer pr[])
	{
		List<ZadEntry> l = new ArrayList<>();

		if (zadsByNum.containsKey(num))
		{
			List<ZadEntry> zones = zadsByNum.get(num);

			for (int i = 0; i < zones.size(); i++)
			{
				ZadEntry entry = zones.get(i);

				if (PkConverter.comparePk(entry.startPosition, pr) <= 0 && PkConverter.comparePk(pr, entry.endPosition) < 0)
				{
					l.add(entry);
				}
			}
		}

		return l;
	}

	@Override
	protected void onStop()
	{

	}

	@Override
	protected boolean onStart()
	{
		majModule = (UpdateManager) getModule("gestionmaj");
		majModule.addListener(this);

		reloadTables();

		return true;
	}
}
