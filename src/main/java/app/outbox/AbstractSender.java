/*
 * Drives one outgoing exchange at a time through a state machine advanced by tick. tryTransmit
 * hands in a message while the sender is idle and initialized; the next tick formats it and sends
 * it through the subclass's onSendData. Later ticks check acks pushed in by addPendingAck against
 * the message's expected ack codes until one matches or 10 seconds pass, and the AckListener is
 * told the outcome with the id recorded by accepts. requestInit makes the next tick run the
 * subclass's onInit before sends are accepted again. The ack list is shared with other callers and
 * every access locks it.
 */
package app.outbox;

import app.cache2.GlobalLogger;
import app.log.LogListener.LogLevel;
import messaging.AckListener;
import messaging.TransmitMessage;
import format.RecordFormatter;
import app.text.CommonUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 *  Abstract class to schedule send and acknowledgement
 *
 */
public abstract class AbstractSender implements SenderChannel {

	 /** Timeout in ms for the reception of the ack from application side */
    private final int ackTimeoutMs = 10000;

    private enum State{REPOS, INIT, START_SEND, ATTENTE_ACK_APPLICATIF, ATTENTE_ACK_DIALOGUE};
    /**
     * Starts idle; tryTransmit only accepts a message while the state is REPOS.
     */
    private State state = State.REPOS;

    private int currentId = 0;
    private boolean secured;
    /**
     * Stays false until a tick consumes a reinit request, so tryTransmit refuses every message
     * before the first requestInit followed by a tick.
     */
    private boolean initialized = false;
   

    /**
     * Filled by addPendingAck, possibly from another thread, and drained by the state machine,
     * which is why every access locks this list.
     */
    private final List<String> pendingAcks = new LinkedList<String>();
    /**
     * Absolute time by which an ack must arrive, set from ackTimeoutMs once onSendData returns.
     */
    private long ackDeadline = 0;
    private AckListener listener = null;
    /**
     * Set by requestInit and consumed by the next tick that finds the sender in REPOS.
     */
    boolean reinitRequested = false;

    private final int logTag;
    private TransmitMessage message = null;
    /**
     * Only read by isWaiting; tryTransmit does not check it.
     */
    private boolean sendEnabled = false;

    public AbstractSender(int logTag) {
        this.logTag = logTag;
    }

    protected abstract void onInit();

    protected abstract void onSendData(String data, String ackName);


    /**
     * Internal state machine
     * It allows sending data then waiting for an ack from receiver side
     */
    private void runStateMachine() 
    {
        State previousState;
        // Repeats the switch until a pass leaves the state unchanged, so one tick can chain
        // several steps: after tryTransmit a single tick sends, enters the ack wait and checks
        // acks once; after requestInit one tick goes from REPOS to INIT, runs onInit and returns
        // to REPOS.
        do 
        {
            previousState = state;

            switch(state) 
            {
            case REPOS:
            	// Acks that arrive while idle are discarded on every idle tick, so only acks
            	// received during a wait are counted.
            	clearPendingAcks();
                if (reinitRequested) 
                {
                    state = State.INIT;
                    reinitRequested = false;
                    // Marked initialized before onInit runs; the INIT case follows within the same
                    // tick.
                    initialized = true;
                }
                break;

            case INIT:
                onInit();
                state = State.REPOS;
                break;

            case START_SEND:
                GlobalLogger.logWithCode(LogLevel.debug, "Envoi d'une donnee "+((secured) ? "securisee" : "non securisee"), logTag);
                // The payload is expected as a char array under this key; the expected ack codes
                // derived from it are stored under T_PARAM_ACK for the wait state to match
                // against.
                char[] chars = (char[]) message.getParams().get("PM_PARAM_DATA");
                String s = new String(chars);

                message.getParams().put("T_PARAM_ACK", RecordFormatter.mapCodeAck(s));
                //vérifier qu'il n'y a pas de mauvaises interprétations de transmission de données
                int computedSize = CommonUtils.stringToHex(s).length()/2;
                // Compares the byte count derived from the hex form with the char count; 4 chars
                // giving 8 hex digits yields 4 on both sides. A mismatch is only logged, and the
                // send still goes ahead.
                if (computedSize != chars.length)
                {
                    GlobalLogger.log(LogLevel.debug, "Formatage de la donnée non coherente: "+ CommonUtils.mapToQueryString(message.getParams())
                            +"\n donnée brute   = "+ CommonUtils.charsToHex(chars, '.')
                            +"\n donnée générée = "+ CommonUtils.stringToHexWithSeparator(s, '.'));
                }
                // Acks queued before the send are discarded; one that comes during onSendData is
                // kept for the wait below.
                clearPendingAcks();
                onSendData(s, RecordFormatter.ackName(s));
                
                state = State.ATTENTE_ACK_APPLICATIF;
                // The 10-second window starts after onSendData returns, so time spent sending does
                // not shorten it.
                ackDeadline = CommonUtils.currentTimeMillisPlus(ackTimeoutMs);
                break;

            case ATTENTE_ACK_APPLICATIF:
                boolean validAck = false;

                //pour vider toutes les confirmations retardataires
                synchronized(pendingAcks) {
                    // A batch of received acks is consumed whole: if none matches, the batch is
                    // dropped and waiting continues until the deadline.
                    if (pendingAcks.size() > 0) {
                        validAck = containsAck((String[]) message.getParams().get("T_PARAM_ACK"), pendingAcks);
                        pendingAcks.clear();
                    }
                }
                if (validAck) 
                {
                    // The listener must already be set by this point, and currentId is whatever
                    // the last accepts call stored.
                    listener.onAck(message, currentId, true);
                    state = State.REPOS;
                    GlobalLogger.logWithCode(LogLevel.debug, "ack applicatif recu", logTag);
                }
                else 
                {
                    if (!CommonUtils.isTimeoutElapsed(ackDeadline)) 
                    {
                        // Leaves the state unchanged, which ends this tick's loop; the next tick
                        // checks again.
                        break;
                    }
                    listener.onAck(message, currentId, false);
                    state = State.REPOS;
                    GlobalLogger.logWithCode(LogLevel.debug, "ack applicatif timeOut", logTag);
                }
                break;
            default:
            	break;
            }
        } while (previousState != state);
    }

