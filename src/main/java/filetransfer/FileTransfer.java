/*
 * Holds the directory and listener shared by all transfers and builds a new HttpUploader for each
 * call. Only the most recently started uploader is kept, so that release can interrupt it.
 */
package filetransfer;

import transfer.HttpUploader;
import transfer.TransferListener;

import java.util.Map;

/**
 * Front of transfer.HttpUploader: each transfer sends one file as a multipart POST on its own
 * thread and reports to the listener.
 */
public class FileTransfer {
    private String directory;
    private TransferListener listener;
    private HttpUploader current;

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public void setListener(TransferListener listener) {
        this.listener = listener;
    }

    /** Starts sending the file to the url with the form fields; errors reach the listener. */
    public synchronized void startTransfer(int id, String url, String file, Map<String, String> params) {
        HttpUploader uploader = new HttpUploader();
        // The uploader starts only if configure accepts the arguments; a rejected call leaves the
        // previous transfer as current.
        if (uploader.configure(id, url, file, params, directory, listener)) {
            current = uploader;
            uploader.start();
        }
    }

    public synchronized void release() {
        if (current != null) {
            // Only the latest started transfer is interrupted, because earlier ones are no longer
            // referenced here.
            current.interrupt();
            current = null;
        }
        listener = null;
    }
}
