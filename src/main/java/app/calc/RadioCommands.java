package app.calc;

import java.util.Map;

/**
 * Group, folder, volume and status commands of a radio (BluetoothModule.getCommands()). Each
 * returns the id of the queued request, whose ACK_INFO carries the same id; -10 when the radio
 * has no such command (the request counts as acknowledged).
 */
public interface RadioCommands {

    short sendSds(String gssi, String data, Map<String, Object> params);

    short requestFolderChange(String folderId, Map<String, Object> params);

    short requestGroupChange(String issi, Map<String, Object> params);

    short requestFolderList(Map<String, Object> params);

    short requestSelectedGroup(Map<String, Object> params);

    short requestGroupsList(Map<String, Object> params);

    short requestVolume(Map<String, Object> params);

    short requestSelectedFolder(Map<String, Object> params);

    short requestVolumeUp(Map<String, Object> params);

    short requestVolumeDown(Map<String, Object> params);

    short requestVolumeSet(int volume, Map<String, Object> params);

    void reset();
}
