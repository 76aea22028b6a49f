package response;

import device.protocol.ParsedResponse;
import directory.Contact;

import java.util.List;

/**
 * A radio reply listing the groups of one folder (its index).
 */
public class GroupList implements ParsedResponse {

    private final int index;
    private final List<Contact> groups;

    public GroupList(int index, List<Contact> groups) {
        this.index = index;
        this.groups = groups;
    }

    @Override
    public boolean isValid() {
        return groups != null;
    }

    public int getIndex() {
        return index;
    }

    public List<Contact> getGroups() {
        return groups;
    }
}
