/*
 * Callbacks a transfer invokes from its own thread. Returning false from shouldProceed stops a
 * download once its size is known.
 */
package transfer;

/**
 * is called when transfer succeeded or failed. 
 * Transfer is done in another thread.
 * 
 */
public interface TransferListener 
{
    public void onStart(int id);
    public boolean shouldProceed(int lengthBytes, String txdirectory, String fileName, String destinationUrl);
    public void onProgress(int id, int percentDone);
    public void onComplete(int id, String localPath);
    public void onError(int id, String txUrl, String fileId, String errors);
}
