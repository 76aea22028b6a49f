/*
 * Loads a tab-separated zone file into the local table evvolia$locale_table_flu, creating that
 * table when it does not exist yet. loadFile reads the file's parameter header, then clears and
 * refills the table inside one database script. Each valid line becomes a row, and generated TEST
 * zones are appended unless the stored setting sl12_test_nom_auto is -1. Colour cells may hold up
 * to two semicolon-separated values; each one either parses as a colour or is replaced by the
 * value of the file parameter it names. The script is closed in finally, followed by a load
 * notification, and purge empties the same table.
 */
package app.flu.table;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.cache2.RowValues;
import app.config3.ConfigStore;
import app.log.LogListener;
import app.text.ColorUtils;
import app.text.CommonUtils;

public class FluTableLoader extends DefaultTable
{
	/**
	 * Returns field unchanged when it parses as a colour; otherwise substitutes the value of the
	 * file parameter with that name, or an empty string when no such parameter exists.
	 */
	private String NormalizeField(String field)
	{
		if (ColorUtils.parseColorOr(field, Integer.MIN_VALUE) == Integer.MIN_VALUE) 	
		{
			if (hasParam(field))
				field = String.valueOf(getParam(field));
			else
				field = "";
		}
		return field;
	}

	/**
	 * Normalizes at most the first two semicolon-separated parts, and anything after the second is
	 * dropped. An empty first part empties the whole result. So a;b, where a is unknown and b is a
	 * colour, gives an empty string, while a colour a with an unknown b gives just a.
	 */
	private String mergeSeparatedPair(String field)
	{
		String result = "";
		if (!field.equals(""))
		{
			String[] fields = field.split(";");
			String part1 = fields.length > 0 ? NormalizeField(fields[0]) : "";
			String part2 = fields.length > 1 ? NormalizeField(fields[1]) : "";
			if (!part1.equals(""))
			{
				if (part2.equals(""))
					result = part1;
				else
					result = part1.concat(";").concat(part2);
			}
		}

		return result;
	}

	private void addTestZones()
	{
		// When nothing is stored, the default 0 is used as the road number; only -1 turns the test
		// zones off.
		int numAuto = ConfigStore.getStoredInt("sl12_test_nom_auto", 0);
		if (numAuto != -1)
		{
			//Ins\u00e9rer les zones de test entre les PR 1 et 9 dans les 2 sens, puis les zones "VD+VG+BAU" de test \u00e0 partir du PR 2 250M
			for (int i = 1; i < 10; i++)
			{
				// Each of PR 1 to 9 gets six zones in each of the two directions, 108 rows in all,
				// before the two overlay zones below.
				for (int sens = 1; sens < 3; sens++)
				{
					addZone(numAuto, sens, i, 150  , i, 450 , "VD"            , "#80004080", 0);
					addZone(numAuto, sens, i, 400  , i, 600 , "VG"            , "#80004080", 0);
					addZone(numAuto, sens, i, 0    , i, 300 , "BAU"           , "#8000FF00", 0);
					addZone(numAuto, sens, i, 300  , i, 500 , "BAU"           , "#AA00FFFF", 0);
					addZone(numAuto, sens, i, 500  , i, 800 , "BAU"           , "#80FFFF00", 0);
					addZone(numAuto, sens, i, 800  , i, 1000, "BAU"           , "#80FF0000", 0);
				}
			}
			// These two overlays carry renderer order 10, above the 0 of the per-PR zones; the
			// direction-2 overlay extends to PR 3 900.
			addZone(numAuto, 1, 2, 250, 2, 900, "VD+VG+BAU", "#904D4D4D", 10);
			addZone(numAuto, 2, 2, 250, 3, 900, "VD+VG+BAU", "#904D4D4D", 10);
		}
	}
	
	/**
	 * Writes one TEST row directly, truncating text to the VARCHAR widths used when the table is
	 * created (20 and 30).
	 */
	private void addZone(int numAuto, int sens, int kmDebut, int mDebut, int kmFin, int mFin, String position, String couleur, int rendererOrder)
	{
		RowValues dbValues = new RowValues();
		dbValues.putInteger("num_auto", numAuto);
		dbValues.putInteger("sens", sens);
		dbValues.putInteger("pr_debut_km", kmDebut);
		dbValues.putInteger("pr_debut_m", mDebut);
		dbValues.putInteger("pr_fin_km", kmFin);
		dbValues.putInteger("pr_fin_m", mFin);
		dbValues.putTruncated("type", "TEST", 20);
		dbValues.putTruncated("position", position, 30);
		dbValues.putTruncated("couleur", couleur, 30);
		dbValues.putInteger("renderer_order", rendererOrder);
		Database.insertOrFail("evvolia$locale_table_flu", dbValues);		
	}
			
	/**
	 * Retourne "table_flu".
	 */
	@Override
	public String getTableName()
	{
		return "table_flu";
	}

