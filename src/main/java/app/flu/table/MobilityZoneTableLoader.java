/*
 * Rebuilds the local mobility zone table from a tab-separated reference file. loadFile creates the
 * table if it is absent, opens one database script and deletes all existing rows inside it. It
 * then inserts one row per valid line and ends the script in a finally block. The inherited
 * helpers are called in a fixed order: readFileParams yields the first line to process,
 * startProgress takes the file size, and addBytesRead and notifyProgress report progress as lines
 * go by. The flag passed to endScript is true only when the loop finished without an exception,
 * and its result drives the info log and notifyLoaded.
 */
package app.flu.table;

import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.cache2.RowValues;
import app.config.AppConfig;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

/**
 * Loads and parses the mobility zone reference table file.
 */
class MobilityZoneTableLoader extends DefaultTable {

    @Override
    public String getTableName() {
        return "table_zone_mobilite";
    }

    /**
     * Returns -2 when the file is missing, 0 when the loop reaches the end of the file, and -1
     * after any exception; the finally block runs in both of the last two cases.
     */
    @Override
    protected int loadFile(File file) {
        // Checked before the table is created, so a missing file leaves the database untouched.
        if (!file.exists()) {
            return -2;
        }

        BufferedReader reader = null;
        long startTime = System.currentTimeMillis();
        // idzone is the primary key, so two lines with the same zone id cannot both be stored as
        // separate rows.
        if (!Database.tableExists("evvolia$locale_table_zone_mobilite")) {
            Database.execute("create table evvolia$locale_table_zone_mobilite(" +
                    "idzone INT," +
                    "lblzone VARCHAR(50)," +
                    "num_auto INT," +
                    "pr_debut_km INT," +
                    "pr_debut_m INT," +
                    "pr_fin_km INT," +
                    "pr_fin_m INT," +
                    "pr_debut_km_recouvr INT," +
                    "pr_debut_m_recouvr INT," +
                    "pr_fin_km_recouvr INT," +
                    "pr_fin_m_recouvr INT," +
                    "PRIMARY KEY (idzone));");
        }

        boolean success = false;
        int recordCount = 0;
        try {
            reader = CommonUtils.openReader(file, true);
            // The line returned by readFileParams is the first one the loop handles; a null return
            // skips the loop, and the script is ended with success true and zero rows.
            String line = readFileParams(reader);
            startProgress(file.length());
            Database.beginScript();
            checkHeader();
            // Old rows are removed inside the same script as the inserts, and that script is ended
            // once, in the finally block.
            Database.deleteInScript("evvolia$locale_table_zone_mobilite", "");

            while (line != null) {
                // readLine strips the line terminator, so the count passed here is the character
                // count of the line without it.
                addBytesRead(line.length());
                if (!line.equals("")) {
                    // The -1 limit keeps trailing empty fields, so a line ending in tabs still has
                    // its full field count.
                    String[] fields = line.split("\t", -1);
                    // Seven fields are required (indices 0 to 6); shorter lines are logged and
                    // skipped, while extra fields are ignored.
                    if (fields.length <= 6) {
                        GlobalLogger.logWithCode(LogLevel.warn, "Table zone de mobilite: Ligne non coherente \"" + line + "\"", logModule);
                    } else {
                        // -10 is the parse-failure default; the test below accepts any id or
                        // num_auto above it, so -9 through -1 still load.
                        int zoneId = CommonUtils.parseIntOrDefault(fields[0], -10);
                        String label = fields[1];
                        int numAuto = CommonUtils.parseIntOrDefault(fields[2], -10);
                        // Each PR field yields a pair stored as kilometre then metre; a null
                        // result from any of the four drops the line without a warning.
                        Integer[] prBegin = AppConfig.parseIntPair(fields[3]);
                        Integer[] prEnd = AppConfig.parseIntPair(fields[4]);
                        Integer[] prRecouvrBegin = AppConfig.parseIntPair(fields[5]);
                        Integer[] prRecouvrEnd = AppConfig.parseIntPair(fields[6]);
                        if (zoneId > -10 && numAuto > -10 && prBegin != null && prEnd != null && prRecouvrBegin != null && prRecouvrEnd != null) {
                            RowValues values = new RowValues();
                            values.putInteger("idzone", zoneId);
                            values.putTruncated("lblzone", label, 50);
                            values.putInteger("num_auto", numAuto);
                            values.putInteger("pr_debut_km", prBegin[0]);
                            values.putInteger("pr_debut_m", prBegin[1]);
                            values.putInteger("pr_fin_km", prEnd[0]);
                            values.putInteger("pr_fin_m", prEnd[1]);
                            values.putInteger("pr_debut_km_recouvr", prRecouvrBegin[0]);
                            values.putInteger("pr_debut_m_recouvr", prRecouvrBegin[1]);
                            values.putInteger("pr_fin_km_recouvr", prRecouvrEnd[0]);
                            values.putInteger("pr_fin_m_recouvr", prRecouvrEnd[1]);
                            Database.insertOrFail("evvolia$locale_table_zone_mobilite", values);
                            recordCount++;
                            // Progress is reported on every fifth stored row, for example at 5, 10
                            // and 15; rows after the last multiple reach listeners only through
                            // notifyLoaded.
                            if (recordCount % 5 == 0) {
                                notifyProgress(recordCount);
                            }
                        }
                    }
                }
                line = reader.readLine();
            }

            success = true;
            // Returning here still runs the finally block, which ends the script with success
            // true.
            return 0;
        } catch (Exception e) {
            GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), e, "Pb à la lecture de la table des zones de mobilite", logModule);
        } finally {
            int elapsedMs = (int) (System.currentTimeMillis() - startTime);
            // success is still false when an exception left the loop, so the script is ended as
            // failed; recordCount then holds only the rows inserted before the error.
            boolean committed = Database.endScript("Script d'insertion des zone de mobilite (" + recordCount + " lignes)", success);
            if (committed) {
                GlobalLogger.logWithCode(LogLevel.info, "Nouveau fichier de table zone de mobilite chargé. Version " + getVersion() + " " + recordCount + " zones de mobilite chargées en " + elapsedMs + " ms", logModule);
            }
            notifyLoaded(committed, recordCount);
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioEx) {
                    GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), ioEx, "", logModule);
                }
            }
        }
        // Reached only after the catch block has logged an exception.
        return -1;
    }

    @Override
    public void purge() {
        // Deletes every row directly, outside any script.
        Database.delete("evvolia$locale_table_zone_mobilite", "");
    }
}
