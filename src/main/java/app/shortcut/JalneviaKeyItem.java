/*
 * Holds one status-key shortcut read from the panel XML. The key code, status value, gssi and
 * label are fixed at construction, and the title is set afterwards. The '|' separated display
 * flags decide whether the item appears on the keyboard, as a tile, or both.
 */
package app.shortcut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JalneviaKeyItem extends BaseShortcut {
    private String title;
    /**
     * The constructor always replaces this list with one from Arrays.asList, which is fixed-size,
     * so adding or removing flags later throws UnsupportedOperationException.
     */
    private List<String> flags = new ArrayList();
    private final int statusValue;
    private final String label;
    private final int key;
    private final int gssi;

    public JalneviaKeyItem(int key, int statusValue, String label, int gssi, String flags) {
        this.statusValue = statusValue;
        this.label = label;
        this.key = key;
        this.gssi = gssi;
        // The '|' is escaped because split takes a regex. Example: "clavier|tuile" gives [clavier,
        // tuile], so isKeyboard and isTile are both true. An empty string gives [""], which
        // matches neither flag.
        this.flags = Arrays.asList(flags.split("\\|"));
    }

    @Override // app.shortcut.BaseShortcut
    public boolean isKeyboard() {
        return this.flags.contains("clavier");
    }

    @Override // app.shortcut.BaseShortcut
    public boolean isTile() {
        return this.flags.contains("tuile");
    }

    @Override // app.shortcut.BaseShortcut
    public String getLabel() {
        return this.label;
    }

    @Override // app.shortcut.BaseShortcut
    public boolean isVisible() {
        return true;
    }

    @Override // app.shortcut.BaseShortcut
    public boolean isHighlighted() {
        return false;
    }

    @Override // app.shortcut.BaseShortcut
    public int getKey() {
        return this.key;
    }

    @Override // app.shortcut.BaseShortcut
    public String getTitle() {
        return this.title;
    }

    @Override // app.shortcut.BaseShortcut
    public int getType() {
        return 0;
    }

    public int getGssi() {
        return this.gssi;
    }

    public int getStatusValue() {
        return this.statusValue;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
