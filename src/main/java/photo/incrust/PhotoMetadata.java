package photo.incrust;

/**
 * Text written on a photo: author (activity), owner (operation) and note.
 */
public class PhotoMetadata {

    private final String author;
    private final String owner;
    private final String note;

    public PhotoMetadata(String author, String owner, String note) {
        this.author = author;
        this.owner = owner;
        this.note = note;
    }

    public String getAuthor() {
        return author;
    }

    public String getOwner() {
        return owner;
    }

    public String getNote() {
        return note;
    }
}
