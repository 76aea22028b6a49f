/*
 * Downloads a URL into a file under a transfer directory on a worker thread. configure validates
 * the URL and file name through the base class prepare, parses the URL and makes sure the
 * directory exists. run then builds the target path, refuses paths that resolve outside the
 * directory, creates the file and its output stream, and hands them to download. download
 * connects, checks the status line, asks the listener whether to proceed, reads the whole body
 * into memory, writes it out in one go and reports success. On any failure run deletes the partial
 * file and reports an error code.
 */
package transfer;

import app.log.LogListener.LogLevel;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * <p>HttpDownloader simplifies downloading url and save content to a local file system</p>
 * <p>URL is passed without any params and will be downloaded into a file without checking any mime type
 * Timeout param can be adjusted using setTimeout().</p>
 * <p>events are notified in a TransferListener instance that will be passed when calling configure</p>
 * @see
 * <p>Events are notified:
 * <ul><li>TransferListener.onError(int transferId, String destinationUrl, String fileId, String errors)</li>
 * where destination Url is the url passed to upload file to (be downloaded from)</li>,
 * fileId is the local path for the file (destination for downloaded file)</li>
 * error is either TransferErrors.fileNotFound, TransferErrors.fileCreationError, TransferErrors.noFileId (when filed empty), TransferErrors.downloadFailed,  TransferErrors.badUrl or TransferErrors.noUrl.</li> 
 * <li>TransferListener.onStart(int transferId) transfer started</li>
 * <li>TransferListener.onProgress(int transferId, int percentOfProgress) download in progress (as percentage)</li> 
 * <li>TransferListener.onComplete(int transferId, String fileId) transfer finished</li>
 * </ul>
 * <p>TransferErrors contains constants:<br> fileCreationError, fileNotFound, noURL, noFileID, 
 *      badURL, downloadFailed, uploadFailed</p>
 */
public class HttpDownloader extends TransferTask 
{
    /**
     * Shared between run, download and deleteFile so that a failed transfer can close the stream
     * before its file is deleted; deleteFile sets it back to null.
     */
    private FileOutputStream outputStream;
    /**
     * Prefix of the local path. run concatenates it with fileId without inserting a separator, so
     * it needs a trailing separator for the file to land inside it.
     */
    private String txDirectory;
    /**
     * Connect timeout only; no read timeout is set on the connection.
     */
    private int timeout = 5000; // default: 5000 millisec

