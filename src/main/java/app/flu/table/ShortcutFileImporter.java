/*
 * Installs a shortcut XML file under the conf/racc directory of the cache directory, naming it
 * after the version read from its first line. loadFile wipes that directory first, extracts and
 * normalises the version, then moves the file there with renameTo and reports one loaded item.
 * purge wipes the same directory, and hasShortcutFile checks whether a named file exists there.
 */
package app.flu.table;

import app.config.AppConfig;
import app.log.LogListener;
import app.cache2.GlobalLogger;
import app.text.CommonUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class ShortcutFileImporter extends DefaultTable {
	private final String confDirectory = AppConfig.cacheDirectory + "conf/racc/";

	@Override
	public String getTableName() {
		return "fichier_raccourcis";
	}

	@Override
	protected int loadFile(File file) {
		int result;
		if (file.exists()){
			// The directory is deleted before anything is read, so an earlier shortcut file is
			// gone even if this move fails.
			purge();

			String version;
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				String firstLine = reader.readLine();
				if (firstLine != null && firstLine.contains("version=")) {
					// skips the opening quote after "version="
					String tail = firstLine.substring(firstLine.indexOf("version=") + 9);
					version = tail.substring(0, tail.indexOf("\""));
				} else {
					version = "";
				}
			} catch (Exception e) {
				GlobalLogger.logError(LogListener.LogLevel.erreur, getClass().getName(), e,
						"Pb à la lecture de la table des references");
				version = "";
			}

			// An empty version falls back to raccourcis, while null_value yields an empty name and
			// the target file becomes .xml.
			if (version.equals(""))
				version = "raccourcis";
			else if (version.equals("null_value"))
				version = "";

			setVersion(version);
			startProgress(0L);

			//Création du répertoire si besoin
			AppConfig.ensureDirectory(confDirectory);

			File out = new File(confDirectory + version + ".xml");
			// The canonical-path check keeps a version such as ../x from placing the file outside
			// confDirectory. renameTo moves the source rather than copying it.
			boolean res = isInsideConfDirectory(out) && file.renameTo(out);
			notifyLoaded(res, 1);
			String log = "Copie du fichier " + version + " -> " + (res ? "Ok" : "Echec");
			GlobalLogger.logWithCode(LogListener.LogLevel.info, log, logModule);
			result = res ? 0: -1;
		}
		else
			result = -2;
		return result;
	}

	@Override
	public void purge() {
		CommonUtils.deleteRecursively(new File(confDirectory));
	}

	private boolean isInsideConfDirectory(File target) {
		try {
			// The trailing separator keeps a sibling directory such as racc2 from matching the
			// prefix.
			String base = new File(confDirectory).getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public boolean hasShortcutFile(String filename) {
		return new File(confDirectory + filename + ".xml").exists();
	}
}
