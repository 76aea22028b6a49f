/*
 * Keeps a local directory of files fetched from a configured server: fetchFile gives a caller the
 * path of a file already on disk, or queues a download whose progress, error and outcome reach
 * that caller's TransferObserver through the shared listener. init must run before the first
 * getInstance, because the constructor reads the context and version stored there, and cacheDir is
 * read at each fetch or clear. clearFiles empties the directory and then tells every registered
 * CacheListener. clearFiles and fetchFile are synchronized on the single instance.
 */
package app.cache3;

import android.content.ContextWrapper;

import java.io.File;

import app.cache2.ConfigAccessor;
import app.text.CommonUtils;
import app.text.ListenerRegistry;
import download.DownloadManager2;
import download.DownloadQueue;
import download.TransferCallback;
import download.TransferObserver;

public class CacheManager2 {

    private static String cacheDir;

    private static int cacheVersion;

    private static CacheManager2 instance;

    private static ContextWrapper appContext;

    /* Listener pour la tâche de téléchargement de fichier */
    private final TransferCallback listener = new TransferCallback() {

        @Override
        public void onStart(Object object) {
            // The caller hears of the download at its finish, once the file exists.
        }

        @Override
        public void onProgress(Object object, int progress) {
            final PendingDownload download = (PendingDownload) object;
            download.callback.onProgress(download.fileName, download.target, progress);
        }

        @Override
        public void onError(Object object, String raisonErreur) {
            final PendingDownload download = (PendingDownload) object;
            download.callback.onError(download.fileName, download.target,
                    raisonErreur);
        }

        // A finished transfer is judged by the file on disk, not by the transfer's own result:
        // when it exists the observer gets onComplete and then onStart with the full path, the
        // same onStart an already cached file gets in fetchFile; otherwise it gets onFailure.
        @Override
        public void onFinish(Object object) {
            final PendingDownload download = (PendingDownload) object;
            // Si le fichier existe, on fait comme si le téléchargement s'était déroulé sans erreur
            if (new File(download.path).exists()) {
                download.callback.onComplete(download.fileName, download.target);
                download.callback.onStart(download.path, download.target);
            } else {
                download.callback.onFailure(download.fileName, download.target);
            }
        }
    };

    private final ListenerRegistry store;

    private final DownloadQueue downloader;

    private final String cacheUrl;

    private void closeCache() {
        downloader.close();
    }

    public static CacheManager2 getInstance() {
        if (instance == null) {
            instance = new CacheManager2();
        }
        return instance;
    }

    public static void init(ContextWrapper appContext, String cacheDir, int cacheVersion) {
        CacheManager2.cacheDir = cacheDir;
        CacheManager2.cacheVersion = cacheVersion;
        CacheManager2.appContext = appContext;
    }

    public static void closeInstance() {
        if (instance != null) instance.closeCache();
    }

    /**
     * Reads appContext and cacheVersion as init left them, so an instance built before init gets
     * null and 0; cacheUrl is read once here and kept for the life of the instance.
     */
    public CacheManager2() {
        store = new ListenerRegistry();
        this.downloader = new DownloadManager2(appContext, cacheVersion);
        this.cacheUrl = ConfigAccessor.getString("cache_url", "");
    }

    public void addListener(CacheListener listener) {
        store.add(CacheListener.class, listener);
    }

    public synchronized void clearFiles() {
        // Effacer les fichiers du cache
        File directory = new File(cacheDir);
        // listFiles gives null when the directory is missing or unreadable; deletion is then
        // skipped, but listeners are still notified.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) CommonUtils.deleteRecursively(file);
        }

        // Notification de suppression du cache
        for (CacheListener listener : getListeners()) {
            listener.onCacheCleared();
        }
    }

    protected CacheListener[] getListeners() {
        return store.getListeners(CacheListener.class);
    }

    public synchronized void fetchFile(String fileName, Object target, int timeout, TransferObserver callback) {
        // Without an observer nothing is checked or downloaded.
        if (callback == null)
            return;

        // On regarde si le fichier existe déjà
        File file = new File(cacheDir, fileName);
        if (file.exists() && file.isFile()) {
            // si oui, on appelle la méthode onStart dès maintenant
            callback.onStart(file.getAbsolutePath(), target);
        } // sinon, on vérifie si les repertoires du chemin existent
        else {
            // The parent directories are made before the download so the target path can be
            // written; for fileName "img/a.png" this is cacheDir/img.
            File parent = new File(file.getParent());
            if (!parent.exists()) {
                parent.mkdirs();
            }

            // et on demande le téléchargement du fichier
            PendingDownload download = new PendingDownload(file.getAbsolutePath(), target, callback);
            // The server is asked for the name as given, e.g. cacheUrl + "?file=img/a.png", and
            // the download writes straight to the cache path that fetchFile checks on the next
            // call.
            downloader.enqueue(cacheUrl + ("?file=" + fileName), file.getAbsolutePath(),
                    null,
                    download, timeout, listener);
        }
    }

    private class PendingDownload {
        String path;
        Object target;
        TransferObserver callback;
        String fileName;

        public PendingDownload(String path, Object target, TransferObserver callback) {
            this.target = target;
            this.callback = callback;
            this.path = path;
            // Only the last path segment is kept, so for "img/a.png" the observer sees "a.png" in
            // progress, error and finish calls, while onStart receives the full path.
            this.fileName = new File(path).getName();
        }
    }
}