    /*
     * (non-Javadoc)
     * @see app.outbox.SenderChannel#addPendingAck(java.lang.String)
     */
    @Override
    public void addPendingAck(String ack) {
        synchronized(pendingAcks) {
            pendingAcks.add(ack);
        }
    }

    /*
     * (non-Javadoc)
     * @see messaging.PileHandler#setAckListener(messaging.AckListener)
     */
    @Override
    public void setAckListener(AckListener listener) {
        this.listener = listener;
    }

    private void clearPendingAcks() {
        synchronized(pendingAcks) {
            if (pendingAcks.size() > 0) {
                pendingAcks.clear();
            }
        }
    }

    /**
     * Returns true as soon as any pending ack equals any expected ack; an empty expected array
     * gives false.
     */
    private boolean containsAck(String[] msgAcks, List<String> pendingAcks) {
        boolean found = false;

        for (String r : pendingAcks) {
            for(String ack: msgAcks) {
                if (r.equals(ack)) {
                    found = true;
                    break;
                }
            }

            if (found) 
            {
                break;
            }
        }

        return found;
    }

    /*
     * (non-Javadoc)
     * @see messaging.PileHandler#accepts(int, java.util.Map)
     */
    @Override
    public boolean accepts(int id, Map<String, Object> filterParams) {
        // Accepts every id and keeps it so the ack report names the output being served.
        this.currentId = id;
        return true;
    }

    /*
     * (non-Javadoc)
     * @see messaging.PileHandler#close()
     */
    @Override
    public void close() {
    }

    /*
     * (non-Javadoc)
     * @see messaging.PileHandler#tick()
     */
    @Override
    public void tick() {
        runStateMachine();
    }

    /*
     * (non-Javadoc)
     * @see messaging.PileHandler#tryTransmit(messaging.TransmitMessage, boolean)
     */
    @Override
    public boolean tryTransmit(TransmitMessage message, boolean secured) {
        // Rejects while an exchange or init is under way, and after requestInit until a tick has
        // handled it.
        if (message == null || state != State.REPOS || !initialized) {
            return false;
        }
        this.message = message;
        this.secured = secured;
        this.state = State.START_SEND;
        return true;
    }


    /*
     * (non-Javadoc)
     * @see app.outbox.SenderChannel#requestInit()
     */
    @Override
    public void requestInit() {
        // Blocks new sends until the next tick has re-run onInit.
        initialized = false;
        reinitRequested = true;
    }

    /**
     * Attente d'ACK, d'ACQ, etc...
     * @return true si aucun echange en cours, donc peut envoyer une donnee au driver
     * @see messaging.PileHandler#isWaiting()
     */
    @Override
    public boolean isWaiting() {
        // True only when the sender is idle and sending is enabled; an idle sender with sending
        // disabled reports false.
        return ((state == State.REPOS) && sendEnabled);
    }

    @Override
    public void setSendEnabled(boolean enabled)
    {
    	sendEnabled = enabled;
    }
}
