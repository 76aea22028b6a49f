/*
 * Writes tagged log lines to Android's Log and, when the level and tag allow it, to a UTF-8 file
 * named after the logger tag inside logDir, appending across runs. The file is opened lazily by
 * the first entry that passes the filters. Once the written size passes maxBytes, the files are
 * rotated into numbered backups and a fresh file is opened. writeEntry is synchronized, so file
 * writes from several threads do not interleave within one entry.
 */
package app.cache2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import android.support.v4.content.ContextCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileLogger
{
    private String logDir = "";
    boolean initialized = false;
    BufferedWriter writer = null;
    /**
     * Entries below this level are dropped; the value 10 lets every level reach the file.
     */
    private int minLevel = 10;
    /**
     * Indexed by the int tag passed to each call. A false entry drops that tag's lines from the
     * file, though they still reach Log.
     */
    private boolean[] enabledTags = new boolean[]{true} ;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss,SSS");
    private final String tag;
    private long bytesWritten = 0;
    /**
     * Compared with bytesWritten, which starts at the existing file's length and grows by each
     * entry's string length.
     */
    private long maxBytes = 1024 * 1024 * 4; // 4MB
    private int maxBackups = 5;
    private Context context;


    public FileLogger(Context context, String tag, String logdir, boolean[] enabledTags)
    {
        this.context = context;
        this.tag = tag;
        this.logDir = logdir;
        setEnabledTags(enabledTags);
    }


    // Levels: 10 debug, 11 info, 12 warn, 13 error, 14 fatal; tag -1000 is always written
    private synchronized void writeEntry(int level, String text, int tag)
    {
        // From Android M on, without the storage write permission the entry is dropped silently;
        // the Log call in the public method has already run by then.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
            return;

        // Tag -1000 and any tag at or beyond the array's length always pass the tag filter. For
        // example, with enabledTags {true, false}, tag 1 is dropped and tag 5 is written.
        if (level < minLevel ||
            (tag != -1000 && tag < enabledTags.length && !enabledTags[tag]))
            return;

        try
        {
            if (!initialized)
                openFile();
            String output = "";
            // A level outside 10 to 14 leaves output empty, so nothing visible is written.
            switch (level)
            {
                case 11:
                    output = dateFormat.format(new Date()) + "\t" + tag + "\tINFO\t" + text + "\n";
                    break;

                case 10:
                    output = dateFormat.format(new Date()) + "\t" + tag + "\tDEBUG\t" + text + "\n";
                    break;

                case 12:
                    output = dateFormat.format(new Date()) + "\t" + tag + "\tWARN\t" + text + "\n";
                    break;

                case 13:
                    output = dateFormat.format(new Date()) + "\t" + tag + "\tERROR\t" + text + "\n";
                    break;

                case 14:
                    output = dateFormat.format(new Date()) + "\t" + tag + "\tFATAL\t" + text + "\n";
                    break;
            }
            writer.write(output);
            writer.flush();

            bytesWritten += output.length();
            if (bytesWritten > maxBytes)
                rotateFiles();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }


    private static String formatLine(String text, int tag)
    {
        return ("[" + tag + "]" + "\t" + text);
    }


    public static FileLogger create(Context context, String tag, String logdir, boolean[] enabledTags)
    {
        return new FileLogger(context, tag, logdir, enabledTags);
    }


    private void openFile()
    {
        File dir = new File(logDir);
        if (!dir.exists())
            dir.mkdirs();

        // logDir is joined directly to the tag, so it needs its trailing separator; "/logs/" with
        // tag "app" gives "/logs/app.log".
        File f = new File(logDir + tag + ".log");
        if (!f.exists())
        {
            try
            {
                f.createNewFile();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        if (f.exists())
        {
            try
            {
                bytesWritten = f.length();
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f.getPath(), true), "UTF8"));
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        // Set whether or not the writer was created, so openFile runs once per file until the next
        // rotation.
        initialized = true;
    }


    private void rotateFiles()
    {
        bytesWritten = 0;
        try
        {
            writer.flush();
            writer.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        if (maxBackups > 0)
        {
            // Example with maxBackups 5: tag_5 is deleted, 4 becomes 5, and so on until 1 becomes
            // 2, then the current file becomes tag_1. Counting down from the highest number keeps
            // each rename from overwriting a file not yet moved.
            for (int i = maxBackups; i > 0; i--)
            {
                File f = new File(logDir + tag + "_" + i + ".log");
                if (f.exists())
                {
                    if (i == maxBackups)
                        f.delete();
                    else
                        f.renameTo(new File(logDir + tag + "_" + (i + 1) + ".log"));
                }
            }
            new File(logDir + tag + ".log").renameTo(new File(logDir + tag + "_1.log"));
        }
        else
            new File(logDir + tag + ".log").delete();

        // Reopening creates an empty file and resets bytesWritten from its length.
        openFile();
    }


    public void debug(String text, int tag)
    {
        Log.d(this.tag, formatLine(text, tag));
        writeEntry(10, text, tag);
    }


    public void error(String text, int tag)
    {
        Log.e(this.tag, formatLine(text, tag));
        writeEntry(13, text, tag);
    }


    public void fatal(String message, int tag)
    {
        Log.wtf(this.tag, formatLine(message, tag));
        writeEntry(14, message, tag);
    }


    public String getTag()
    {
        return tag;
    }

    public void info(String text, int tag)
    {
        Log.i(this.tag, formatLine(text, tag));
        writeEntry(11, text, tag);
    }


    public void setMaxBackups(int maxBackups)
    {
        this.maxBackups = maxBackups;
    }


    public void setEnabledTags(boolean[] enabledTags)
    {
        // Copies the array so that later changes by the caller do not alter the filter; a null
        // array throws NullPointerException.
        this.enabledTags = new boolean[enabledTags.length];
        for (int i = 0; i < enabledTags.length; i++)
            this.enabledTags[i] = enabledTags[i];
    }


    public void warn(String text, int tag)
    {
        Log.w(this.tag, formatLine(text, tag));
        writeEntry(12, text, tag);
    }
}
