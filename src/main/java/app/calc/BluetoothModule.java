/*
 * Adapts the TETRA radio device to the command and terminal interfaces. getCommandParams builds a
 * new map holding the context, the TETRA_MODULE_BT config text and a connect timeout. The two
 * state callbacks copy their flag after the parent has handled the change. Each supported radio
 * request is handed to a method of getDecoder() with the caller's params, and its short result is
 * returned unchanged.
 */
package app.calc;

import app.cache2.ConfigAccessor;

import java.util.HashMap;
import java.util.Map;

/**
 * Supplies the Bluetooth connection parameters and keeps the ready and online flags it is given.
 * Its radio commands (getCommands, getTerminal) go to the TETRA modem's AT commands; those the
 * modem lacks answer -10, as the modem does.
 */
public class BluetoothModule extends TetraRadioDevice implements RadioCommands, RadioTerminal {

    /**
     * Last value passed to onAliveChanged; false until the first call.
     */
    boolean bluetoothReady = false;
    /**
     * Last value passed to onConnectionChanged; false until the first call.
     */
    boolean bluetoothOnline = false;

    @Override
    protected Map<String, Object> getCommandParams() {
        Map<String, Object> map = new HashMap<>();

        map.put("CONTEXT", context);
        // Empty string when TETRA_MODULE_BT is not configured.
        map.put("MODULE_BLUETOOTH", ConfigAccessor.getTextFor("TETRA_MODULE_BT", "", getConfig()));
        map.put("TIMEOUT_CONNECT", 60);
        return map;
    }

    @Override
    protected void onAliveChanged(boolean b) {
        // The parent handles the change before the flag is updated.
        super.onAliveChanged(b);
        bluetoothReady = b;
    }

    @Override
    protected void onConnectionChanged(boolean b) {
        super.onConnectionChanged(b);
        bluetoothOnline = b;
    }

    /**
     * Both accessors return this object, so commands and terminal share this instance and its
     * flags.
     */
    public RadioCommands getCommands() {
        return this;
    }

    public RadioTerminal getTerminal() {
        return this;
    }

    @Override
    public short sendSds(String gssi, String data, Map<String, Object> params) {
        // 16-bit status SDS, four hex digits.
        return getDecoder().sendPairedCommand(gssi, data, params);
    }

    @Override
    public short requestFolderChange(String folderId, Map<String, Object> params) {
        // Answers without calling the decoder.
        return -10;
    }

    @Override
    public short requestGroupChange(String issi, Map<String, Object> params) {
        // AT+CTGS=1,<issi>
        return getDecoder().sendCommand(issi, params);
    }

    @Override
    public short requestFolderList(Map<String, Object> params) {
        // AT+CTGL: folders then groups
        return getDecoder().requestInfo(params);
    }

    @Override
    public short requestSelectedGroup(Map<String, Object> params) {
        // AT+CTGS?
        return getDecoder().requestStatus(params);
    }

    @Override
    public short requestGroupsList(Map<String, Object> params) {
        // Makes the same decoder call as requestFolderList, so both requests send the same
        // request.
        return getDecoder().requestInfo(params);
    }

    @Override
    public short requestVolume(Map<String, Object> params) {
        // AT+CLVL?
        return getDecoder().requestSerial(params);
    }

    @Override
    public short requestSelectedFolder(Map<String, Object> params) {
        return getDecoder().requestPosition(params);
    }

    @Override
    public short requestVolumeUp(Map<String, Object> params) {
        return -10;
    }

    @Override
    public short requestVolumeDown(Map<String, Object> params) {
        return -10;
    }

    @Override
    public short requestVolumeSet(int volume, Map<String, Object> params) {
        // AT+CLVL=<volume>
        return getDecoder().sendModeCommand(volume, params);
    }

    @Override
    public void reset() {
        // Delegates entirely to the decoder; the two flags are left as they are.
        getDecoder().reset();
    }

    @Override
    public short startGroupCall(String gssi, Map<String, Object> params) {
        return getDecoder().sendNamed(gssi, params);
    }

    @Override
    public short startIndividualCall(String issi, Map<String, Object> params) {
        return getDecoder().sendQuery(issi, params);
    }

    @Override
    public short endGroupCall(Map<String, Object> params) {
        // ATH0
        return getDecoder().startGps(params);
    }

    @Override
    public short endIndividualCall(Map<String, Object> params) {
        // ATH0
        return getDecoder().startGps(params);
    }

    @Override
    public short requestInfo() {
        // Passes null instead of caller params to the same decoder method that requestFolderList
        // uses.
        return getDecoder().requestInfo(null);
    }
}
