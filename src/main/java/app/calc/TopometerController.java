/*
 * Keeps two lists of named groups in one map, event groups under key 0 and distance groups under
 * key 1, each capped at five entries, and the UI refers to a group by its position in its list.
 * Distance readings come from the module registered as "gestiontopometre", through
 * snapshot().getValue(calcReference), and feed both the distance counters and a distance-based
 * countdown. Every change is published back through notifyEvent with copies of the counter lists.
 * The countdown's remaining share of its total sets both the reported color and a background
 * thread that writes a prepared sine buffer to an AudioTrack, pausing less between writes as the
 * share falls.
 */
package app.calc;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.cache2.Command;
import app.cache2.Config;
import app.cache2.GlobalLogger;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.module.Module;
import services.ServiceLocator;
import app.log.LogListener;
import app.text.CommonUtils;

/**
 * Calculation module for distance and event counting plus a countdown with a beeping alarm.
 * Commands arriving through onEvent are queued and handled in onCommand; onTick polls distance
 * counters and the countdown.
 */
public class TopometerController extends Module {
    /**
     * Index into the distance snapshot, chosen from config by parseCalcType. It is static, so
     * every instance reads the same index.
     */
    private static int calcReference = 2;
    /**
     * Key 0 holds EventCounterGroup entries and key 1 holds DistanceCounterGroup entries. Both
     * lists are created in onStart, and any other type key has no list here.
     */
    private final Map<Integer, ArrayList<? extends TopoEntry>> entries = new HashMap<>();
    private DistanceModule topoManager;
    /**
     * Time after which onTick next ticks the countdown; 0 would stop countdown ticking. onStart
     * arms it 200 ms ahead, and each tick pushes it another 200 ms.
     */
    private long nextUpdateTime = 0L;
    /**
     * Null while no countdown runs; set by startCountdown and cleared by the stop command.
     */
    private Countdown countdown;
    /**
     * Percentages of the countdown's remaining share: below upperThreshold the alarm sounds and
     * the color turns green, below lowerThreshold the color is red and the alarm runs at its
     * shortest pause.
     */
    private int upperThreshold = 20, lowerThreshold = 5;
    /**
     * Samples per AudioTrack write, and the length of soundBuffer.
     */
    private int bufferSize;
    /**
     * Full-volume generator on the music stream, used for the beep on each event add.
     */
    private ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
    private SoundGenerator soundGenerator;
    private AudioTrack audioTrack;
    /**
     * Filled once in initSoundGenerator and written unchanged on every alarm cycle.
     */
    private short[] soundBuffer = null;
    /**
     * Bundle kept as given by the save command and handed back by the get command, null until one
     * is saved.
     */
    private Bundle savedInstance = null;

    /**
     * Adds a group only while the type's list holds fewer than five; at the cap nothing is added
     * and the return is the last existing index, 4. The return is size minus one either way. An
     * empty name becomes the list size after adding, so a third entry added with "" is named "3".
     * Event groups get one counter at once, while distance groups start with none.
     */
    private int addEntry(int type, String name) {
        if (entries.get(type).size() < 5) {
            if (type == 1) {
                DistanceCounterGroup entry = new DistanceCounterGroup();
                entry.setName2(name);
                getDistanceEntries().add(entry);

                if (name.equals("")) {
                    entry.setName2("" + entries.get(type).size());
                }
            } else if (type == 0) {
                EventCounterGroup entry = new EventCounterGroup();
                entry.setName2(name);
                getEventEntries().add(entry);

                if (name.equals("")) {
                    entry.setName2("" + entries.get(type).size());
                }
                entry.addCounter();
            }
        }

        return entries.get(type).size() - 1;
    }

    /**
     * percent is remaining over total, times 100, rounded: 3 s left of 20 s gives 15. In range
     * with no thread, a new alarm thread starts. Out of range with a thread, that thread is told
     * to stop and dropped. In range with a thread, only its level changes. Out of range with no
     * thread, nothing happens.
     */
    private void updateSoundAlarm(Countdown countdown) {
        double value = countdown.getRemainingValue();
        double maximum = countdown.totalValue;
        int percent = (int) Math.round((value / maximum) * 100);
        boolean isThresholdInRange = percent < upperThreshold;

        if (!isThresholdInRange || soundGenerator != null) {
            if (!isThresholdInRange && soundGenerator != null) {
                this.soundGenerator.requestStop();
                this.soundGenerator = null;
            } else if (isThresholdInRange && soundGenerator != null) {
                this.soundGenerator.setLevel(percent);
            }
        } else {
            this.soundGenerator = new SoundGenerator();
            this.soundGenerator.setLevel(percent);
            this.soundGenerator.start();
        }
    }

