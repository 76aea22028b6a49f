/*
 * Supplies the two helpers that FileFontProvider's createFromFontInfo builds on. One picks the
 * font entry nearest a requested style; the other turns a font stream into a Typeface through a
 * temporary cache file.
 */
package fontloader;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.support.v4.provider.FontsContractCompat;

import java.io.File;
import java.io.InputStream;

/**
 * Base of FileFontProvider: the support library's TypefaceCompatBaseImpl is package-private, so
 * its two helpers that FileFontProvider uses live here.
 */
abstract class ConfigStrings {

    public abstract Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal,
            FontsContractCompat.FontInfo[] fonts, int style);

    /** The font whose weight and slant are closest to the style (weight counts double). */
    protected FontsContractCompat.FontInfo findBestFont(FontsContractCompat.FontInfo[] fonts, int style) {
        // Regular maps to weight 400 and BOLD to 700; ITALIC only sets the slant wanted.
        final int weight = (style & Typeface.BOLD) == 0 ? 400 : 700;
        final boolean italic = (style & Typeface.ITALIC) != 0;
        FontsContractCompat.FontInfo best = null;
        int bestScore = Integer.MAX_VALUE;
        for (FontsContractCompat.FontInfo font : fonts) {
            // For BOLD_ITALIC, a non-italic weight-600 font scores 100*2+1 = 201, while an italic
            // weight-700 font scores 0.
            final int score = Math.abs(font.getWeight() - weight) * 2 + (font.isItalic() == italic ? 0 : 1);
            // Ties keep the earlier font because only a strictly lower score replaces it; an empty
            // array returns null.
            if (best == null || score < bestScore) {
                best = font;
                bestScore = score;
            }
        }
        return best;
    }

    /** Copies the stream to a cache file and loads it; null when that fails. */
    protected Typeface createFromInputStream(Context context, InputStream is) {
        // Null means no cache file could be made, so there is nothing to load.
        final File tmp = FontFileUtil.createTempFile(context);
        if (tmp == null) {
            return null;
        }
        try {
            if (!FontFileUtil.copyStreamToFile(tmp, is)) {
                return null;
            }
            return Typeface.createFromFile(tmp.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The temp file is deleted in every case, including after a successful load.
            tmp.delete();
        }
    }
}
