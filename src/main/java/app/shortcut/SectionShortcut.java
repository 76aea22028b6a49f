/*
 * Describes a section row with a label, a title and an ordered list of SimpleSortedEntry children.
 * Callers fill the children through the live list that getChildren returns. Tags split on '|'
 * decide keyboard (clavier) and tile (tuile) placement, and the section is always visible and
 * never highlighted.
 */
package app.shortcut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class SectionShortcut extends BaseShortcut {

    private final int key;
    private List<String> tags = new ArrayList<>();
    private final String label;
    private final String title;
    private final List<SimpleSortedEntry> children = new LinkedList<>();

    public SectionShortcut(int key, String label, String title, String tags) {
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
        return 2;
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

    /**
     * Returns the live list; the LinkedList keeps insertion order and nothing here sorts it, even
     * though the entries are Comparable by key.
     */
    public List<SimpleSortedEntry> getChildren() {
        return children;
    }
}
