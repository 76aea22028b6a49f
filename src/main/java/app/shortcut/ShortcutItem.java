/*
 * Represents a shortcut row that carries an issi and a call type, with the label also passed to
 * TextWrapper. Unlike the BaseShortcut rows, it implements ShortcutRow directly and returns null
 * colours itself. Tags split on '|' set keyboard (clavier), tile (tuile) and menu (menu)
 * placement. The row is always visible and never highlighted.
 */
package app.shortcut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.call.TextWrapper;

public class ShortcutItem extends TextWrapper implements ShortcutRow {

    private final int key;
    private List<String> tags = new ArrayList<>();
    private final String label;
    private final String title;
    private final String issi;
    private final String callType;

    public ShortcutItem(int key, String label, String title, String issi, String callType, String tags) {
        super(label);

        this.key = key;
        this.label = label;
        this.title = title;
        this.issi = issi;
        this.callType = callType;

        // Tag matching uses exact, case-sensitive equality, so "Menu" would not make isMenu true
        // and a null tags string throws.
        this.tags = Arrays.asList(tags.split("\\|"));
    }

    @Override
    public boolean isKeyboard() {
        return tags.contains("clavier");
    }

    @Override
    public boolean isTile() {
        return tags.contains("tuile");
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public Integer getTextColor() {
        return null;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public boolean isHighlighted() {
        return false;
    }

    public String getIssi() {
        return issi;
    }

    public String getCallType() {
        return callType;
    }

    public boolean isMenu() {
        return tags.contains("menu");
    }

    @Override
    public Integer getBackgroundColor() {
        return null;
    }

    @Override
    public int getKey() {
        return key;
    }
}
