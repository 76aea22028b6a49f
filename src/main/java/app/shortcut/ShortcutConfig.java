/*
 * Holds display settings for a shortcut list: a fixed grid of rows and columns, a title passed to
 * TextWrapper, and an optional item array. Items and their start and end indexes are set together
 * through setItems; until then items is null and both indexes are -1. Max size defaults to 200,
 * multi-select starts off and the config starts enabled.
 */
package app.shortcut;

import app.call.TextWrapper;

public class ShortcutConfig extends TextWrapper {

    private Integer[] items = null;
    private int startIndex = -1;
    private int endIndex = -1;
    private boolean multiSelect = false;
    private int maxSize = 200;
    private boolean enabled = true;

    private final int rows;

    private final int columns;

    public ShortcutConfig(String title, int rows, int columns) {
        super(title);
        this.rows = rows;
        this.columns = columns;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getColumns() {
        return columns;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public Integer[] getItems() {
        return items;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getRows() {
        return rows;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Stores the array reference as given, without copying it or checking the indexes against its
     * length.
     */
    public void setItems(Integer[] items, int startIndex, int endIndex) {
        this.items = items;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }
}
