/*
 * String codes passed as the errors argument of TransferListener.onError, plus the platform file
 * separator, with / as fallback.
 */
package transfer;

public class TransferErrors 
{
    public static String fileCreationError = "fileCreationError";
    public static String noUrl = "noURL";
    public static String noFileId = "noFileID";
    public static String badUrl = "badURL";
    public static String downloadFailed = "downloadFailed";
    public static String uploadFailed = "uploadFailed";
    public static String fileNotFound = "fileNotFound";
    
    public final static String fileSeparator = System.getProperty("file.separator", "/");
}
