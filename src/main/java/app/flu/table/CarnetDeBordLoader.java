/*
 * Moves the logbook file into the conf/cdb directory of the cache, naming it after the version
 * attribute found on its first line. loadFile first deletes that directory, then reads the version
 * and records it with setVersion. It then renames the file to the version name plus .xml, but only
 * if the destination resolves inside the directory. Whether the move succeeded is passed to
 * notifyLoaded with a count of 1 and decides between returning 0 and -1.
 */
package app.flu.table;

import app.config.AppConfig;
import app.log.LogListener.LogLevel;
import app.cache2.GlobalLogger;
import app.text.CommonUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Chargateur du fichier utilisé par le carnet de bord. Le fichier est déplacé dans un répertoire spécifique.
 */
class CarnetDeBordLoader extends DefaultTable {

    private final String cdbDirectory = AppConfig.cacheDirectory + "conf/cdb/";

    @Override
    public String getTableName() {
        return "carnet_de_bord";
    }

    @Override
    protected int loadFile(File file) {
        int result = 0;
        String version = "";
        if (file.exists()) {
            // The directory is removed before the header is read, so the previous file is gone
            // even when the move later fails.
            purge();
            // Recuperation de la version dans le header
            try (final BufferedReader br = new BufferedReader(new FileReader(file))) {
                final String line = br.readLine(); // first line only
                if (line != null && line.contains("version=")) {
                    // The offset of 9 skips "version=" and the opening quote: from version="12"
                    // the substring is 12" and the text up to the next quote is 12.
                    final String tmp = line.substring(line.indexOf("version=") + 9);
                    version = tmp.substring(0, tmp.indexOf("\""));
                }
            } catch (final Exception e) {
                GlobalLogger.logError(LogLevel.erreur, getClass().getName(), e,
                        "Pb à la lecture du fichier de carnet de bord");
            }

            // A missing version gives cdb.xml; the literal null_value gives an empty name, so the
            // file becomes .xml.
            if (version.equals("")) {
                version = "cdb";
            } else if (version.equals("null_value")) {
                version = "";
            }
            setVersion(version);
            startProgress(0L);
            AppConfig.ensureDirectory(cdbDirectory);
            final File destination = new File(cdbDirectory + version + ".xml");
            // A version that resolves outside the directory, such as one containing ../, fails the
            // check. renameTo is then not attempted and the load reports failure.
            final boolean success = isInCdbDirectory(destination) && file.renameTo(destination);
            notifyLoaded(success, 1);
            GlobalLogger.logWithCode(LogLevel.info, "Copie du fichier " + version + " -> " + (success ? "Ok" : "Echec"),
                    logModule);
            if (!success) {
                result = -1;
            }
        } else {
            result = -2;
        }
        return result;
    }

    private boolean isInCdbDirectory(File target) {
        try {
            // The trailing separator stops a sibling directory whose name merely starts with cdb
            // from passing the prefix test. An IOException counts as outside.
            final String base = new File(cdbDirectory).getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(base);
        } catch (final IOException e) {
            return false;
        }
    }

    @Override
    public void purge() {
        CommonUtils.deleteRecursively(new File(cdbDirectory));
    }
}
