/*
 * Rebuilds the local AMA table from a tab-separated file, then adds generated test rows. loadFile
 * creates the table if it is absent. Inside one database script it deletes the old rows and
 * inserts each valid line. The finally block ends that script with a commit flag that is true only
 * when the read finished without an exception, and reports progress and completion through the
 * inherited startProgress, notifyProgress and notifyLoaded. After the script, whatever the
 * outcome, insertTestData replaces the rows of the configured test motorway with up to 200
 * synthetic entries built from the AMA type table.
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
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the tab-separated AMA file into evvolia$locale_table_ama and then adds test rows. loadFile
 * returns 0 on success, -1 on any error and -2 when the file is missing.
 */
class AmaTableLoader extends DefaultTable {

    /**
     * Insérer des données factices de test des Ama
     */
    protected static void insertTestData() {
        // The test motorway number comes from stored configuration and defaults to 0; a stored -1
        // turns the whole test insertion off.
        int num_auto = ConfigStore.getStoredInt("sl12_test_nom_auto", 0);
        if (num_auto != -1) // Par défaut 0
        {
            // This delete runs outside any script, so the test rows of this motorway are cleared
            // even when no type is found afterwards and nothing is inserted.
            Database.delete("evvolia$locale_table_ama", "num_auto=" + num_auto);
            int nb_ama = 0;
            List<AmaRow> lstAmaRows = new ArrayList<>();
            try {
                // Only types whose familleid is not -1 are used, ordered by typeid so that the
                // cycle below assigns types in a stable order.
                final ResultSet select = Database.query("select * from evvolia$locale_table_type_ama where familleid<>-1 order by typeid");

                if (select != null) {
                    while (select.next()) {
                        lstAmaRows.add(new AmaRow(select.getInt("typeid"), select.getString("position_defaut")));
                    }
                    select.close();
                }
            } catch (SQLException e) {
                // A query failure is only logged; the insertion below then uses whatever rows were
                // read, or is skipped if there are none.
                GlobalLogger.logErrorWithCode(LogLevel.erreur, AmaTableLoader.class.getName(), e, "MajAma->addDataTest", 6);
            }
            final int sizeArray = lstAmaRows.size();
            // With an empty list the modulo below would divide by zero, so no script is started at
            // all.
            if (sizeArray > 0) {
                Database.beginScript();
                for (; nb_ama < 100; nb_ama++) {
                    // Each iteration places one AMA 100 m further on. For nb_ama = 14, nb_Pr =
                    // 1500, which gives km 1 and m 500, with start and end equal.
                    int nb_Pr = (nb_ama + 1) * 100;
                    int Pr_Km = nb_Pr / 1000;
                    int Pr_m = nb_Pr % 1000;
                    // Types are reused cyclically: with 3 types, iteration 4 takes
                    // lstAmaRows.get(1).
                    AmaRow curObject = lstAmaRows.get(nb_ama % sizeArray);
                    int ama_num = curObject.typeId;
                    String position_defaut = curObject.position;
                    for (int sens = 1; sens < 3; sens++) {
                        RowValues cv = new RowValues();
                        cv.putInteger("typeid", ama_num);
                        cv.putInteger("num_auto", num_auto);
                        cv.putInteger("pr_debut_km", Pr_Km);
                        cv.putInteger("pr_debut_m", Pr_m);
                        cv.putInteger("pr_fin_km", Pr_Km);
                        cv.putInteger("pr_fin_m", Pr_m);
                        cv.putInteger("sens", sens);
                        // A null default position leaves the column unset.
                        if (position_defaut != null) {
                            cv.putTruncated("position", position_defaut, 20);
                        }
                        cv.putTruncated("description", "", 100);
                        cv.putTruncated("fichier_doc", "doc_ama_test.pdf", 150);
                        cv.putInteger("affichage", 1);
                        cv.putTruncated("fixe", "non", 3);
                        // Both directions are inserted, except that a TPC position gets only sens
                        // 1. Each iteration therefore yields one or two rows, at most 200 in
                        // total.
                        if (sens == 1 || !"TPC".equals(position_defaut)) {
                            Database.insertOrFail("evvolia$locale_table_ama", cv);
                        }
                    }
                }
                Database.endScript("Script d'insertion des AMA de tests", true);
            }
        }
    }

