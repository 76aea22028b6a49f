/*
 * Builds a Typeface for the best matching entry of a FontInfo array by opening its content URI
 * through the ContentResolver. When the opened descriptor leads to a readable regular file on
 * disk, the font is loaded from that path. Otherwise the inherited stream loader reads it from the
 * descriptor. An empty array or any IOException yields null.
 */
package fontloader;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import android.support.v4.provider.FontsContractCompat;

class FileFontProvider extends ConfigStrings {

    /**
     * Finds the path behind the descriptor by reading its /proc/self/fd symlink. Returns null for
     * non-regular targets such as pipes or sockets, and on any errno failure.
     */
    private File resolveFile(ParcelFileDescriptor pfd) {
        try {
            final String path = Os.readlink("/proc/self/fd/" + pfd.getFd());

            // only a regular file can be opened directly
            if (OsConstants.S_ISREG(Os.stat(path).st_mode)) {
                return new File(path);
            }
        } catch (ErrnoException e) {}

        return null;
    }

    @Override
    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal,
            FontsContractCompat.FontInfo[] fonts, int style) {
        if (fonts.length < 1) {
            return null;
        }
        final FontsContractCompat.FontInfo font = findBestFont(fonts, style);

        final ContentResolver resolver = context.getContentResolver();
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(font.getUri(), "r", cancellationSignal)) {
            if (pfd == null) {
                return null;
            }

            final File file = resolveFile(pfd);
            // The path can exist but be unreadable by this process, so the stream fallback below
            // also covers that case.
            if (file != null && file.canRead()) {
                return Typeface.createFromFile(file);
            }

            try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                return super.createFromInputStream(context, in);
            }
        } catch (IOException e) {
            return null;
        }
    }
}
