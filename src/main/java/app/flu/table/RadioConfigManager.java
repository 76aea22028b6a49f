/*
 * Exchanges configuration data with radios through the "gestiondata" router. Incoming frames
 * either set or ask for stored values by numeric id, and requests are answered in replies shorter
 * than 100 characters. Version-change notices queue one key per known config id, and onTick
 * requests the head key's version until a table update for that id removes it. A report listing
 * each config id with its resolved version code is sent once after start and again after
 * scheduleVersionReport. onStart must run before any message or tick, since it sets the router,
 * the resolver and the entries they use.
 */
package app.flu.table;

import app.calc.IssiDataRouter;
import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.config3.ConfigStore;
import app.config3.Parameter;
import app.log.LogListener.LogLevel;
import app.text.BitReader;
import app.text.BitWriter;
import app.text.CommonUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import listener.MessageListener;
import message.MessageType;
import app.module.Module;
import app.resolver.CodeResolver;

public class RadioConfigManager extends Module implements MessageListener {

    /**
     * The four types this module registers for in onStart and unregisters in onStop.
     */
    private final MessageType[] messageTypes = new MessageType[]{MessageType.MAJ_CONFIG, MessageType.ASK_CONFIG, MessageType.VERSION_CHANGE, MessageType.MAJ_TABLE};
    protected IssiDataRouter dataManager;
    /**
     * Maps radio parameter ids to ConfigStore keys. The static block fills it once, and both
     * parsing and answering use it.
     */
    private static Map<Integer, String> configNames;
    /**
     * Upper bound in characters for each reply string built by answerAskConfig.
     */
    private final int limit = 100;
    /**
     * Config loaders keyed by config id; loadEntries fills it only with loaders that implement
     * ConfigEntry.
     */
    private Map<Integer, TableLoader> entries = new TreeMap<Integer, TableLoader>();
    /**
     * Pending version demands, at most one per config id because ConfigKey equality compares only
     * the id. Message handling and onTick both read it under its own lock.
     */
    private final List<ConfigKey> pendingKeys = new LinkedList();
    private CodeResolver codeResolver;
    /**
     * Both timers hold a deadline from nanoTimePlus, and 0 means not armed.
     */
    private long demandTimer = 0L;
    private long reportTimer = 0L;

    /**
     * Sends nothing when no entries are loaded. The layout is an 8-bit field of 1, the same value
     * handleVersionChange requires, then 16 bits of config id and 16 bits of version code per
     * entry in id order. The code is the resolver's string for the table name parsed as an int, or
     * 0 when it does not parse.
     */
    private void sendVersionReport() {
        if (this.entries.size() > 0) {
            BitWriter bitWriter = new BitWriter(8);
            bitWriter.writeBits(8, 1);
            for (TableLoader config : this.entries.values()) {
                int coded = CommonUtils.parseIntOrDefault(this.codeResolver.getString(config.getTableName()), 0);
                // The cast holds because loadEntries stores only ConfigEntry loaders.
                bitWriter.writeBits(16, ((ConfigEntry) config).getConfigId());
                bitWriter.writeBits(16, coded);
            }
            short[] output = bitWriter.toShortArray();
            this.dataManager.sendOrQueue(null, MessageType.INSC_VERSION, output);
        }
    }

    public RadioConfigManager() {
    }

    /**
     * Builds one frame in the layout parseConfigs reads: 1 forced bit, 3 type bits fixed at 1
     * (text), 12 id bits, 8 length bits, then the value's shorts. For id 3, forced, with value
     * "50", the header bits are 1, 001, 000000000011, 00000010. An empty value gives length 0,
     * which parseConfigs reads back as "null_value".
     */
    public static String buildConfigFrame(int paramId, boolean forced, String value) {
        BitWriter bitWriter = new BitWriter(40);
        bitWriter.writeBits(1, forced ? 1 : 0);
        bitWriter.writeBits(3, 1);
        bitWriter.writeBits(12, paramId);
        bitWriter.writeBits(8, value.length());
        bitWriter.writeShorts(CommonUtils.stringToShorts(value));
        return CommonUtils.shortsToString(bitWriter.toShortArray());
    }

    static {
        initConfigNames();
    }

    private static void initConfigNames() {
        configNames = new TreeMap();
        configNames.put(1, "seuil_vitesse_allumage_feux");
        configNames.put(2, "seuil_vitesse_intermediaire_extinction_feux");
        configNames.put(3, "seuil_vitesse_max_feux_allumes");
        configNames.put(4, "tempo_maintien_feux_allumes_s");
    }

    /**
     * A later loader with the same config id replaces an earlier one.
     */
    private void loadEntries() {
        for (TableLoader loader : UpdateManager.defaultTables) {
            if (loader instanceof ConfigEntry) {
                this.entries.put(((ConfigEntry) loader).getConfigId(), loader);
            }
        }
    }

