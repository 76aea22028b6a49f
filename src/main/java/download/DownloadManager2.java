/*
 * Downloads queued URLs into local files one at a time on a single background thread and reports
 * each transfer to its subscribers. enqueue either adds an item or attaches another callback to a
 * queued item with the same URL and path. It also starts the worker when none is running. The
 * worker polls every 500 ms and, when idle with no pause pending, takes the queue head and runs
 * download. download calls begin, then reportProgress, then finish or fail. fail puts the item
 * back at the tail with a growing delay, so the worker runs until the queue empties or close is
 * called.
 */
package download;

import android.content.ContextWrapper;

import app.cache2.GlobalLogger;
import app.log.LogListener;
import app.text.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DownloadManager2 implements DownloadQueue {
    private final ContextWrapper context;
    private final List<DownloadItem> queue = new LinkedList<>();
    /**
     * Id of the item being downloaded, or -1 when idle. The worker only takes a new item while it
     * is -1, and both finish and fail reset it.
     */
    private int activeId = -1;
    /**
     * Source of item ids. It is incremented under the queue lock in enqueue, so each new item gets
     * a distinct id starting at 0.
     */
    private int nextId = 0;
    /**
     * Current worker thread. enqueue replaces it with a new one when it finds it missing or
     * finished.
     */
    private DownloadThread worker;
    /**
     * Passed as the code of every log message this manager writes.
     */
    private int notifyId;
    /**
     * Time before which the worker starts no item; 0 means no pause. finish and fail set it one
     * second ahead, and the worker clears it once it has passed.
     */
    private long retryAt = 0;
    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private int timeoutMs = 5000;

    public DownloadManager2(ContextWrapper localContext, int notifyId) {
        this.context = localContext;
        this.notifyId = notifyId;
    }

    /**
     * Called only from the worker thread and blocks until the transfer ends, so the worker handles
     * one item at a time.
     */
    private void download(DownloadItem item) {
        begin(item);

        HttpURLConnection connection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            // Spaces are the only characters escaped here; the rest of the URL is used as given.
            URL url = new URL(item.getUrl().replace(" ", "%20"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // Headers may be null; otherwise each entry becomes a request header.
            if (item.headers != null) {
                for (Map.Entry<String, String> header : item.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            connection.connect();
            // only an HTTP 200 response is written to the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any other status goes through fail, which requeues the item for a later attempt.
                // The finally block still disconnects the connection.
                fail(item, "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());
                return;
            }
            // might be -1 when the server did not report the length
            int fileLength = connection.getContentLength();
            // download the file
            inputStream = connection.getInputStream();
            // FileOutputStream truncates an existing file at this path, so every attempt starts
            // writing from byte 0.
            outputStream = new FileOutputStream(item.getPath());

            byte[] buffer = new byte[1024];
            long total = 0;
            int count;
            // Progress is reported only when the whole percent rises. Example: with fileLength
            // 200000, the first 1024-byte read gives 0 percent and no report, and the second gives
            // total 2048, 1 percent and one report.
            int lastPercent = 0;
            while ((count = inputStream.read(buffer)) != -1) {
                total += count;
                if (fileLength > 0) {
                    int curPercent = (int) (100.0 * total / fileLength);
                    if (lastPercent < curPercent) {
                        reportProgress(item, total, fileLength);
                        lastPercent = curPercent;
                    }
                }
                outputStream.write(buffer, 0, count);
            }
        } catch (Exception ex) {
            // Covers timeouts, a malformed URL and I/O errors alike. The return skips finish,
            // while finally still closes the streams and disconnects.
            fail(item, ex.toString());
            return;
        } finally {
            // An IOException from closing is swallowed, and the connection is disconnected either
            // way.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored) {
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only when the whole body was copied without an exception.
        finish(item);
    }

    /**
     * Requeues the item at the tail and pauses the worker for one second before it takes any item.
     * No attempt limit applies here, so a failing item keeps coming back.
     */
    private void fail(DownloadItem item, String errorMessage) {
        activeId = -1;
        item.scheduleRetry();
        retryAt = CommonUtils.currentTimeMillisPlus(1000);
        synchronized (queue) {
            queue.add(item);
        }
        GlobalLogger.logWithCode(LogListener.LogLevel.debug, "Erreur du transfert de " + item.getFileName() + ": " + errorMessage, notifyId);
        for (Subscriber subscriber : item.getSubscribers()) {
            subscriber.callback.onError(subscriber.tag, errorMessage);
        }
    }

    /**
     * The item is not put back, so a finished download leaves the queue for good. The one-second
     * pause still applies before the next item.
     */
    private void finish(DownloadItem item) {
        activeId = -1;
        retryAt = CommonUtils.currentTimeMillisPlus(1000);
        GlobalLogger.logWithCode(LogListener.LogLevel.debug, "Fin du téléchargement de " + item.getFileName(), notifyId);
        for (Subscriber subscriber : item.getSubscribers()) {
            subscriber.callback.onFinish(subscriber.tag);
        }
    }

    /**
     * Sets activeId and tells every subscriber the transfer has started before the connection is
     * opened.
     */
    private void begin(DownloadItem item) {
        activeId = item.getId();
        GlobalLogger.logWithCode(LogListener.LogLevel.debug, "Debut du téléchargement de " + item.getUrl() + " vers " + item.getPath(), notifyId);
        for (Subscriber subscriber : item.getSubscribers()) {
            subscriber.callback.onStart(subscriber.tag);
        }
    }

    private void reportProgress(DownloadItem item, long total, long length) {
        // Integer division truncates, so 199999 of 200000 bytes reports 99.
        int percent = (int) (100L * total / length);
        GlobalLogger.logWithCode(LogListener.LogLevel.debug, "Avancement du transfert de " + item.getFileName() + ": " + percent + "% (" + total + "octets/" + length + "octets)", notifyId);
        for (Subscriber subscriber : item.getSubscribers()) {
            subscriber.callback.onProgress(subscriber.tag, percent);
        }
    }

    /**
     * Matches path and URL ignoring case. Only items still in the queue are searched, not the one
     * the worker has taken out.
     */
    private DownloadItem findItem(String url, String destination) {
        synchronized (queue) {
            for (DownloadItem item : queue) {
                if (item.path.equalsIgnoreCase(destination) && item.url.equalsIgnoreCase(url)) {
                    return item;
                }
            }
        }
        return null;
    }

    private void startWorker() {
        worker = new DownloadThread();
        worker.start();
    }

    @Override
    public void enqueue(String url, String destination, Map<String, String> headers, Object tag, int priority, TransferCallback callback) {
        DownloadItem item = findItem(url, destination);
        if (item != null) {
            item.addSubscriber(callback, tag);
        } else {
            synchronized (queue) {
                Integer id = nextId++;
                queue.add(new DownloadItem(url, destination, headers, id, tag, priority, callback));
                // Starting the worker inside the lock keeps two concurrent enqueue calls from both
                // starting one, since the second sees a live, unfinished worker.
                if (worker == null || worker.isFinished())
                    startWorker();
            }
        }
    }

    @Override
    public void close() {
        // Only sets a flag. The worker stops at its next loop check, after any download in
        // progress, and queued items stay in the queue.
        if (worker != null && !worker.isFinished())
            worker.requestStop();
    }

    /**
     * One transfer's target, headers, subscribers and retry timing.
     */
    private class DownloadItem {
        private final List<Subscriber> subscribers = new ArrayList<Subscriber>();
        private final Map<String, String> headers;
        private final String url;
        private final String path;
        private final String fileName;
        private final int id;
        private int attempts = 0;
        /**
         * Earliest time for the next attempt; 0 until the first failure.
         */
        private long nextTry = 0;
        private final int priority;

        /**
         * The delay grows by 10 seconds per failed attempt and caps at 120 seconds. Attempt 1
         * waits 10 s, attempt 3 waits 30 s, and attempt 12 and later wait 120 s.
         */
        public void scheduleRetry() {
            attempts++;
            nextTry = CommonUtils.currentTimeMillisPlus(Math.min(12, attempts) * 10000);
        }

        public DownloadItem(String url, String path, Map<String, String> headers, int id,
                            Object tag, int priority, TransferCallback callback) {
            this.url = url;
            this.path = path;
            this.headers = headers;
            this.id = id;
            subscribers.add(new Subscriber(callback, tag));
            this.priority = priority;
            // Used only in log messages; for example, path /data/x/a.zip gives a.zip.
            this.fileName = new File(path).getName();
        }

        public String getPath() {
            return path;
        }

        public String getFileName() {
            return fileName;
        }

        public int getId() {
            return id;
        }

        public void addSubscriber(TransferCallback callback, Object tag) {
            subscribers.add(new Subscriber(callback, tag));
        }

        public Subscriber[] getSubscribers() {
            // Returns a copy, so the notification loops iterate an array rather than the live list
            // that addSubscriber appends to.
            return subscribers.toArray(new Subscriber[0]);
        }

        public boolean isReady() {
            // Checked by the worker, which sends an unready item back to the tail so later items
            // can run first.
            return CommonUtils.isTimeoutElapsed(nextTry);
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return id + " " + url + " " + path;
        }
    }

    /**
     * Pairs a callback with its tag. The tag is handed back on every call so one callback can tell
     * its transfers apart.
     */
    private class Subscriber {

        TransferCallback callback;
        Object tag;

        public Subscriber(TransferCallback callback, Object tag) {
            this.callback = callback;
            this.tag = tag;
        }
    }

    private class DownloadThread extends Thread {
        /**
         * Set by the thread itself just before run returns; enqueue reads it to decide whether a
         * new thread is needed.
         */
        private boolean finished = false;
        private boolean stopRequested = false;

        public DownloadThread() {
            super();
            this.setName("DlThread");
        }

        public void requestStop() {
            stopRequested = true;
        }

        public boolean isFinished() {
            return finished;
        }

        @Override
        public void run() {

            DownloadItem item;
            while (true) {
                synchronized (queue) {
                    // When the queue is empty or a stop was requested, finished is set before
                    // leaving, so the next enqueue starts a fresh worker.
                    if (queue.isEmpty() || stopRequested) {
                        finished = true;
                        break;
                    }
                }
                // An item is taken only when no download is active and the pause set by finish or
                // fail has passed.
                if (activeId == -1 && (retryAt == 0 || CommonUtils.isTimeoutElapsed(retryAt))) {
                    retryAt = 0;
                    // take the next item to download, put it back if it is not ready yet
                    synchronized (queue) {
                        // Each pass looks at a single item, so several waiting items are checked
                        // one per 500 ms pass as the queue rotates.
                        item = queue.remove(0);
                        if (!item.isReady()) {
                            queue.add(item);
                            item = null;
                        }
                    }
                    // download that item
                    if (item != null)
                        download(item);
                }
                try {
                    // The sleep between passes, including after a download, keeps the loop from
                    // spinning while items wait for their retry time.
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
