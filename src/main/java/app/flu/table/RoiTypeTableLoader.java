/*
 * Rebuilds the local ROI type table from a tab-separated reference file. loadFile creates the
 * table if it is absent, opens a database script and clears the table inside it. It then inserts
 * one row per line with a valid type id and ends the script in a finally block, whose outcome
 * depends on whether the loop completed. A missing file returns -2 before any database work, a
 * completed load returns 0 and an exception returns -1.
 */
package app.flu.table;

import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.cache2.RowValues;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Loads and parses the ROI type reference table file.
 */
class RoiTypeTableLoader extends DefaultTable {

    @Override
    public String getTableName() {
        return "table_type_roi";
    }

    @Override
    protected int loadFile(File file) {
        if (!file.exists()) {
            return -2;
        }

        long startTime = System.currentTimeMillis();
        if (!Database.tableExists("evvolia$locale_table_type_roi")) {
            Database.execute("create table evvolia$locale_table_type_roi(" +
                    "typeid INT," +
                    "typename VARCHAR(20)," +
                    "couleur INT," +
                    "description VARCHAR(100)," +
                    "PRIMARY KEY (typeid));");
        }

        BufferedReader reader = null;
        int recordCount = 0;
        boolean success = false;

        try {
            // FileReader decodes the file with the platform's default charset.
            reader = new BufferedReader(new FileReader(file));
            String line = readFileParams(reader);
            startProgress(file.length());
            Database.beginScript();
            checkHeader();
            Database.deleteInScript("evvolia$locale_table_type_roi", "");

            while (line != null) {
                addBytesRead(line.length());
                if (!line.equals("")) {
                    // Without a limit argument, split drops trailing empty fields, so a line whose
                    // description is empty yields three fields and is rejected by the check below.
                    String[] fields = line.split("\t");
                    if (fields.length <= 3) {
                        GlobalLogger.logWithCode(LogLevel.warn, "Table Type ROI: Ligne non coherente \"" + line + "\"", logModule);
                    } else {
                        // -1 is the parse-failure default, so only type ids of 0 or more are
                        // stored; other lines are dropped without a warning.
                        int typeId = CommonUtils.parseIntOrDefault(fields[0], -1);
                        if (typeId > -1) {
                            RowValues values = new RowValues();
                            values.putInteger("typeid", typeId);
                            // Text values are cut to their column limits before insertion, for
                            // example a 25-character name keeps its first 20 characters.
                            values.putTruncated("typename", fields[1], 20);
                            values.putTruncated("couleur", fields[2], 50);
                            values.putTruncated("description", fields[3], 100);
                            Database.insertOrFail("evvolia$locale_table_type_roi", values);
                            recordCount++;
                            // Progress is reported on every tenth stored row.
                            if (recordCount % 10 == 0) {
                                notifyProgress(recordCount);
                            }
                        }
                    }
                }
                line = reader.readLine();
            }

            success = true;
            return 0;
        } catch (Exception e) {
            GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), e, "Pb à la lecture de la table des types Roi", logModule);
        } finally {
            int elapsedMs = (int) (System.currentTimeMillis() - startTime);
            // The script is ended as failed when an exception left success false; recordCount then
            // holds the rows inserted before the error.
            boolean committed = Database.endScript("Script d'insertion des types ROI (" + recordCount + " lignes)", success);
            if (committed) {
                GlobalLogger.logWithCode(LogLevel.info, "Nouveau fichier de table de types ROI chargé. Version " + getVersion() + " " + recordCount + " types chargés en " + elapsedMs + " ms", logModule);
            }
            notifyLoaded(committed, recordCount);
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioEx) {
                    GlobalLogger.logError(LogLevel.erreur, getClass().getName(), ioEx, "");
                }
            }
        }
        return -1;
    }

    @Override
    public void purge() {
        // Deletes every row directly, outside any script.
        Database.delete("evvolia$locale_table_type_roi", "");
    }
}
