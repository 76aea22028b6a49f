/*
 * Rebuilds the local motorway table from a tab-separated file. Each line gives a motorway number,
 * five label columns and, optionally, the number of its associated friendly motorway. loadFile
 * creates the table if it is absent. Inside one database script it deletes the old rows, inserts
 * each valid line and adds one configured test motorway; the finally block ends the script with a
 * commit flag that is true only when no exception occurred. The friendly-motorway column is found
 * by matching a configured name against the header. When there is no match, each motorway is its
 * own friendly one.
 */
package app.flu.table;

import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.cache2.ConfigAccessor;
import app.cache2.RowValues;
import app.config3.ConfigStore;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Chargateur de la table specifiant les autoroutes, leurs numéros de routes et les autoroutes conviviales associées.
 */
class AutorouteTableLoader extends DefaultTable {

    private void insertDefaultRow() {
        final int num_auto_test = ConfigStore.getStoredInt("sl12_test_nom_auto", 0);
        // A stored -1 disables the test row. Because it is inserted within the load script, it is
        // committed or dropped together with the file rows.
        if (num_auto_test != -1) {
            final String code_auto_test = ConfigStore.getStoredString("sl12_test_code_auto", "A0");
            final RowValues cv = new RowValues();
            cv.putInteger("num_auto", num_auto_test);
            cv.putTruncated("label", code_auto_test, 20);
            // Insertion d'une autoroute fictive de test
            cv.putInteger("num_auto_conv", 0);
            Database.insertOrFail("evvolia$locale_table_auto", cv);
        }
    }

    @Override
    public String getTableName() {
        return "table_auto";
    }

    @Override
    protected int loadFile(File file) {
        int result = -1;
        int linesRead = 0;
        if (file.exists()) {
            final long tempsAvant = System.currentTimeMillis();
            if (!Database.tableExists("evvolia$locale_table_auto")) {
                Database.execute("create table evvolia$locale_table_auto(num_auto INT,num_auto_conv INT,label VARCHAR(20)," +
                        "labels1 VARCHAR(10),labels2 VARCHAR(10),labelpp1 VARCHAR(10),labelpp2 VARCHAR(10)," +
                        "labellong VARCHAR(20))");
            }

            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));
                String line = readFileParams(br);
                startProgress(file.length());
                Database.beginScript();
                checkHeader();
                Database.deleteInScript("evvolia$locale_table_auto", "");
                // Si une ligne a été lue
                if (line != null) {
                    final String[] enteteStr = line.split("\t");
                    // An empty configured column name skips the header lookup, and the first line
                    // is then read as data.
                    String convertir = ConfigAccessor.getString("idautoroute", "");
                    // This is the number of fixed leading columns. It serves both as the minimum
                    // field count and as the first header index searched. The nb_champ_fixe file
                    // parameter overrides it when that parameter parses to zero or more.
                    int nb_colonne = 6;
                    // Par défaut l'index est hors de toute ligne: l'autoroute est sa propre autoroute conviviale
                    int indexConvivial = 65535;
                    // Gestion d'une position particulière dans le fichier de la colonne définissant l'autoroute conviviale
                    if (!convertir.equals("")) {
                        if (hasParam("nb_champ_fixe")) {
                            final int nb_champ_fixe = CommonUtils.parseIntOrDefault(getParam("nb_champ_fixe").toString(), -1);
                            if (nb_champ_fixe > -1) {
                                nb_colonne = nb_champ_fixe;
                            }
                        }
                        // The search starts right after the fixed columns. With header
                        // "num\tlabel\ts1\ts2\tpp1\tpp2\tconv" and the name "CONV", the
                        // case-insensitive match stops at index 6; no match resets the index to
                        // 65535.
                        if (enteteStr.length > nb_colonne) {
                            indexConvivial = nb_colonne;
                            while ((indexConvivial < enteteStr.length) && !enteteStr[indexConvivial].equalsIgnoreCase(convertir)) {
                                indexConvivial++;
                            }
                            if (indexConvivial >= enteteStr.length) {
                                indexConvivial = 65535;
                            }
                            // The header line is skipped only in this branch. When the header has
                            // no extra column, or no name is configured, the first line goes
                            // through the data loop.
                            line = br.readLine();
                        }
                    }
                    do {
                        addBytesRead(line.length());
                        if (!line.equals("")) // Robustesse: on ignore les lignes vides
                        {
                            // The -1 limit keeps trailing empty fields, so an empty friendly cell
                            // still counts in values.length.
                            final String[] values = line.split("\t", -1);
                            if (values.length > (nb_colonne - 1)) {
                                final int num = CommonUtils.parseIntOrDefault(values[0], -1);
                                // If the line reaches the friendly column, an empty cell gives
                                // Integer.MAX_VALUE and the row is rejected below, while text that
                                // does not parse gives -1 and is stored. A line too short for that
                                // column, which always holds under the 65535 default, uses its own
                                // number.
                                final int labelConv = values.length > indexConvivial ? values[indexConvivial].equals("") ? Integer.MAX_VALUE
                                        : CommonUtils.parseIntOrDefault(values[indexConvivial], -1) : num;
                                // Lines whose number does not parse are dropped without a log;
                                // only lines with too few fields produce a warning.
                                if (num > -1 && labelConv < Integer.MAX_VALUE) {
                                    final RowValues cv = new RowValues();
                                    cv.putInteger("num_auto", num);
                                    cv.putTruncated("label", values[1], 20);
                                    cv.putTruncated("labels1", values[2], 10);
                                    cv.putTruncated("labels2", values[3], 10);
                                    cv.putTruncated("labelpp1", values[4], 10);
                                    cv.putTruncated("labelpp2", values[5], 10);
                                    // labellong is filled from the same field as label.
                                    cv.putTruncated("labellong", values[1], 20);
                                    cv.putInteger("num_auto_conv", labelConv);
                                    Database.insertOrFail("evvolia$locale_table_auto", cv);
                                    linesRead++;
                                    // Progress is reported every 10 inserted motorways.
                                    if ((linesRead % 10) == 0) {
                                        notifyProgress(linesRead);
                                    }
                                }
                            } else {
                                GlobalLogger.logWithCode(LogLevel.warn,
                                        "Table Autoroute: Ligne non coherente \"" + line + "\"", logModule);
                            }
                        }
                        line = br.readLine();
                    } while (line != null);
                }
                // The test motorway is added after the file rows and before result is set, so a
                // failed insert here also prevents the commit.
                insertDefaultRow();
                result = 0;
            } catch (final Exception e) {
                GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), e,
                        "Pb a la lecture de la table des autoroutes", logModule);
                result = -1;
            } finally {
                final int dureeEnMs = (int) (System.currentTimeMillis() - tempsAvant);
                final boolean commited = Database.endScript("Script d'insertion des autoroutes (" + linesRead + " lignes)", result == 0);
                if (commited) {
                    GlobalLogger.logWithCode(LogLevel.info,
                            "Nouveau fichier de table autoroute chargé. Version " + getVersion()
                            + " " + linesRead + " autoroutes chargés en " + dureeEnMs + " ms", logModule);
                }
                notifyLoaded(commited, linesRead);
                if (br != null) {
                    try {
                        br.close();
                    } catch (final IOException e) {
                        GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), e, "", logModule);
                    }
                }
            } // finally
        } else {
            // Fichier non trouve
            result = -2;
        }
        return result;
    }

    @Override
    public void purge() {
        // Removes every row without using a script.
        Database.delete("evvolia$locale_table_auto", "");
    }
}
