/*
 * The mobility table is handled in two stages. applyUpdate decodes a binary stream of group blocks
 * into tab-separated text with a header and column line, writes it to the temporary directory and
 * moves it into the update directory. loadFile reads such a file into
 * evvolia$locale_table_definition_mobilite, one row per zone, with the clear and the inserts run
 * in one script and notifyLoaded called after both success and failure.
 */
package app.flu.table;

import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.cache2.RowValues;
import app.config.AppConfig;
import app.log.LogListener;
import app.text.BitReader;
import app.text.CommonUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

/**
  * Cache : contient la definition des zones par groupe (vue seulement en mobile).
  * 1er octet = taille du bloc, octets 2-4 = id du groupe, puis 2 octets par zone membre.
 */
class TableDefMobiliteLoader extends DefaultTable implements ConfigEntry {
	@Override
	public void applyUpdate(int version, BitReader reader) {
		StringBuilder tableDefTxt = new StringBuilder();
		tableDefTxt.append("#{\"version\":\"").append(version).append("\", \"type\":\"table_def_mobilite\"}\n");
		tableDefTxt.append("id zone\tgroupe\n");
		int nombgroupe = 0;
		int nombMembre = 0;
		int idgroupe = 0;

		// After the size byte, a block holds the 3-byte group id and then 2 bytes per zone. Size
		// 7, for example, reads the id, then zones while 7-3=4 and 7-5=2 stay positive, giving two
		// zones.
		while (reader.canRead(8)) {
			nombgroupe = reader.readBits(8);

			// The size counts bytes; a block cut short ends the stream.
			if (!reader.canRead(nombgroupe * 8)) {
				break;
			}
			idgroupe = reader.readBits(24);
			// maxSpace counts the bytes used so far after the size byte: 3 for the id, plus 2 for
			// each zone read.
			int maxSpace = 3;
			nombMembre = nombgroupe - maxSpace;
			while (nombMembre > 0) {
				int single = reader.readBits(16);
				maxSpace += 2;
				// Each zone becomes a line "zone\tgroup", the column order loadFile parses.
				tableDefTxt.append(single).append("\t").append(idgroupe).append("\n");
				nombMembre = nombgroupe - maxSpace;
			}
		}

		try {
			// Writing to the temporary directory first and then renaming means the update
			// directory receives the file only after writing has finished.
			CommonUtils.writeTextFile(AppConfig.tmpDirectory + "table_def_mobilite", tableDefTxt.toString());
			File updFile = new File(AppConfig.tmpDirectory + "table_def_mobilite");
			if (updFile.exists()) {
				updFile.renameTo(new File(AppConfig.updateDirectory + "table_def_mobilite"));
			}
		} catch (IOException ex) {
			GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), ex, "", logModule);
		}
	}

	@Override
	public int getConfigId() {
		return 1;
	}

	@Override
	public String getTableName() {
		return "table_def_mobilite";
	}

	@Override
	public boolean isTransient() {
		return true;
	}

	@Override
	protected int loadFile(File source) {
		if (!source.exists())
			return -2;
		BufferedReader rd = null;
		String line = null;
		int nbLines = 0;
		long debut = System.currentTimeMillis();
		if (!Database.tableExists("evvolia$locale_table_definition_mobilite")) {
			// idzone is the primary key, so each zone maps to a single group.
			Database.execute("create table evvolia$locale_table_definition_mobilite(idzone INT,numgroup INT,PRIMARY KEY (idzone));");
		}
		try {
			rd = CommonUtils.openReader(source, true);
			line = readFileParams(rd);
			startProgress(source.length());
			Database.beginScript();
			checkHeader();
			Database.deleteInScript("evvolia$locale_table_definition_mobilite", "");
			while (line != null) {
				addBytesRead(line.length());
				if (!line.equals("")) {
					// zone groupe
					String[] champs = line.split("\t", -1);
					if (champs.length > 1) {
						int idzone = CommonUtils.parseIntOrDefault(champs[0], -10);
						int numgroup = CommonUtils.parseIntOrDefault(champs[1], -10);
						// Rows where either value is -10 or lower, including unparsable text such
						// as a column line "id zone\tgroupe" if it reaches this loop, are dropped
						// without a warning.
						if (idzone > -10 && numgroup > -10) {
							RowValues rowValues = new RowValues();
							rowValues.putInteger("idzone", idzone);
							rowValues.putInteger("numgroup", numgroup);
							Database.insertOrFail("evvolia$locale_table_definition_mobilite", rowValues);
							// Unlike the configuration loader, this counts inserted rows, with
							// progress every five.
							nbLines++;
							if (nbLines % 5 == 0) {
								notifyProgress(nbLines);
							}
						}
					} else {
						GlobalLogger.logWithCode(LogListener.LogLevel.warn, "Table definition de mobilite: Ligne non coherente \"" + line + "\"", logModule);
					}
				}
				line = rd.readLine();
			}
			int loadTime = (int) (System.currentTimeMillis() - debut);
			// True commits the clear and the inserts together; on an exception the script below is
			// ended with false.
			boolean installed = Database.endScript("Script d'insertion des definition de mobilite (" + nbLines + " lignes)", true);
			if (installed) {
				GlobalLogger.logWithCode(LogListener.LogLevel.info, "Nouveau fichier de table de definition de mobilite chargé. Version " + getVersion() + " " + nbLines + " definition de mobilite chargées en " + loadTime + " ms", logModule);
			}
			notifyLoaded(installed, nbLines);
		} catch (Exception ex) {
			GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), ex, "Pb à la lecture de la table de definition de mobilite", logModule);
			int loadTime = (int) (System.currentTimeMillis() - debut);
			boolean installed = Database.endScript("Script d'insertion des definition de mobilite (" + nbLines + " lignes)", false);
			if (installed) {
				GlobalLogger.logWithCode(LogListener.LogLevel.info, "Nouveau fichier de table de definition de mobilite chargé. Version " + getVersion() + " " + nbLines + " definition de mobilite chargées en " + loadTime + " ms", logModule);
			}
			notifyLoaded(installed, nbLines);
			return -1; // erreur
		} catch (Throwable ex) {
			int loadTime = (int) (System.currentTimeMillis() - debut);
			boolean installed = Database.endScript("Script d'insertion des definition de mobilite (" + nbLines + " lignes)", false);
			if (installed) {
				GlobalLogger.logWithCode(LogListener.LogLevel.info, "Nouveau fichier de table de definition de mobilite chargé. Version " + getVersion() + " " + nbLines + " definition de mobilite chargées en " + loadTime + " ms", logModule);
			}
			notifyLoaded(installed, nbLines);
			// Rethrown once the script is ended and listeners are told; finally still closes the
			// reader.
			throw ex;
		} finally {
			if (rd != null) {
				try {
					rd.close();
				} catch (IOException ex) {
					GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), ex, "", logModule);
				}
			}
		}
		return 0;
	}

	@Override
	public void purge() {
		// Empties the table directly, outside any script.
		Database.delete("evvolia$locale_table_definition_mobilite", "");
	}
}
