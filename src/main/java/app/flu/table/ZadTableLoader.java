/*
 * Rebuilds two related local tables, ZAD rows and ZAD types, from one tab-separated reference
 * file. loadFile creates both tables if needed and clears both inside a single database script. It
 * then sends each line to one table according to its first field. A first field of -1 makes the
 * line a type definition, whose optional colour columns go through parseColorOrDefault; other
 * values make it a ZAD row with a PR start and end in kilometres and metres. After the file is
 * read, insertTestData adds fixed test rows to the same script unless a stored setting is -1, and
 * the script is ended in a finally block.
 */
package app.flu.table;

import android.graphics.Color;

import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.cache2.RowValues;
import app.config3.ConfigStore;
import app.log.LogListener.LogLevel;
import app.text.ColorUtils;
import app.text.CommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

/**
 * Loads and parses the ZAD reference table file.
 */
class ZadTableLoader extends DefaultTable {

    /**
     * Fallback colours packed from 128,128,128 and 190,190,190. They are used for the test types
     * and whenever a type line has no colour column or one that fails to parse.
     */
    private final int defaultFillColor = ColorUtils.packRgb(128, 128, 128);
    private final int defaultTextColor = ColorUtils.packRgb(190, 190, 190);

    /**
     * Inserts test ZAD types and rows for the configured test number, unless it is -1.
     */
    private void insertTestData() {
        // With no stored value the default 0 applies, so the test rows are inserted with num_auto
        // 0; only an explicit -1 disables them.
        int testNumAuto = ConfigStore.getStoredInt("sl12_test_nom_auto", 0);
        if (testNumAuto == -1) {
            return;
        }
        // Runs after the file's lines inside the open script; a file that already defines
        // test_commune or test_cei would give a second row with the same primary key value.
        RowValues typeRow1 = new RowValues();
        typeRow1.putTruncated("type", "test_commune", 30);
        typeRow1.putTruncated("description", "limite de commune", 100);
        typeRow1.putInteger("couleur_fond", this.defaultFillColor);
        typeRow1.putInteger("couleur_texte", this.defaultTextColor);
        Database.insertOrFail("evvolia$locale_table_type_zad", typeRow1);

        RowValues typeRow2 = new RowValues();
        typeRow2.putTruncated("type", "test_cei", 30);
        typeRow2.putTruncated("description", "limite de cei", 100);
        typeRow2.putInteger("couleur_fond", this.defaultFillColor);
        typeRow2.putInteger("couleur_texte", this.defaultTextColor);
        Database.insertOrFail("evvolia$locale_table_type_zad", typeRow2);

        // Both test ZADs use the test num_auto and start at PR 0+0, ending at 10+0 and 5+0, so the
        // second range lies inside the first.
        RowValues zadRow1 = new RowValues();
        zadRow1.putInteger("num_auto", testNumAuto);
        zadRow1.putInteger("pr_debut_km", 0);
        zadRow1.putInteger("pr_debut_m", 0);
        zadRow1.putInteger("pr_fin_km", 10);
        zadRow1.putInteger("pr_fin_m", 0);
        zadRow1.putTruncated("type", "test_commune", 30);
        zadRow1.putTruncated("nom", "Alixan", 100);
        Database.insertOrFail("evvolia$locale_table_zad", zadRow1);

        RowValues zadRow2 = new RowValues();
        zadRow2.putInteger("num_auto", testNumAuto);
        zadRow2.putInteger("pr_debut_km", 0);
        zadRow2.putInteger("pr_debut_m", 0);
        zadRow2.putInteger("pr_fin_km", 5);
        zadRow2.putInteger("pr_fin_m", 0);
        zadRow2.putTruncated("type", "test_cei", 30);
        zadRow2.putTruncated("nom", "Alixan", 100);
        Database.insertOrFail("evvolia$locale_table_zad", zadRow2);
    }

