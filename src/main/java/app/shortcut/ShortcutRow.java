/*
 * Defines what every shortcut row exposes for display: placement flags, a type code, texts,
 * optional colours, state flags and a key.
 */
package app.shortcut;

public interface ShortcutRow {

    boolean isKeyboard();

    boolean isTile();

    int getType();

    String getTitle();

    String getLabel();

    Integer getTextColor();

    boolean isVisible();

    boolean isHighlighted();

    Integer getBackgroundColor();

    int getKey();
}
