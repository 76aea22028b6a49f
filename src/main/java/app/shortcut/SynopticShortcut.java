/*
 * Represents a shortcut that steps through a set of synoptic filters held in a TreeMap keyed by
 * filter key. The current position is read from ConfigStore when the shortcut is built and written
 * back through setValueSilently each time nextIndex advances it. Each filter builds its list of
 * type ids by querying the database for all known type ids. It then keeps only its listed values
 * in inclusion mode, or drops them in exclusion mode. Visibility and highlight are mutable display
 * flags.
 */
package app.shortcut;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import app.cache2.Database;
import app.config3.ConfigStore;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;
import fr.evvolia.king.AppLogger;

public class SynopticShortcut extends BaseShortcut {
    private final int key;
    private List<String> tags = new ArrayList<>();
    private final String label;
    private final Map<Integer, SynopticFilter> filters = new TreeMap<>();
    private int currentIndex;
    private boolean visible = true;
    private boolean highlighted = false;

    public SynopticShortcut(int key, String label, String tags) {
        this.key = key;
        this.label = label;

        this.tags = Arrays.asList(tags.split("\\|"));

        // Starts from the stored index, defaulting to 0; it is not checked against the filter
        // count until nextIndex runs.
        this.currentIndex = ConfigStore.getStoredInt("raccourci_filtre_torlania_index_etat_courrant", 0);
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

    @Override
    public int getType() {
        return 10;
    }

    @Override
    public String getLabel() {
        return label;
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

    public void addFilter(int key, int id, String name, String mode, String filters, String range, int priority) {
        this.putFilter(new SynopticFilter(key, id, name, mode, filters, range, priority));
    }

    public void putFilter(SynopticFilter filter) {
        if (filter != null) {
            // A filter with the same key replaces the earlier one, and null filters are ignored.
            this.filters.put(filter.filterKey, filter);
        }
    }

    public SynopticFilter getFilter(int key) {
        return this.filters.get(key);
    }

    public SynopticFilter getCurrentFilter() {
        // Advances and persists the index before reading, so each call moves to the next filter.
        // The index is used as a filter key: with keys 0, 1, 2 and index 1, the call returns the
        // filter keyed 2. If the keys are not 0 to n-1, the result can be null.
        return this.filters.get(this.nextIndex());
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    // Cycles through the filters and persists the new position
    public int nextIndex() {
        // Wraps to 0 once the index reaches the number of filters: with three filters, 2 becomes 3
        // and then 0. With no filters, every call yields 0.
        currentIndex++;

        if (currentIndex >= filters.size()) {
            currentIndex = 0;
        }

        // Written on every call, so getCurrentFilter also changes the stored state.
        ConfigStore.setValueSilently("raccourci_filtre_torlania_index_etat_courrant", ""+currentIndex);

        return currentIndex;
    }

    /**
     * Non-static inner class, so each filter holds a reference to its enclosing SynopticShortcut.
     */
    public class SynopticFilter {

        private final int filterKey;
        private final String name;
        private final int typeId;
        private final String values;
        private final FilterMode mode;
        private final int level;
        private final int priority;

        public SynopticFilter(int filterKey, int typeId, String name, String mode, String values, String level, int priority) {

            this.filterKey = filterKey;
            this.typeId = typeId;
            this.name = name;

            // Mode matching ignores case; anything but "exclusion", including an empty string,
            // means inclusion, and a null mode throws here.
            mode = mode.toLowerCase();

            switch (mode) {
                case "exclusion":
                    this.mode  = FilterMode.EXCLUSION;
                    break;
                default:
                    this.mode = FilterMode.INCLUSION;
            }

            this.values = values;

            // Level must parse to 0 to 4; text that fails to parse, or is out of range, becomes 0,
            // so "7" and "x" both give 0.
            int value = CommonUtils.parseIntOrDefault(level, -1);

            if ((value < 0) || (value > 4)) {
                value = 0;
            }

            this.level = value;

            // Priority outside 0 to 8 is replaced by 0, so 9 and -1 both become 0.
            if ((priority < 0) || (priority > 8)) {
                priority = 0;
            }

            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }

        // Returns the comma-separated type ids kept by this filter
        public String buildTypeList() {
            // Reads every known type id. If the query returns null, the set stays empty and both
            // modes produce an empty list.
            ResultSet rs = Database.query("Select typeid from evvolia$locale_table_type_ama");

            Set<Integer> typs = new TreeSet<>();

            if (rs != null) {
                // A SQLException is logged, and any ids read before it are still used.
                try {
                    while (rs.next()) {
                        typs.add(rs.getInt("typeid"));
                    }
                    rs.close();
                } catch (SQLException e) {
                    AppLogger.logExceptionInfo(LogLevel.erreur, this.getClass().getName(), e, "");
                }
            }

            StringBuilder list = new StringBuilder();

            switch (this.mode) {
                case INCLUSION:
                    // Keeps listed values in their given order, keeps only ids the database knows,
                    // and keeps duplicates: values "3,9,3" with known ids {3,5} give "3,3".
                    for (String value : values.split(",")) {
                        int val = CommonUtils.parseIntOrDefault(value, -1);

                        if (typs.contains(val)) {
                            list.append("," + val);
                        }
                    }
                    break;
                case EXCLUSION:
                    for (String value : values.split(",")) {
                        int val = CommonUtils.parseIntOrDefault(value, -1);

                        // Values that fail to parse become -1 and are skipped. The rest are
                        // removed from the known ids, which come out in ascending TreeSet order:
                        // known ids {3,5,8} with values "5" give "3,8".
                        if (val > -1) {
                            typs.remove(val);
                        }
                    }

                    Iterator<Integer> iterator = typs.iterator();
                    while (iterator.hasNext()) {
                        list.append("," + iterator.next());
                    }
                    break;
            }

            // Drops the leading comma that each append adds; an empty builder yields an empty
            // string.
            return list.length() > 0 ? list.substring(1) : list.toString();
        }

        public String getName() {
            // The literal string "null" is reported as empty, while an actual null name is
            // returned as null.
            return name != null && (name.equals("null")) ? "" : name ;
        }

        public int getTypeId() {
            return this.typeId;
        }

        public int getFilterKey() {
            return filterKey;
        }

        public int getLevel() {
            return level;
        }
    }

    public enum FilterMode {
        EXCLUSION,
        INCLUSION
    }
}