    /**
     * Closes the shared stream before deleting, so no open handle is left on the file. Nothing
     * happens when the file does not exist. A close failure is logged, and deletion is still
     * attempted.
     */
    private void deleteFile(String filePath)
    {
        File file = new File(filePath);
        if( file.exists() )
        {
            if( outputStream != null )
            {
                try 
                {
                    outputStream.close();
                    outputStream = null;
                } 
                catch(IOException ex) 
                {
                    logException(LogLevel.erreur, this.getClass().getName(), ex, "deleteFile");
                }
            }
            file.delete();
        }  
    }
    /**
     * Resolves both paths canonically, which removes . and .. segments and follows symbolic links,
     * then compares by prefix. Example: txDirectory /data/tx/ with fileId ../etc/x gives
     * /data/etc/x, which does not start with /data/tx/ and is rejected. The separator is re-added
     * to the base only when txDirectory ended with one, because getCanonicalPath drops it. A null
     * txDirectory is treated as empty, which resolves to the current working directory.
     */
    private boolean isInsideTxDirectory(String filePath) throws IOException
    {
        String dir = (txDirectory == null) ? "" : txDirectory;
        String base = new File(dir).getCanonicalPath();
        if( (dir.endsWith("/") || dir.endsWith(File.separator)) && ! base.endsWith(File.separator) )
        {
            base += File.separator;
        }
        return( new File(filePath).getCanonicalPath().startsWith(base) );
    }
    /**
     * Parses the raw status line, e.g. HTTP/1.1 200 OK, by substring search. A 200 or 202 counts
     * as success. A 404 additionally reports fileNotFound. Anything else, or a null line, just
     * returns false.
     */
    private boolean isSuccessStatus(String statusStr)
    {
        boolean ret = false;
        log(LogLevel.debug, "Status: " + statusStr);
        if( statusStr != null )
        {
            if( statusStr.contains("404") )
            {
                notifyError(this.destinationUrl, fileId, TransferErrors.fileNotFound);
            }
            else if( statusStr.contains("200") || statusStr.contains("202")) 
            {
                ret = true;
            }
        }
        return( ret );
    }
    private boolean download(URL url, FileOutputStream fout, String fileId, String destinationUrl, String filePath) throws IOException
    {
        boolean ok = false;
        notifyStart();
        URLConnection urlConnection = null;

        urlConnection = url.openConnection();
        urlConnection.setConnectTimeout(timeout);
        urlConnection.connect();
        // For an HTTP connection, getHeaderField(null) returns the status line rather than a
        // header value.
        ok = isSuccessStatus(urlConnection.getHeaderField(null));
        int bytesRead = 0;
        if( ok )
        {
            String type = urlConnection.getContentType();
            // This is -1 when the server sends no Content-Length; that case is read to end of
            // stream below.
            int length = urlConnection.getContentLength();
            // With no listener the download always proceeds. A listener can veto it based on the
            // announced size; the method then returns false and run deletes the empty file.
            if( this.listener == null || this.listener.shouldProceed(length, txDirectory, fileId, destinationUrl) )
            {


                InputStream inputStream  = urlConnection.getInputStream();
                InputStream in = new BufferedInputStream(inputStream);
                // Sized to the whole announced body so the read loop can fill it in place. For an
                // unknown length it starts empty and is replaced below.
                byte[] buffer = new byte[Math.max(length, 0)];


                bytesRead = 0;
                if( length < 0 )
                {
                    // no content length given: read until end of stream
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int r;
                    while( (r = in.read(chunk)) != -1 )
                    {
                        if( isInterrupted() )
                        {
                            in.close();
                            throw new IOException("Download interrupted after " + bout.size() + " bytes");
                        }
                        bout.write(chunk, 0, r);
                    }
                    // Setting bytesRead equal to length makes the sized read loop below skip, so
                    // only the write and success steps run for this case.
                    buffer = bout.toByteArray();
                    length = buffer.length;
                    bytesRead = length;
                }
                int lastProgress = 0;
                // Interruption just ends the loop; the length check after it then turns the
                // partial read into an IOException.
                while (!isInterrupted() && bytesRead < length) 
                {
                    int n = in.read(buffer, bytesRead, length - bytesRead);
                    if( n == -1 )
                    {
                        break;
                    }
                    bytesRead += n;
                    if( this.listener != null || this.listeners.size() > 0 )
                    {
                        // Float division avoids integer truncation to zero: 512 of 2048 bytes
                        // gives 25. Only changes are reported, so each percentage is sent at most
                        // once.
                        int progress = (int) ( ( (float) bytesRead / length ) * 100 );
                        if( progress != lastProgress)
                        {
                            notifyProgress(progress);
                            lastProgress = progress;
                        }
                    }
                }
                in.close();
                // Also catches a stream that ends early, e.g. after 1500 of 2048 bytes. run reacts
                // to the exception by deleting the file and reporting downloadFailed.
                if (bytesRead != length) 
                {
                        throw new IOException("Only read " + bytesRead
                                        + " bytes; Expected " + length + " bytes");
                }
                
                // The file is written only after the whole body is in memory, so a failed read
                // leaves only the empty file that run then removes.
                fout.write(buffer);
                fout.flush();
                fout.close();
                log(LogLevel.info, "Downloading file from " + url.toString() + " done, " + length + " bytes downloaded and saved in: " + filePath);
                // Reports the local path, not the URL, as the completed address.
                notifySuccess(filePath);
            }
            else
            {
                ok = false;
            }
        }
        
        // False means no success notification was sent; run deletes the file in that case.
        return( ok );
    }
    
