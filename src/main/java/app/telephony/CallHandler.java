/*
 * Tracks one current radio call as a CallObject, plays a local beep pattern and drives a pulse
 * output while a call is ringing, and keeps a list of per-caller timelines for unanswered duplex
 * calls. The handle* methods are fed by subclasses and replace or update currentCall, notifying
 * listeners at each step. onTick polls four deadline fields, where zero means disarmed, and ends
 * the call through endCall when one of them elapses. Removal requests for timelines are posted as
 * commands and applied later in onCommand. onStart must run before any call is handled, because it
 * builds the audio track that the beep thread writes to.
 */
package app.telephony;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.calc.KlaxonController;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.log.LogListener;
import app.text.CommonUtils;
import app.module.Module;

public abstract class CallHandler extends Module {
    /**
     * Plays the beep pattern on audioTrack. It raises the music stream volume while running and
     * puts back the level read at start, whether it stops by flag or by interrupt.
     */
    private class SoundThread extends Thread {
        private boolean stopRequested = false;

        public SoundThread() {
            setName("SoundThread");
        }

        public void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Sets the volume just above half of the maximum, e.g. a maximum of 15 gives 15 / 2 +
            // 1 = 8.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2 + 1, 0);
            // Bursts of up to five 100 ms beeps, separated by a 3 s pause, until stopped or interrupted
            while (true) {
                try {
                    int repeatCount = 0;
                    do {
                        // Each write is the whole 4410-sample buffer, which lasts 100 ms at 44100
                        // Hz, so a five-beep burst takes about 1 s before the pause.
                        audioTrack.write(soundBuffer, 0, bufferLength);
                        audioTrack.play();
                        Thread.sleep(100);
                        audioTrack.stop();
                        audioTrack.flush();
                        Thread.sleep(100);
                        repeatCount++;
                    } while (!stopRequested && repeatCount < 5);
                    // stopRequested is only read again after this pause, so a stop without an
                    // interrupt can take up to about 3 s to end the thread.
                    Thread.sleep(3000);
                    if (stopRequested) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    audioTrack.stop();
                    break;
                }
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initialVolume, 0);
        }
    }
    /**
     * Wall-clock deadline in milliseconds (currentTimeMillisPlus), unlike the three nanoTime-based
     * deadlines; 0 means disarmed.
     */
    private long antiBavardTimeout;
    /**
     * One Timeline per caller label, each holding the times at which that caller's call ended
     * without being connected.
     */
    protected List<Timeline> absenceCalls;
    private boolean klaxonEnabled;
    /**
     * Set through setKlaxonActive; it only gates starting the pulse output, while stopping happens
     * whatever its value.
     */
    private boolean klaxonState;
    /**
     * Deadline for a deferred pulse start, set when the sound starts with a non-zero klaxonDelay
     * and consumed once in onTick.
     */
    private long ioTimeout;
    private boolean klaxonOutputEnabled;
    private long sortieTimeout;
    /**
     * In milliseconds (90 s), checked against wall-clock time in onTick.
     */
    private final int antiBavardDelay = 90000;
    /**
     * Value of klaxon_delai_s multiplied by 1000, passed as is to CommonUtils.nanoTimePlus.
     */
    private int klaxonDelay;
    private int klaxonSortieType;
    /**
     * Instance id shared by the outgoing call from startAsg and the incoming call from
     * startAbsenceCall, so later events for either must carry this code to match.
     */
    private final int asgId = 10;
    private SoundThread soundThread;
    private int bufferLength;
    private short[] soundBuffer;
    private AudioTrack audioTrack;
    /**
     * Length given to nanoTimePlus for both asgTimeout and sortieTimeout.
     */
    private final int defaultTimeout = 30000;
    private long asgTimeout;
    protected String currentGroup;
    protected String currentTarget;
    protected final Map<String, String> parameters;
    /**
     * Null when no call is in progress; the instance-id checks in the handle* methods and endCall
     * all compare against it.
     */
    protected CallObject currentCall;

    public CallHandler() {
        currentTarget = null;
        currentCall = null;
        currentGroup = "";
        asgTimeout = 0;
        sortieTimeout = 0;
        parameters = new HashMap<>();
        soundBuffer = null;
        klaxonEnabled = false;
        klaxonState = false;
        // Same default as the klaxon_sortie_type read in onStart().
        klaxonSortieType = 1;
        klaxonDelay = 0;
        ioTimeout = 0;
        antiBavardTimeout = 0;
        absenceCalls = new ArrayList<>();
    }

    /**
     * Runs from endCall while currentCall is still set. It only acts on incoming duplex or
     * default-type calls addressed to SPEAKER_PTT. Because handleCallConnected sets
     * CALL_STATE_RINGING, a call that reached it removes the caller's timeline. A call that never
     * did appends the current time to that timeline, creating it if needed.
     */
    private void updateAbsenceCall() {
        Timeline appel;

        if ((currentCall.getCommSens() == CallObject.COMM_SENS_A) &&
                ((currentCall.getCommType() == CallObject.DEFAULT_COMM_TYPE) || (currentCall.getCommType() == CallObject.COMM_TYPE_DUPLEX)) &&
                (currentCall.getCalledId().equals(CallObject.SPEAKER_PTT))) {
            appel = findAbsenceCall(currentCall.getCallerId());
            if (currentCall.getCallState() != CallObject.CALL_STATE_RINGING) {
                if (appel == null) {
                    appel = new Timeline(currentCall.getCallerId());
                    absenceCalls.add(appel);
                }
                appel.add(System.currentTimeMillis());
            } else {
                if (appel != null) {
                    absenceCalls.remove(appel);
                } else {
                    // A connected call from a caller with no timeline changes nothing, so no
                    // notification is sent.
                    return;
                }
            }
            notifyAbsenceChanged();
        }
    }

    private void removeAbsenceCall(Timeline appel) {
        if (appel != null) {
            absenceCalls.remove(appel);
            notifyAbsenceChanged();
        }
    }

    /**
     * Goes through a posted command instead of editing the list directly, so the removal happens
     * later in onCommand. A label with no match posts a null object, which
     * removeAbsenceCall(Timeline) ignores.
     */
    private void removeAbsenceCall(String identifiant) {
        requestRemoveAbsence(findAbsenceCall(identifiant));
    }

    /**
     * Returns the first timeline whose label equals the given string, or null. Labels are expected
     * to be unique because updateAbsenceCall looks one up before adding.
     */
    private Timeline findAbsenceCall(String intitule) {
        Timeline appel = null;

        for (Timeline appel2 : absenceCalls) {
            if (appel2.getLabel().equals(intitule)) {
                appel = appel2;
                break;
            }
        }
        return appel;
    }

    private void initSoundGenerator() {
        bufferLength = 4410;
        int sampleRate = 44100;
        float frequency = 1000.0F;
        soundBuffer = new short[bufferLength];
        // Fills 4410 samples, i.e. 100 ms of a 1 kHz tone at 44100 Hz, which is 100 full periods.
        AppConfig.fillSineWave(soundBuffer, frequency, sampleRate);

        try {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferLength * (Short.SIZE / 8),
                    AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException ex) {
            GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), ex, "initSoundGenerator", logCode);
        }
        audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
    }

    /**
     * The value sent is the total count of recorded timestamps from totalAbsenceDuration, not the
     * number of callers.
     */
    private void notifyAbsenceChanged() {
        notifyEvent("GAP_MAJ_APPEL_ABSENCE", "GAP_MAJ_APPEL_ABSENCE_PARAM_LIST", totalAbsenceDuration());
    }

    /**
     * With enable true, the previous beep thread is interrupted and joined before a new one
     * starts, so only one thread writes to audioTrack. With enable false, the old thread is only
     * flagged and may keep beeping until its current pause ends.
     */
    private void updateSoundPlayback(boolean enable) {
        if (soundThread != null) {
            soundThread.requestStop();
            if (enable) {
                soundThread.interrupt();
                try {
                    soundThread.join();
                } catch (InterruptedException ex) {
                    // Restores the caller's interrupt flag, which the catch would otherwise clear.
                    Thread.currentThread().interrupt();
                }
            }
        }
        if (enable) {
            soundThread = new SoundThread();
            soundThread.start();
        }
        // Stopping also cancels a pending deferred start and calls stopPulseSequence every time,
        // even if no pulse was started.
        if (klaxonEnabled && klaxonOutputEnabled) {
            KlaxonController klaxonController = (KlaxonController) getModule("gestion_io");
            if (enable && klaxonState) {
                if (klaxonDelay > 0) {
                    // With a delay, the pulse start is deferred to onTick. Stopping clears
                    // this pending start.
                    ioTimeout = CommonUtils.nanoTimePlus(klaxonDelay);
                } else {
                    klaxonController.startPulseSequence();
                }
            } else {
                ioTimeout = 0;
                klaxonController.stopPulseSequence();
            }
        }
    }

    protected abstract void onAsgStart(String target);

    protected abstract void onIndividualCallStart(String target);

    protected abstract void onAsgEnd();

    protected abstract void onCallAcknowledged(String callType, int nack);

    protected abstract void onIndividualCallEnd();

    /**
     * Only the code is kept; label is not stored. The code becomes the group name of later
     * outgoing calls.
     */
    protected void setGroupLabel(String code, String label) {
        currentGroup = code;
    }

    protected void putParameter(String label, String groupId) {
        // The map is keyed by groupId, the second argument, with the label as value.
        parameters.put(groupId, label);
    }

    protected void handleIncomingCall(int code, String callerId, String calledId, int callType) {
        // While a duplex call is current, an incoming event does not replace it; it only takes the
        // new instance id and group name.
        if ((currentCall == null) || (currentCall.getCommType() != CallObject.COMM_TYPE_DUPLEX)) {
            currentCall = new CallObject(code, createCallMap());

            currentCall.setCallerId(callerId);
            currentCall.setCalledId(calledId);
            currentCall.setCommSens(CallObject.COMM_SENS_A);

            String calledName = translateName(calledId);

            // The group name gets the translated name alone. The " (id)" suffix is added after
            // this and only appears in the logs, e.g. "Alpha (G1)" when translateName("G1")
            // returns "Alpha".
            currentCall.setGroupName(calledName);
            if (!calledName.equals(calledId)) {
                calledName += " (" + calledId + ")";
            }

            currentCall.setCommType(callType);
            if (callType == CallObject.DEFAULT_COMM_TYPE) {
                GlobalLogger.logWithCode(LogListener.LogLevel.info, "Appel entrant individuel de " + callerId, logCode);
                // Only default-type and duplex incoming calls start the beeps; simplex group calls
                // are silent.
                if (isSoundOutputAvailable()) {
                    updateSoundPlayback(true);
                }
            } else if (callType == CallObject.COMM_TYPE_SIMPLEX) {
                GlobalLogger.logWithCode(LogListener.LogLevel.info, "Appel entrant de " + callerId + " sur le groupe " + calledName, logCode);
            } else if (callType == CallObject.COMM_TYPE_DUPLEX) {
                GlobalLogger.logWithCode(LogListener.LogLevel.info, "AIG entrant de " + callerId + " sur le groupe " + calledName, logCode);
                if (isSoundOutputAvailable()) {
                    updateSoundPlayback(true);
                }
            }

            notifyEvent("GAP_APPEL_ENTRANT", "GPH_CALL_OBJECT", currentCall);
        } else {
            currentCall.setInstanceId(code);
            currentCall.setGroupName(translateName(calledId));
        }
    }

    protected void handleOutgoingCall(int code, String calledId, int callSubType, int callType) {
        // As in handleIncomingCall, a current duplex call is kept and only re-tagged with the new
        // code and currentGroup.
        if ((currentCall == null) || (currentCall.getCommType() != CallObject.COMM_TYPE_DUPLEX)) {
                // Negative codes are rejected with a log line, and currentCall is left as it was.
                if (code > -1) {
                if (callType == CallObject.DEFAULT_COMM_TYPE) {
                    currentCall = new CallObject(code, createCallMap());
                    currentCall.setCallerId(CallObject.SPEAKER_PTT);
                    currentCall.setCalledId(calledId);
                    currentCall.setCommSens(CallObject.DEFAULT_COMM_SENS);
                    currentCall.setGroupName(currentGroup);
                    currentCall.setCommType(CallObject.DEFAULT_COMM_TYPE);
                    notifyEvent("GAP_APPEL_SORTANT", "GPH_CALL_OBJECT", currentCall);
                    GlobalLogger.logWithCode(LogListener.LogLevel.info, "Appel individuel sortant " + describeCallType(callSubType), logCode);
                } else if (callType == CallObject.COMM_TYPE_SIMPLEX) {
                    // A repeated simplex event for the same instance returns early, so it causes
                    // neither a second notification nor a log line.
                    if ((currentCall == null) || (currentCall.getInstanceId() != code)) {
                        // Group calls get no called id; only the group name identifies the target.
                        currentCall = new CallObject(code, createCallMap());
                        currentCall.setCallerId(CallObject.SPEAKER_PTT);
                        currentCall.setCommSens(CallObject.DEFAULT_COMM_SENS);
                        currentCall.setGroupName(currentGroup);
                        currentCall.setCommType(CallObject.COMM_TYPE_SIMPLEX);
                        notifyEvent("GAP_APPEL_SORTANT", "GPH_CALL_OBJECT", currentCall);
                    } else {
                        return;
                    }

                    GlobalLogger.logWithCode(LogListener.LogLevel.info, "Appel de groupe sortant", logCode);
                } else if (callType == CallObject.COMM_TYPE_DUPLEX) {
                    currentCall = new CallObject(code, createCallMap());
                    currentCall.setCallerId(CallObject.SPEAKER_PTT);
                    currentCall.setCalledId(calledId);
                    currentCall.setCommSens(CallObject.DEFAULT_COMM_SENS);
                    currentCall.setGroupName(currentGroup);
                    currentCall.setCommType(CallObject.COMM_TYPE_DUPLEX);
                    notifyEvent("GAP_APPEL_SORTANT", "GPH_CALL_OBJECT", currentCall);
                    GlobalLogger.logWithCode(LogListener.LogLevel.info, "AIG sortant", logCode);
                }
            } else {
                GlobalLogger.logWithCode(LogListener.LogLevel.info, "Erreur appel sortant, parametres incorrects", logCode);
            }
        } else {
            currentCall.setInstanceId(code);
            currentCall.setGroupName(currentGroup);
        }
    }

    /**
     * Each take of the floor re-arms the 90 s anti-bavard deadline. A null calledId marks the
     * local side (SPEAKER_PTT) as the speaker.
     */
    protected void startAlternateSpeech(int code, String calledId) {
        if ((currentCall != null) && (currentCall.getInstanceId() == code)) {
            antiBavardTimeout = CommonUtils.currentTimeMillisPlus(antiBavardDelay);
            if (calledId != null) {
                currentCall.setIntervenantId(calledId);
                GlobalLogger.logWithCode(LogListener.LogLevel.info, "Prise alternat de " + calledId, logCode);
            } else {
                currentCall.setIntervenantId(CallObject.SPEAKER_PTT);
                GlobalLogger.logWithCode(LogListener.LogLevel.info, "Prise alternat", logCode);
            }
            notifyEvent("GAP_LOCUTEUR_ON", "GPH_CALL_OBJECT", currentCall);
        } else {
            GlobalLogger.logWithCode(LogListener.LogLevel.info, "Erreur prise alternat, instance non coherente", logCode);
        }
    }

    protected void stopAlternateSpeech(int code) {
        if ((currentCall != null) && (currentCall.getInstanceId() == code)) {
            // Releasing the floor also re-arms the deadline, so the 90 s are counted from the last
            // take or release.
            antiBavardTimeout = CommonUtils.currentTimeMillisPlus(antiBavardDelay);
            currentCall.setIntervenantId(CallObject.SPEAKER_NONE);
            GlobalLogger.logWithCode(LogListener.LogLevel.info, "Relache alternat", logCode);
            notifyEvent("GAP_LOCUTEUR_OFF", "GPH_CALL_OBJECT", currentCall);
        } else {
            GlobalLogger.logWithCode(LogListener.LogLevel.info, "Erreur relache alternat, instance non coherente", logCode);
        }
    }

    /**
     * Unlike handleIncomingCall, this always replaces currentCall, even a duplex one, and starts
     * no beeps.
     */
    protected void handleCallStart(int code, String callerId, String callType, int subType) {
        currentCall = new CallObject(code, createCallMap());

        currentCall.setCallerId(callerId);
        currentCall.setCalledId(callType);
        currentCall.setCommSens(CallObject.COMM_SENS_A);

        String label = translateName(callType);

        currentCall.setGroupName(label);

        if (!label.equals(callType)) {
            label += " (" + callType + ")";
        }

        currentCall.setCommType(subType);
        if (subType == CallObject.DEFAULT_COMM_TYPE) {
            GlobalLogger.logWithCode(LogListener.LogLevel.info, "Appel individuel de " + callerId + " vers " + callType, logCode);
        } else if (subType == CallObject.COMM_TYPE_SIMPLEX) {
            GlobalLogger.logWithCode(LogListener.LogLevel.info, "Appel de groupe de " + callerId + " sur le groupe " + label, logCode);
        } else if (subType == CallObject.COMM_TYPE_DUPLEX) {
            GlobalLogger.logWithCode(LogListener.LogLevel.info, "Appel AIG de " + callerId + " vers " + callType + " sur le groupe " + label, logCode);
        }

        notifyEvent("GAP_APPEL_ENTRANT", "GPH_CALL_OBJECT", currentCall);
    }

    @Override
    public void onEvent(Object source, String eventType, Map<String, Object> parameters) {
    }

    @Override
    protected void onTick() {
        // Each deadline is reset to 0 before it is acted on, so it fires at most once per arming.
        if ((asgTimeout > 0) && (CommonUtils.isTimeoutElapsedNanos(asgTimeout))) {
            asgTimeout = 0;
            // The two nanoTime deadlines only end duplex calls; any other current call is left
            // running, though the deadline is still cleared.
            if ((currentCall != null) && (currentCall.getCommType() == CallObject.COMM_TYPE_DUPLEX)) {
                endCall(currentCall.getInstanceId(), 0, "timeOut");
            }
        }
        if ((sortieTimeout > 0) && (CommonUtils.isTimeoutElapsedNanos(sortieTimeout))) {
            sortieTimeout = 0;
            if ((currentCall != null) && (currentCall.getCommType() == CallObject.COMM_TYPE_DUPLEX)) {
                endCall(currentCall.getInstanceId(), 0, "timeOut");
            }
        }
        if ((ioTimeout > 0) && (CommonUtils.isTimeoutElapsedNanos(ioTimeout))) {
            ioTimeout = 0;
            ((KlaxonController) getModule("gestion_io")).startPulseSequence();
        }
        // Ends a call on which nobody has spoken for too long
        if ((antiBavardTimeout > 0) && (CommonUtils.isTimeoutElapsed(antiBavardTimeout))) {
            antiBavardTimeout = 0;
            if (currentCall != null) {
                endCall(currentCall.getInstanceId(), 0, "anti bavard");
            }
        }
    }

    @Override
    protected void onCommand(Command q) {
        // The two actions are checked independently, so a command matching both would do both.
        if (q.matchesAction("REMOVE_APPEL_ABSENCE")) {
            final Timeline hurluberlu = (Timeline) q.getExtra("REMOVE_APPEL_ABSENCE_PARAM_OBJECT");
            // The object comes from requestRemoveAbsence and may be null, which removeAbsenceCall
            // ignores.
            removeAbsenceCall(hurluberlu);
        }
        if (q.matchesAction("REMOVE_ALL_APPEL_ABSENCE")) {
            clearAbsenceCalls();
        }
    }

    protected abstract String translateName(String callerId);

    public void clearAbsenceCalls() {
        absenceCalls.clear();
        notifyAbsenceChanged();
    }

    @Override
    protected void onStop() {
    }

    protected abstract Map<String, CallObject> createCallMap();

    @Override
    protected boolean onStart() {
        // Set before initSoundGenerator so that its error log already carries this code.
        logCode = 15;
        initSoundGenerator();
        klaxonEnabled = ConfigStore.getStoredBoolean("klaxon", false);
        klaxonDelay = ConfigStore.getStoredInt("klaxon_delai_s", 0) * 1000;
        klaxonSortieType = ConfigStore.getStoredInt("klaxon_sortie_type", 1);
        // Only bit 0 of klaxon_sortie_type enables the output, e.g. 3 gives true and 2 gives
        // false.
        klaxonOutputEnabled = ((klaxonSortieType & 1) == 1);
        if (klaxonEnabled && klaxonOutputEnabled) {
            KlaxonController klaxonController = (KlaxonController) getModule("gestion_io");
        }
        return true;
    }

    public List<Timeline> getAbsenceCalls() {
        // The list is copied, so callers cannot add or remove entries, but the Timeline objects
        // are shared.
        return new ArrayList<>(absenceCalls);
    }

    /**
     * Sums the sizes of all timelines, e.g. two callers with 2 and 3 timestamps give 5.
     */
    public int totalAbsenceDuration() {
        int total = 0;
        for (Timeline n : absenceCalls) {
            total += n.size();
        }
        return total;
    }

    protected abstract String describeCallType(int callSubType);

    public void requestClearAbsence() {
        postCommand(new Command("REMOVE_ALL_APPEL_ABSENCE"));
    }

    public void requestRemoveAbsence(Timeline hurlu) {
        postCommand(new Command("REMOVE_APPEL_ABSENCE").putExtra("REMOVE_APPEL_ABSENCE_PARAM_OBJECT", hurlu));
    }

    /**
     * Order matters. The target is set before the outgoing duplex call is created with asgId. The
     * exit timeout then ends the ASG from onTick unless handleCallConnected clears it first.
     */
    public void startAsg(String group) {
        GlobalLogger.logWithCode(LogListener.LogLevel.info, "Lancement d'un ASG vers " + group, logCode);
        onAsgStart(group);

        currentTarget = group;

        // The subtype 0 is only used for logging in the default-type branch, so it has no effect
        // on this duplex call.
        handleOutgoingCall(asgId, group, 0, CallObject.COMM_TYPE_DUPLEX);

        // Arms the exit deadline; if nothing connects in time, onTick ends the duplex call with
        // cause "timeOut".
        sortieTimeout = CommonUtils.nanoTimePlus(defaultTimeout);
        // Calling the target clears any unanswered-call timeline for it, through a posted command.
        removeAbsenceCall(group);
    }

    /**
     * Unlike startAsg, this creates no CallObject and arms no deadline; the call object comes
     * later from the handle* events.
     */
    public void startIndividualCall(String group) {
        GlobalLogger.logWithCode(LogListener.LogLevel.info, "Lancement d'un appel individuel vers " + group, logCode);
        onIndividualCallStart(group);

        currentTarget = group;

        removeAbsenceCall(group);
    }

    public void endAsg() {
        onAsgEnd();
        // Stops the beeps and pulse output locally, whether or not the subclass ends the call.
        updateSoundPlayback(false);
    }

    public void acknowledgeCall(String soundId, int subType) {
        onCallAcknowledged(soundId, subType);
    }

    public void endIndividualCall() {
        onIndividualCallEnd();
        updateSoundPlayback(false);
    }

    public void setKlaxonActive(boolean active) {
        GlobalLogger.logWithCode(LogListener.LogLevel.info, "Changement de l'etat du Klaxon: " + (active ? "active" : "inactive"), logCode);
        setKlaxonState(active);
    }

    protected void setKlaxonState(boolean active) {
        klaxonState = active;
    }

    protected abstract boolean isSoundOutputAvailable();

    protected void startAbsenceCall(String callerId) {
        // Arms the deadline first, then opens an incoming duplex call to SPEAKER_PTT. If it is
        // never connected, onTick ends it and updateAbsenceCall adds the caller's timestamp.
        asgTimeout = CommonUtils.nanoTimePlus(defaultTimeout);
        handleIncomingCall(asgId, callerId, CallObject.SPEAKER_PTT, CallObject.COMM_TYPE_DUPLEX);
    }

    protected void handleAck(int code, int statut, String motif) {
        if ((currentCall != null) && (currentCall.getInstanceId() == code)) {
            currentCall.setStatus(statut, motif);
            // The result is logged as "ok" only when statut equals CallObject.COMM_SENS_C. The
            // motif is appended only when it is non-null.
            GlobalLogger.logWithCode(LogListener.LogLevel.info, "Ack appel: " + (statut == CallObject.COMM_SENS_C ? "ok" : "nok") + (motif != null ? (" " + motif) : ""), logCode);
        } else {
            GlobalLogger.logWithCode(LogListener.LogLevel.info, "Erreur ack appel, parametres incorrects", logCode);
        }
    }

    protected void handleCallConnected(int instanceId, boolean individual) {
        // Any current duplex call clears both nanoTime deadlines, even when the instance id does
        // not match.
        if ((currentCall != null) && (currentCall.getCommType() == CallObject.COMM_TYPE_DUPLEX)) {
            asgTimeout = 0;
            sortieTimeout = 0;
        }
        if ((currentCall != null) && (currentCall.getInstanceId() == instanceId)) {
            antiBavardTimeout = CommonUtils.currentTimeMillisPlus(antiBavardDelay);
            // This state is what updateAbsenceCall later reads to tell a connected call from an
            // unanswered one.
            currentCall.setCallState(CallObject.CALL_STATE_RINGING);
            GlobalLogger.logWithCode(LogListener.LogLevel.info, "Appel connecte (" + (individual ? "individuel" : "groupe") + ")", logCode);
            notifyEvent("GAP_APPEL_ETABLIE", "GPH_CALL_OBJECT", currentCall);
        } else {
            GlobalLogger.logWithCode(LogListener.LogLevel.info, "Erreur appel connecte, parametres incorrects", logCode);
        }

        // Sound and pulse output stop even when the instance id does not match.
        updateSoundPlayback(false);
    }

    protected void endCall(int instanceId, int code, String cause) {
        if ((currentCall != null) && (currentCall.getInstanceId() == instanceId)) {
            antiBavardTimeout = 0;
            // Must run before the state change and before currentCall is cleared, since it reads
            // the call's state, type and ids.
            updateAbsenceCall();
            currentCall.setCallState(CallObject.CALL_STATE_ACTIVE);
            GlobalLogger.logWithCode(LogListener.LogLevel.info, "fin appel (" + code + " -> " + cause + ")", logCode);
            notifyEvent("GAP_FIN_COM", "GPH_CALL_OBJECT", currentCall);
            currentCall = null;
        } else {
            GlobalLogger.logWithCode(LogListener.LogLevel.info, "Erreur fin appel, parametres incorrects", logCode);
        }

        // Runs on a mismatch too, so any end-of-call event silences the beeps.
        updateSoundPlayback(false);
    }
}