    /**
     * An id at or past the end is ignored. Later entries shift down one place, so their ids
     * change.
     */
    private void removeEntry(int type, int id) {
        if (id < this.entries.get(type).size()) {
            this.entries.get(type).remove(id);
        }
    }

    /**
     * Same percent as updateSoundAlarm; with thresholds 20 and 5, 3 % is red, 10 % green and 50 %
     * white.
     */
    private int getColorForLevel(Countdown countdown) {
        double value = countdown.getRemainingValue();
        double maximum = countdown.totalValue;
        int percent = (int) Math.round((value / maximum) * 100);
        return percent < this.lowerThreshold ? Color.RED : (percent < this.upperThreshold ? Color.GREEN : Color.WHITE);
    }

    /**
     * The unchecked cast holds because onStart puts a list under key 1 and only addEntry adds to
     * it, with DistanceCounterGroup objects.
     */
    private ArrayList<DistanceCounterGroup> getDistanceEntries() {
        return (ArrayList<DistanceCounterGroup>) this.entries.get(1);
    }

    /**
     * Same rule for key 0, filled only with EventCounterGroup objects.
     */
    private ArrayList<EventCounterGroup> getEventEntries() {
        return (ArrayList<EventCounterGroup>) this.entries.get(0);
    }

    /**
     * Config "1" maps to index 0, "2" to index 1, and anything else, including null and "0", to
     * index 2.
     */
    private int parseCalcType(String value) {
        int result = 2;
        if (value != null && !value.equalsIgnoreCase("0")) {
            if (value.equalsIgnoreCase("1")) {
                result = 0;
            } else if (value.equalsIgnoreCase("2")) {
                result = 1;
            }
        }

        return result;
    }

    /**
     * For type 1 the step is in seconds and is kept in milliseconds against the wall clock, so 10
     * becomes 10000. For type 0 the step is a distance measured from the current reading. Any
     * other type is fixed at 1, and onTick never ticks it.
     */
    private void startCountdown(int startValue, int type) {
        long currentTime = 0;
        switch (type) {
            case 1:
                startValue = startValue * 1000;
                currentTime = System.currentTimeMillis();
                break;
            case 0:
                // The distance countdown starts from the current reading, and each tick subtracts
                // how far the reading has moved since the last tick.
                currentTime = this.topoManager.snapshot().getValue(calcReference);
                break;
            default:
                startValue = 1;
                break;
        }

        this.countdown = new Countdown(startValue, type, currentTime);
    }

    private void initSoundGenerator() {
        // 44100, 100 ms
        bufferSize = 4410;
        // Fills the buffer once through AppConfig.fillSineWave; the alarm thread then reuses it on
        // every write.
        this.soundBuffer = new short[bufferSize];
        AppConfig.fillSineWave(this.soundBuffer, 1000.0F, 44100);

        try {
            // 2 octets par échantillon
            this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, 2 * 4410, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException e) {
            GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e, "initSoundGenerator", logCode);
            e.printStackTrace();
        }

        this.audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
        // A configured volume of -1 means none was set, and the stream goes to half its maximum by
        // integer division, so a maximum of 15 gives 7.
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = Config.getAltIntegerOrDefault("zennodor_volume_value", -1);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, volume == -1 ? am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2 : volume,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    /**
     * Runs from onStart and on EVT_ACT_TOPO_RELOAD_CONFIG. Both the stored-string default and the
     * parse default are 20 and 5. New thresholds affect a running alarm only from its next
     * setLevel call.
     */
    private void loadSettings() {
        upperThreshold = CommonUtils.parseIntOrDefault(ConfigStore.getString("topo_limite_seuil_haut", "20"), 20);
        lowerThreshold = CommonUtils.parseIntOrDefault(ConfigStore.getString("topo_limite_seuil_bas", "5"), 5);
        calcReference = parseCalcType(ConfigStore.getString("zennodor_calcul_reference", "0"));
    }

