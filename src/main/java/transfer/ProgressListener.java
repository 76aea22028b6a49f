/*
 * No-op callbacks for messages and percentages; subclasses override what they need.
 */
package transfer;

public class ProgressListener 
{
    public void onMessage(String message){}
    public void onProgress(int percentDone){}
}