    /**
     * prepares the transfer parameters
     * @param transferId: a counter to ID the transfer
     * @param destinationUrl: destination URL for the file
     * @param fileId: local file path
     * @param txDirectory: local directory where transfered images are hosted
     * @param listener: transfer listener: onStart, onProgress, onComplete, onError  
     * @return true when txDirectory exists (or could be created) and is writable
     */
    public boolean configure(int transferId, String destinationUrl, String fileId, 
            Map<String, String> formFields,
            String txDirectory, TransferListener listener)
    {
        this.setName("HttpFileDownloader");
        if( super.prepare(transferId, destinationUrl, fileId, null, listener) )
        {
            destinationUrl = this.destinationUrl;
            
            try
            {
                this.url = new URL(destinationUrl);
            } 
            catch(MalformedURLException ex) 
            {
                logException(LogLevel.erreur, this.getClass().getName(), ex, "error in the url: " + destinationUrl);
                notifyError(destinationUrl, fileId, TransferErrors.badUrl);
            }
            
        }
        // The directory is stored and checked even if prepare or URL parsing failed. The return
        // value reflects only this directory check; those other failures surface only through
        // notifyError.
        this.txDirectory = txDirectory;
        return( ensureDirectory(txDirectory) );        
    }

    /**
     * Takes effect only if called before run opens the connection, since the field is read at
     * connect time.
     */
    public void setTimeout(int milliseconds)
    {
        this.timeout = milliseconds;
    }

    /**
     * initializes the thread execution: downloads file
     * checks HTTP communication status after request
     * download file with a progress bar
     */
    @Override
    public void run()
    {
        log(LogLevel.debug, "Handling GET_TX message with destinationURL: " + this.destinationUrl + "   fileID: " + this.fileId + " tx path: " + this.txDirectory);
        // Plain concatenation; see txDirectory for the separator requirement.
        String filePath = this.txDirectory + this.fileId;
        try 
        {
            // Checked before the file is created, so a path rejected here leaves nothing on disk.
            if( ! isInsideTxDirectory(filePath) )
            {
                log(LogLevel.erreur, "GET_TX error: file path is outside of the TX directory: " + filePath);
                notifyError(this.destinationUrl, this.fileId, TransferErrors.fileCreationError);
                return;
            }
            (new File(filePath)).createNewFile();
            // FileOutputStream throws FileNotFoundException when the file cannot be opened for
            // writing, and the outer handler maps that to fileCreationError.
            outputStream = new FileOutputStream(filePath);  
            try 
            {
                log(LogLevel.debug, "Handling GET_TX message going to save with url: " + this.url.toString() + " fout: " + outputStream.toString());
            
                // download returns false for a non-success status or a vetoed transfer. Both cases
                // leave an empty file, which is removed here.
                if( ! download(url, outputStream, this.fileId, this.destinationUrl, filePath) )
                {
                    deleteFile(filePath);
                }
            } 
            catch(IOException ex) 
            {
                logException(LogLevel.erreur, this.getClass().getName(), ex, "Downloading file: with url " + this.destinationUrl + " and fileID " + this.fileId);
                // This is an exact class comparison, so subclasses of FileNotFoundException map to
                // downloadFailed.
                notifyError(this.destinationUrl, this.fileId, (ex.getClass() == FileNotFoundException.class ?  
                        TransferErrors.fileNotFound : TransferErrors.downloadFailed));
                deleteFile(filePath);
            }
            catch( Exception ex2 )
            {
                // Non-IO failures, e.g. a NullPointerException when configure left url unset, also
                // delete the file.
                logException(LogLevel.erreur, this.getClass().getName(), ex2, "GET_TX error: cannot save file: " + filePath);
                deleteFile(filePath);
                notifyError(this.destinationUrl, this.fileId, TransferErrors.downloadFailed);
            }
        }
        catch(FileNotFoundException ex) 
        {
            logException(LogLevel.erreur, this.getClass().getName(), ex, "Downloading file: with url " + this.destinationUrl + " and fileID " + this.fileId);
            notifyError(this.destinationUrl, this.fileId, TransferErrors.fileCreationError);
        }
        catch( Exception ex2 )
        {
            // Catches failures outside the inner block, such as an IOException from canonicalizing
            // the path or from createNewFile.
            logException(LogLevel.erreur, this.getClass().getName(), ex2, "TX file error, cannot create FileOutputStream with " + filePath);
            deleteFile(filePath);
            notifyError(this.destinationUrl, this.fileId, TransferErrors.downloadFailed);
        }
    }
}
