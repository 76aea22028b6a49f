/*
 * Checks PhotoIncrustation on generated JPEGs by measuring the stamped light band from pixels
 * instead of reading the text. A dark grey source lets bandHeight find the band by scanning up
 * column 1 from the bottom. The first test compares the band of a plain stamp with a stamp
 * carrying metadata. The second test creates a blank note image, stamps it, writes its text file
 * and exports a KMZ. For that it uses CacheManager2 pointed at a temporary cache that holds the
 * camera icon the export bundles.
 */
package photo.incrust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import app.cache3.CacheManager2;
import app.tracker.PhotoData;
import fr.evvolia.king.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Photo stamping: the text band (date, position, author, note) drawn on the picture, notes, KMZ. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoIncrustationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void logger() {
        AppLogger.initialize(RuntimeEnvironment.getApplication());
    }

    private File photo(String name) throws Exception {
        // The 640x480 image has a red value of 40, far below the 120 threshold, and JPEG quality
        // 95 keeps artefacts from crossing it.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 40, 40));
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Height of the light band at the bottom of the picture (column 1, left of the text). */
    private static int bandHeight(Bitmap bitmap) {
        // Walks up from the bottom row while red stays above 120. For example, if rows 450 to 479
        // are light, y stops at 449 and the result is 480 - 1 - 449 = 30. A fully light image
        // gives y = -1 and returns the whole height.
        int y = bitmap.getHeight() - 1;
        while (y >= 0 && Color.red(bitmap.getPixel(1, y)) > 120) {
            y--;
        }
        return bitmap.getHeight() - 1 - y;
    }

    @Test
    public void stampsDatePositionAuthorAndNoteOnThePhoto() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PhotoData data = new PhotoData(48.85, 2.35, new Date(), new Integer[0], null, "A6", 0, 35);
        data.setSubtitle(photo("source.jpg").getPath());
        PhotoIncrustation stamper = new PhotoIncrustation(context);

        File plain = new File(tmp.getRoot(), "plain.jpg");
        // Both outputs are stamped from the same data, so only the metadata lines can make their
        // bands differ.
        stamper.incrusteData(plain, data, null, null);
        File full = new File(tmp.getRoot(), "full.jpg");
        stamper.incrusteDefault(full, data, new PhotoMetadata("Dupont", "DIRIF", "Glissière endommagée au PR 12"));

        Bitmap plainBitmap = BitmapFactory.decodeFile(plain.getPath());
        Bitmap fullBitmap = BitmapFactory.decodeFile(full.getPath());
        assertEquals(640, fullBitmap.getWidth());
        assertEquals(480, fullBitmap.getHeight());
        // The picture above the band is left as it was.
        assertTrue(Color.red(fullBitmap.getPixel(320, 10)) < 60);
        // Date and lat/lon give two lines; author/owner and the note two more.
        int plainBand = bandHeight(plainBitmap);
        int fullBand = bandHeight(fullBitmap);
        // The plain band must fall between 20 and 120 px. The full band must exceed it by more
        // than 20 px, which is room for the extra author and note lines.
        assertTrue("band " + plainBand, plainBand > 20 && plainBand < 120);
        assertTrue("bands " + plainBand + " " + fullBand, fullBand > plainBand + 20);
    }

    @Test
    public void notePhotoIsABlankImageStampedAndExportedAsKmz() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File cache = tmp.newFolder("cache");
        new File(cache, "photo").mkdirs();
        // The export copies this icon into the KMZ as files/kmz_camera_mode.png, so it must exist
        // under the cache's photo folder.
        Files.write(new File(cache, "photo/kmz_camera_mode.png").toPath(), new byte[] {1, 2, 3});
        CacheManager2.init((android.content.ContextWrapper) context, cache.getPath(), 1);

        PhotoIncrustation stamper = new PhotoIncrustation(context);
        PhotoData data = new PhotoData(45.5, 4.8, new Date(), new Integer[0], null, "A7", 0, 12);
        // The note is named after the data's timestamp. saveNote writes the .txt with the same
        // base name, which is read back below.
        File note = new File(tmp.getRoot(), data.getTimestamp() + ".jpg");
        data.setSubtitle(note.getPath());
        assertTrue(stamper.createBlankImage(note));
        stamper.incrusteDefault(note, data, new PhotoMetadata("Fin d'intervention", "", ""));
        stamper.saveNote(note, data, "Fin d'intervention", "", "");

        Bitmap stamped = BitmapFactory.decodeFile(note.getPath());
        // createBlankImage produces an image 800 px wide, unlike the 640 px photos above.
        assertEquals(800, stamped.getWidth());
        assertTrue(bandHeight(stamped) > 20);
        String text = new String(Files.readAllBytes(new File(tmp.getRoot(), data.getTimestamp() + ".txt").toPath()),
                StandardCharsets.UTF_8);
        // Latitude is written with six decimals, so 45.5 appears as 45.500000.
        assertTrue(text, text.contains("nom: Fin d'intervention") && text.contains("latitude: 45.500000"));

        String target = new File(tmp.getRoot(), "intervention").getPath();
        // The target has no extension. The export writes target + ".kmz" and leaves no folder
        // named target, as the last assert checks.
        PhotoIncrustation.exportSingleKmz(data, new PhotoEntry(note, "Note", "Fin d'intervention", 45.5, 4.8), target);
        List<String> names = new ArrayList<>();
        String kml;
        try (ZipFile kmz = new ZipFile(target + ".kmz")) {
            for (ZipEntry entry : java.util.Collections.list(kmz.entries())) {
                names.add(entry.getName());
            }
            kml = new String(kmz.getInputStream(kmz.getEntry("doc.kml")).readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(names.toString(), names.contains("files/" + note.getName()) && names.contains("files/kmz_camera_mode.png"));
        // KML orders coordinates as longitude, latitude, altitude, hence 4.8 before 45.5.
        assertTrue(kml, kml.contains("<coordinates>4.8,45.5,0</coordinates>") && kml.contains("Fin d'intervention"));
        assertTrue(!new File(target).exists());
    }
}