    private void notifyDistanceList(int id) {
        // The list is a shallow copy, so listeners get a fixed list of the same counter objects.
        notifyEvent("EVT_CAL_TOPO_LIST_CPT_DST_CHANGE", "LIST_CPT_DST", new ArrayList(this.getDistanceEntries().get(id).counters));
    }

    private void notifyEventList(int id) {
        // Unlike the distance version, the group id is sent too.
        notifyEvent("EVT_CAL_TOPO_LIST_CPT_EVT_CHANGE", "PARAM_EVT_CAL_TOPO_ID_EVT", id, "LIST_CPT_EVT", new ArrayList(this.getEventEntries().get(id).counters));
    }

    /**
     * Names go out in list order, so a name's position is the id that later commands use for that
     * group.
     */
    private void notifyEntriesChanged(int type) {
        ArrayList<String> list = new ArrayList();

        for (TopoEntry e : this.entries.get(type)) {
            list.add(e.getName2());
        }

        this.notifyEvent("EVT_CAL_TOPO_LIST_EVT_DST_CHANGE", "PARAM_EVT_ACT_TOPO_CALCUL_TYPE", type, "LIST_EVT_DST", list);
    }

    /**
     * Bundles type, id and the group's step id with a copy of its counters, under LIST_CPT_EVT for
     * type 0 or LIST_CPT_DST for type 1.
     */
    private void notifyEntryUpdate(int type, int id) {
        Map<String, Object> params = new HashMap();
        params.put("PARAM_EVT_ACT_TOPO_CALCUL_TYPE", type);
        params.put("PARAM_EVT_CAL_TOPO_ID_EVT", id);
        params.put("PARAM_EVT_ACT_ETAPE_ID", this.entries.get(type).get(id).getStepId());
        if (type == 0) {
            ArrayList events = new ArrayList(this.getEventEntries().get(id).counters);
            params.put("LIST_CPT_EVT", events);
        } else if (type == 1) {
            ArrayList events = new ArrayList(this.getDistanceEntries().get(id).counters);
            params.put("LIST_CPT_DST", events);
        }

        this.notifyEvent("EVT_CAL_TOPO_EVT_DST", params);
    }

    private void notifyCountdown(int value, int color) {
        notifyEvent("EVT_CAL_TOPO_DECOMPTE_MAJ", "DECOMPTE_MAJ_VALUE", value, "DECOMPTE_MAJ_COLOR", color);
    }

    private void setStep(int type, int id, int stepId) {
        // id is the position in the type's list, with no range check here.
        this.entries.get(type).get(id).setStepId(stepId);
    }

    private void renameEntry(int type, int id, String name) {
        this.entries.get(type).get(id).setName2(name);
    }

    /**
     * Events are only queued here; the work happens in onCommand.
     */
    @Override
    public void onEvent(Object source, String action, Map<String, Object> args) {
        postCommand(new Command(action).putExtras(args));
    }

    @Override
    protected void onTick() {
        for (DistanceCounterGroup distanceCounterGroup : this.getDistanceEntries()) {
            // A nonzero lastTime means counting is on (set by refresh, cleared by reset); the
            // group is then polled every 500 ms.
            if (distanceCounterGroup.lastTime > 0 && CommonUtils.isTimeoutElapsed(distanceCounterGroup.lastTime)) {
                distanceCounterGroup.lastTime = CommonUtils.currentTimeMillisPlus(500);

                for (DistanceCounter distanceCounter : distanceCounterGroup.counters) {
                    if (distanceCounter.isActive()) {
                        // Each active counter adds how far the reading moved since its last value,
                        // and the counter object itself is published.
                        distanceCounter.addElapsed(this.topoManager.snapshot().getValue(calcReference));
                        this.notifyEvent("EVT_CAL_TOPO_CPT_DST_MAJ", "PARAM_EVT_CAL_TOPO_ID_CPT", distanceCounter);
                    }
                }
            }
        }

        // Countdowns of any type other than 0 or 1 are never ticked but still pass through the
        // change check and alarm below. With start and total both 1, such a countdown reports 1
        // once and stays at 100 %, so no alarm thread starts.
        if (this.nextUpdateTime > 0L && CommonUtils.isTimeoutElapsed(this.nextUpdateTime)) {
            this.nextUpdateTime = CommonUtils.currentTimeMillisPlus(200L);
            if (this.countdown != null) {
                long updateTime;
                if (this.countdown.type == 1) {
                    updateTime = System.currentTimeMillis();
                    this.countdown.tick(updateTime);
                } else if (this.countdown.type == 0) {
                    updateTime = this.topoManager.snapshot().getValue(calcReference);
                    this.countdown.tick(updateTime);
                }

                // Only changes of the rounded remaining value are published, so a time countdown
                // sends about one update per second despite ticking every 200 ms.
                if (this.countdown.tickChanged()) {
                    this.notifyCountdown(this.countdown.getRemainingValue(), this.getColorForLevel(this.countdown));
                }

                this.updateSoundAlarm(this.countdown);
            }
        }
    }

