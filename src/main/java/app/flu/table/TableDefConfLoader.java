/*
 * The table is created if missing and the header is read. Then, inside one database script, all
 * old rows are cleared and the hashed definitions are inserted, with progress reported every ten
 * accepted lines. The script is ended with true on success and with false when loading throws.
 * notifyLoaded runs in every outcome except a missing file, and the reader is closed in finally.
 */
package app.flu.table;

import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.cache2.RowValues;
import app.log.LogListener;
import app.text.CommonUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Loads a tab-separated file into evvolia$locale_table_def_configuration. Each line
 * "name\tdef1;def2" gives one row per def, storing the name and the hash of that def.
 */
class TableDefConfLoader extends DefaultTable {

  @Override
  public String getTableName() {
    return "table_def_conf";
  }

  /**
   * Returns -2 when the file is absent, -1 after an Exception and 0 on success; any other
   * Throwable is rethrown once the script has been ended.
   */
  @Override
  protected int loadFile(File source) {
    if (!source.exists()) {
      return -2;
    }
    BufferedReader rd = null;
    String line = null;
    int nbLines = 0;
    long debut = System.currentTimeMillis();
    if (!Database.tableExists("evvolia$locale_table_def_configuration")) {
      // The column widths 50 and 100 match the truncation lengths used when the rows are filled.
      Database.execute("create table evvolia$locale_table_def_configuration(parametre VARCHAR(" + 50 + "),mdp VARCHAR(" + 100 + ")" + ");");
    }
    try {
      rd = new BufferedReader(new FileReader(source));
      // The header is read here; the line it returns is the first data line.
      line = readFileParams(rd);
      startProgress(source.length());
      Database.beginScript();
      checkHeader();
      // Existing rows are removed inside the script, so the table only ever holds the
      // content of the last file loaded.
      Database.deleteInScript("evvolia$locale_table_def_configuration", "");
      while (line != null) {
        // Progress counts characters of the line without its terminator, so the running total
        // stays below source.length().
        addBytesRead(line.length());
        if (!line.equals("")) {
          String[] champs = line.split("\t");
          // Lines need a non-empty second field. "alpha\tx;y;z" gives three rows with parametre
          // "alpha", while "alpha\t" is warned about, because split drops the trailing empty
          // field.
          if (champs.length > 1) {
            String core = champs[0];
            String [] defs = champs[1].split(";");
            int defs_length = defs.length;
            for(int a = 0 ; a < defs_length; a++){
              String param = defs[a];
            RowValues rowValues = new RowValues();
            rowValues.putTruncated("parametre", core, 50);
            // Each definition is stored only as its hash, cut to 100 characters.
            rowValues.putTruncated("mdp", CommonUtils.hash(param, CommonUtils.customHashAlgorithm), 100);
            Database.insertOrFail("evvolia$locale_table_def_configuration", rowValues);
            }
            // nbLines counts accepted source lines, not inserted rows, so the logs report lines.
            nbLines++;
            if (nbLines % 10 == 0) {
              notifyProgress(nbLines);
            }
          } else {
            GlobalLogger.logWithCode(LogListener.LogLevel.warn, "Table Definition configuration: Ligne non coherente \"" + line + "\"", logModule);
          }
        }
        line = rd.readLine();
      }
      int loadTime = (int) (System.currentTimeMillis() - debut);
      boolean installed = Database.endScript("Script d'insertion des Definitions des configurations (" + nbLines + " lignes)", true);
      if (installed) {
        GlobalLogger.logWithCode(LogListener.LogLevel.info, "Nouveau fichier de table de Definition des configurations chargé. Version " + getVersion() + " " + nbLines + " types chargés en " + loadTime + " ms", logModule);
      }
      notifyLoaded(installed, nbLines);
    } catch (Exception ex) {
      GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), ex, "Pb à la lecture de la table de Definition des configurations", logModule);
      int loadTime = (int) (System.currentTimeMillis() - debut);
      // The script is closed with false here, but its result is still checked, logged and passed
      // to notifyLoaded.
      boolean installed = Database.endScript("Script d'insertion des Definitions des configurations (" + nbLines + " lignes)", false);
      if (installed) {
        GlobalLogger.logWithCode(LogListener.LogLevel.info, "Nouveau fichier de table de Definition des configurations chargé. Version " + getVersion() + " " + nbLines + " types chargés en " + loadTime + " ms", logModule);
      }
      notifyLoaded(installed, nbLines);
      return -1; // erreur
    } catch (Throwable ex) {
      int loadTime = (int) (System.currentTimeMillis() - debut);
      boolean installed = Database.endScript("Script d'insertion des Definitions des configurations (" + nbLines + " lignes)", false);
      if (installed) {
        GlobalLogger.logWithCode(LogListener.LogLevel.info, "Nouveau fichier de table de Definition des configurations chargé. Version " + getVersion() + " " + nbLines + " types chargés en " + loadTime + " ms", logModule);
      }
      notifyLoaded(installed, nbLines);
      // Listeners hear the outcome before the Throwable propagates; finally still closes the
      // reader.
      throw ex;
    } finally {
      if (rd != null) {
        try {
          rd.close();
        } catch (IOException ex) {
          GlobalLogger.logError(LogListener.LogLevel.erreur, getClass().getName(), ex, "");
        }
      }
    }
    return 0;
  }

  @Override
  public void purge() {
    // Rows are removed directly, outside any script, and the table itself is kept.
    Database.delete("evvolia$locale_table_def_configuration", "");
  }
}
