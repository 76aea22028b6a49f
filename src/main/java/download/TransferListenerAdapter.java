/*
 * Empty defaults for the TransferObserver callbacks, so subclasses override only what they need.
 * onStart has no default here, so every concrete subclass must supply it.
 */
package download;

public abstract class TransferListenerAdapter implements TransferObserver {
    @Override
    public void onError(String name, Object tag, String error) {
    }

    @Override
    public void onComplete(String name, Object tag) {
    }

    @Override
    public void onFailure(String name, Object tag) {
    }

    @Override
    public void onProgress(String name, Object tag, int percent) {
    }
}
