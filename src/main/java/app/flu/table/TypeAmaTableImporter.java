/*
 * Loads a tab-separated file of AMA types into evvolia$locale_table_type_ama, keyed by typeid,
 * replacing every previous row. loadFile creates the table if it is absent, then reads through
 * CommonUtils.openReader inside one database script that deletes the old rows and inserts one row
 * per usable line. A line is usable with at least five fields and a parsable typeid, and family
 * and default position get fallbacks. The finally block ends the script, logs and notifies on its
 * outcome, and closes the reader. ConfigStrings.reload follows every attempt on an existing file,
 * and the result is -2, -1 or 0.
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

class TypeAmaTableImporter extends DefaultTable {

	@Override
	public String getTableName() {
		return "table_type_ama";
	}

	@Override
	protected int loadFile(File file) {
		// -1 is kept on failure, and -2 replaces it only when the file does not exist.
		int result = -1;
		if (file.exists()) {
			BufferedReader in = null;
			long startTime = System.currentTimeMillis(); //mesure du temps
			int count = 0;

			// creating the DB
			if (!Database.tableExists("evvolia$locale_table_type_ama")) {
				String requete = "create table evvolia$locale_table_type_ama(typeid INT,typename VARCHAR(20),iconesc VARCHAR(50),iconesi VARCHAR(50),description VARCHAR(100),familleid int,position_defaut VARCHAR(20),PRIMARY KEY (typeid));";
				Database.execute(requete);
			}

			try {
				in = CommonUtils.openReader(file, true);
				String str = readFileParams(in);

				startProgress(file.length());

				Database.beginScript();
				checkHeader();
				Database.deleteInScript("evvolia$locale_table_type_ama", "");
				if (str != null) {
					do {
						addBytesRead(str.length()); //progression
						// Blank lines are skipped without a warning, unlike short non-blank lines.
						if (!str.equals("")) {
							String[] tab = str.split("\t");
							// Five fields are needed: typeid, typename, iconesc, iconesi and
							// description. Shorter lines are logged as incoherent.
							if (tab.length > 4) {
								int typeid = CommonUtils.parseIntOrDefault(tab[0], -1);
								String description = tab[4];
								// The family defaults to the type's own id. For example, a
								// five-field line for type 7 stores familleid 7, while a non-empty
								// but unparsable sixth field stores -1.
								int famille = typeid;
								String position;
								if (tab.length > 5 && !tab[5].equals(""))
									famille = CommonUtils.parseIntOrDefault(tab[5], -1);
								// A missing or empty seventh field gives the default position BAU.
								if (tab.length > 6 && !tab[6].equals(""))
									position = tab[6];
								else
									position = "BAU";

								// Only typeid is validated, and the text fields are cut to their
								// column widths below.
								if (typeid > -1) {
									RowValues rowContent = new RowValues();

									rowContent.putInteger("typeid", typeid);
									rowContent.putTruncated("typename", tab[1], 20);
									rowContent.putTruncated("iconesc", tab[2], 50);
									rowContent.putTruncated("iconesi", tab[3], 50);
									rowContent.putTruncated("description", description, 100);
									rowContent.putInteger("familleid", famille);
									rowContent.putTruncated("position_defaut", position, 20);

									Database.insertOrFail("evvolia$locale_table_type_ama", rowContent);
									count++;
									if (count%10 == 0) {
										notifyProgress(count); //progression
									}
								}

							} else {
								GlobalLogger.logWithCode(LogListener.LogLevel.warn, "Table Type AMA: Ligne non coherente \"" + str + "\"", logModule);
							}
						}
						str = in.readLine();
					} while (str != null);
				}
				result = 0;
			} catch (Exception e) {
				GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e,
						"Pb à la lecture de la table des types Ama", logModule);
				result = -1;
			} finally {
				int traitementTime = (int) (System.currentTimeMillis() - startTime);
				// The success flag is true only when the loop finished, and the info log and
				// notifyLoaded follow the script's outcome.
				final boolean scriptRes = Database.endScript("Script d'insertion des types AMA (" + count + " lignes)", (result==0));
				if (scriptRes) {
					String log = "Nouveau fichier de table de types AMA chargé. Version " + getVersion()
						+ " " + count + " types chargés en " + traitementTime + " ms";
					GlobalLogger.logWithCode(LogListener.LogLevel.info, log, logModule);
				}
				notifyLoaded(scriptRes, count);
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						GlobalLogger.logError(LogListener.LogLevel.erreur, getClass().getName(), e,
								"");
					}
				}
			}

			// Runs once the finally block completes, whether the load succeeded or failed.
			ConfigStrings.reload();
		} else
			result = -2; //fichier inexistant

		return result;
	}

	@Override
	public void purge() {
		Database.delete("evvolia$locale_table_type_ama", "");
	}

}
