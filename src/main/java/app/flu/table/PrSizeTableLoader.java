/*
 * Reads a tab-separated file of num_auto, pr and size integers into evvolia$locale_table_pr_size,
 * creating the table first if it does not exist. loadFile wraps the work in a database script. It
 * reads the header parameters, clears the table inside the script and inserts each valid row. It
 * then appends the rows from insertDefaultSizes before the finally block ends the script. Progress
 * and the final result are reported through the inherited startProgress, notifyProgress and
 * notifyLoaded calls.
 */
package app.flu.table;

import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.cache2.RowValues;
import app.config3.ConfigStore;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class PrSizeTableLoader extends DefaultTable {

    /**
     * Inserts eight rows for the stored num_auto, with pr running 10, 15, ... 45 and size
     * alternating between 1200 for even i and 800 for odd i; for example, i=2 gives pr 10 and size
     * 1200, and i=3 gives pr 15 and size 800. 0 is passed as the fallback, and nothing is inserted
     * when the stored value is -1. Because num_auto and pr form the primary key, a file row with
     * the same pair collides with these inserts.
     */
    private void insertDefaultSizes() {
        int num_auto = ConfigStore.getStoredInt("sl12_test_nom_auto", 0);
        if (num_auto != -1) {
            for (int i = 2; i < 10; ++i) {
                RowValues row = new RowValues();
                row.putInteger("num_auto", Integer.valueOf(num_auto));
                row.putInteger("pr", Integer.valueOf(i * 5));
                row.putInteger("size", i % 2 == 0 ? 1200 : 800);
                Database.insertOrFail("evvolia$locale_table_pr_size", row);
            }
        }

    }

    @Override
    public String getTableName() {
        return "table_pr_size";
    }

    /**
     * Returns -2 when the file is missing, -1 when an exception interrupted the load and 0
     * otherwise, since lineNb2 is only raised in the catch block.
     */
    @Override
    protected int loadFile(File file) {
        boolean realComplete = false;
        int realLineNb = 0;
        if (!file.exists()) {
            return -2;
        } else {
            long tStart = System.currentTimeMillis();
            // The table is created before beginScript, so its creation is not part of the script.
            if (!Database.tableExists("evvolia$locale_table_pr_size")) {
                Database.execute("create table evvolia$locale_table_pr_size(num_auto INT,pr INT,size INT, PRIMARY KEY (num_auto,pr))");
            }

            BufferedReader reader = null;
            byte lineNb2 = 0;

            try {
                reader = new BufferedReader(new FileReader(file));
                // The line returned after the parameters is the first data line; when it is null
                // the loop is skipped but the default sizes are still inserted.
                String line = this.readFileParams(reader);
                this.startProgress(file.length());
                Database.beginScript();
                checkHeader();
                // The clearing is issued after beginScript, so it belongs to the same script as
                // the inserts that follow.
                Database.deleteInScript("evvolia$locale_table_pr_size", "");
                if (line != null) {
                    do {
                        // Progress counts the line's characters without its terminator, measured
                        // against the byte length given to startProgress.
                        this.addBytesRead(line.length());
                        if (!line.equals("")) {
                            String[] parts = line.split("\t");
                            // At least three tab-separated fields are needed, and fields after the
                            // third are ignored. A field that does not parse becomes -1 and drops
                            // the row silently, whereas a line with too few fields is logged as a
                            // warning.
                            if (parts.length > 2) {
                                int num_auto = CommonUtils.parseIntOrDefault(parts[0], -1);
                                int pr = CommonUtils.parseIntOrDefault(parts[1], -1);
                                int size = CommonUtils.parseIntOrDefault(parts[2], -1);
                                if (num_auto > -1 && pr > -1 && size > -1) {
                                    RowValues row = new RowValues();
                                    row.putInteger("num_auto", Integer.valueOf(num_auto));
                                    row.putInteger("pr", Integer.valueOf(pr));
                                    row.putInteger("size", Integer.valueOf(size));
                                    Database.insertOrFail("evvolia$locale_table_pr_size", row);
                                    ++realLineNb;
                                    // Progress is reported on every tenth stored row, so 25 valid
                                    // rows notify at 10 and 20.
                                    if (realLineNb % 10 == 0) {
                                        this.notifyProgress(realLineNb);
                                    }
                                }
                            } else {
                                GlobalLogger.logWithCode(LogLevel.warn, "Table Pr Size: Ligne non coherente \"" + line + "\"", this.logModule);
                            }
                        }

                        line = reader.readLine();
                    } while (line != null);
                }

                // Defaults are added only after the whole file was read without exception, and
                // realComplete is set after them, so a failure in either step leaves it false.
                this.insertDefaultSizes();
                realComplete = true;
            } catch (Exception ex) {
                ++lineNb2;
                GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), ex, "Pb à la lecture de la table des Pr Size", this.logModule);
            } finally {
                // Runs after success and failure alike: it ends the script with realComplete, logs
                // only when endScript reports success, and notifies listeners with a count that
                // excludes the default rows.
                int tDiff = (int) (System.currentTimeMillis() - tStart);
                boolean success = Database.endScript("Script d\'insertion des tailles de vecteurs (" + realLineNb + " lignes)", realComplete);
                if (success) {
                    GlobalLogger.logWithCode(LogLevel.info, "Nouveau fichier de table des tailles de vecteur chargé. Version " + this.getVersion() + " " + realLineNb + " definitions chargées en " + tDiff + " ms", this.logModule);
                }

                this.notifyLoaded(success, realLineNb);
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException closeError) {
                        GlobalLogger.logError(LogLevel.erreur, this.getClass().getName(), closeError, "");
                    }
                }

            }

            return lineNb2 > 0 ? -1 : 0;
        }
    }

    @Override
    public void purge() {
        String where = "";
        String request = "evvolia$locale_table_pr_size";
        Database.delete(request, where);
    }

}
