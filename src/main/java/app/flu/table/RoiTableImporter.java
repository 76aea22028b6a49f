/*
 * Loads a tab-separated file of ROI definitions into evvolia$locale_table_roi, replacing all
 * previous rows. loadFile creates the table if it is missing and reads the file through
 * CommonUtils.openReader. It then deletes the old rows inside one database script and inserts a
 * row for each line with at least seven fields whose key numbers parse. This table has no primary
 * key, and lines that fail the checks are dropped without any log. The finally block ends the
 * script, logs and notifies on its outcome and closes the reader. The result is -2 for a missing
 * file, -1 after an exception and 0 on success.
 */
package app.flu.table;

import app.log.LogListener;
import app.cache2.GlobalLogger;
import app.cache2.Database;
import app.cache2.RowValues;
import app.text.CommonUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

class RoiTableImporter extends DefaultTable {

	@Override
	public String getTableName() {
		return "table_roi";
	}

	@Override
	protected int loadFile(File file) {
		if (!file.exists())
			return -2;

		int result = -1;
		BufferedReader in = null;
		long startTime = System.currentTimeMillis(); //mesure du temps
		int count = 0;
		// Table creation sits inside the try, so a failing CREATE is caught, logged and reported
		// as -1.
		try {
			// creating the DB
			boolean dbExists = Database.tableExists("evvolia$locale_table_roi");
			if (!dbExists) {
				String requete = "create table evvolia$locale_table_roi("
						+ "typeid INT,num_auto INT,pr_debut_km INT,pr_debut_m INT,pr_fin_km INT,pr_fin_m INT,"
						+ "sens INT,description VARCHAR(100),extras VARCHAR(100),ama_associated VARCHAR(500));";
				Database.execute(requete);
			}

			in = CommonUtils.openReader(file, true);
			String str = readFileParams(in);

			startProgress(file.length());

			Database.beginScript();
			checkHeader();
			Database.deleteInScript("evvolia$locale_table_roi", "");
			if (str != null) {
				do {
					addBytesRead(str.length()); //progression
					// An empty line splits into a single field and is skipped by the length test
					// below.
					String[] tab = str.split("\t");
					// Fields 0 to 6 feed typeid, num_auto, the four pr_ columns and sens. Fields 7
					// to 9 are optional text.
					if (tab.length > 6) {
						int typeid = CommonUtils.parseIntOrDefault(tab[0], -1);
						int num_auto = CommonUtils.parseIntOrDefault(tab[1], -1);
						int debkm = CommonUtils.parseIntOrDefault(tab[2], -1);
						int debm = CommonUtils.parseIntOrDefault(tab[3], -1);
						int finkm = CommonUtils.parseIntOrDefault(tab[4], -1);
						int finm = CommonUtils.parseIntOrDefault(tab[5], -1);
						int sens = CommonUtils.parseIntOrDefault(tab[6], -1);
						String desc = "";
						// Missing trailing fields become empty strings, so every text column
						// receives a value.
						if (tab.length > 7) desc = tab[7];
						String extras = "";
						if (tab.length > 8) extras = tab[8];
						String ama = "";
						if (tab.length > 9) ama = tab[9];
						// pr_fin_km and pr_fin_m are outside this check, so an unparsable value
						// there is stored as -1.
						if (num_auto > -1 && sens > -1 && debkm > -1 && debm > -1 && typeid > -1) {
							RowValues rowContent = new RowValues();
							rowContent.putInteger("typeid", typeid);
							rowContent.putInteger("num_auto", num_auto);
							rowContent.putInteger("pr_debut_km", debkm);
							rowContent.putInteger("pr_debut_m", debm);
							rowContent.putInteger("pr_fin_km", finkm);
							rowContent.putInteger("pr_fin_m", finm);
							rowContent.putInteger("sens", sens);
							rowContent.putTruncated("description", desc, 100);
							rowContent.putTruncated("extras", extras, 100);
							// Truncation lengths follow the column widths, here VARCHAR(500).
							rowContent.putTruncated("ama_associated", ama, 500);

							Database.insertOrFail("evvolia$locale_table_roi", rowContent);
							count++;

							// Progress is sent every 100 inserted rows; 250 rows give
							// notifications at 100 and 200 only.
							if (count%100 == 0) {
								notifyProgress(count); //progression
							}
						}
					}
					str = in.readLine();
				} while (str != null);
			}
			result = 0;

		} catch (Exception e) {
			GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e,
							"Pb à la lecture de la table des Roi", logModule);

		} finally {
			int traitementTime = (int) (System.currentTimeMillis() - startTime);
			// The success flag is true only when the loop finished without an exception.
			final boolean scriptRes = Database.endScript("script ecriture table roi (" + count + " definitions chargées)", (result==0));
			if (scriptRes) {
				String log = "Nouveau fichier de table de ROI chargé. Version " + getVersion()
					+ " " + count + " chargées en " + traitementTime + " ms";
				GlobalLogger.logWithCode(LogListener.LogLevel.info, log, logModule);
			}
			// count is the number of rows inserted before the script ended, and it is passed even
			// when the script failed.
			notifyLoaded(scriptRes, count);
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e,
							"", logModule);
				}
			}
		}

		return result;
	}


	@Override
	public void purge() {
		Database.delete("evvolia$locale_table_roi", "");
	}
}