    /**
     * Parses a color string, returning defaultValue on failure.
     * @param colorStr the color string to parse
     * @param defaultValue fallback color value
     * @return the parsed color, or the default value
     */
    private int parseColorOrDefault(String colorStr, int defaultValue) {
        try {
            // Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB or a known colour name and
            // throws on anything else; catching Exception also turns an empty string into the
            // default.
            return Color.parseColor(colorStr);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public String getTableName() {
        return "table_zad";
    }

    @Override
    protected int loadFile(File file) {
        // Returned before either table is created, so a missing file leaves the database
        // untouched.
        if (!file.exists()) {
            return -2;
        }

        long startTime = System.currentTimeMillis();
        // Only the type table has a primary key, so several ZAD rows may repeat the same num_auto,
        // PR range and type.
        if (!Database.tableExists("evvolia$locale_table_zad")) {
            Database.execute("create table evvolia$locale_table_zad(" +
                    "num_auto INT," +
                    "pr_debut_km INT," +
                    "pr_debut_m INT," +
                    "pr_fin_km INT," +
                    "pr_fin_m INT," +
                    "type VARCHAR(30)," +
                    "nom VARCHAR(100));");
        }
        if (!Database.tableExists("evvolia$locale_table_type_zad")) {
            Database.execute("create table evvolia$locale_table_type_zad(" +
                    "type VARCHAR(30)," +
                    "description VARCHAR(100)," +
                    "couleur_fond INT," +
                    "couleur_texte INT," +
                    "PRIMARY KEY (type));");
        }

        BufferedReader reader = null;
        boolean success = false;
        int recordCount = 0;

        try {
            reader = CommonUtils.openReader(file, true);
            String line = readFileParams(reader);
            startProgress(file.length());
            Database.beginScript();
            checkHeader();
            // Both tables are cleared within the script that also receives the file rows and the
            // test data.
            Database.deleteInScript("evvolia$locale_table_zad", "");
            Database.deleteInScript("evvolia$locale_table_type_zad", "");

            while (line != null) {
                addBytesRead(line.length());
                if (!line.equals("")) {
                    // The -1 limit keeps trailing empty fields, so colour fields 7 and 8 stay
                    // present even when empty and then fall back to the default colours.
                    String[] fields = line.split("\t", -1);
                    // At least seven fields are needed for either kind of line; only type lines
                    // read fields beyond index 6.
                    if (fields.length <= 6) {
                        GlobalLogger.logWithCode(LogLevel.warn, "Table Zad: Ligne non coherente \"" + line + "\"", logModule);
                    } else {
                        int numAuto = CommonUtils.parseIntOrDefault(fields[0], -10);
                        // -10 is the parse-failure default, so a line whose first field is not a
                        // number is dropped without a warning.
                        if (numAuto > -10) {
                            RowValues values = new RowValues();
                            // A num_auto of -1 marks a ZAD type definition line
                            if (numAuto == -1) {
                                // Type lines use only fields 5 to 8; their PR fields are ignored,
                                // and these rows do not add to recordCount.
                                values.putTruncated("type", fields[5], 30);
                                values.putTruncated("description", fields[6], 100);
                                int fillColor = this.defaultFillColor;
                                // With exactly seven fields both colours keep their defaults; with
                                // eight fields only the text colour does.
                                if (fields.length > 7) {
                                    fillColor = parseColorOrDefault(fields[7], this.defaultFillColor);
                                }
                                int textColor = this.defaultTextColor;
                                if (fields.length > 8) {
                                    textColor = parseColorOrDefault(fields[8], this.defaultTextColor);
                                }
                                values.putInteger("couleur_fond", fillColor);
                                values.putInteger("couleur_texte", textColor);
                                Database.insertOrFail("evvolia$locale_table_type_zad", values);
                            } else {
                                // PR parts default to -1 on parse failure. Any negative value,
                                // including a num_auto of -9 to -2, fails the test below, and the
                                // row is not inserted.
                                int prKmBegin = CommonUtils.parseIntOrDefault(fields[1], -1);
                                int prMBegin = CommonUtils.parseIntOrDefault(fields[2], -1);
                                int prKmEnd = CommonUtils.parseIntOrDefault(fields[3], -1);
                                int prMEnd = CommonUtils.parseIntOrDefault(fields[4], -1);
                                if (numAuto > -1 && prKmBegin > -1 && prMBegin > -1 && prKmEnd > -1 && prMEnd > -1) {
                                    values.putInteger("num_auto", numAuto);
                                    values.putInteger("pr_debut_km", prKmBegin);
                                    values.putInteger("pr_debut_m", prMBegin);
                                    values.putInteger("pr_fin_km", prKmEnd);
                                    values.putInteger("pr_fin_m", prMEnd);
                                    // Field 5 names the type; nothing here checks that a matching
                                    // type line exists.
                                    values.putTruncated("type", fields[5], 30);
                                    values.putTruncated("nom", fields[6], 100);
                                    Database.insertOrFail("evvolia$locale_table_zad", values);
                                }
                                recordCount++;
                                // Progress is reported each time recordCount reaches a multiple of
                                // ten.
                                if (recordCount % 10 == 0) {
                                    notifyProgress(recordCount);
                                }
                            }
                        }
                    }
                }
                line = reader.readLine();
            }

            // Runs only after every line has been read and before success is set, so an exception
            // from the test inserts also ends the script as failed.
            insertTestData();
            success = true;
            return 0;
        } catch (Exception e) {
            GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), e, "Pb à la lecture de la table des zad", logModule);
        } finally {
            int elapsedMs = (int) (System.currentTimeMillis() - startTime);
            // recordCount covers ZAD row lines only, not type lines or test rows.
            boolean committed = Database.endScript("Script d'insertion des zad (" + recordCount + " lignes)", success);
            if (committed) {
                GlobalLogger.logWithCode(LogLevel.info, "Nouveau fichier de table zad chargé. Version " + getVersion() + " " + recordCount + " zad chargés en " + elapsedMs + " ms", logModule);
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
        return -1;
    }

    @Override
    public void purge() {
        // Clears both tables directly, outside any script.
        Database.delete("evvolia$locale_table_zad", "");
        Database.delete("evvolia$locale_table_type_zad", "");
    }
}
