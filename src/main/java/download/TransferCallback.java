/*
 * Receives the start, progress percentage, finish or error of one transfer, together with the tag
 * given when it was enqueued.
 */
package download;

public abstract interface TransferCallback {
    public abstract void onError(Object tag, String error);

    public abstract void onFinish(Object tag);

    public abstract void onProgress(Object tag, int percent);

    public abstract void onStart(Object tag);
}
