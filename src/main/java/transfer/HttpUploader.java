package transfer;

import app.log.LogListener.LogLevel;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * <p>HttpUploader simplifies uploading a file give its local path and a destination URL</p>
 * <p>URL is passed without any params</p>
 * <p>events are notified in a TransferListener instance that will be passed when calling configure</p>
 * @see
 * <p>Events are notified:
 * <ul><li>TransferListener.onError(int transferId, String destinationUrl, String fileId, String errors)
 * where destination Url is the url passed to upload file to (be downloaded from)</li>,
 * fileId is the local path for the file (destination for downloaded file)</li>
 * error is either TransferErrors.fileNotFound, TransferErrors.noFileId, 
 * TransferErrors.uploadFailed,  TransferErrors.badUrl or TransferErrors.noUrl.</li> 
 * <li>TransferListener.onStart(int transferId) transfer started</li>
 * <li>TransferListener.onProgress(int transferId, int percentOfProgress) upload in progress (as percentage)</li> 
 * <li>TransferListener.onComplete(int transferId, String fileId) transfer finished</li>
 * </ul>
 * <p>TransferErrors contains constants:<br> fileCreationError, fileNotFound, noURL, noFileID, 
 *      badURL, downloadFailed, uploadFailed</p> 
 */
public class HttpUploader extends TransferTask
{
    static private int connectTimeout = 30000; // milliseconds
    static private int readTimeout = 15000; // milliseconds
    File file; // file to be sent
    int lastProgress = 0;
    
    private void notifyUploadProgress(int totalSize, int uploaded)
    {
        if( this.listener != null || super.listeners.size() > 0)
        {
            int progress = (int) ( ( (float) uploaded / totalSize ) * 100 );
            if( progress != lastProgress )
            {
                lastProgress = progress;
                notifyProgress(lastProgress);
            }
        }
    }
    
    /**
     * prepares the transfer parameters
     * @param destinationUrl: destination URL for the file
     * @param fileId: local file path that will be uploaded
     * @return true when both destinationUrl and fileId exist
     */
    public boolean configure(int transferId, String destinationUrl, String fileId, Map<String, String> formFields, String txDirectory, TransferListener listener)
    {
        this.setName("HttpFileUploader");
        boolean ret = super.prepare(transferId, destinationUrl, fileId, formFields, listener);
        if( ret )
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
                ret = false;
            }
        }
        this.file = new File( fileId );
        if( ! file.exists() )
        {
            log(LogLevel.erreur, "Uploading file: File does not exists: " + fileId);
            notifyError(this.destinationUrl, fileId, TransferErrors.fileNotFound);
            ret = false;
        }
        return( ret );
    }
    
    /**
     * initializes the thread execution: uploads file
     * checks HTTP communication status after request
     */
    @Override
    public void run() 
    {
        FileInputStream fileInput = null;
        HttpURLConnection httpConn = null;
        DataOutputStream out = null;
        try 
        {
            lastProgress = 0;
            notifyStart();
            fileInput = new FileInputStream(this.file);
            httpConn = (HttpURLConnection) this.url.openConnection();
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.setUseCaches(false);
            
            httpConn.setConnectTimeout(connectTimeout);
            httpConn.setReadTimeout(readTimeout);
            httpConn.setRequestMethod("POST");
            
            httpConn.setRequestProperty("Connection", "Keep-Alive");
            String boundary = "******";
            String urlDelimiter =  "--";
            String lineEnd = "\r\n";
            httpConn.setRequestProperty( 
                "Content-Type", "multipart/form-data; charset=UTF-8; boundary="
                + boundary); 

            out = new DataOutputStream(httpConn.getOutputStream());
            
            /*** HTTP dynamic fields handling: watch only for string fields  ***/
            if( this.formFields != null )
            {
                for (Map.Entry<String, String> entry : this.formFields.entrySet())
                {
                    out.writeBytes(urlDelimiter + boundary + lineEnd);
                    out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + lineEnd);
                    out.writeBytes("Content-Type: text/plain" + lineEnd);
                    out.writeBytes(lineEnd);
                    out.write((entry.getValue() == null ? "" : entry.getValue()).getBytes("UTF-8"));
                    out.writeBytes(lineEnd);
                }
            }

            out.writeBytes(urlDelimiter + boundary + lineEnd);
            out.writeBytes("Content-Disposition: form-data; name=\"uploadfile\";filename=\"" +
            this.file.getName() + "\"" + lineEnd);
            out.writeBytes("Content-Type: application/octet-stream" + lineEnd);
            out.writeBytes(lineEnd);
            int avgBuff = fileInput.available();
            notifyUploadProgress(avgBuff, 0);
            int bufferSize = Math.min(avgBuff, 10240);
            byte[] buffer = new byte[bufferSize];

            // read file and write it into form...
            int bytesRead = 0;
            int totalRead = 0;
            bytesRead = fileInput.read(buffer, 0, bufferSize);
            
            while( bytesRead > 0 ) 
            {
                out.write(buffer, 0, bytesRead);
                totalRead += bytesRead;
                notifyUploadProgress(avgBuff, totalRead);
                bufferSize = Math.min(fileInput.available(), 10240);
                bytesRead = fileInput.read(buffer, 0, bufferSize);
            }
            
            // send multipart form data necesssary after file data...
            out.writeBytes(lineEnd);
            notifyUploadProgress(avgBuff, avgBuff);
            out.writeBytes(urlDelimiter + boundary + urlDelimiter + lineEnd);
            
            // flush stream
            out.flush();


            // handle response status (from server response)
            int status = httpConn.getResponseCode();
            String msg = httpConn.getResponseMessage();

            log(LogLevel.debug, "Transfert finished status: " + msg);
            
            if (status != HttpURLConnection.HTTP_OK)
            {
                notifyError(this.destinationUrl, this.fileId, TransferErrors.uploadFailed);
            }
            else
            {
                notifySuccess(this.fileId);
            }
        } 
        catch(Exception ex) 
        {
            logException(LogLevel.erreur, this.getClass().getName(), ex, "error during HTTP PUT url: " + this.destinationUrl + " fileId: " + this.fileId);
            notifyError(this.destinationUrl, this.fileId, TransferErrors.uploadFailed);
        }
        finally
        {
            try
            {
                if( fileInput != null )
                {
                    fileInput.close();
                }
                if( out != null )
                {
                    out.close();
                }
                if( httpConn != null )
                {
                    httpConn.disconnect();
                }
            }
            catch(Exception ex)
            {
                logException(LogLevel.erreur, this.getClass().getName(), ex, "HttpFileUploader->run()");
            }
        }
    }
}
