/*
 * Contract for queuing file downloads reported to a tagged callback, and for closing the queue.
 */
package download;

import java.util.Map;

public abstract interface DownloadQueue {
    public abstract void close();

    public abstract void enqueue(String url, String destination, Map<String, String> headers, Object tag, int priority, TransferCallback callback);
}
