package app.sync;

import java.util.Map;

import device.protocol.ParsedResponse;
import directory.JalneviaBase;
import modem.response.GroupList;
import modem.response.SelectedGroup;
import modem.response.VolumeLevel;

// Gère les notifications envoyées par l'interface radio
public class DataObjectHandler extends JalneviaBase {

    /** The last folder and group list read from the radio. */
    private GroupList groupList;

    /**
     * Dispatches valid radio objects to the matching handler. Invalid objects and unlisted types
     * are ignored without logging, unlike in AnnuaireSync. super.onEvent always runs afterwards,
     * whatever the source.
     */
    @Override
    public void onEvent(Object source, String nomEvenement, Map<String, Object> map) {
        if (source == radio) {
            if ("NEW_DATA_TETRA_OBJECT".equals(nomEvenement)) {
                ParsedResponse data = (ParsedResponse) map.get("EVT_PARAM_NEW_DATA_TETRA_OBJECT");

                if (data.isValid()) {
                    if (data instanceof VolumeLevel) {
                        VolumeLevel datum = (VolumeLevel) data;

                        setVolume(datum.getVolume());
                    } else if (data instanceof SelectedGroup) {
                        SelectedGroup datum = (SelectedGroup) data;

                        // +CTGS gives the group's GSSI: its folder and name are those of the last
                        // group list (+CTGL), when the group is in it.
                        String[] found = (groupList != null) ? groupList.findGroup(datum.getGroupName()) : null;
                        if (found != null) {
                            onFolderSelected(found[1], found[0]);
                            selectGroup(found[2], datum.getGroupName());
                        }
                    } else if (data instanceof GroupList) {
                        groupList = (GroupList) data;

                        for (GroupList.Folder folder : groupList.getFolders().values()) {
                            addFolder(folder.getName(), folder.getId());
                            for (GroupList.Group group : folder.getGroups())
                                addGroupToFolder(folder.getId(), group.getName(), group.getId());
                        }
                    }
                }
            }
        }

        super.onEvent(source, nomEvenement, map);
    }

    @Override
    protected int readMaxVolume() {
        return 9;
    }

    @Override
    protected boolean isFolderMode() {
        return true;
    }

    @Override
    protected boolean usesVolumeSteps() {
        // The TETRA modem sets a level, it has no up/down.
        return false;
    }

    @Override
    protected boolean hasStatusPoll() {
        return true;
    }

    @Override
    protected int defaultVolume() {
        return 0;
    }
}
