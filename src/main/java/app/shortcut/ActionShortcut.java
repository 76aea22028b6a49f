/*
 * Represents a shortcut row that triggers one of a fixed set of actions, built from plain strings.
 * A pipe-separated tag string decides keyboard (clavier) and tile (tuile) placement. A key/value
 * string is parsed into a private map, and the action name is matched ignoring case. Visibility
 * and highlight are the only mutable state, and callers toggle them after construction.
 */
package app.shortcut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.text.CommonUtils;

public class ActionShortcut extends BaseShortcut {

    private final int key;
    private final ShortcutAction action;
    private final Map<String, String> values = new HashMap<>();
    private List<String> tags = new ArrayList<>();
    private final String label;
    private boolean visible = true;
    private boolean highlighted = false;

    public ActionShortcut(int key, String label, String actionName, String values, String tags) {
        this.key = key;
        this.label = label;

        // Fills this.values in place; the map stays private and callers only ever receive copies
        // of it.
        CommonUtils.parseKeyValues(values, this.values);

        // Arrays.asList gives a fixed-size list, so tags can be read but not added or removed; a
        // null tags string throws here.
        this.tags = Arrays.asList(tags.split("\\|"));

        // Unknown names fall back to None: "SHOWTILES" maps to ShowTiles, but "tiles" gives None.
        this.action = actionName.equalsIgnoreCase("showKeyboard") ? ShortcutAction.ShowKeyboard
                : (actionName.equalsIgnoreCase("showTiles") ? ShortcutAction.ShowTiles
                : (actionName.equalsIgnoreCase("sendGps") ? ShortcutAction.SendGps
                : (actionName.equalsIgnoreCase("configAccess") ? ShortcutAction.ConfigAccess
                : (actionName.equalsIgnoreCase("fixeTemp") ? ShortcutAction.FixeTemp : ShortcutAction.None))));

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
        return 6;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public ShortcutAction getAction() {
        return action;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public int getKey() {
        return key;
    }

    @Override
    public String getTitle() {
        return "";
    }

    /**
     * Returns a fresh copy, so callers cannot change the shortcut's own values.
     */
    public Map<String, String> getValues() {
        return new HashMap<>(values);
    }

    public enum ShortcutAction {
        ShowKeyboard,
        ShowTiles,
        None,
        SendGps, ConfigAccess, FixeTemp
    }
}