    private void sendReply(String demandeur, StringBuilder reply) {
        this.dataManager.sendHexData(demandeur, MessageType.REP_ASK_CONFIG, reply.toString());
    }

    /**
     * Unknown ids are skipped, and a missing stored value is sent as an empty string. Frames are
     * packed into one reply while the total stays below limit. A frame that would reach limit
     * flushes the reply and starts the next one, so three 40-character frames go out as 80
     * characters, then 40.
     */
    private void answerAskConfig(String demandeur, List<Integer> paramIds) {
        StringBuilder reply = new StringBuilder();
        for (Integer configId : paramIds) {
            if (configNames.containsKey(configId)) {
                String key = configNames.get(configId);
                String value = ConfigStore.getStoredString(key, null);

                String bloc = buildConfigFrame(configId, false, value != null ? value : "");
                if (reply.length() + bloc.length() < this.limit) {
                    reply.append(bloc);
                } else {
                    sendReply(demandeur, reply);
                    reply = new StringBuilder(bloc);
                }
            }
        }
        if (reply.length() > 0) {
            sendReply(demandeur, reply);
        }
    }

    /**
     * Splits id and version into big-endian bytes, one per short: id 0x0102 with version 5 gives
     * {1, 2, 0, 5}.
     */
    private void sendDemandVersion(int configId, int version) {
        short[] output = new short[]{(short) (configId >> 8 & 0xFF), (short) (configId & 0xFF), (short) (version >> 8 & 0xFF), (short) (version & 0xFF)};
        this.dataManager.sendOrQueue(null, MessageType.DEMANDE_VERSION, output);
    }

    /**
     * Reads big-endian 16-bit ids from pairs of byte values. A trailing odd element is dropped, so
     * {0, 3, 1} gives [3] and {1, 2} gives [258].
     */
    private List<Integer> parseIds(short[] parts) {
        List<Integer> result = new ArrayList<>();
        int length = parts.length;
        if ((length & 1) != 0) {
            length--;
        }

        for (int i = 0; i < length; i += 2) {
            result.add((parts[i] << 8) + parts[i + 1]);
        }

        return result;
    }

    /**
     * Reads frames back to back until no bit is left. Type 0 carries one 8-bit boolean, type 1
     * carries dataLen shorts of text, and type 2 carries dataLen shorts as a number. Length 0
     * stands for "null_value" whatever the type. Only ids in configNames are returned, keyed by
     * id, so a repeated id keeps its last value.
     */
    private Map<Integer, Parameter> parseConfigs(short[] bloc) {
        Map<Integer, Parameter> result = new HashMap<>();
        BitReader bitReader = new BitReader(bloc);

        do {
            boolean forced = bitReader.readBits(1) == 1;
            int typeValeur = bitReader.readBits(3);
            int paramId = bitReader.readBits(12);
            int dataLen = bitReader.readBits(8);
            if (configNames.containsKey(paramId)) {
                Parameter param = new Parameter();
                param.setForced(forced);
                param.setKey(configNames.get(paramId));
                String value;
                if (dataLen == 0) {
                    value = "null_value";
                } else if (typeValeur == 0) {
                    value = CommonUtils.booleanToFrenchWord(bitReader.readBits(8) == 1);
                } else if (typeValeur == 1) {
                    value = CommonUtils.shortsToString(bitReader.readShorts(dataLen));
                } else {
                    // A known id with another type reaches continue, which in a do-while jumps to
                    // the canRead check. That parameter is left out of the result, and its data is
                    // not read past.
                    if (typeValeur != 2) {
                        continue;
                    }
                    value = CommonUtils.shortsToLong(bitReader.readShorts(dataLen)) + "";
                }
                param.setValue(value);
                result.put(paramId, param);
            } else if (dataLen != 0) {
                // An unknown id still carries its value; it is read past so the next frame starts
                // at its header.
                if (typeValeur == 0) {
                    bitReader.readBits(8);
                } else if (typeValeur == 1 || typeValeur == 2) {
                    bitReader.readShorts(dataLen);
                }
            }
        } while (bitReader.canRead(1));

        return result;
    }

    /**
     * A payload shorter than a full 32-bit id and version header is ignored. The reader is handed
     * on positioned after the header, so applyUpdate reads the rest of the payload. The pending
     * key for that id is removed whether or not the id is known, which ends the demands for it.
     */
    private void handleMajTable(short[] payload) {
        BitReader reader = new BitReader(payload);
        if (reader.canRead(32)) {
            int configId = reader.readBits(16);
            int version = reader.readBits(16);
            if (this.entries.containsKey(configId)) {
                TableLoader loader = this.entries.get(configId);
                ((ConfigEntry) loader).applyUpdate(version, reader);
            }
            ConfigKey key = new ConfigKey(configId, version);
            synchronized (this.pendingKeys) {
                this.pendingKeys.remove(key);
            }
        }
    }

