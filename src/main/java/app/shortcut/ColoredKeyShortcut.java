/*
 * Builds a keyboard key shortcut with optional colours straight from the attributes of one SAX
 * element. The key is the first code point of the key attribute, and the press type is mapped to a
 * small integer code. Display tags come from the affichage attribute, or from the default that
 * PanelXmlHandler supplies. Each colour stays null when its attribute is absent, matching the null
 * that BaseShortcut returns for rows without colours.
 */
package app.shortcut;

import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;

import app.text.CommonUtils;

public class ColoredKeyShortcut extends BaseShortcut {

    private final int key;
    private String keyId;
    private int pressType;
    private final String label;
    private final String hint;
    private List<String> tags;
    private Integer textColor = null;
    private Integer backgroundColor = null;

    public ColoredKeyShortcut(Attributes atts) {
        // Only the first code point is kept, so "AB" yields 'A'; a missing or empty key attribute
        // throws here.
        this.key = atts.getValue("key").codePointAt(0);

        this.keyId = atts.getValue("key_id");

        String pressTypeText = atts.getValue("press_type");

        // A missing press_type attribute throws inside parsePressType, which calls
        // equalsIgnoreCase on the text.
        this.pressType = parsePressType(pressTypeText);

        this.label = atts.getValue("label");

        this.hint = atts.getValue("hint");

        String tagsField;

        tagsField = PanelXmlHandler.orDefaultDisplay(atts.getValue("affichage"));
        String textColorField = atts.getValue("textcolor");
        String backgroundColorField = atts.getValue("backgroundcolor");

        this.tags = Arrays.asList(tagsField.split("\\|"));

        // Only a present attribute is parsed, with white passed in as the fallback; an absent one
        // leaves textColor null.
        if (textColorField != null) {
            this.textColor = CommonUtils.parseColorOrDefault(textColorField, Color.WHITE);
        }

        // Same rule for the background, with gray as the fallback passed in; an absent attribute
        // leaves it null.
        if (backgroundColorField != null) {
            this.backgroundColor = CommonUtils.parseColorOrDefault(backgroundColorField, Color.GRAY);
        }
    }

    // "up" -> 0, "down" -> 1, anything else -> 2
    public static int parsePressType(String pressTypeText) {
        int pressTypeId;

        // Matching ignores case, so "UP" and "Down" also map to 0 and 1, and null throws.
        if (pressTypeText.equalsIgnoreCase("up")) {
            pressTypeId = 0;
        } else if (pressTypeText.equalsIgnoreCase("down")) {
            pressTypeId = 1;
        } else {
            pressTypeId = 2;
        }

        return pressTypeId;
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
        return 8;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public Integer getTextColor() {
        return textColor;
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
    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public String getKeyId() {
        return keyId;
    }

    public int getPressType() {
        return pressType;
    }

    @Override
    public int getKey() {
        return key;
    }

    @Override
    public String getTitle() {
        return hint;
    }

}
