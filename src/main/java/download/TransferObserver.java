/*
 * Observer of named transfers. Each callback gets a name and a tag, and they cover start, progress
 * percentage, completion, error and failure.
 */
package download;

public abstract interface TransferObserver {
    public abstract void onComplete(String name, Object tag);

    public abstract void onError(String name, Object tag, String error);

    public abstract void onFailure(String name, Object tag);

    public abstract void onProgress(String name, Object tag, int percent);

    public abstract void onStart(String name, Object tag);
}
