/*
 * Immutable value for one KMZ picture; all fields are public final and set once by the
 * constructor.
 */
package photo.incrust;

import java.io.File;

/** One picture of a KMZ export: its file, title, comment and position. */
public class PhotoEntry {
    public final File file;
    public final String title;
    public final String comment;
    /**
     * Latitude and longitude are stored as given, without range checks.
     */
    public final double latitude;
    public final double longitude;

    public PhotoEntry(File file, String title, String comment, double latitude, double longitude) {
        this.file = file;
        this.title = title;
        this.comment = comment;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
