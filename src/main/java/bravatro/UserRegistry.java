/*
 * Keeps user entries keyed by name in a LinkedHashMap, so getUserNames lists them in the order
 * they were first added. Each entry holds its own event list and three flags. addUser replaces any
 * earlier entry with the same name, and getUser returns null for unknown names.
 */
package bravatro;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class UserRegistry
{
    private Map<String, UserEntry> userEntries = new LinkedHashMap<>();

    public class UserEntry
    {
        private final String name;
        private ArrayList<String> events = new ArrayList<>();
        private boolean withComment = false;
        private boolean withSuite = false;
        private boolean withUser = false;

        public UserEntry(String _name,
                         boolean _withComment,
                         boolean _withSuite,
                         boolean _withUser) {
            name = _name;
            withComment = _withComment;
            withSuite = _withSuite;
            withUser = _withUser;
        }

        public void addEvent(String event)
        {
            events.add(event);
        }

        public ArrayList<String> getEvents() {
            // Returns the entry's own list, so later addEvent calls show up in what callers hold.
            return events;
        }

        public boolean isWithSuite() {
            return withSuite;
        }

        public boolean isWithUser() {
            return withUser;
        }
    }

    public UserEntry addUser(String _name, boolean _withComment, boolean _withSuite, boolean _withUser)
    {
        UserEntry entry = new UserEntry(_name, _withComment, _withSuite, _withUser);
        // Re-adding an existing name replaces its entry, dropping the old event list, while the
        // LinkedHashMap keeps the name's original position in the order.
        userEntries.put(_name, entry);
        return entry;
    }

    public UserEntry getUser(String userName)
    {
        return userEntries.get(userName);
    }

    public ArrayList<String> getUserNames()
    {
        // A new list each call, so callers may change it without affecting the registry.
        return new ArrayList<>(userEntries.keySet());
    }
}