    @Override
    protected void onCommand(Command command) {
        int entryId;
        if (command.matchesAction("EVT_ACT_TOPO_RESUME_VIEW_DST")) {
            // Every id extra here is a position in the group list.
            entryId = (Integer) command.getExtra("PARAM_EVT_ACT_TOPO_ID_EVT");
            this.notifyEntriesChanged(1);
            this.notifyDistanceList(entryId);
        } else if (command.matchesAction("EVT_ACT_TOPO_ADD_CPT_DST")) {
            entryId = (Integer) command.getExtra("PARAM_EVT_ACT_TOPO_ID_EVT");
            this.getDistanceEntries().get(entryId).addCounter();
            this.notifyDistanceList(entryId);
        } else if (command.matchesAction("EVT_ACT_TOPO_DEL_CPT_DST")) {
            // The counter id is the counter's creation time in milliseconds, which removeCounter
            // matches against.
            Long counterId = (Long) command.getExtra("PARAM_EVT_ACT_TOPO_DEL_CPT_DST_ID");
            entryId = (Integer) command.getExtra("PARAM_EVT_ACT_TOPO_ID_EVT");
            this.getDistanceEntries().get(entryId).removeCounter(counterId);
            this.notifyDistanceList(entryId);
        } else if (command.matchesAction("EVT_ACT_TOPO_ACTIVE_COMPTAGE")) {
            entryId = (Integer) command.getExtra("PARAM_EVT_ACT_TOPO_ID_EVT");
            // Re-bases active counters to the current reading and arms polling 500 ms later.
            this.getDistanceEntries().get(entryId).refresh();
        } else if (command.matchesAction("EVT_ACT_TOPO_STOP_COMPTAGE")) {
            entryId = (Integer) command.getExtra("PARAM_EVT_ACT_TOPO_ID_EVT");
            // Only stops polling; totals and active flags are kept.
            this.getDistanceEntries().get(entryId).reset();
        } else if (command.matchesAction("EVT_ACT_TOPO_REINIT_COMPTAGE")) {
            entryId = (Integer) command.getExtra("PARAM_EVT_ACT_TOPO_ID_EVT");
            // After this a distance group has no counters until the next add command, while the
            // event reinit below adds a fresh counter at once.
            this.getDistanceEntries().get(entryId).clearCounters();
            this.notifyDistanceList(entryId);
        } else if (command.matchesAction("EVT_ACT_TOPO_RESUME_VIEW_EVT")) {
            entryId = (Integer) command.getExtra("PARAM_EVT_ACT_TOPO_ID_EVT");
            this.notifyEntriesChanged(0);
            this.notifyEventList(entryId);
        } else if (command.matchesAction("EVT_ACT_TOPO_ADD_CPT_EVT")) {
            entryId = (Integer) command.getExtra("PARAM_EVT_ACT_TOPO_ID_EVT");
            this.getEventEntries().get(entryId).addCounter();
            this.notifyEventList(entryId);
        } else if (command.matchesAction("EVT_ACT_TOPO_DEL_CPT_EVT")) {
            // Event counters are removed with the same extra key as distance counters, matched
            // against their start time.
            Long counterId = (Long) command.getExtra("PARAM_EVT_ACT_TOPO_DEL_CPT_DST_ID");
            entryId = (Integer) command.getExtra("PARAM_EVT_ACT_TOPO_ID_EVT");
            this.getEventEntries().get(entryId).removeCounter(counterId);
            this.notifyEventList(entryId);
        } else if (command.matchesAction("EVT_ACT_TOPO_ADD_EVT")) {
            entryId = (Integer) command.getExtra("PARAM_EVT_ACT_TOPO_ID_EVT");

            for (EventCounter eventCounter : this.getEventEntries().get(entryId).counters) {
                if (eventCounter.isEnabled()) {
                    eventCounter.increment();
                    this.notifyEvent("EVT_CAL_TOPO_CPT_EVT_MAJ", "PARAM_EVT_CAL_TOPO_ID_CPT", eventCounter);
                }
            }

            // A 200 ms tone marks each add, even if no counter was enabled.
            this.toneGenerator.startTone(93, 200);
        } else if (command.matchesAction("EVT_ACT_TOPO_REINIT_COMPTAGE_EVT")) {
            entryId = (Integer) command.getExtra("PARAM_EVT_ACT_TOPO_ID_EVT");
            this.getEventEntries().get(entryId).clearCounters();
            this.getEventEntries().get(entryId).addCounter();
            this.notifyEventList(entryId);
        } else if (command.matchesAction("EVT_ACT_TOPO_START_DECOMPTE")) {
            int type = (Integer) command.getExtra("PARAM_EVT_ACT_TOPO_START_DECOMPTE_TYPE");
            int step = (Integer) command.getExtra("PARAM_EVT_ACT_TOPO_START_DECOMPTE_PAS");
            // Replaces any running countdown; the alarm thread, if present, continues and is
            // re-evaluated on the next tick.
            this.startCountdown(step, type);
        } else if (command.matchesAction("EVT_ACT_TOPO_STOP_DECOMPTE")) {
            // nextUpdateTime keeps running, but with countdown null onTick skips all countdown
            // work.
            this.countdown = null;
            if (this.soundGenerator != null) {
                this.soundGenerator.requestStop();
                this.soundGenerator = null;
            }

            this.notifyEvent("EVT_CAL_TOPO_DECOMPTE_STOP");
        } else if (command.matchesAction("EVT_ACT_TOPO_RELOAD_CONFIG")) {
            this.loadSettings();
        } else if (command.matchesAction("EVT_ACT_TOPO_SAVE_INSTANCE")) {
            this.savedInstance = (Bundle) command.getExtra("PARAM_EVT_ACT_TOPO_SAVE_INSTANCE_BUNDLE");
        } else if (command.matchesAction("EVT_ACT_TOPO_GET_SAVE_INSTANCE")) {
            // Replies with whatever was last saved, or null.
            this.notifyEvent("EVT_CAL_TOPO_SAVED_INSTANCE", "PARAM_EVT_CAL_TOPO_SAVE_INSTANCE_BUNDLE", this.savedInstance);
        } else {
            int type;
            if (command.matchesAction("EVT_ACT_TOPO_ADD_EVT_DST")) {
                type = (Integer) command.getExtra("PARAM_EVT_ACT_TOPO_CALCUL_TYPE");
                String name = (String) command.getExtra("PARAM_EVT_ACT_TOPO_NOM_EVT");
                // At the five-entry cap this is the existing last index, so the update reports
                // that entry.
                int id = addEntry(type, name);
                notifyEntriesChanged(type);
                notifyEntryUpdate(type, id);
            } else if (command.matchesAction("EVT_ACT_TOPO_DEL_EVT_DST")) {
                type = (Integer) command.getExtra("PARAM_EVT_ACT_TOPO_CALCUL_TYPE");
                int id = (Integer) command.getExtra("PARAM_EVT_ACT_TOPO_ID_EVT");
                removeEntry(type, id);
                notifyEntriesChanged(type);
                // After a removal, entry 0 is reported as the current one when any entry remains.
                if (!this.entries.get(type).isEmpty()) {
                    notifyEntryUpdate(type, 0);
                }
            } else if (command.matchesAction("EVT_ACT_TOPO_SAVE_ETAPE_DST")) {
                type = (Integer) command.getExtra("PARAM_EVT_ACT_TOPO_CALCUL_TYPE");
                int id = (Integer) command.getExtra("PARAM_EVT_ACT_TOPO_ID_EVT");
                int stepId = (Integer) command.getExtra("PARAM_EVT_ACT_ETAPE_ID");
                // Only stores the step; nothing is published until a get or update reports it.
                setStep(type, id, stepId);
            } else if (command.matchesAction("EVT_ACT_TOPO_GET_EVT_DST")) {
                type = (Integer) command.getExtra("PARAM_EVT_ACT_TOPO_CALCUL_TYPE");
                int id = (Integer) command.getExtra("PARAM_EVT_ACT_TOPO_ID_EVT");
                notifyEntryUpdate(type, id);
            } else if (command.matchesAction("EVT_ACT_TOPO_RENOMME_EVT_DST")) {
                type = (Integer) command.getExtra("PARAM_EVT_ACT_TOPO_CALCUL_TYPE");
                int id = (Integer) command.getExtra("PARAM_EVT_ACT_TOPO_ID_EVT");
                String name = (String) command.getExtra("PARAM_EVT_ACT_TOPO_NOM_EVT");
                renameEntry(type, id, name);
                notifyEntriesChanged(type);
                notifyEntryUpdate(type, id);
            }
        }
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected boolean onStart() {
        // The lists must exist before addEntry, and nextUpdateTime must be nonzero or onTick
        // never ticks the countdown.
        AppConfig.addChannel("calcultopometre");
        this.topoManager = ((DistanceModule) ServiceLocator.getInstance().getModule("gestiontopometre"));
        this.entries.put(0, new ArrayList());
        this.entries.put(1, new ArrayList());
        // Each list starts with one group named "1"; the event group also gets one counter.
        this.addEntry(1, "1");
        this.addEntry(0, "1");
        this.nextUpdateTime = CommonUtils.currentTimeMillisPlus(200L);
        // Runs before loadSettings, so the thresholds still hold their field defaults during audio
        // setup.
        this.initSoundGenerator();
        this.loadSettings();
        return true;
    }

    /**
     * Name and step id shared by both group kinds; getName2 supplies the names published by
     * notifyEntriesChanged.
     */
    public abstract class TopoEntry {
        private String name;
        private int stepId;

        public int getStepId() {
            return this.stepId;
        }

        public String getName2() {
            return this.name;
        }

        public void setStepId(int stepId) {
            this.stepId = stepId;
        }

        public void setName2(String name) {
            this.name = name;
        }
    }

    /**
     * For type 1 the remaining and initial values are milliseconds but totalValue is seconds; for
     * type 0 all are reading units. A 10 s start gives initial and remaining 10000 and total 10,
     * and after a tick 2500 ms later remaining is 7500, reported as Math.round(7.5) = 8.
     */
    public class Countdown {
        int lastValue = -1;
        long lastTime;
        int type;
        int initialValue;
        int totalValue;
        int remainingValue;

        public Countdown(int startValue, int type, long currentTime) {
            this.lastTime = currentTime;
            this.type = type;
            this.initialValue = startValue;
            this.remainingValue = startValue;
            if (type == 1) {
                startValue = (int) Math.round((double) startValue / 1000d);
            }

            this.totalValue = startValue;
        }

        /**
         * lastValue starts at -1, so the first call always reports a change.
         */
        private boolean tickChanged() {
            int remainingValue = this.getRemainingValue();
            if (this.lastValue != remainingValue) {
                this.lastValue = remainingValue;
                return true;
            } else {
                return false;
            }
        }

        public int getRemainingValue() {
            return this.type == 1 ? (int) Math.round((double) this.remainingValue / 1000d) : this.remainingValue;
        }

        /**
         * When remaining drops below zero it restarts from the initial value without carrying the
         * overshoot: 100 ms left and a tick 300 ms later gives 10000, not 9800. Exactly 0 is kept
         * until the next tick.
         */
        public void tick(long currentTime) {
            int ellapsed = (int) (currentTime - this.lastTime);
            this.remainingValue -= ellapsed;
            if (this.remainingValue < 0) {
                this.remainingValue = this.initialValue;
            }

            this.lastTime = currentTime;
        }
    }

    public class EventCounter {
        private int count = 0;
        private Date date = new Date();
        /**
         * Creation time in milliseconds, which doubles as the counter's id for removeCounter.
         */
        private final long startTime = System.currentTimeMillis();
        private boolean enabled = true;

        public void increment() {
            ++count;
            date = new Date();
        }

        public Date getDate() {
            return date;
        }

        public long getStartTime() {
            return startTime;
        }

        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                return new EventCounter();
            }
        }

