/*
 * Turns a document code into a file name, in one of two modes chosen by the stored flag
 * "offline_doc_ama". When the flag is set, it only probes the document directory for a file
 * already on the device. Otherwise it looks the code up in the table, downloads the file when it
 * is absent or has the wrong size, and blocks the caller until a transfer callback answers or 20
 * seconds pass. The waiting thread and the callbacks share downloadDone and lock: fetchRemoteFile
 * clears the flag, onStart sets it and notifies, and onError clears it and notifies.
 */
package app.flu.table;

import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.cache3.CacheManager2;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.log.LogListener;
import download.TransferObserver;
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Gère les DocAma déjà présents sur le terminal ou à téléchager à la demande
 */
class OfflineDocFetcher extends FileTableCache implements TransferObserver {
  /**
   * Order matters: the first extension whose file exists wins, so with both X.jpg and X.pdf
   * present, X.jpg is returned.
   */
  private static final String[] EXTENSIONS = new String[]{".jpg", ".png", ".pdf", ".bmp", ".html", ".doc", ".docx"};
  private Object lock = new Object();
  private boolean downloadDone = false;

  /**
   * Returns a name relative to amaDocDirectory, or "" for a null code or no match. A code with no
   * dot past its first character (lastIndexOf <= 0) has each extension tried, e.g. "guide" gives
   * "guide.pdf" when only that file exists; otherwise the code is checked as given.
   */
  private String resolveLocalFile(String docAmaCode) {
    String path = "";
    if (docAmaCode != null) {
      if (docAmaCode.lastIndexOf(".") <= 0) {
        for (String ext : EXTENSIONS) {
          if (new File(AppConfig.amaDocDirectory + (docAmaCode + ext)).exists()) {
            path = docAmaCode + ext;
            break;
          }
        }
      } else {
        if (new File(AppConfig.amaDocDirectory + docAmaCode).exists()) {
          path = docAmaCode;
        }
      }
    }
    return path;
  }

  /**
   * Pas de cache, on cherche le lien dans la table et on télécharge le fichier si besoin
   *
   * @param codeAmaCode nom du document
   * @return nom du fichier local ou code d'erreur
   */
  private String fetchRemoteFile(String codeAmaCode) {
    String path = "";
    // Reset before each fetch so an earlier success does not count for this one.
    downloadDone = false;
    try {
      AppConfig.ensureDirectory(getDirectoryPath());
      // quotes doublées pour ne pas casser la requête
      String escapedCode = codeAmaCode == null ? null : codeAmaCode.replace("'", "''");
      // With the quotes doubled, a code like O'Neil stays inside the string literal; a null code
      // makes the query compare against the text null.
      ResultSet rs = Database.query("select nom,taille,path from " + getTableSqlName() + " where nom='" + escapedCode + "'");
      if (rs != null) {
        if (rs.next()) {
          String nom = rs.getString("nom");
          int taille = rs.getInt("taille");
          String remoteUrl = rs.getString("path");
          File localFile = new File(getDirectoryPath() + nom);
          // A file is fetched again when it is missing or when its length differs from taille,
          // e.g. a 1200-byte local copy against a taille of 1500.
          if (!localFile.exists() || localFile.length() != taille) {
            // The path column holds the base location; the name is appended and backslashes become
            // slashes before the call.
            remoteUrl += nom;

            CachedFile cf = new CachedFile();
            // The CachedFile is the cookie handed back to onStart, which passes it on to
            // installFile.
            cf.owner = this;
            cf.file = localFile;
            CacheManager2.getInstance().fetchFile(remoteUrl.replace("\\", "/"), cf, 0, this);
            try {
              // If the callback already ran, waiting would block the full 20 seconds, because a
              // notify that comes before the wait is not remembered.
              if (!downloadDone) {
                synchronized (lock) {
                  lock.wait(20000);
                }
              }
            } catch (InterruptedException ex) {
              GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), ex, "", logModule);
            }
            // Reached after onError, after a timeout with no callback, or after an interrupt.
            if (!downloadDone) {
              codeAmaCode = "DOC_AMA_DL_FAIL";
            }
          }
        } else {
          codeAmaCode = "DOC_AMA_NOT_DEFINE";
        }
        // On success the input code itself is returned rather than the local path. When rs is
        // null, or on SQLException, the result stays "".
        path = codeAmaCode;
        rs.close();
      }
    } catch (SQLException ex) {
      GlobalLogger.logError(LogListener.LogLevel.erreur, getClass().getName(), ex, "Pb a la lecture de la table de definition des configurations");
    }
    return path;
  }

  @Override
  protected String getDirectoryPath() {
    return AppConfig.amaDocDirectory;
  }

  @Override
  protected boolean acceptEntry(String docAmaCode) {
    docAmaCode.equals("doc_ama_test.pdf");
    return false;
  }

  @Override
  public void reloadFromTable() {
    // In online mode nothing is bulk-loaded; getDocPath fetches documents one at a time.
    if (ConfigStore.getStoredBoolean("offline_doc_ama", false)) {
      super.reloadFromTable();
    }
  }

  public String getDocPath(String docAmaCode) {
    if (ConfigStore.getStoredBoolean("offline_doc_ama", false)) {
      return resolveLocalFile(docAmaCode);
    }
    return fetchRemoteFile(docAmaCode);
  }

  @Override
  public void onStart(String name, Object cookie) {
    // The cache calls onStart with the local path once the file is there, so the waiting fetch
    // is released here.
    downloadDone = true;
    installFile(name, (CachedFile) cookie);
    synchronized (lock) {
      lock.notify();
    }
  }

  @Override
  public void onComplete(String name, Object cookie) {

  }

  @Override
  public void onFailure(String name, Object cookie) {

  }

  @Override
  public void onProgress(String name, Object cookie, int partInPercent) {

  }

  @Override
  public void onError(String name, Object cookie, String errorMessage) {
    // Wakes the waiting fetch at once, so it reports DOC_AMA_DL_FAIL instead of sitting out the
    // timeout.
    downloadDone = false;
    synchronized (lock) {
      lock.notify();
    }
  }

  @Override
  public String getTableName() {
    return "doc_ama";
  }
}
