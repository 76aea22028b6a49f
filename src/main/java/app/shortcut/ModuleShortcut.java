/*
 * Holds a shortcut row that points to a module by id and name, with a label, a key and
 * pipe-separated tags. The tags decide keyboard (clavier) and tile (tuile) placement. The row
 * starts visible and not highlighted, and callers can toggle both flags. The title is always
 * empty, and toString prints only the label and module id.
 */
package app.shortcut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ModuleShortcut extends BaseShortcut {

    private final int key;
    private final String moduleId;
    private List<String> tags = new ArrayList<>();
    private final String label;
    private boolean visible = true;
    private boolean highlighted = false;
    private String moduleName;

    public ModuleShortcut(int key, String label, String moduleId, String tags, String name) {
        this.key = key;
        this.label = label;

        this.moduleId = moduleId;

        // Fixed-size list; a null tags string throws here, before moduleName is assigned.
        this.tags = Arrays.asList(tags.split("\\|"));

        this.moduleName = name;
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
        return 3;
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

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getModuleId() {
        return moduleId;
    }


    public String getModuleName() {
        return moduleName;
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
     * Leaves out key, tags and module name.
     */
    @Override
    public String toString() {
        return "RaccourciModule{" +
                "label='" + label + '\'' +
                ", id_module='" + moduleId + '\'' +
                '}';
    }
}
