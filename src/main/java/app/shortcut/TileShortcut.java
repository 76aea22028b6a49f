/*
 * Describes a tile shortcut row with a key, label, title and pipe-separated tags. Placement
 * follows the tags, so a TileShortcut without the tuile tag reports isTile false. It is always
 * visible and never highlighted.
 */
package app.shortcut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TileShortcut extends BaseShortcut {
    private final int key;
    private List<String> tags = new ArrayList<>();
    private final String label;
    private final String title;

    public TileShortcut(int key, String label, String title, String tags) {
        this.key = key;
        this.label = label;
        this.title = title;

        this.tags = Arrays.asList(tags.split("\\|"));
    }

    @Override
    public boolean isKeyboard() {
        return this.tags.contains("clavier");
    }

    @Override
    public boolean isTile() {
        return tags.contains("tuile");
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public boolean isHighlighted() {
        return false;
    }

    @Override
    public int getKey() {
        return key;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
