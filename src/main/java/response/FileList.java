package response;

import device.protocol.ParsedResponse;
import directory.Folder;

import java.util.List;

/**
 * A radio reply listing the folders of the terminal.
 */
public class FileList implements ParsedResponse {

    private final int index;
    private final List<Folder> files;

    public FileList(int index, List<Folder> files) {
        this.index = index;
        this.files = files;
    }

    @Override
    public boolean isValid() {
        return files != null;
    }

    public int getIndex() {
        return index;
    }

    public List<Folder> getFiles() {
        return files;
    }
}