        public long getCount() {
            return count;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Keeps a running total of reading changes since creation; startValue is the creation time in
     * milliseconds and serves as the id in removeCounter.
     */
    public class DistanceCounter implements Cloneable {
        private final Date date;
        private final long startValue;
        private long lastValue;
        private long total;
        private boolean active;

        public DistanceCounter(long lastValue) {
            this.total = 0;
            this.active = true;

            this.date = new Date();
            this.lastValue = lastValue;

            startValue = System.currentTimeMillis();
        }

        public Date getDate() {
            return date;
        }

        public long getTotal() {
            return total;
        }

        public long getStartValue() {
            return startValue;
        }

        @Override
        public Object clone() {
            // The copy starts from this counter's last reading and carries its total, but gets a
            // new date, a new start time and active true.
            DistanceCounter c = new DistanceCounter(lastValue);
            c.total = this.total;
            return c;
        }

        public boolean isActive() {
            return active;
        }

        protected void addElapsed(long value) {
            // Reading 1200 after a last value of 1000 adds 200 and moves the last value to 1200.
            total += (value - lastValue);
            lastValue = value;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        protected void setLastValue(long value) {
            lastValue = value;
        }
    }

    public class EventCounterGroup extends TopoEntry {
        public final ArrayList<EventCounter> counters = new ArrayList<>();

        private void addCounter() {
            EventCounter counter = new EventCounter();
            counters.add(counter);
        }

        /**
         * Removes the first counter whose start time equals id; no match leaves the list
         * unchanged.
         */
        private void removeCounter(long id) {
            int pos = -1;
            for (int i = 0, counterSize = counters.size(); i < counterSize; i++) {
                EventCounter c = counters.get(i);
                if (c.getStartTime() == id) {
                    pos = i;
                    break;
                }
            }

            if (pos > -1) {
                counters.remove(pos);
            }
        }

        private void clearCounters() {
            counters.clear();
        }
    }

    public class DistanceCounterGroup extends TopoEntry {
        public final ArrayList<DistanceCounter> counters = new ArrayList<>();
        /**
         * Next poll time for onTick; 0 means counting is stopped.
         */
        private long lastTime = 0l;

        /**
         * Re-bases active counters on the current reading, so movement while stopped is not
         * counted.
         */
        private void refresh() {
            for (DistanceCounter c : counters) {
                if (c.isActive()) {
                    c.setLastValue(topoManager.snapshot().getValue(calcReference));
                }
            }

            lastTime = CommonUtils.currentTimeMillisPlus(500);
        }

        /**
         * Deactivates every existing counter, then adds one that continues from the last counter's
         * total and reading, so only the new one keeps counting: if the last total was 350 the new
         * one starts at 350. An empty group gets a fresh counter at the current reading with total
         * 0.
         */
        private void addCounter() {
            for (DistanceCounter c : counters) {
                c.setActive(false);
            }
            DistanceCounter counter;
            if (counters.size() > 0) {
                counter = (DistanceCounter) counters.get(counters.size() - 1).clone();
            } else {
                counter = new DistanceCounter(topoManager.snapshot().getValue(calcReference));
            }

            counters.add(counter);
        }

        /**
         * Same first-match rule as the event group, on creation time.
         */
        private void removeCounter(long id) {
            int pos = -1;
            for (int i = 0, counterSize = counters.size(); i < counterSize; i++) {
                DistanceCounter c = counters.get(i);
                if (c.getStartValue() == id) {
                    pos = i;
                    break;
                }
            }

            if (pos > -1) {
                counters.remove(pos);
            }
        }

        private void reset() {
            lastTime = 0;
        }

        private void clearCounters() {
            counters.clear();
        }
    }

    private class SoundGenerator extends Thread {

        private int delayMs = 10;
        private boolean stopRequested = false;

        public SoundGenerator() {
            setName("SoundThread");
        }

        /**
         * With thresholds 5 and 20, percent 19 gives 14 * 800 / 15 = 746 ms, percent 8 gives 160
         * raised to the 190 floor, and anything under 5 gives 190.
         */
        public void setLevel(int percent) {
            if (percent < lowerThreshold) delayMs = 190;
            else {
                delayMs = (percent - lowerThreshold) * 800 / (upperThreshold - lowerThreshold);
                if (delayMs < 190) delayMs = 190;
            }
        }

        public void requestStop() {
            this.stopRequested = true;
        }

        /**
         * Each cycle writes the whole buffer, then pauses delayMs, so shorter pauses give denser
         * beeps. A stop request ends the loop after the current cycle, and the track is then
         * stopped.
         */
        @Override
        public void run() {
            audioTrack.play();
            do {
                audioTrack.write(soundBuffer, 0, bufferSize);
                try {
                    if (delayMs > 0) Thread.sleep(delayMs);
                } catch (InterruptedException ex) {
                }
            } while (!stopRequested);

            audioTrack.stop();
        }
    }
}
