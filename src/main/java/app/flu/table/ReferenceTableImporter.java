/*
 * Loads a tab-separated reference file into the local table evvolia$locale_referentiel_pr,
 * replacing its whole content. loadFile creates the table when it is absent, then opens a database
 * script, deletes the old rows and inserts one row per valid line while feeding the inherited
 * progress methods. The finally block always ends the script and passes it whether the loop
 * finished. The script's outcome then drives the info log and notifyLoaded. The result is -2 for a
 * missing file, -1 after an exception and 0 otherwise.
 */
package app.flu.table;

import app.log.LogListener;
import app.cache2.GlobalLogger;
import app.cache2.Database;
import app.cache2.RowValues;
import app.text.CommonUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class ReferenceTableImporter extends DefaultTable {

	@Override
	public String getTableName() {
		return "table_referentiel_pr";
	}

	@Override
	protected int loadFile(File file) {
		// A missing file returns before any table creation, script or notification.
		if (!file.exists())
			return -2;

		// Stays -1 unless the read loop runs to its end, and endScript is told to succeed only
		// when it became 0.
		int result = -1;
		BufferedReader in = null;
		long startTime = System.currentTimeMillis(); //mesure du temps
		int count = 0;

		// creating the DB
		if (!Database.tableExists("evvolia$locale_referentiel_pr")) {
			String requete = "create table evvolia$locale_referentiel_pr(idref INT,latitude DOUBLE,longitude DOUBLE,label VARCHAR(30),PRIMARY KEY(idref))";
			Database.execute(requete);
		}

		try {
			in = new BufferedReader(new FileReader(file));
			String str = readFileParams(in);

			startProgress(file.length());

			Database.beginScript();
			checkHeader();
			// The delete is issued after beginScript, before any line is inserted.
			Database.deleteInScript("evvolia$locale_referentiel_pr", "");
			if (str != null) {
				do {
					// Progress grows by each line's character count, newline excluded, against the
					// file.length() total given to startProgress.
					addBytesRead(str.length()); //progression
					if (!str.equals("")) {
						String[] tab = str.split("\t");
						// At least four fields are needed, so a line such as 12, 45.1 and 3.2
						// separated by tabs is only logged as a warning.
						if (tab.length <= 3) {
							String log = "Table des references: Ligne non coherente \"" + str + "\"";
							GlobalLogger.logWithCode(LogListener.LogLevel.warn, log, logModule);
						} else {
							int idref = CommonUtils.parseIntOrDefault(tab[0], -1);
							double lat = CommonUtils.parseDoubleOrDefault(tab[1], Double.MAX_VALUE);
							double lon = CommonUtils.parseDoubleOrDefault(tab[2], Double.MAX_VALUE);
							// Unparsable values fall back to -1 or Double.MAX_VALUE, and these
							// sentinels drop the line without a log.
							if (idref > -1 && lat < Double.MAX_VALUE && lon < Double.MAX_VALUE) {
								RowValues rowContent = new RowValues();

								rowContent.putInteger("idref", idref);
								rowContent.putDouble("latitude", lat);
								rowContent.putDouble("longitude", lon);
								rowContent.putTruncated("label", tab[3], 30);

								// Any exception from an insert lands in the catch block, so the
								// load ends with -1.
								Database.insertOrFail("evvolia$locale_referentiel_pr", rowContent);
								count++;

								if (count%10 == 0) {
									notifyProgress(count); //progression
								}
							}
						}
					}
					str = in.readLine();
				} while (str != null);
			}
			result = 0;

		} catch (Exception e) {
			GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e,
					"Pb à la lecture de la table des references", logModule);

		} finally {
			// Elapsed milliseconds since startTime, which includes the table creation step.
			int traitementTime = (int) (System.currentTimeMillis() - startTime);
			final boolean scriptRes = Database.endScript("Script d'insertion des references pr (" + count + " lignes)", (result==0));
			if (scriptRes) {
				String log = "Nouveau fichier de table des references pr chargé. Version " + getVersion()
						+ " " + count + " definitions chargées en " + traitementTime + " ms";
				GlobalLogger.logWithCode(LogListener.LogLevel.info, log, logModule);
			}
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
		Database.delete("evvolia$locale_referentiel_pr", "");
	}

}
