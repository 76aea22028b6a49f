/*
 * Common state and notification plumbing for transfer threads. prepare stores the listener, ids
 * and form fields, normalizes the URL and reports missing inputs. Subclasses then start the
 * thread, and its run uses the notify methods to send events to the single TransferListener and to
 * any ProgressListeners. The static directory helpers check or create the transfer directory
 * before a download.
 */
package transfer;

import app.cache2.GlobalLogger;
import app.log.LogListener.LogLevel;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base class of all transfer process instances
 */
public class TransferTask extends Thread
{
    /**
     * Optional; every notify method checks it for null before calling it.
     */
    TransferListener listener = null;
    String fileId;
    String destinationUrl;
    int transferId;
    URL url;
    Map<String, String> formFields;
    /**
     * Receive bare percentages and messages without the transfer id; the list starts empty.
     */
    protected List<ProgressListener> listeners = new LinkedList<>();
    
    /**
     * checks whether a test file can be created/deleted in the selected directory
     * @param directory: path of the directory to test
     * @return true when directory is writable
     */
    public static boolean isWritableDirectory(String directory)
    {
        boolean ret = false;
        // The probe creates and removes a file named empty.txt, so an existing empty.txt in the
        // directory is deleted. createNewFile returning false because the file already exists
        // still counts as writable; only an IOException yields false.
        File f = new File (directory, "empty.txt");
        try
        {
            f.createNewFile();
            f.delete();
            ret = true;
        }
        catch(IOException err)
        {          
        } 
        return( ret );
    }

    /**
     * ensures existence of a writable directory
     * @param folder: path of the directory to test
     * @return true when a writable folder exists at path location
     */
    public static boolean ensureDirectory(String folder)
    {
        boolean ret = false;

        // Null and empty folder names fail without touching the file system.
        if( folder != null && ! folder.equals("") )
        {            
            File fnew = new File(folder);

            if( fnew.exists() )
            {
                // An existing path is checked only by the probe, so an existing regular file fails
                // there rather than being treated as a directory.
                if(isWritableDirectory(folder))
                {
                    ret = true;
                }
                else
                {
                    GlobalLogger.log(LogLevel.fatal, "Cannot save TX files, I have no write permission in the TX_directory: " + folder + 
                            "please either modify the directory, or give me write permission");
                 }
            }
            else
            {
                // mkdirs also creates missing parents and returns false if any step fails. The new
                // directory is not probed for writability.
                ret = fnew.mkdirs();
                if( ret == false )
                {
                    GlobalLogger.log(LogLevel.fatal, "Cannot save TX files, cannot create directory: " + folder + 
                        " please create it manualy or modify tx_directory parameter and try again");
                }
            }
        }
        else
        {
            GlobalLogger.log(LogLevel.fatal, "Cannot save TX files, directory parameter TX_directory is empty, please fix files and run again");
        }

        return( ret );
    }

    /**
     * prepares the transfer parameters
     * @param transferId: a counter to ID the transfer
     * @param destinationUrl: destination URL for the file
     * @param fileId: local file path
     * @param listener: transfer listener: onStart, onProgress, onComplete, onError 
     * @return true when both destinationUrl and fileId are non empty strings
     */
    public boolean prepare(int transferId, String destinationUrl, String fileId, 
            Map<String, String> formFields,
            TransferListener listener)
    {
        // The listener is stored before validation so that the error notifications below reach it.
        this.listener = listener;
        this.fileId = fileId;
        this.formFields = formFields;
        this.transferId = transferId;
        
        String dest = this.destinationUrl = (destinationUrl != null && ! destinationUrl.equals("") && ! destinationUrl.toLowerCase().startsWith("http:") && ! destinationUrl.toLowerCase().startsWith("https:")) ? 
                "http://" + destinationUrl : destinationUrl;
        boolean ret = true;
        if( dest == null || dest.equals("") )
        {
            log(LogLevel.erreur, "Uploading/downloading file: No URL parameter");
            notifyError(this.destinationUrl, fileId, TransferErrors.noUrl);
            ret = false;
        }
        // Both checks always run, so a call missing both inputs notifies noUrl and then noFileId.
        if( fileId == null || fileId.equals("") )
        {
            log(LogLevel.erreur, "Uploading/downloading file: No file path");
            notifyError(this.destinationUrl, fileId, TransferErrors.noFileId);
            ret = false;
        }
        return( ret );
    }

    /**
     * logs a message through the global logger
     */
    public void log(LogLevel level, String message)
    {
        GlobalLogger.log(level, message);
    }

    /**
     * logs an exception through the global logger
     */
    public void logException(LogLevel level, String objectInfo, Exception ex, String message)
    {
        GlobalLogger.logError(level, objectInfo, ex, message);
    }

    /**
     * notifies the listeners that transfer succeeded
     * @param finalAddress: transfer address
     */
    protected void notifySuccess(String finalAddress)
    {
        // ProgressListeners get a final 100 before the TransferListener gets the completion with
        // the given address.
        for( ProgressListener p : listeners )
        {
            p.onProgress(100);
        }
        if( listener != null )
        {
            listener.onComplete(this.transferId, finalAddress);
        }
    }

    /**
     * notifies the listeners that transfer failed
     * @param destinationUrl: destination address initialy requested
     * @param fileId: file path 
     * @param errors: error description
     */
    protected void notifyError(String destinationUrl, String fileId, String errors)
    {
        // Error codes are prefixed with ERREUR: for ProgressListeners, which have no separate
        // error callback.
        if( listener != null )
        {
            listener.onError(this.transferId, destinationUrl, fileId, errors);
        }
        for( ProgressListener p : listeners )
        {
            p.onMessage("ERREUR: " + errors);
        }
    }

    /**
     * notifies the listeners for transfer progress
     * @param percentDone: percentage done: between 0 and 100
     */
    protected void notifyProgress(int percentDone)
    {
        for( ProgressListener p : this.listeners )
        {
            p.onProgress(percentDone);
        }
        if( this.listener != null )
        {
            this.listener.onProgress(this.transferId, percentDone);
        }
    }

    /**
     * notifies the listeners that transfer started
     */
    protected void notifyStart()
    {
        // ProgressListeners get the destination URL as a message and a starting 0; the
        // TransferListener gets only the id.
        for( ProgressListener p : listeners )
        {
            p.onMessage(this.destinationUrl);
            p.onProgress(0);
        }
        if( listener != null )
        {
            listener.onStart(this.transferId);
        }
    }
}
