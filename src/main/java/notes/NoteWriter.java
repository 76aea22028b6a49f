/*
 * Builds a photo's note in memory, then writes it in UTF-8 to the .txt file beside the photo,
 * replacing any earlier note. The photo, date, comment, name, author and owner lines are always
 * written. The position and PR blocks appear only when their flags allow.
 */
package notes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.cache2.GlobalLogger;
import app.log.LogListener.LogLevel;

/**
 * Writes the note of a photo: a text file beside the picture (same name, ".txt"), one
 * "key: value" line per item.
 */
public class NoteWriter {

    private static File noteFile(File photo) {
        String name = photo.getName();
        int dot = name.lastIndexOf('.');
        // "IMG_12.jpg" gives "IMG_12.txt"; a name with no dot, or whose only dot is first, such as
        // ".photo", keeps the full name, giving ".photo.txt".
        return new File(photo.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".txt");
    }

    public static boolean write(File photo, boolean positionOk, double latitude, double longitude, Date date,
                                boolean hasPr, String comment, String label, String title, Integer[] prPair,
                                int tpcDistance, String name, String author, String owner, int secondaryValue) {
        StringBuilder text = new StringBuilder();
        text.append("photo: ").append(photo.getName()).append('\n');
        // Day, month and year, then time on a 24-hour clock.
        text.append("date: ").append(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE).format(date)).append('\n');
        if (positionOk) {
            // Locale.US keeps a dot as the decimal separator, with six decimals: 48.8566136 prints
            // as 48.856614.
            text.append("latitude: ").append(String.format(Locale.US, "%.6f", latitude)).append('\n');
            text.append("longitude: ").append(String.format(Locale.US, "%.6f", longitude)).append('\n');
            // secondaryValue is written only together with a valid position.
            text.append("H: ").append(secondaryValue).append('\n');
        }
        // Needs hasPr and at least two values; {12, 350} prints "PR: 12+350".
        if (hasPr && prPair != null && prPair.length > 1) {
            text.append("autoroute: ").append(title).append('\n');
            text.append("sens: ").append(label).append('\n');
            text.append("PR: ").append(prPair[0]).append('+').append(prPair[1]).append('\n');
            text.append("ecartTPC: ").append(tpcDistance).append('\n');
        }
        // A null string prints as the word "null", since StringBuilder.append writes that.
        text.append("commentaire: ").append(comment).append('\n');
        text.append("nom: ").append(name).append('\n');
        text.append("auteur: ").append(author).append('\n');
        text.append("proprietaire: ").append(owner).append('\n');
        try (Writer out = new OutputStreamWriter(new FileOutputStream(noteFile(photo)), StandardCharsets.UTF_8)) {
            out.write(text.toString());
            return true;
        } catch (IOException e) {
            GlobalLogger.logError(LogLevel.erreur, NoteWriter.class.getName(), e, "Echec a l'ecriture de la note");
            return false;
        }
    }
}
