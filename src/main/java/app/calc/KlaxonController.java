/*
 * Drives the radio device's klaxon from the module's periodic tick. startPulseSequence arms a
 * deadline so that onTick sends the configured klaxon parameters up to three times, 200 ms apart;
 * stopPulseSequence cancels that and arms a second deadline that calls klaxonOff up to three
 * times. requestKlaxon only sets flags, and the next ready tick turns them into rb4On or rb4Off.
 * The id returned by rb4On is matched against ACK_INFO events to emit EVT_GIO_RB4ON_SEND. onStart
 * must run first, since it fetches the radio module every other method uses.
 */
package app.calc;

import app.accessory.RadioDevice;
import app.cache2.Command;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.module.Module;
import app.text.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public class KlaxonController extends Module  {
    protected RadioDevice radio;

    private final int intervalMs = 200;
    private final int maxPulses = 3;
    private int pulseCount;
    /**
     * Zero means the first sequence is idle; otherwise it holds a deadline built by
     * CommonUtils.nanoTimePlus.
     */
    private long firstPulseDueMs = 0;
    private int secondaryPulseCount;
    private long secondPulseDueMs = 0;
    private boolean pendingPulse = false;
    private boolean pendingRest = false;
    /**
     * -1 means no acknowledgement is awaited; otherwise it holds the id returned by rb4On.
     */
    private int lastAckId = -1;

    private void triggerKlaxon() {
        radio.klaxonOff();
    }

    private void applyKlaxonParams() {
        Map<String, Object> payload = new HashMap<>();
        payload.put("KLAXON_FIRST_PULSE_DELAY_MS", ConfigStore.getInt("PARAM_JALNEVIA_KLAXON_FIRST_PULSE_DELAY", 3000));
        payload.put("KLAXON_NEXT_PULSE_DELAY_MS", ConfigStore.getInt("PARAM_JALNEVIA_KLAXON_NEXT_PULSE_DELAY", 1000));
        payload.put("KLAXON_REST_DELAY_MS", ConfigStore.getInt("PARAM_JALNEVIA_KLAXON_REST_DELAY", 3000));
        payload.put("KLAXON_NB_PULSE", ConfigStore.getInt("PARAM_JALNEVIA_KLAXON_NB_PULSE", 2));
        radio.klaxonOn(payload);
    }

    private void resetKlaxon() {
        radio.rb4Off();
    }

    private void readKlaxonState() {
        lastAckId = radio.rb4On();
    }

    @Override
    public void onEvent(Object sender, String event, Map<String, Object> params) {
        if (sender == this.radio) {
            if (event.equals("EVT_CONNEXION_CHANGE")) {
                boolean state = (Boolean) params.get("GT_CONNEXION_CHANGE_PARAM_STATE");
                notifyEvent("EVT_GIO_CONNEXION", "EVT_GIO_CONNEXION_STATE", state);
            } else if (event.equals("ACK_INFO")) {
                short id = (Short) params.get("EVT_ACK_INFO_PARAM_DATA_ID");
                // The short id widens to int for this comparison. Resetting to -1 means a repeated
                // ACK for the same id is not notified twice.
                if (lastAckId == id) {
                    lastAckId = -1;
                    notifyEvent("EVT_GIO_RB4ON_SEND");
                }
            }
        }
    }

    @Override
    protected void onTick() {
        // While the radio is not ready, deadlines and pending flags are kept, so they all act on
        // the first ready tick.
        if (!radio.isReady()) {
            return;
        }
        //Première séquence : envoi des paramètres du klaxon, au plus maxPulses fois
        if (firstPulseDueMs > 0 && CommonUtils.isTimeoutElapsedNanos(firstPulseDueMs)) {
            // The deadline is re-armed before sending. With maxPulses at 3, parameters go out when
            // the sequence starts, about 200 ms later and about 400 ms later; the third send
            // brings pulseCount to 3 and sets the deadline to zero.
            firstPulseDueMs = CommonUtils.nanoTimePlus(intervalMs);
            applyKlaxonParams();
            pulseCount++;
            if (pulseCount >= maxPulses) {
                firstPulseDueMs = 0;
            }
        }
        //Seconde séquence : arrêt, au plus maxPulses fois
        if (secondPulseDueMs > 0 && CommonUtils.isTimeoutElapsedNanos(secondPulseDueMs)) {
            secondPulseDueMs = CommonUtils.nanoTimePlus(intervalMs);
            triggerKlaxon();
            secondaryPulseCount++;
            if (secondaryPulseCount >= maxPulses) {
                secondPulseDueMs = 0;
            }
        }
        if (pendingPulse) {
            pendingPulse = false;
            readKlaxonState();
        }
        if (pendingRest) {
            pendingRest = false;
            resetKlaxon();
        }
    }

    @Override
    protected void onCommand(Command command) {
    }

    public void startPulseSequence() {
        // A call during a running sequence neither restarts it nor resets its count.
        if (firstPulseDueMs == 0) {
            firstPulseDueMs = CommonUtils.nanoTimePlus(0);
            pulseCount = 0;
        }
    }

    public void stopPulseSequence() {
        firstPulseDueMs = 0;
        // Unlike the start method, this always restarts the second sequence with its count at
        // zero, even if it is already running.
        secondPulseDueMs = CommonUtils.nanoTimePlus(0);
        secondaryPulseCount = 0;
    }

    public void requestKlaxon(boolean state) {
        if (state) {
            // Several requests between two ticks collapse into a single call on the next ready
            // tick.
            pendingPulse = true;
        } else {
            pendingRest = true;
        }
    }

    /**
     * Sent to the radio at once, without the readiness check used by onTick.
     */
    public void setKlaxonDefaults() {
        Map<String, Object> payload = new HashMap<>();
        payload.put("KLAXON_FIRST_PULSE_DELAY_MS", 2000);
        payload.put("KLAXON_NEXT_PULSE_DELAY_MS", 0);
        payload.put("KLAXON_REST_DELAY_MS", 0);
        payload.put("KLAXON_NB_PULSE", 0);
        radio.klaxonOn(payload);
    }

    @Override
    protected void onStop() {
    }

    public boolean isReady() {
        // radio stays null until onStart has run.
        return (radio != null && radio.isReady());
    }

    @Override
    protected boolean onStart() {
        setPeriod(50);
        AppConfig.addChannel("gestion_io");
        //Démarrage du module radio
        radio = (RadioDevice)getModule("gestionradio");
        radio.addListener(this);
        return true;
    }
}
