package app.sync;

import java.util.Map;

import device.protocol.ParsedResponse;
import directory.JalneviaBase;
import response.FileEntry;
import response.FileList;
import response.GroupEntry;
import response.GroupList;
import modem.response.VolumeLevel;

// Gère les notifications envoyées par l'interface radio
public class DataObjectHandler extends JalneviaBase {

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
                    } else if (data instanceof FileEntry) {
                        FileEntry datum = (FileEntry) data;

                        onFolderSelected(datum.getName(), String.valueOf(datum.getIndex()));
                    } else if (data instanceof GroupEntry) {
                        GroupEntry datum = (GroupEntry) data;

                        selectGroup(datum.getName(), String.valueOf(datum.getIndex()));
                    } else if (data instanceof FileList) {
                        FileList datum = (FileList) data;

                        for (directory.Folder folder : datum.getFiles())
                            addFolder(folder.getName(), folder.getFolderId());
                    } else if (data instanceof GroupList) {
                        GroupList datum = (GroupList) data;

                        for (directory.Contact group : datum.getGroups())
                            addGroupToFolder(String.valueOf(datum.getIndex()), group.getName(), group.getIssi());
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
    protected boolean isAbsoluteVolume() {
        // The volume is set in one command (the TETRA modem sets a level, it has no up/down),
        // while folder mode and the status poll stay on.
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
