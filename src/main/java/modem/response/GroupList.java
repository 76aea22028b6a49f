package modem.response;

import app.cache2.GlobalLogger;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;
import device.protocol.ParsedResponse;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * GroupList management
 *
 * @see ParsedResponse
 */
public class GroupList implements ParsedResponse
{
    /**
     * Indicates whether the message is in the correct format and not corrupted
     */
    private boolean valid = false;

    /**
     * Folders list
     */
    private final Map<String, Folder> folders = new HashMap<>();

    /**
     * The number of folders expected
     */
    private int expectedFolders = 0;

    /**
     * The number of groups expected
     */
    private int expectedGroups = 0;

    /**
     * The number of folders read
     */
    private int folderCount = 0;

    /**
     * The number of groups read
     */
    private int groupCount = 0;


    /**
     * Valid from construction. isComplete tracks whether all lines have arrived, so isValid cannot
     * tell a partial list from a finished one.
     */
    public GroupList()
    {
        valid = true;
    }

    /**
     * Add a line in the list
     *
     * Two params: folder_index,folder_name
     * More params: folder_index,group_id,group_name
     *
     * @param params
     */
    public void addLine(String[] params)
    {
        // The field count selects the line kind: two fields define a folder, three or more a group
        // inside a folder. A line with fewer than two fields is ignored and not counted.
        if (params.length == 2) {
            //      index        name
            folders.put(params[0], new Folder(params[0], params[1]));
            // A repeated folder index replaces the earlier folder and its groups, yet it is
            // counted again.
            ++folderCount;
        }
        else if (params.length > 2) {
            Folder folder = folders.get(params[0]);
            if (folder != null) {
                folder.addGroup(params[1], params[2]);
            }
            else {
                GlobalLogger.log(LogLevel.warn, "Incoherence a la decompression de la donnée CTGL. Le folder " + params[0] + " n'existe pas");
            }
            // Counted even when the folder is unknown, so completeness follows the lines received,
            // not the groups stored.
            ++groupCount;
        }
    }


    /*=================== --- Accessors --- ====================*/

    public Map<String, Folder> getFolders()
    {
        return folders;
    }


    /**
     * Find a group in the list
     *
     * @param groupId
     *
     * @return folder id, folder name and group name, or null if not found
     */
    public String[] findGroup(String groupId)
    {
        String res[] = null;
        Folder folder = null;
        Group group = null;
        // --- Get the current group
        for (Folder f : folders.values()) {
            // The search follows HashMap iteration order. If one group id sits in two folders,
            // which folder is returned is unspecified.
            for (Group g : f.groups) {
                if (g.id.equals(groupId)) {
                    folder = f;
                    group = g;
                    break;
                }
            }
            if (folder != null) {
                break;
            }
        }
        // Returns null when no group matches.
        if (folder != null && group != null) {
            res = new String[]{folder.id, folder.name, group.name};
        }
        return res;
    }

    public boolean isComplete()
    {
        // An unparsable header sets the expected counts to -1, so this never holds. A header of 0
        // and 0 makes a fresh list complete at once.
        return (folderCount == expectedFolders) && (groupCount == expectedGroups);
    }


    /*====================== --- Mutators --- =======================*/

    public void setExpected(String[] params)
    {
        // Takes the first two header fields as the folder and group counts. A header with fewer
        // than two fields throws ArrayIndexOutOfBoundsException.
        expectedFolders = CommonUtils.parseIntOrDefault(params[0], -1);
        expectedGroups = CommonUtils.parseIntOrDefault(params[1], -1);
        GlobalLogger.log(LogLevel.warn, "------------------  " + expectedFolders + " dossiers attendus, "
                + expectedGroups + " groupes attendus --------------------");
    }


    /*================== --- Overrides --- ===================*/

    @Override
    public boolean isValid()
    {
        return valid;
    }

    @Override
    public String toString()
    {
        return "CTGL_Class{" + "nbFolderExpected=" + expectedFolders + ", nbGroupeExpected=" + expectedGroups + ", nbFolder=" + folderCount + ", nbGroupe=" + groupCount + '}';
    }


    /*======= --- Defines a group belonging or not to a folder --- ========*/

    /**
     * Groups container
     */
    public class Group
    {
        /**
         * Id of group
         */
        String id;

        /**
         * Name of group
         */
        String name;

        public Group(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public String getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }


    }


    /*============== --- Folders container --- =================*/

    public class Folder
    {
        /**
         * Name of the folder
         */
        String name = "";

        /**
         * Id of the folder
         */
        String id = "";

        /**
         * List of the groups in the folder
         */
        List<Group> groups = new LinkedList<>();

        public Folder(String id, String name)
        {
            this.name = name;
            this.id = id;
        }

        public void addGroup(String id, String name)
        {
            // Groups keep their arrival order, and duplicate ids are stored as separate entries.
            groups.add(new Group(id, name));
        }


        /*================= --- Accessors --- ====================*/

        public String getId()
        {
            return id;
        }

        public List<Group> getGroups()
        {
            return groups;
        }

        public String getName()
        {
            return name;
        }


    }


}