    /**
     * An explicit fixe value from the file is kept as is. Only a null or empty one is derived:
     * "oui" for a TPC or CENTER position, "" otherwise.
     */
    private String resolveFixedFlag(String position, String fixe) {
        if (fixe == null || fixe.equals("")) {
            if ("TPC".equals(position) || "CENTER".equals(position)) {
                fixe = "oui";
            } else {
                fixe = "";
            }
        }
        return fixe;
    }

    @Override
    public String getTableName() {
        return "table_ama";
    }

    @Override
    protected int loadFile(File file) {
        int result = -1;
        int nmbAmaLoaded = 0;
        if (file.exists()) {
            BufferedReader br = null;
            long tempsApres = System.currentTimeMillis();
            try {
                // The table is created outside the script, so it remains even when the script
                // below is not committed.
                if (!Database.tableExists("evvolia$locale_table_ama")) {
                    Database.execute("create table evvolia$locale_table_ama(typeid INT,num_auto INT,pr_debut_km INT," +
                            "pr_debut_m INT,pr_fin_km INT,pr_fin_m INT,sens INT,position VARCHAR(20),description " +
                            "VARCHAR(100),fichier_doc VARCHAR(150),affichage INT,fixe VARCHAR(3),latitude " +
                            "VARCHAR(15),longitude VARCHAR(15),cliquable VARCHAR(3),id_ama VARCHAR(100)," +
                            "ama_associated VARCHAR(500));");
                }
                br = CommonUtils.openReader(file, true);
                // The line returned by readFileParams is handled as the first data row by the loop
                // below.
                final String line = readFileParams(br);
                startProgress(file.length());
                // Old rows are deleted inside the script. The script is committed only if
                // the whole file is read without an exception.
                Database.beginScript();
                checkHeader();
                // The empty condition deletes every row, earlier test rows included, in the same
                // script as the inserts.
                Database.deleteInScript("evvolia$locale_table_ama", "");
                if (line != null) {
                    String row = line;
                    do {
                        addBytesRead(row.length());
                        // split without a limit drops trailing empty fields, so optional columns
                        // missing at the end fall back to the defaults below.
                        final String[] values = row.split("\t");

                        // Lines with fewer than eight fields are skipped without any log entry.
                        if (values.length > 7) {
                            // Numbers that do not parse become -1, which the mandatory-field check
                            // below treats as missing.
                            final int typeid = CommonUtils.parseIntOrDefault(values[0], -1);
                            final int num_auto = CommonUtils.parseIntOrDefault(values[1], -1);
                            final int pr_debut_km = CommonUtils.parseIntOrDefault(values[2], -1);
                            final int pr_debut_m = CommonUtils.parseIntOrDefault(values[3], -1);
                            int pr_fin_km = CommonUtils.parseIntOrDefault(values[4], -1);
                            int pr_fin_m = CommonUtils.parseIntOrDefault(values[5], -1);
                            final int sens = CommonUtils.parseIntOrDefault(values[6], -1);
                            final String position = values[7];
                            final String description = values.length > 8 ? values[8] : "";
                            final String fichier_doc = values.length > 9 ? values[9] : "";
                            final int icone = values.length > 10 ? CommonUtils.parseIntOrDefault(values[10], 1)
                                    : 1;
                            String fixe = values.length > 11 ? values[11] : "";
                            final String latitude = values.length > 12 ? values[12] : "";
                            final String longitude = values.length > 13 ? values[13] : "";
                            // cliquable defaults to true when its column is absent.
                            final boolean cliquable = values.length > 14 ? CommonUtils.toBoolean(values[14], true) : true;
                            final String id_ama = values.length > 15 ? values[15] : "";
                            final String ama_associated = values.length > 16 ? values[16] : "";

                            // Elements obligatoires de la chaine
                            if (num_auto > -1 && sens > -1 && pr_debut_km > -1 && pr_debut_m > -1 && typeid > -1) {
                                // If either end field is missing or does not parse, both end
                                // fields take the start values. A point AMA starting at km 45 m
                                // 200 therefore also ends at km 45 m 200.
                                if (pr_fin_km == -1 || pr_fin_m == -1) {
                                    pr_fin_km = pr_debut_km;
                                    pr_fin_m = pr_debut_m;
                                }
                                final RowValues cv = new RowValues();
                                cv.putInteger("typeid", typeid);
                                cv.putInteger("num_auto", num_auto);
                                cv.putInteger("pr_debut_km", pr_debut_km);
                                cv.putInteger("pr_debut_m", pr_debut_m);
                                cv.putInteger("pr_fin_km", pr_fin_km);
                                cv.putInteger("pr_fin_m", pr_fin_m);
                                cv.putInteger("sens", sens);
                                cv.putTruncated("position", position, 20);
                                cv.putTruncated("description", description, 100);
                                cv.putTruncated("fichier_doc", fichier_doc, 150);
                                cv.putInteger("affichage", icone);
                                fixe = resolveFixedFlag(position, fixe);
                                cv.putTruncated("fixe", fixe, 3);
                                cv.putTruncated("latitude", latitude, 15);
                                cv.putTruncated("longitude", longitude, 15);
                                cv.putBoolean("cliquable", cliquable);
                                cv.putTruncated("id_ama", id_ama, 100);
                                cv.putTruncated("ama_associated", ama_associated, 500);

                                Database.insertOrFail("evvolia$locale_table_ama", cv);
                                nmbAmaLoaded++;
                                // Progress is reported every 100 inserted rows, not per line read.
                                if (nmbAmaLoaded % 100 == 0) {
                                    notifyProgress(nmbAmaLoaded);
                                }
                            } else {
                                // Lines that lack a mandatory field are logged only at debug
                                // level.
                                GlobalLogger.logWithCode(LogLevel.debug, "Ligne ama ignorée: " + row, logModule);
                            }
                        }
                        row = br.readLine();
                    } while (row != null);
                }
                // This is reached only when every line was processed. Any exception, including a
                // failed insertOrFail, leaves result at -1 and so prevents the commit.
                result = 0;
            } catch (final Exception e) {
                GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), e,
                        "Pb à la lecture de la table des Ama", logModule);
                result = -1;
            } finally {
                final int dureeEnMs = (int) (System.currentTimeMillis() - tempsApres);
                // The value returned by endScript decides both the info log and the flag passed to
                // notifyLoaded. The reader is closed afterwards in either case.
                final boolean commited = Database.endScript(
                        "script ecriture table ama (" + nmbAmaLoaded + " definitions chargees)", result == 0);
                if (commited) {
                    GlobalLogger.logWithCode(LogLevel.info, "Nouveau fichier de table de AMA charge. Version "
                            + getVersion() + " " + nmbAmaLoaded + " chargees en " + dureeEnMs + " ms", logModule);
                }
                notifyLoaded(commited, nmbAmaLoaded);
                if (br != null) {
                    try {
                        br.close();
                    } catch (final IOException e) {
                        GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), e, "",
                                logModule);
                    }
                }
            }
        } else {
            result = -2;
        }
        // This runs after the file script has ended, for every outcome including a missing file,
        // so test rows are added even when the load failed.
        insertTestData();
        return result;
    }

    @Override
    public void purge() {
        // Removes every row, test rows included, without using a script.
        Database.delete("evvolia$locale_table_ama", "");
    }

    // used with insertTestData
    public static class AmaRow {
        String position;
        int typeId;

        public AmaRow(int typeId, String position) {
            this.position = position;
            this.typeId = typeId;
        }
    }
}
