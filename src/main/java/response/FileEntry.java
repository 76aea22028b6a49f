package response;

import device.protocol.ParsedResponse;

/**
 * A radio reply naming one folder by its index.
 */
public class FileEntry implements ParsedResponse {

    private final int index;
    private final String name;

    public FileEntry(int index, String name) {
        this.index = index;
        this.name = name;
    }

    @Override
    public boolean isValid() {
        return name != null;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
