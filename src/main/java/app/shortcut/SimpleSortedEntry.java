/*
 * Pairs an integer key with a label, sorts by key alone and prints as a zero-padded key followed
 * by the label.
 */
package app.shortcut;

import app.call.TextWrapper;

public class SimpleSortedEntry extends TextWrapper implements Comparable<SimpleSortedEntry> {

    private final int key;
    private final String label;

    public SimpleSortedEntry(int key, String label) {
        super(label);

        this.key = key;
        this.label = label;
    }

    @Override
    public int compareTo(SimpleSortedEntry another) {
        // Entries with equal keys compare as equal, whatever their labels.
        if (this.key < another.getKey()) {
            return -1;
        } else if (this.key > another.getKey()) {
            return 1;
        } else {
            return 0;
        }
    }

    public int getKey() {
        return key;
    }

    @Override
    public String toString() {
        // %02d pads to at least two digits, so key 7 prints "07 - label" and key 123 prints "123 -
        // label".
        return String.format("%02d", key) + " - " + label;
    }
}
