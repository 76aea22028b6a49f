/*
 * Sends one frame at a time through a state machine driven by tick, which loops until the phase
 * stops changing. tryTransmit accepts a frame only when idle and ready. The next tick numbers the
 * frame, has the subclass send it through buildFrame, then waits for acknowledgments: secured
 * frames need a matching application ack within 10 s, unsecured ones a dialogue result within 5 s.
 * The outcome goes to the listener's onAck. Ack data arrives through notifyAck and addPendingAck,
 * and each collection is guarded by its own lock. requestReset blocks sends until an idle tick
 * runs initialize.
 */
package app.messaging;

import app.cache2.GlobalLogger;
import app.frame.StatusFrameEncoder;
import app.log.LogListener;
import app.text.CommonUtils;

import messaging.AckListener;
import messaging.PileHandler;
import messaging.TransmitMessage;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class AbstractSender implements PileHandler {

    /**
     * REPOS is idle; INIT runs initialize; START_SEND sends the frame; the two waiting phases wait
     * for a secured or an unsecured acknowledgment.
     */
    private enum SendPhase {REPOS, INIT, START_SEND,
        ATTENTE_ACK_APPLICATIF, ATTENTE_ACK_DIALOGUE
    }

    protected int channelId = 0;

	/**
	 * Set by tryTransmit and read by every later phase until the phase returns to REPOS.
	 */
	private TransmitMessage currentFrame;
	private boolean secured;
	/**
	 * Last id given to accepts, reported back to the listener with each outcome.
	 */
	private int sortieId = 0;
	/**
	 * Starts at -1 so the first send uses 0.
	 */
	private int sequenceNumber = -1;
    private SendPhase phase = SendPhase.REPOS;
	private AckListener listener = null;
	private String recipient = "";
	/**
	 * Set by requestReset and consumed by the next idle tick, which moves to INIT.
	 */
	boolean resetRequested;
	/**
	 * Secured sends wait the full 10000 ms; unsecured ones wait half of it, 5000 ms.
	 */
	private final int ackTimeoutMs = 10000;
	private final List<String> pendingAcks = new LinkedList<>();
	/**
	 * Results from notifyAck, looked up by the frame's sort order and cleared each time a waiting
	 * phase reads them.
	 */
	private final Map<Integer, Boolean> ackMap = new TreeMap<>();
	/**
	 * False until a reset has been processed by tick, so tryTransmit refuses every frame before
	 * that.
	 */
	private boolean ready = false;
    private long deadline = 0;

    public AbstractSender(int cid) {
	    resetRequested = false;
	    currentFrame = null;
	    channelId = cid;
    }

    /**
     * Null means no result yet, as distinct from a negative (false) ack; callers hold the ackMap
     * lock.
     */
    private Boolean getAck(int sortieId) {
        if (ackMap.containsKey(sortieId)) {
            return ackMap.get(sortieId);
        } else {
            return null;
        }
    }



	/**
	 * The subclass sends the frame and returns the id that later acks will carry; a value below 0
	 * makes the waiting phases skip ackMap.
	 */
	protected abstract int buildFrame(String recipient, String data, boolean secured, int sequenceNumber);

	protected abstract void initialize();

	/**
	 * Turns received ack strings into a dialogue result for unsecured sends; null means undecided,
	 * so the wait goes on.
	 */
	protected abstract Boolean resolveAck(List<String> params);


    /**
     * Cycles 0..6: for example, 6 becomes 7, which exceeds 6 and wraps to 0.
     */
    private void nextSequence() {
        sequenceNumber++;
        if (sequenceNumber>6) {
            sequenceNumber = 0;
        }
    }

    private void clearPendingAcks() {
        synchronized (pendingAcks) {
            if (pendingAcks.size() > 0) {
                pendingAcks.clear();
            }
        }
    }


	/**
	 * True when any received string equals any expected one; an empty list gives false.
	 */
	private boolean matchAck(String[] acks1, List<String> acks2) {
        boolean result = false;
        for (String s2 : acks2) {
            for (String s1 : acks1) {
                if (s2.equals(s1)) {
                    result = true;
                    break;
                }
            }
            if (result) {
                break;
            }
        }
		return result;
	}

	/**
	 * Above 100 entries the whole map is dropped before storing, which bounds its size; the new
	 * entry is always kept.
	 */
	public void notifyAck(int sortieId, boolean result) {
		synchronized (ackMap) {
			if (ackMap.size()>100) {
				ackMap.clear();
                GlobalLogger.logWithCode(LogListener.LogLevel.warn, "notifieAckReceveid, pile > 100 => reset de la pile", channelId);
            }
			ackMap.put(sortieId, result);
		}
	}

	public void addPendingAck(String ack) {
	    synchronized (pendingAcks) {
	        pendingAcks.add(ack);
        }
	}

    @Override
	public boolean accepts(int sortieId, Map<String, Object> params) {
		this.sortieId = sortieId;
		if (params != null) {
			recipient = (String)params.get("PARAM_DESTINATAIRE");
		}
		return true;
	}

    @Override
	public void close() {
	}

    @Override
	public boolean tryTransmit(TransmitMessage message, boolean secured) {
		boolean result = false;
		if ((message != null) && (phase==SendPhase.REPOS) && ready) {
			currentFrame = message;
			this.secured= secured;
			phase = SendPhase.START_SEND;
			result = true;
		}
		return result;
	}

    /**
     * Stops new sends at once, but the reset is only handled when the sender is idle, so an
     * ongoing send finishes first.
     */
    public void requestReset() {
	    ready = false;
        resetRequested = true;
    }

    @Override
    public boolean isWaiting() {
        return phase==SendPhase.REPOS;
    }

    @Override
    public void tick() {
        runStateMachine();
    }

    @Override
	public void setAckListener(AckListener l) {
		this.listener = l;
    }

	private void runStateMachine() {
		SendPhase old;
        // Repeats while a case changed the phase, so one tick can chain REPOS to INIT to REPOS, or
        // START_SEND into a first ack check.
        do {
			old = phase;
            switch (phase) {
                case REPOS:
                    // Acks that arrive while idle belong to no send and are dropped.
                    clearPendingAcks();
                    if (resetRequested) {
                        phase = SendPhase.INIT;
                        resetRequested = false;
                        ready = true;
                    }
                    break;
                case INIT:
                    initialize();
                    phase = SendPhase.REPOS;
                    break;
                case START_SEND:
                    nextSequence();
                    GlobalLogger.logWithCode(LogListener.LogLevel.debug,
                            "Envoi d'une donnee " + (secured?"securisee":"non securisee"),
                            channelId);
                    // Stores the ack strings expected for this sequence number on the frame, so
                    // the secured phase can match them.
                    currentFrame.getParams().put("T_PARAM_ACK", StatusFrameEncoder.buildCommandStrings(sequenceNumber));
                    char[] data = (char[]) currentFrame.getParams().get("PM_PARAM_DATA");
                    String payload = new String(data);
                    // Checks that the hex form is two digits per char; a mismatch is only logged
                    // and the send goes on.
                    if (CommonUtils.stringToHex(payload).length()/2 != data.length) {
                        GlobalLogger.log(LogListener.LogLevel.debug,
                                "Formatage de la donnée non coherente: " + CommonUtils.mapToQueryString(currentFrame.getParams())
                                + "\n donnée brute   = " + CommonUtils.charsToHex(data, '.')
                                + "\n donnée générée = " + CommonUtils.stringToHexWithSeparator(payload, '.'));
                    }
                    // Cleared before the send, so only acks received for this send are counted.
                    clearPendingAcks();
                    int seq = buildFrame(recipient, payload, secured, sequenceNumber);
                    // The returned id becomes the key used to look up the dialogue ack.
                    currentFrame.setSortOrder(seq);
                    if (secured) {
                        phase = SendPhase.ATTENTE_ACK_APPLICATIF;
                        deadline = CommonUtils.currentTimeMillisPlus(ackTimeoutMs);
                    } else {
                        phase = SendPhase.ATTENTE_ACK_DIALOGUE;
                        deadline = CommonUtils.currentTimeMillisPlus(ackTimeoutMs / 2);
                    }
                    break;
                case ATTENTE_ACK_APPLICATIF:
                    // Here the dialogue ack is only logged and cleared; success depends solely on
                    // the application ack strings.
                    if (currentFrame.getSortOrder() > -1) {
                        Boolean ackResult;
                        synchronized (ackMap) {
                            ackResult = getAck(currentFrame.getSortOrder());
                            ackMap.clear();
                        }
                        if (ackResult != null) {
                            GlobalLogger.logWithCode(LogListener.LogLevel.debug,
                                    "ack dialogue " + (ackResult ? "Ok" : "NOk") + " (donnée securisée)",
                                    channelId);
                        }
                    }
                    boolean matched;
                    synchronized (pendingAcks) {
                        if (pendingAcks.size() > 0) {
                            // Received strings are consumed whether or not they match, so a
                            // non-matching ack is never checked again.
                            matched = matchAck((String[])currentFrame.getParams().get("T_PARAM_ACK"), pendingAcks);
                            pendingAcks.clear();
                        } else {
                            matched = false;
                        }
                    }
                    if (matched) {
                        listener.onAck(currentFrame, sortieId, true);
                        phase = SendPhase.REPOS;
                        GlobalLogger.logWithCode(LogListener.LogLevel.debug, "ack applicatif recu", channelId);
                    } else {
                        // With no match and the deadline not reached, the phase stays, the loop
                        // ends, and the next tick checks again.
                        if (CommonUtils.isTimeoutElapsed(deadline)) {
                            listener.onAck(currentFrame, sortieId, false);
                            phase = SendPhase.REPOS;
                            GlobalLogger.logWithCode(LogListener.LogLevel.debug, "ack applicatif timeOut", channelId);
                        }
                    }
                    break;

                case ATTENTE_ACK_DIALOGUE:
                    // A result from notifyAck takes precedence; pending strings are consulted only
                    // when none was recorded.
                    Boolean ackResult = null;
                    if (currentFrame.getSortOrder() > -1) {
                        synchronized (ackMap) {
                            ackResult = getAck(currentFrame.getSortOrder());
                            ackMap.clear();
                        }
                    }
                    if (ackResult == null) {
                        synchronized (pendingAcks) {
                            if (pendingAcks.size() > 0) {
                                ackResult = resolveAck(pendingAcks);
                                pendingAcks.clear();
                            }
                        }
                    }
                    if (ackResult != null) {
                        // A false result also ends the wait at once and is reported as a failure.
                        listener.onAck(currentFrame, sortieId, ackResult);
                        phase = SendPhase.REPOS;
                        GlobalLogger.logWithCode(LogListener.LogLevel.debug, "ack dialogue " + (ackResult ? "Ok" : "NOk") + " (donnée non securisée)", channelId);
                    } else {
                        if (CommonUtils.isTimeoutElapsed(deadline)) {
                            listener.onAck(currentFrame, sortieId, false);
                            phase = SendPhase.REPOS;
                            GlobalLogger.logWithCode(LogListener.LogLevel.debug, "ack dialogue timeOut (donnée non securisée)", channelId);
                        }
                    }
                    break;
            }
        } while(old != phase);
    }


}
