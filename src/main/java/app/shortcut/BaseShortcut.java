/*
 * Gives shortcut rows a null text and background colour unless a subclass overrides them.
 */
package app.shortcut;

public abstract class BaseShortcut implements ShortcutRow {

    @Override
    public Integer getTextColor() {
        return null;
    }

    @Override
    public Integer getBackgroundColor() {
        return null;
    }
}