	@Override
	protected int loadFile(File pFileName)
	{
		// Result codes: 0 when reading finished, -1 when an exception interrupted it, -2 when the
		// file does not exist.
		int result;

		if (pFileName.exists())
		{
			long startTime = System.currentTimeMillis();
			int zoneCount = 0;
			boolean loaded = false;
			BufferedReader reader = null;
			try
			{
				//on v\u00e9rifie l'existence de la table
				if (!Database.tableExists("evvolia$locale_table_flu"))
					Database.execute("create table evvolia$locale_table_flu(num_auto INT,sens INT,pr_debut_km INT,pr_debut_m INT,pr_fin_km INT,pr_fin_m INT,type "
					        + "VARCHAR(20),position VARCHAR(30),couleur VARCHAR(30),renderer_order INT);");
				//on ouvre le fichier
				reader = new BufferedReader(new FileReader(pFileName));
				// The line returned after the file parameters is the first one handed to the zone
				// loop, so it must not be read again.
				String line = readFileParams(reader);
				// Debut de la boucle sur les diff\u00e9rentes zones
				startProgress(pFileName.length());
				// Starting the script here groups the delete and every insert under the single
				// endScript call in finally.
				Database.beginScript();
				checkHeader();
				//on supprime les anciennes zones
				Database.deleteInScript("evvolia$locale_table_flu", "");
				for (; line != null; line = reader.readLine())
				{
					addBytesRead(line.length());
					String[] values = line.split("\t");
					// Lines need at least six tab-separated fields. For example, 12, 1, 5, 200, 5,
					// 800 yields a row with empty type, position and colour and renderer order 0.
					if (values.length > 5)
					{
						int numAutoF = CommonUtils.parseIntOrDefault(values[0], -1);
						int sensF = CommonUtils.parseIntOrDefault(values[1], -1);
						int kmDebutF = CommonUtils.parseIntOrDefault(values[2], -1);
						int mDebutF = CommonUtils.parseIntOrDefault(values[3], -1);
						int kmFinF = CommonUtils.parseIntOrDefault(values[4], -1);
						int mFinF = CommonUtils.parseIntOrDefault(values[5], -1);
						String typeF = values.length > 6 ? values[6] : "";
						String positionF = values.length > 7 ? values[7] : "";
						String couleurF = values.length > 8 ? values[8] : "";
						int rendererOrderF = values.length > 9 ? CommonUtils.parseIntOrDefault(values[9], 0) : 0;

						// Unparseable numbers became -1, so any malformed or negative location
						// field skips the line without failing the load.
						if (numAutoF > -1 && sensF > -1 && kmDebutF > -1 && mDebutF > -1 && kmFinF > -1 && mFinF > -1)
						{
							RowValues dbValues = new RowValues();
							dbValues.putInteger("num_auto", numAutoF);
							dbValues.putInteger("sens", sensF);
							dbValues.putInteger("pr_debut_km", kmDebutF);
							dbValues.putInteger("pr_debut_m", mDebutF);
							dbValues.putInteger("pr_fin_km", kmFinF);
							dbValues.putInteger("pr_fin_m", mFinF);
							dbValues.putTruncated("type", typeF, 20);
							dbValues.putTruncated("position", positionF, 30);
							dbValues.putTruncated("couleur", mergeSeparatedPair(couleurF), 30);
							dbValues.putInteger("renderer_order", rendererOrderF);
							Database.insertOrFail("evvolia$locale_table_flu", dbValues);

							zoneCount++;
							// Progress is reported every 100 inserted zones, after the 100th, the
							// 200th, and so on.
							if ((zoneCount % 100) == 0) 
								notifyProgress(zoneCount);
						}
					}
				}
				//Ajoute les zones de test
				addTestZones();
				// Set only after the test zones are added, so an exception anywhere earlier leaves
				// it false.
				loaded = true;
			}
			catch (Exception e)
			{
				GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e, "Pb \u00e0 la lecture de la table des Flu", logModule);
			}
			finally
			{
				int loadTime = (int)(System.currentTimeMillis() - startTime);
				//On \u00e9crit les donn\u00e9es de la table FLU dans la base
				boolean success = Database.endScript("script ecriture table flu (" + zoneCount + " zones charg\u00e9es )", loaded);
				if (success)
					GlobalLogger.logWithCode(LogListener.LogLevel.info, "Nouveau fichier de table de FLU charg\u00e9. Version " + getVersion() + " " + zoneCount
					        + " charg\u00e9es en " + loadTime + " ms", logModule);
				// Listeners are notified whether or not the script succeeded, with a count of the
				// file zones only, since test zones are not counted.
				notifyLoaded(success, zoneCount);
				if (reader != null)
				{
					try
					{
						reader.close();
					}
					catch (IOException e)
					{
						GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e, "", logModule);
					}
				}
			}
			result = loaded ? 0 : -1;
		}
		else
			result = -2;

		return result;
	}

	@Override
	public void purge()
	{
		Database.delete("evvolia$locale_table_flu", "");
	}
}