    /**
     * Only a leading 8-bit value of 1 is handled; after it come 32-bit id and version pairs.
     */
    private void handleVersionChange(short[] payload) {
        BitReader reader = new BitReader(payload);
        int count = reader.readBits(8);
        if (count == 1) {
            while (reader.canRead(32)) {
                int configId = reader.readBits(16);
                int version = reader.readBits(16);
                ConfigKey key = new ConfigKey(configId, version);
                if (this.entries.containsKey(configId)) {
                    synchronized (this.pendingKeys) {
                        // Removing first moves an id that is already pending to the tail and
                        // replaces its version with the newest one.
                        if (this.pendingKeys.contains(key)) {
                            this.pendingKeys.remove(key);
                        }
                        this.pendingKeys.add(key);
                    }
                }
            }
        }
        // Runs even when the notice was ignored. An empty queue disarms the demand timer, and a
        // newly filled queue arms it with the short first delay.
        if (this.demandTimer != 0L && this.pendingKeys.isEmpty()) {
            this.demandTimer = 0L;
        } else if (this.demandTimer == 0L && !this.pendingKeys.isEmpty()) {
            this.demandTimer = CommonUtils.nanoTimePlus(100L);
        }

    }

    @Override
    public void onEvent(Object sender, String event, Map<String, Object> data) {
    }

    /**
     * On the demand deadline the head key is requested and the deadline is pushed back by 30000,
     * so that key is asked for again until a table update removes it. The report timer fires once
     * and is cleared before sending.
     */
    @Override
    protected void onTick() {
        if (this.demandTimer > 0L && CommonUtils.isTimeoutElapsedNanos(this.demandTimer)) {
            if (!this.pendingKeys.isEmpty()) {
                this.demandTimer = CommonUtils.nanoTimePlus(30000L);
                ConfigKey first;
                synchronized (this.pendingKeys) {
                    first = this.pendingKeys.get(0);
                }
                sendDemandVersion(first.configId, first.configVersion);
            } else {
                this.demandTimer = 0L;
            }
        }
        if (this.reportTimer > 0L && CommonUtils.isTimeoutElapsedNanos(this.reportTimer)) {
            this.reportTimer = 0L;
            sendVersionReport();
        }
    }

    @Override
    protected void onCommand(Command cmd) {
    }

    /**
     * Replaces any pending report deadline, so repeated calls push the report back.
     */
    public void scheduleVersionReport() {
        this.reportTimer = CommonUtils.nanoTimePlus(10000L);
    }

    @Override
    protected void onStop() {
        for (MessageType el : this.messageTypes) {
            this.dataManager.removeListener(el, this);
        }
    }

    /**
     * Registers for each type in messageTypes and also through the one-argument addListener.
     * Entries are loaded before the first report deadline, which is set here 30000 ahead.
     */
    @Override
    protected boolean onStart() {
        this.logCode = 6;
        this.dataManager = (IssiDataRouter) getModule("gestiondata");
        this.dataManager.addListener(this);

        for (MessageType el : this.messageTypes) {
            this.dataManager.addListener(el, this);
        }
        this.codeResolver = TableManager.getInstance();
        loadEntries();
        this.reportTimer = CommonUtils.nanoTimePlus(30000L);
        return true;
    }

    @Override
    public void onMessage(String demandeur, MessageType type, short[] corps) {
        // 80: configuration values pushed by radio, 81: configuration values requested by radio
        if (type.getCode() == 80) {
            Map<Integer, Parameter> configs = parseConfigs(corps);
            if (configs.size() > 0) {
                GlobalLogger.logWithCode(LogLevel.info, "Mise à jour de " + configs.size() + " configurations par radio (demandeur=" + demandeur + ")", this.logCode);
                this.notifyEvent("EVT_GMR_CONFIGS_CHANGE", "EVT_GMR_CONFIGS_CHANGE_PARAM_LIST", new ArrayList(configs.values()));
            }
        } else if (type.getCode() == 81) {
            List<Integer> ids = parseIds(corps);
            GlobalLogger.logWithCode(LogLevel.info, "Demande d'info de " + ids.size() + " configurations par radio (demandeur=" + demandeur + ")", logCode);
            answerAskConfig(demandeur, ids);
        } else if (type.getCode() == MessageType.VERSION_CHANGE.getCode()) {
            handleVersionChange(corps);
        } else if (type.getCode() == MessageType.MAJ_TABLE.getCode()) {
            handleMajTable(corps);
        }
    }

    /**
     * Key for a pending version demand. equals compares only configId, so LinkedList contains and
     * remove find a key for the same id whatever its version.
     */
    private class ConfigKey {
        final int configId;
        final int configVersion;

        public ConfigKey(int configId, int configVersion) {
            this.configId = configId;
            this.configVersion = configVersion;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj != null && this.getClass() == obj.getClass()) {
                ConfigKey other = (ConfigKey) obj;
                return this.configId == other.configId;
            } else {
                return false;
            }
        }
    }
}
