/*
 * Builds a hidden key shortcut from SAX attributes. The key is the first code point of the key
 * attribute, and tags come from affichage or PanelXmlHandler's default. Only tile placement
 * follows the tags; the row is never visible, highlighted or on the keyboard.
 */
package app.shortcut;

import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;

public class KeyboardKeyShortcut extends  BaseShortcut {

    private List<String> tags;
    private final int key;
    private final String label;

    public KeyboardKeyShortcut(Attributes atts) {
        // A missing or empty key attribute throws; only the first character's code point is used.
        this.key = atts.getValue("key").codePointAt(0);
        this.label = atts.getValue("label");

        String tagsField;

        tagsField = PanelXmlHandler.orDefaultDisplay(atts.getValue("affichage"));
        this.tags = Arrays.asList(tagsField.split("\\|"));
    }

    @Override
    public boolean isTile() {
        return this.tags.contains("tuile");
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public boolean isHighlighted() {
        return false;
    }

    /**
     * Ignores a clavier tag, unlike the other shortcut rows in this package.
     */
    @Override
    public boolean isKeyboard() {
        return false;
    }

    @Override
    public int getType() {
        return 9;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getKey() {
        return key;
    }

    @Override
    public String getTitle() {
        return "";
    }
}
