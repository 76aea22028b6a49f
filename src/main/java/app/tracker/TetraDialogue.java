/*
 * Drives a modem over a serial connection as a state machine that runs inside tick(). Callers
 * queue frames of {data, expected reply} pairs and get back a frame id that later acks carry. The
 * connection listener appends incoming lines to incomingData. processState consumes each line
 * either as the ack for the frame in flight or by parsing it and passing it to listeners. Each
 * tick also schedules AT alive polls, reports alive loss and can request a modem reset. open must
 * run before tick or any send, because it sets commands and connection.
 */
package app.tracker;

import app.cache2.GlobalLogger;
import app.connection.Connection;
import app.log.LogListener;
import app.modem.protocol.CmdAtProtocol;
import app.serial.SerialReader;
import app.tags.NullTag;
import app.text.CommonUtils;
import app.text.ListenerRegistry;
import app.callback.ResultHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TetraDialogue {

    /**
     * States of processState: REPOS is idle and picks the next job, and the three ATTENTE_ states
     * wait for an ack, the inter-frame delay or the reset delay.
     */
    private enum DialogueState {
        REPOS,
        INIT,
        START_SEND_MESSAGE,
        SEND_MESSAGE,
        ATTENTE_ACK_SEND_MESSAGE,
        ATTENTE_INTER_TRAME,
        SEND_AT,
        SEND_RESET_POSTE,
        ATTENTE_ACK_RESET_POSTE,
        EXECUTE_SEND_MESSAGE,
        START_SEND_MESSAGE_WD
    }

    /**
     * One request: an ordered list of {data, expected reply} pairs sent one after another, where
     * index points at the pair in flight and stays -1 until the first advance.
     */
    private class Frame implements Comparable<Frame> {
        private final ArrayList< String[] > frames;
        private final short id;
        private int index = -1;
        private Integer priority = 10; // default priority
        private long dateLimite = 0;// no limit
        private boolean sendWithoutCrlf = false;
        private CommandSender ackChecker = null;
        private Object ackTarget = null;

        public Frame(ArrayList< String[] > frames){
            // The counter restarts at 0 once it reaches Short.MAX_VALUE, so ids run 0..32766 and
            // then repeat.
            if (frameCounter >= Short.MAX_VALUE ){
                frameCounter = 0;
            }
            this.id = frameCounter++;
            this.frames = frames;
        }

        /**
         * Reversed comparison so Collections.sort puts higher priority first: priorities 5 and 10
         * sort as 10, 5. The sort is stable, so equal priorities keep insertion order.
         */
        @Override
        public int compareTo(Frame t) {
            return (t.priority.compareTo(priority));
        }

        /**
         * Index 1 of the current pair is the expected reply; only meaningful after advance has
         * returned true.
         */
        public String getCommand(){
            return this.frames.get(index)[1];
        }

        /**
         * Index 0 of the current pair is the text written to the connection.
         */
        public String getData(){
            return this.frames.get(index)[0];
        }

        public Object getAckTarget() {
            return ackTarget;
        }

        public boolean hasAckChecker() {
            return ackChecker != null;
        }        
        
        /**
         * A dateLimite of 0 means the frame never expires.
         */
        public boolean isDeadlineReached(){
            return dateLimite > 0 && CommonUtils.isTimeoutElapsedNanos(dateLimite);
        }
        
        public boolean isSendWithoutCrlf() {
            return sendWithoutCrlf;
        }

        /**
         * Moves to the next pair and returns false once all are used, which SEND_MESSAGE treats as
         * success. With two pairs, calls return true, true, false.
         */
        public boolean advance(){
            index++;
            return (index < frames.size());
        }

        /**
         * Result codes as processState reads them: 0 ack, 1 error, 2 keep waiting, 3 line
         * unrelated to this frame. Only called when hasAckChecker is true.
         */
        public int checkAck(Object dataAckRef, String dataBuff) {
            return ackChecker.send(dataAckRef, dataBuff);
        }

        public void setAckChecker(CommandSender ackChecker) {
            this.ackChecker = ackChecker;
        }

        public void setPriority(Integer priority) {
            this.priority = priority;
        }
        
        /**
         * Zero or negative means no deadline. The value is scaled by 1000 before nanoTimePlus,
         * unlike the ack and alive delays, which are passed unscaled.
         */
        public void setTimeout(int timeout) {
            this.dateLimite = timeout > 0 ? CommonUtils.nanoTimePlus(timeout * 1000) : 0;
        }

        public void setAckTarget(Object ackTarget) {
            this.ackTarget = ackTarget;
        }

        public void setSendWithoutCrlf(boolean sendWithoutCrlf) {
            this.sendWithoutCrlf = sendWithoutCrlf;
        }
        
        /**
         * Lists only the sent data of every pair, for the abandon log line.
         */
        public String toString(){
            Iterator<String[]> iterator = frames.iterator();
            String infos = "";
            while (iterator.hasNext()) 
                infos += "[" + iterator.next()[0] + "]";
            return "dataList=" + infos;
        }
    }
    
       
    private int port;
    private ModemProtocol commands;
    private Connection connection;
    /**
     * Shared by both queues and by the unqueued init and AT frames from createFrame, so all of
     * them draw ids from one sequence.
     */
    private short frameCounter = 0;
    private final String[] errorPrefixes = {"ERROR", "+CME ERROR"};
    private final String dataKey = "data";
    private final String ackKey = "ack";
    private final int initialDelay = 0;
    private final int retryLimit = 4;
    private final int lossTimeout = 1000 * 60;

    /**
     * Filled by the connection listener and drained by processState, always under its own lock.
     */
    private final List< String > incomingData = new LinkedList<>();
    /**
     * Frames that get an ack report; they are taken only while connected is true.
     */
    private final List< Frame > ackQueue = new LinkedList<>();
    /**
     * Frames taken before anything else from REPOS, even while not connected; they get no ttl
     * report when dropped.
     */
    private final List< Frame > directQueue = new LinkedList<>();
    private final ListenerRegistry listeners = new ListenerRegistry();
    private int ackTimeout = 500;
    private int interFrameDelay = 20;

    // Alive check: interval and timeout
    private int aliveInterval = 10000;
    /**
     * Derived from the default interval only; setAliveTiming sets both values independently.
     */
    private int aliveTimeout = aliveInterval * 4;
    /**
     * Zero until open or setAliveTiming, so tick schedules no AT poll before then.
     */
    private long nextAliveCheck = 0; 
    /**
     * Zero means the modem is considered not alive; otherwise it counts as alive until this
     * deadline passes.
     */
    private long aliveDeadline = 0;

    private DialogueState state = DialogueState.REPOS;
    private Frame currentFrame = null;
    private long ackDeadline = 0;
    private long interFrameDeadline = 0;
    private int retryCount = 0;
    /**
     * AT text built in open and compared case-insensitively to recognise alive-poll frames among
     * acks.
     */
    private String atCommand = "";
    private long lossCheckDeadline = 0;
    private long resetDeadline = 0;
    private boolean resetRequested = false;
    private boolean atRequested = false;
    private boolean connected = false;
    private boolean initRequested = false;
    private int initIndex = 0;
    private int aliveFailures = 0;
    /**
     * Set when an AT poll sees its own command text come back before the reply.
     */
    private boolean atRepeat = false;
    ArrayList<String[]> initCommands = new ArrayList<>();
    private boolean lossResetEnabled = true;

    /**
     * Frame creation, sorting and insertion all happen under the ackQueue lock, so pollAckQueue
     * always takes the highest-priority frame. The returned id is the one later passed to
     * notifyAck.
     */
    private short enqueueAck(ArrayList< String[] > dataList, int priority, int timeout, boolean sendWithoutCrlf, Object ackTarget, CommandSender ackChecker){
        Frame tmpFrame = null;
        synchronized (ackQueue) {
            tmpFrame = new Frame(dataList);
            tmpFrame.setPriority(priority);
            tmpFrame.setTimeout(timeout);
            tmpFrame.setSendWithoutCrlf(sendWithoutCrlf);
            tmpFrame.setAckTarget(ackTarget);
            tmpFrame.setAckChecker(ackChecker);
            ackQueue.add(tmpFrame);
            Collections.sort(ackQueue);
        }
        return tmpFrame.id;
    }

    /**
     * Same as enqueueAck but with no ack target or checker, so frames whose expected reply is
     * empty are sent without waiting for a reply.
     */
    private short enqueue(ArrayList< String[] > dataList, int priority, int timeout, boolean sendWithoutCrlf){
        Frame tmpFrame = null;
        synchronized (directQueue) {
            tmpFrame = new Frame(dataList);
            tmpFrame.setPriority(priority);
            tmpFrame.setTimeout(timeout);
            tmpFrame.setSendWithoutCrlf(sendWithoutCrlf);
            directQueue.add(tmpFrame);
            Collections.sort(directQueue);
        }
        return tmpFrame.id;
    }

    /**
     * Called when an AT poll is acknowledged. If aliveDeadline was 0, it logs the return, starts
     * init unless one is pending and reports alive true. In every case the alive deadline moves
     * aliveTimeout ahead; when it expires, tick reports alive false.
     */
    private void sendAliveCheck(){
        if (aliveDeadline == 0){
            GlobalLogger.logWithCode(LogListener.LogLevel.warn, "Dialogue Tetra -> Retour Alive", port);
            if (!initRequested){
                startInit();
            }
            sendAlive(true);
        }
        aliveDeadline = CommonUtils.nanoTimePlus(aliveTimeout);
    }

    /**
     * Reports the raw error line through onResult with the frame id; the caller decides what the
     * state does next.
     */
    private void notifyError(Frame tmpFrame, String dataBuff) {
        Map<String,Object> map = new HashMap<>();
        map.put("DATA_ID", tmpFrame.id);
        map.put("RAW_DATA_ERROR", dataBuff);
        for (ResultHandler resultListener : getListeners())
            resultListener.onResult(this, map);
    }
        
    private void dispatchRaw(String dataBuff) {
        Map<String,Object> map = commands.parseResponse(dataBuff);
        notifyReceived(map);
    }

    /**
     * Repeats until a pass leaves the state unchanged, so one call can chain several transitions.
     * For example, REPOS with a queued ack frame goes to START_SEND_MESSAGE, SEND_MESSAGE,
     * EXECUTE_SEND_MESSAGE and then ATTENTE_ACK_SEND_MESSAGE, where it stops if no line is
     * waiting.
     */
    private void processState() {
        DialogueState oldState;
        DialogueState newState;
        do {
            oldState = state;
            switch (oldState) {
                    case INIT:
                            // Each init command goes through SEND_MESSAGE and then REPOS before
                            // the next one, so direct-queue frames and resets can slip in between
                            // them. Each init frame also yields its own notifyAck.
                            if (initIndex < initCommands.size()){
                                currentFrame = createFrame(initCommands.get(initIndex)[0], initCommands.get(initIndex)[1]);
                                retryCount = 0;
                                state = DialogueState.SEND_MESSAGE;
                                initIndex++;
                                break;
                            } else {
                                // Init finishes only once an AT reply has armed aliveDeadline.
                                // Until then another AT frame is sent, and this repeats on every
                                // pass through INIT.
                                if (aliveDeadline > 0){
                                    initRequested = false;
                                    state = DialogueState.REPOS;
                                    connected = true;
                                    Map<String,Object> map = new HashMap<>();
                                    map.put("param_action", "init");
                                    fireEvent(map);
                                } else {
                                    currentFrame = createFrame(commands.buildCommand(ModemProtocol.CommandType.AT), commands.expectedReply(ModemProtocol.CommandType.AT));
                                    retryCount = 0;
                                    state = DialogueState.SEND_MESSAGE;
                                }
                            }
                            break;                    
                    case REPOS:
                        // Lines that arrive while idle are unsolicited; they are all parsed and
                        // passed to listeners before any new send.
                        if (!incomingData.isEmpty()) {
                            while (!incomingData.isEmpty()) {
                                dispatchRaw(pollIncoming());
                            }
                        }
                        // Priority among jobs: direct queue, reset, init, AT poll, and the ack
                        // queue last, only while connected.
                        if (!directQueue.isEmpty()) {
                                state = DialogueState.START_SEND_MESSAGE_WD;
                        } else if (resetRequested) {
                                state = DialogueState.SEND_RESET_POSTE;
                        } else if (initRequested) {
                                state = DialogueState.INIT;
                        } else if (atRequested) {
                                atRequested = false;
                                state = DialogueState.SEND_AT;
                        } else if (!ackQueue.isEmpty() && connected) {
                                state = DialogueState.START_SEND_MESSAGE;
                        }
                        break;
                    // Expired direct frames are dropped with only a log line.
                    case START_SEND_MESSAGE_WD:
                        currentFrame = pollSendQueue();
                        retryCount = 0;
                        if (!currentFrame.isDeadlineReached()){
                            state = DialogueState.SEND_MESSAGE;
                        } else {
                            state = DialogueState.REPOS;
                            GlobalLogger.logWithCode(LogListener.LogLevel.info, "Dialogue Tetra -> Trame abandonnée: " + currentFrame, port);
                        }
                        break;
                    // Expired ack-queue frames are reported as failed with the reason "ttl".
                    case START_SEND_MESSAGE:
                        currentFrame = pollAckQueue();
                        retryCount = 0;
                        if (!currentFrame.isDeadlineReached()){
                            state = DialogueState.SEND_MESSAGE;
                        } else {
                            state = DialogueState.REPOS;
                            GlobalLogger.logWithCode(LogListener.LogLevel.info, "Dialogue Tetra -> Trame abandonnée: " + currentFrame, port);
                            notifyAck(currentFrame.id, false, "ttl");
                        }
                        break;
                    // Reached after each acknowledged pair; once advance runs out, the whole frame
                    // is reported as acknowledged.
                    case SEND_MESSAGE:
                        if (currentFrame.advance()){
                            state = DialogueState.EXECUTE_SEND_MESSAGE;
                        } else {
                            state = DialogueState.REPOS;
                            notifyAck(currentFrame.id, true, "ack_received");
                        }
                        break;
                    case EXECUTE_SEND_MESSAGE:
                        Map<String,Object> map = new HashMap<>();
                        map.put(dataKey, currentFrame.getData());
                        if (currentFrame.isSendWithoutCrlf())
                            map.put("SEND_WITHOUT_CRLF", Boolean.TRUE);
                        connection.send(map);
                        // The code waits for a reply when the pair has an expected reply or the
                        // frame has a checker; otherwise it only waits the inter-frame delay.
                        if (!currentFrame.getCommand().equals("") || currentFrame.hasAckChecker()){
                            state = DialogueState.ATTENTE_ACK_SEND_MESSAGE;
                            ackDeadline = CommonUtils.nanoTimePlus(ackTimeout);
                        } else {
                            // After the delay the next entry of the same frame is sent, or the
                            // state returns to REPOS after the last one.
                            interFrameDeadline = CommonUtils.currentTimeMillisPlus(interFrameDelay);
                            state = DialogueState.ATTENTE_INTER_TRAME;
                            // ATTENTE_INTER_TRAME returns to REPOS after the last pair without
                            // passing SEND_MESSAGE again, so success is reported here with the
                            // reason "no_ack".
                            if (currentFrame.index + 1 >= currentFrame.frames.size())
                                notifyAck(currentFrame.id, true, "no_ack");
                        }
                        break;
                    // The poll frame is built fresh each time and never queued. atRepeat is
                    // cleared so only this poll's echo counts.
                    case SEND_AT:
                        currentFrame = createFrame(commands.buildCommand(ModemProtocol.CommandType.AT), commands.expectedReply(ModemProtocol.CommandType.AT));
                        retryCount = 0;
                        atRepeat = false;
                        state = DialogueState.SEND_MESSAGE;
                        break;
                    // The reset command is sent without waiting for a reply and followed by a
                    // fixed 3000 delay. connected stays false from requestReset, so ack-queue
                    // frames wait until init completes again.
                    case SEND_RESET_POSTE: {
                        Map<String,Object> rmap = new HashMap<>();
                        rmap.put(dataKey, commands.buildCommand(ModemProtocol.CommandType.RESET));
                        connection.send(rmap);
                        resetDeadline = CommonUtils.nanoTimePlus(3000);
                        state = DialogueState.ATTENTE_ACK_RESET_POSTE;
                        resetRequested = false;
                        break;
                    }
                    // Consumes at most one line per pass. With no line waiting and the deadline
                    // not yet passed, the state stays put and the loop exits.
                    case ATTENTE_ACK_SEND_MESSAGE: {
                        boolean ackFound = false;
                        if (!incomingData.isEmpty()) {
                            String dataBuff = pollIncoming();
                            if (currentFrame.hasAckChecker()) {
                                // After code 1, ackFound stays false, so the frame falls through
                                // to the failure path below.
                                switch (currentFrame.checkAck(currentFrame.getAckTarget(), dataBuff)) {
                                case 1:
                                    notifyError(currentFrame, dataBuff);
                                    break;
                                case 0:
                                    state = DialogueState.SEND_MESSAGE;
                                    ackFound = true;
                                    break;
                                case 2:
                                    // keep waiting without retry or timeout
                                    ackFound = true;
                                    break;
                                case 3:
                                    dispatchRaw(dataBuff);
                                    ackFound = true;
                                    break;
                                default:
                                    ackFound = true;
                                    break;
                                }
                            } else {
                                // The expected reply is matched as a substring anywhere in the
                                // line.
                                if (dataBuff.contains(currentFrame.getCommand())) {
                                    state = DialogueState.SEND_MESSAGE;
                                    ackFound = true;
                                    // An echoed AT poll counts as a failure and a clean one resets
                                    // the count. The fifth echoed ack in a row makes aliveFailures
                                    // 5, which is above 4, so init restarts.
                                    if (currentFrame.getData().equalsIgnoreCase(atCommand)) {
                                        if (atRepeat) {
                                            aliveFailures++;
                                            if (aliveFailures > 4) {
                                                aliveFailures = 0;
                                                startInit();
                                            }
                                        } else if (aliveFailures > 0) {
                                            aliveFailures = 0;
                                        }
                                        sendAliveCheck();
                                    }
                                } else if (!isErrorResponse(dataBuff)) {
                                    // An AT poll that sees its own command in a line marks the
                                    // echo.
                                    if (currentFrame.getData().equalsIgnoreCase(atCommand) && dataBuff.contains(atCommand))
                                        atRepeat = true;
                                    dispatchRaw(dataBuff);
                                    break;
                                } else {
                                    // The error line is reported, then handling continues to the
                                    // failure path.
                                    notifyError(currentFrame, dataBuff);
                                }
                            }
                        } else if (!CommonUtils.isTimeoutElapsedNanos(ackDeadline))
                            break;
                        // Reached on ack timeout, on an error line or on checker code 1. Because
                        // retryCount is reset to 0 at each frame start, the frame ends here as
                        // REPOS with a failed ack, reason "timeout".
                        if (!ackFound)
                            if (retryCount < -1) {
                                retryCount++;
                                state = DialogueState.EXECUTE_SEND_MESSAGE;
                            } else {
                                state = DialogueState.REPOS;
                                notifyAck(currentFrame.id, false, "timeout");
                            } 
                        break;
                    }       
                    // This delay uses the millisecond clock, unlike the ack, alive and reset
                    // deadlines, which use nanoTime.
                    case ATTENTE_INTER_TRAME:
                            if (CommonUtils.isTimeoutElapsed(interFrameDeadline)) 
                                state = currentFrame.index + 1 < currentFrame.frames.size() ? DialogueState.SEND_MESSAGE : DialogueState.REPOS;
                            break;
                    case ATTENTE_ACK_RESET_POSTE:
                            if (CommonUtils.isTimeoutElapsedNanos(resetDeadline)) 
                                state = DialogueState.REPOS;
                            break;
                }
                newState = state;
            } while (oldState != newState);
    }
    
    
    /**
     * Builds a single-pair frame with default priority and no deadline, used for init and AT
     * polls.
     */
    private Frame createFrame(String data, String expectedReply) {
        ArrayList<String[]> dataList = new ArrayList<>();
        dataList.add(new String[] { data, expectedReply });
        return new Frame(dataList);
    }

    /**
     * Only called after REPOS has seen the queue non-empty; remove(0) on an empty list would
     * throw.
     */
    private Frame pollAckQueue() {
        synchronized(ackQueue) {
                return ackQueue.remove(0);
        }        
    }
    
    private Frame pollSendQueue() {
        synchronized(directQueue) {
                return directQueue.remove(0);
        }        
    }
    
    private String pollIncoming() {
        synchronized(incomingData) {
                return incomingData.remove(0);
        }                        
    }
    
    /**
     * Clearing connected holds the ack queue until INIT sets it again; REPOS picks up the INIT
     * state on its next pass.
     */
    private void startInit(){
        initIndex = 0;
        connected = false;
        initRequested = true;
    }

    /**
     * Matches prefixes after uppercasing, so "+cme error: 10" is treated as an error.
     */
    private boolean isErrorResponse(String data) {
        for (String error: errorPrefixes)
            if (data.toUpperCase().startsWith(error))
                return true;
        return false;
    }
    
    private void sendAlive(boolean isAlive){
        Map<String,Object> map = new HashMap<>();
        map.put("param_action", "alive");
        map.put("isAlive", isAlive);
        fireEvent(map);        
    }
    
    public void setLossResetEnabled(boolean enabled){
        this.lossResetEnabled = enabled;
    }
        
    /**
     * Restarts the poll schedule from now; the timeout is not derived from the interval here.
     */
    public void setAliveTiming(int interval, int timeout){
        this.aliveInterval = interval;
        this.aliveTimeout = timeout;
        nextAliveCheck = CommonUtils.nanoTimePlus(aliveInterval);
    }
    
    public void setAckTimeout(int timeout){
        this.ackTimeout = timeout;
    }
    
    /**
     * Runs the alive-poll schedule, alive expiry and the loss check before processState, so flags
     * raised here are acted on in the same tick.
     */
    public void tick(){
        // Only raises atRequested; the poll is sent when REPOS has no direct frame, reset or init
        // pending.
        if (nextAliveCheck > 0 && CommonUtils.isTimeoutElapsedNanos(nextAliveCheck)){
            nextAliveCheck = CommonUtils.nanoTimePlus(aliveInterval);
            atRequested = true;
        }
        // The deadline is zeroed, so the loss is reported once until an AT reply arms it again.
        if (aliveDeadline > 0 && CommonUtils.isTimeoutElapsedNanos(aliveDeadline)){
            aliveDeadline = 0;
            GlobalLogger.logWithCode(LogListener.LogLevel.warn, "Dialogue Tetra -> Perte Alive", port);
            sendAlive(false);
        }
        // Every lossTimeout, a modem that is not alive and has no init or reset pending triggers a
        // reset when the option is on. The check is rearmed either way.
        if (lossCheckDeadline > 0 && CommonUtils.isTimeoutElapsedNanos(lossCheckDeadline)){
            if (aliveDeadline == 0 && !initRequested && !resetRequested){
                GlobalLogger.logWithCode(LogListener.LogLevel.debug, "Perte de connexion entrainant un reset du Poste. Option " + (lossResetEnabled ? "activée" : "désactivée"), port);
                if (lossResetEnabled)
                    requestReset();
            }
            lossCheckDeadline = CommonUtils.nanoTimePlus(lossTimeout);
        }
        processState();
    }

    public void addListener(ResultHandler handler) {
            listeners.add(ResultHandler.class, handler);
    }
    
    public void close() {
        if (connection != null)
            connection.close();
    }
    
    protected ResultHandler[] getListeners() {
            return listeners.getListeners(ResultHandler.class);
    }
    
    /**
     * Writes serial settings into the caller's params map, wires the connection listener, adds the
     * init commands and arms the poll and loss timers. It always returns true.
     */
    public boolean open(ModemProtocol cmd, Class<? extends SerialReader> readerClass, Map<String,Object> params, int port) {
        commands = cmd;
        atCommand = commands.buildCommand(ModemProtocol.CommandType.AT);
        this.port = port;
        connection = new CmdAtProtocol(port);
        params.put("SERIAL_CLASS_NAME", readerClass.getName());
        params.put("rts", cmd.isReady());
        params.put("crlf", cmd.getName());
        params.put("fin_trame", cmd.getIdentifier());
        connection.init(params);
        // Runs on the connection's callbacks: a connected event starts init, and every created
        // event is forwarded to listeners. Received data is only queued under the incomingData
        // lock for processState.
        connection.addListener( new NullTag() {
                @Override
                public void onObjectCreated(Object source, Map<String, Object> map) {
                    if ("action_connexion".equals(map.get("param_action")) && ((String)map.get("etat_connexion")).equals("etat_connected"))
                        startInit();
                    fireEvent(map);
                }
                @Override
                public void onObjectUpdated(Object source, Map<String, Object> map) {
                    String dataBuff = (String)map.get(dataKey);
                    synchronized(incomingData) {
                        incomingData.add(dataBuff);
                    }
                }
        });
        // Init runs the ECHO command, then AT.
        initCommands.add(new String[] { commands.buildCommand(ModemProtocol.CommandType.ECHO), commands.expectedReply(ModemProtocol.CommandType.ECHO) });
        initCommands.add(new String[] { commands.buildCommand(ModemProtocol.CommandType.AT), commands.expectedReply(ModemProtocol.CommandType.AT) });
        nextAliveCheck = CommonUtils.nanoTimePlus(aliveInterval);
        lossCheckDeadline = CommonUtils.nanoTimePlus(lossTimeout);
        return true;
    }
    
    protected void fireEvent(Map<String,Object> map) {
        for (ResultHandler resultListener : getListeners()) {
            resultListener.onObjectCreated(this, map);
        }
    }
        
    /**
     * Acks carry the frame id, the success flag and a reason: "ack_received", "no_ack", "ttl" or
     * "timeout".
     */
    protected void notifyAck(short requestId, boolean ackStatus, String reason) {
        Map<String,Object> map = new HashMap<>();
        map.put("DATA_ID", requestId);
        map.put("ack_info", ackStatus);
        map.put("ACK_INFO_REASON", reason);
        for (ResultHandler resultListener : getListeners()) {
            resultListener.onAck(this, map);
        }        
    }

    protected void notifyReceived(Map<String,Object> map) {
        for (ResultHandler resultListener : getListeners()) {
            resultListener.onObjectUpdated(this, map);
        }
    }
        
    /**
     * When the modem is alive, the alive deadline is pulled in to almost now, so the next tick
     * after it elapses reports alive false.
     */
    public void requestReset(){
        connected = false;
        resetRequested = true;
        if (aliveDeadline > 0)
            aliveDeadline = CommonUtils.nanoTimePlus(10); 
    }
     
    /**
     * Default priority 10 and no deadline.
     */
    public short send(String data, String expectedReply){
        return sendCommand(data, expectedReply, 10, 0, false);
    }

    public short sendCommand(String data, String expectedReply, int priority, int timeout, boolean sendWithoutCrlf) {
        ArrayList< String[] > dataList = new ArrayList<>();
        dataList.add( new String[] { data, expectedReply });
        return enqueueAck(dataList, priority, timeout, sendWithoutCrlf, null, null);
    }

    /**
     * Multi-pair request whose ack target and checker are passed to the checker for each line
     * received during the wait.
     */
    public short sendFrames(ArrayList< String[] > dataList, int priority, int timeout, boolean sendWithoutCrlf, Object ackTarget, CommandSender ackChecker) {
        return enqueueAck(dataList, priority, timeout, sendWithoutCrlf, ackTarget, ackChecker);
    }

    public short sendCommandType(ModemProtocol.CommandType commandType, int priority, int timeout) {
        return sendCommand(commands.buildCommand(commandType), commands.expectedReply(commandType), priority, timeout, false);
    }
    
    /**
     * Goes to the direct queue, which is sent before ack frames and even while not connected.
     */
    public short sendPlain(String data, String expectedReply, int priority, int timeout, boolean sendWithoutCrlf){
        ArrayList< String[] > dataList = new ArrayList<>();
        dataList.add(new String[] { data, expectedReply });
        return enqueue(dataList, priority, timeout, sendWithoutCrlf);
    }
}
