/*
 * Gets font data into read-only memory-mapped ByteBuffers, either from a raw resource copied
 * through a temporary cache file or straight from a content URI. loadResourceBuffer chains
 * createTempFile, writeResourceToFile (which uses copyStreamToFile) and mapFileBuffer, and deletes
 * the temporary file whatever the outcome. Failures are reported as null or false rather than as
 * exceptions.
 */
package fontloader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FontFileUtil {
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }

    }

    /**
     * The buffer is mapped before the finally block deletes the file. A null result means that
     * creating, copying or mapping the file failed.
     */
    public static ByteBuffer loadResourceBuffer(Context context, Resources resources, int resId) {
        File file = createTempFile(context);
        if (file == null) {
            return null;
        } else {
            ByteBuffer buffer;
            try {
                if (!writeResourceToFile(file, resources, resId)) {
                    return null;
                }

                buffer = mapFileBuffer(file);
            } finally {
                file.delete();
            }

            return buffer;
        }
    }

    /**
     * The resource stream is closed even when the copy fails; the copy's result is returned as is.
     */
    public static boolean writeResourceToFile(File file, Resources resources, int resId) {
        InputStream stream = null;

        boolean result;
        try {
            stream = resources.openRawResource(resId);
            result = copyStreamToFile(file, stream);
        } finally {
            closeQuietly(stream);
        }

        return result;
    }

    public static boolean copyStreamToFile(File file, InputStream input) {
        // Disk writes are allowed for this thread for the duration of the copy, and the previous
        // StrictMode policy is restored in finally, even on failure.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        FileOutputStream output = null;

        boolean result;
        try {
            // false truncates any existing content instead of appending to it.
            output = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];

            int read;
            while((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }

            result = true;
            // On an IOException, the error is logged and false is returned, and a partly written
            // file is left for the caller to delete.
            return result;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
            result = false;
        } finally {
            closeQuietly(output);
            StrictMode.setThreadPolicy(policy);
        }

        return result;
    }

    // Creates an empty, uniquely named file in the cache directory
    public static File createTempFile(Context context) {
        // The name combines process and thread ids with a suffix from 0 to 99. createNewFile fails
        // when the name already exists, and null is returned after 100 collisions or I/O errors.
        String prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";

        for(int i = 0; i < 100; ++i) {
            File file = new File(context.getCacheDir(), prefix + i);

            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException e) {
            }
        }

        return null;
    }

    public static ByteBuffer loadUriBuffer(Context context, CancellationSignal cancellationSignal, Uri uri) {
        ContentResolver resolver = context.getContentResolver();

        // The descriptor and the stream are both closed by try-with-resources once the whole
        // content has been mapped; a null descriptor or an IOException yields null.
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r", cancellationSignal)) {
            if (descriptor == null) {
                return null;
            }

            try (FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor())) {
                FileChannel channel = stream.getChannel();
                long size = channel.size();
                return channel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Maps the file's full current size; an empty file gives a zero-length buffer.
     */
    private static ByteBuffer mapFileBuffer(File file) {
        try (FileInputStream stream = new FileInputStream(file)) {
            FileChannel channel = stream.getChannel();
            long size = channel.size();
            return channel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
        } catch (IOException e) {
            return null;
        }
    }
}
