/*
 * Works like SimpleSortedEntry but adds a description, which defaults to an empty string in the
 * two-argument constructor. Ordering uses the key only, and toString shows the padded key and the
 * label.
 */
package app.shortcut;

import app.call.TextWrapper;

public class SortedEntry extends TextWrapper implements Comparable<SortedEntry> {

    private final int key;
    private final String label;
    private final String description;

    public SortedEntry(int key, String label) {
        this(key, label, "");
    }

    public SortedEntry(int key, String label, String description) {
        super(label);

        this.key = key;
        this.label = label;
        this.description = description;
    }

    @Override
    public int compareTo(SortedEntry another) {
        if (this.key < another.getKey()) {
            return -1;
        } else if (this.key > another.getKey()) {
            return 1;
        } else {
            return 0;
        }
    }

    public String getDescription() {
        return description;
    }

    public int getKey() {
        return key;
    }

    /**
     * A null description passed to the three-argument constructor makes this call throw.
     */
    public boolean hasDescription() {
        return !this.description.isEmpty();
    }

    @Override
    public String toString() {
        // Key 5 with label "Fire" prints "05 - Fire"; the description is never part of the text.
        return String.format("%02d", key) + " - " + label;
    }
}
