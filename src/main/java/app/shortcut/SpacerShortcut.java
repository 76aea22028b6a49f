/*
 * Represents a spacer row that always reports itself as an invisible tile with the fixed key 100.
 * Its label and title are always empty, it is never on the keyboard, and callers read its value
 * through getValue.
 */
package app.shortcut;

public class SpacerShortcut extends BaseShortcut {

    private final String value;
    private final String description;

    public SpacerShortcut(String value, String description) {
        this.description = description;
        this.value = value;
    }

    @Override
    public boolean isKeyboard() {
        return false;
    }

    @Override
    public boolean isTile() {
        return true;
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    public String getLabel() {
        return "";
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public boolean isHighlighted() {
        return false;
    }

    @Override
    public int getKey() {
        return 100;
    }

    @Override
    public String getTitle() {
        return "";
    }

    public String getValue() {
        return value;
    }
}
