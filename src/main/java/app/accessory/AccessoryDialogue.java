package app.accessory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.cache2.GlobalLogger;
import app.connection.Connection;
import app.log.LogListener;
import app.modem.protocol.CmdAtProtocol;
import app.tags.NullTag;
import app.text.CommonUtils;
import app.text.ListenerRegistry;
import app.callback.ResultHandler;

/**
 * Gestion du dialogue avec un périphérique accessoire.
 * Implémente le polling ALIVE, l'envoi de commandes en file d'attente,
 * la gestion des acquittements (ACK) et la machine d'état du dialogue.
 */
public class AccessoryDialogue {

    /**
     * Maximum number of resends of the current frame pair when its reply is missing, counted by
     * retryCount.
     */
    private final int maxRetries = 4;
    /** Compteur de séquence des trames (0-32767). */
    private short frameSequence = 0;
    /** Préfixes des lignes d'erreur AT reconnues. */
    private final String[] errorPrefixes = {"ERROR", "+CME ERROR"};
    private final String dataKey = "data";
    private final String ackKey = "ack";
    private final int baseDelay = 0;

    /** Lignes reçues en attente de traitement. */
    private final List<String> incomingLines = new LinkedList<>();
    /** File d'attente des trames à envoyer (triée par priorité). */
    private final List<Frame> pendingFrames = new LinkedList<>();
    private final ListenerRegistry listenerRegistry = new ListenerRegistry();

    /**
     * États de la machine d'état du dialogue.
     */
    private enum DialogueState {
        REPOS, INIT, START_SEND_MESSAGE, SEND_MESSAGE,
        ATTENTE_ACK_SEND_MESSAGE, ATTENTE_INTER_TRAME, SEND_AT, EXECUTE_SEND_MESSAGE
    }

    private int deviceId;
    private Connection connection;
    private int ackWaitMs = 500;
    private int interFrameDelayMs = 20;
    private int aliveIntervalMs = 10000;
    /**
     * Derived once from the default interval, so 10000 * 4 = 40000 ms: about four ALIVE periods
     * can go unanswered before loss is declared.
     */
    private int aliveValidityMs = aliveIntervalMs * 4;
    /**
     * Stays 0 until connect() arms it, so tick() sends no ALIVE before a connection exists.
     */
    private long aliveSendDeadline = 0;
    /**
     * 0 means no valid ALIVE reply is currently known; any other value is a nanoTime-based
     * deadline.
     */
    private long aliveDeadline = 0;
    private DialogueState state = DialogueState.REPOS;
    private Frame currentFrame = null;
    private long ackDeadline = 0;
    private long interFrameDeadline = 0;
    private int retryCount = 0;
    private boolean aliveRequested = false;
    private boolean connected = false;
    private boolean initRequested = false;
    private int initIndex = 0;
    private int aliveMissCount = 0;
    private boolean aliveAcknowledged = false;
    /** Commandes envoyées lors de la séquence d'initialisation (paires clé/valeur). */
    ArrayList<String[]> initCommands = new ArrayList<>();

    public AccessoryDialogue() {
    }

    /**
     * Traite une ligne reçue : construit le message de donnée et le notifie aux listeners.
     *
     * @param line ligne brute reçue sur le port série
     */
    private void dispatchLine(String line) {
        Map<String, Object> d = buildDataMap(line);
        notifyData(d);
    }

    /**
     * Machine d'état principale du dialogue accessoire.
     * Gère les transitions entre les états (REPOS, INIT, SEND_MESSAGE, etc.)
     * en traitant les trames, les ACK et les timeouts.
     */
    private void runStateMachine() {
        DialogueState initialState;
        // Repeats while a pass changes the state, so several transitions chain within one tick; a
        // pass that leaves the state unchanged ends the call.
        do {
            initialState = state;
            switch (state) {
                case REPOS:
                    // Lines arriving while idle are drained here, so they are never taken as the
                    // reply to the next frame.
                    if (!incomingLines.isEmpty()) {
                        while (!incomingLines.isEmpty()) {
                            String line = takeLine();
                            dispatchLine(line);
                        }
                    }
                    // Precedence is init, then ALIVE, then queued frames; queued frames go out
                    // only once init has completed and set connected.
                    if (initRequested)
                        state = DialogueState.INIT;
                    else if (aliveRequested) {
                        aliveRequested = false;
                        state = DialogueState.SEND_AT;
                    } else if (!pendingFrames.isEmpty() && connected)
                        state = DialogueState.START_SEND_MESSAGE;
                    break;

                case INIT:
                    // Each init command is sent as its own one-pair frame. initIndex moves on
                    // before the reply, so a command still failing after its resends is skipped
                    // and the sequence continues.
                    if (initIndex < initCommands.size()) {
                        currentFrame = newFrame(initCommands.get(initIndex)[0], initCommands.get(initIndex)[1]);
                        retryCount = 0;
                        state = DialogueState.SEND_MESSAGE;
                        initIndex++;
                    } else {
                        // Init completes only once an ALIVE reply has been seen. Otherwise an
                        // ALIVE is sent, and this branch runs again after it, until one is
                        // answered.
                        if (aliveDeadline > 0) {
                            initRequested = false;
                            state = DialogueState.REPOS;
                            connected = true;
                            Map<String, Object> map = new HashMap<>();
                            map.put("param_action", "init");
                            notifyListeners(map);
                        } else {
                            currentFrame = newFrame("ALIVE", "OK");
                            retryCount = 0;
                            state = DialogueState.SEND_MESSAGE;
                        }
                    }
                    break;

                case START_SEND_MESSAGE:
                    // Only reached from REPOS with a non-empty queue; this is the only place
                    // frames are removed.
                    currentFrame = takeFrame();
                    retryCount = 0;
                    // Expired frames are never sent; they are reported with reason "ttl".
                    if (currentFrame.isDeadlinePassed()) {
                        state = DialogueState.REPOS;
                        GlobalLogger.logWithCode(LogListener.LogLevel.info, "Dialogue Accessoire -> Trame abandonnée: " + currentFrame, deviceId);
                        notifyAck(currentFrame.frameId, false, "ttl");
                    } else state = DialogueState.SEND_MESSAGE;
                    break;

                case SEND_MESSAGE:
                    // The first call moves index from -1 to pair 0. When the pairs are exhausted,
                    // the frame is complete and acknowledged as OK.
                    if (currentFrame.advance()) state = DialogueState.EXECUTE_SEND_MESSAGE;
                    else {
                        state = DialogueState.REPOS;
                        notifyAck(currentFrame.frameId, true, "ack_received");
                    }
                    break;

                case EXECUTE_SEND_MESSAGE:
                    Map<String, Object> request = new HashMap<>();
                    request.put(dataKey, currentFrame.getCurrentKey());
                    if (currentFrame.getSendWithoutCrlf())
                        request.put("SEND_WITHOUT_CRLF", true);
                    connection.send(request);
                    // An empty expected value means no reply is awaited. The frame is reported
                    // "no_ack" at once, and only the inter-frame delay is observed.
                    if (!currentFrame.getCurrentValue().equals("")) {
                        state = DialogueState.ATTENTE_ACK_SEND_MESSAGE;
                        // The ack deadline uses the nanoTime clock and the inter-frame deadline
                        // uses the millisecond clock. Each must be tested with its matching
                        // isTimeoutElapsed variant.
                        ackDeadline = CommonUtils.nanoTimePlus(ackWaitMs);
                    } else {
                        interFrameDeadline = CommonUtils.currentTimeMillisPlus(interFrameDelayMs);
                        state = DialogueState.ATTENTE_INTER_TRAME;
                        notifyAck(currentFrame.frameId, true, "no_ack");
                    }
                    break;

                case ATTENTE_ACK_SEND_MESSAGE:
                    // Starts true and is cleared by any progress. An error line leaves it true, so
                    // the frame is resent, or ends once its resends are spent, after notifyError.
                    boolean timeoutReached = true;
                    if (!incomingLines.isEmpty()) {
                        String line = takeLine();
                        // Substring match: with an expected value of "OK", any line containing
                        // "OK" counts as the reply.
                        if (line.contains(currentFrame.getCurrentValue())) {
                            state = DialogueState.SEND_MESSAGE;
                            timeoutReached = false;
                            // Counts consecutive ALIVE exchanges in which a line containing
                            // "ALIVE" came before the reply. The fifth in a row (count > 4) resets
                            // the count and restarts init; any other exchange resets the count.
                            if (currentFrame.getCurrentKey().equalsIgnoreCase("ALIVE")) {
                                if (aliveAcknowledged) {
                                    aliveMissCount++;
                                    if (aliveMissCount > 4) {
                                        aliveMissCount = 0;
                                        restartInit();
                                    }
                                } else {
                                    if (aliveMissCount > 0)
                                        aliveMissCount = 0;
                                }
                                onAliveReceived();
                            }
                        } else if (isErrorLine(line))
                            notifyError(currentFrame, line);
                        else {
                            // Marquer la réponse ALIVE si attendue
                            if (currentFrame.getCurrentKey().equalsIgnoreCase("ALIVE") && line.contains("ALIVE")) {
                                aliveAcknowledged = true;
                            }
                            // Unrelated lines are passed to listeners as data and extend the wait
                            // without ending it.
                            dispatchLine(line);
                            timeoutReached = false;
                        }
                    } else {
                        if (!CommonUtils.isTimeoutElapsedNanos(ackDeadline)) {
                            timeoutReached = false;
                        }
                    }

                    if (timeoutReached) {
                        if (retryCount < maxRetries) {
                            retryCount++;
                            state = DialogueState.EXECUTE_SEND_MESSAGE;
                        } else {
                            state = DialogueState.REPOS;
                            notifyAck(currentFrame.frameId, false, "timeout");
                        }
                    }
                    break;

                case ATTENTE_INTER_TRAME:
                    // interFrameDeadline is on the millisecond clock, unlike the ack deadline.
                    if (CommonUtils.isTimeoutElapsed(interFrameDeadline)) state = DialogueState.REPOS;
                    break;

                case SEND_AT:
                    currentFrame = newFrame("ALIVE", "OK");
                    retryCount = 0;
                    aliveAcknowledged = false;  // Réinitialiser pour le prochain test
                    state = DialogueState.SEND_MESSAGE;
                    break;

                default:
                    break;
            }
        } while (initialState != state);
    }

    /**
     * Construit la map de données reçues à notifier aux listeners.
     *
     * @param line contenu de la ligne reçue
     * @return Map avec la clé {@code DATA_ID}
     */
    private Map<String, Object> buildDataMap(String line) {
        Map<String, Object> d = new HashMap<>();
        d.put("DATA_ID", line);
        return d;
    }

    /**
     * Crée une trame simple avec une seule paire clé/valeur.
     *
     * @param key clé de la paire
     * @param val valeur associée
     * @return nouvelle trame
     */
    private Frame newFrame(String key, String val) {
        // Every call consumes a frame sequence number, including internal ALIVE and init frames.
        ArrayList<String[]> list = new ArrayList<>();
        list.add(new String[]{key, val});
        return new Frame(list);
    }

    /**
     * Retire et retourne la première trame de la liste de traitement (thread-safe).
     *
     * @return trame retirée
     */
    private Frame takeFrame() {
        Frame f;
        synchronized (pendingFrames) {
            f = pendingFrames.remove(0);
        }
        return f;
    }

    /**
     * Retire et retourne la première ligne de la liste d'entrée (thread-safe).
     *
     * @return ligne retirée
     */
    private String takeLine() {
        String line;
        synchronized (incomingLines) {
            // Lines are appended by the connection callback under the same lock.
            line = incomingLines.remove(0);
        }
        return line;
    }

    /** Relance la séquence d'initialisation depuis le début. */
    private void restartInit() {
        // Clearing connected holds back queued frames until every init command has been resent
        // from index 0.
        initIndex = 0;
        connected = false;
        initRequested = true;
    }

    /**
     * Vérifie si une ligne correspond à un message d'erreur AT.
     *
     * @param line ligne à tester
     * @return true si la ligne est une erreur
     */
    private boolean isErrorLine(String line) {
        boolean error = false;
        // The line is upper-cased before matching, so prefixes must be written in upper case.
        for (String errorPrefixe : errorPrefixes)
            if (line.toUpperCase().startsWith(errorPrefixe)) {
                error = true;
                break;
            }
        return error;
    }

    /**
     * Notifie les listeners d'un changement d'état de connexion ALIVE.
     *
     * @param alive true si l'accessoire est joignable
     */
    private void notifyAlive(boolean alive) {
        Map<String, Object> map = new HashMap<>();
        map.put("param_action", "alive");
        map.put("isAlive", alive);
        notifyListeners(map);
    }

    private short enqueueFrame(ArrayList<String[]> dataList, int priority, int ttlSeconds, boolean CRLFAfter, Object payload) {
        Frame f;
        // Runs under the queue lock, so the frame is created, added and sorted as one step with
        // respect to takeFrame.
        synchronized (pendingFrames) {
            f = new Frame(dataList);
            f.setPriority(priority);
            // The TTL is converted to a deadline here, so it counts from enqueue time, not from
            // sending.
            f.setTimeoutSeconds(ttlSeconds);
            // The CRLFAfter flag is stored as sendWithoutCrlf; when true, the request carries
            // SEND_WITHOUT_CRLF.
            f.setSendWithoutCrlf(CRLFAfter);
            f.setPayload(payload);
            pendingFrames.add(f);
            // Collections.sort is stable, so frames of equal priority keep their enqueue order.
            Collections.sort(pendingFrames);
        }
        return f.frameId;
    }

    /** Appelé à réception d'un ALIVE : démarre l'initialisation si nécessaire. */
    private void onAliveReceived() {
        // Only the first reply after a loss logs, restarts init (unless one is already pending)
        // and reports alive=true. Later replies only extend the deadline.
        if (aliveDeadline == 0) {
            GlobalLogger.logWithCode(LogListener.LogLevel.info, "Dialogue Accessoire -> Retour Alive", deviceId);
            if (!initRequested)
                restartInit();
            notifyAlive(true);
        }
        // Validity is 40000 ms from now with the default interval.
        aliveDeadline = CommonUtils.nanoTimePlus(aliveValidityMs);
    }

    /**
     * Notifie les listeners d'une ligne d'erreur AT associée à une trame.
     *
     * @param f    trame concernée par l'erreur
     * @param line ligne d'erreur reçue
     */
    private void notifyError(Frame f, String line) {
        Map<String, Object> map = new HashMap<>();
        map.put("DATA_ID", f.frameId);
        map.put("RAW_DATA_ERROR", line);
        for (ResultHandler r : getListeners())
            r.onResult(this, map);
    }

    /**
     * Ajoute un listener pour recevoir les événements du dialogue.
     *
     * @param r listener à enregistrer
     */
    public void addListener(ResultHandler r) {
        listenerRegistry.add(ResultHandler.class, r);
    }

    /** Ferme la connexion série avec l'accessoire. */
    public void disconnect() {
        if (connection != null)
            connection.close();
    }

    protected ResultHandler[] getListeners() {
        return listenerRegistry.getListeners(ResultHandler.class);
    }

    public boolean connect(Map<String, Object> options, int deviceId) {

        this.deviceId = deviceId;
        connection = new CmdAtProtocol(deviceId);
        // These entries overwrite the caller's map before configure().
        options.put("SERIAL_CLASS_NAME", PollingController.class.getName());
        options.put("crlf", "");
        connection.init(options);

        connection.addListener(new NullTag() {
            @Override
            public void onObjectCreated(Object obj, Map<String, Object> options) {
                if ("action_connexion".equals(options.get("param_action"))) {
                    // Assumes etat_connexion is a non-null String whenever param_action is
                    // action_connexion.
                    if (((String) options.get("etat_connexion")).equals("etat_connected")) {
                        // Each new connection replays the whole init sequence. All connection
                        // events are still forwarded below.
                        restartInit();
                    }
                }
                notifyListeners(options);
            }

            @Override
            public void onObjectUpdated(Object obj, Map<String, Object> options) {
                //Ajout des données reçues dans la liste
                String data = (String) options.get("data");
                // Called from the connection side; takeLine() removes under the same lock.
                synchronized (incomingLines) {
                    incomingLines.add(data);
                }
            }
        });

        // The first ALIVE is due one interval, 10000 ms by default, after connect.
        aliveSendDeadline = CommonUtils.nanoTimePlus(aliveIntervalMs);
        return true;
    }

    /**
     * Notifie les listeners d'un événement du dialogue (via onObjectCreated).
     *
     * @param map description de l'événement
     */
    protected void notifyListeners(Map<String, Object> map) {
        for (ResultHandler handler : getListeners()) {
            handler.onObjectCreated(AccessoryDialogue.this, map);
        }
    }

    /** Notifie les listeners du résultat d'acquittement d'une trame. */
    protected void notifyAck(short dataID, boolean ok, String reason) {
        Map<String, Object> d = new HashMap<>();
        d.put("DATA_ID", dataID);
        d.put("OK", ok);
        d.put("ACK_INFO_REASON", reason);
        for (ResultHandler r : getListeners())
            r.onAck(this, d);
    }

    /** Notifie les listeners d'une donnée reçue. */
    protected void notifyData(Map<String, Object> d) {
        for (ResultHandler r : getListeners())
            r.onObjectUpdated(this, d);
    }

    /** Envoie une commande simple à l'accessoire via la file d'attente. */
    public short sendCommand(String key, String value, int priority, int ttlSeconds, boolean sendWithoutCrlf) {
        ArrayList<String[]> list = new ArrayList<>();
        list.add(new String[]{key, value});
        return enqueueFrame(list, priority, ttlSeconds, sendWithoutCrlf, null);
    }

    public void setAckWaitMs(int ms) {
        ackWaitMs = ms;
    }

    /** Met à jour l'état du dialogue (ALIVE périodique + machine d'état). */
    public void tick() {
        if (aliveSendDeadline > 0 && CommonUtils.isTimeoutElapsedNanos(aliveSendDeadline)) {
            // Rearmed from now rather than from the previous deadline, so a late tick shifts later
            // ALIVEs.
            aliveSendDeadline = CommonUtils.nanoTimePlus(aliveIntervalMs);
            aliveRequested = true;
        }
        if (aliveDeadline > 0 && CommonUtils.isTimeoutElapsedNanos(aliveDeadline)) {
            // Reset to 0 so the loss is logged and reported only once until the next reply.
            aliveDeadline = 0;
            GlobalLogger.logWithCode(LogListener.LogLevel.info, "Dialogue Accessoire -> Perte Alive", deviceId);
            //perte de l'alive
            notifyAlive(false);
        }
        // All timeouts are only noticed when tick() runs, so their resolution depends on how often
        // it is called.
        runStateMachine();
    }

    // ========================================================================
    // Classe interne : Frame
    // ========================================================================

    /**
     * Représente une trame de commande à envoyer (paires clé/valeur, TTL, priorité).
     */
    private class Frame implements Comparable<Frame> {
        private final ArrayList<String[]> dataList;
        private final short frameId;
        private Integer priority = 10;
        private Object payload = null;
        private long timeoutMs = 0;
        private boolean sendWithoutCrlf = false;
        /**
         * -1 until the first advance(); getCurrentKey and getCurrentValue are valid only after
         * advance() returned true.
         */
        private int index = -1;

        public Frame(ArrayList<String[]> dataList) {
            // Ids run from 0 to 32766 and then wrap to 0. Short.MAX_VALUE and negative ids are
            // never issued.
            if (AccessoryDialogue.this.frameSequence >= Short.MAX_VALUE)
                AccessoryDialogue.this.frameSequence = 0;
            this.frameId = AccessoryDialogue.this.frameSequence++;
            this.dataList = dataList;
        }

        /**
         * Higher priority sorts first; the default priority is 10.
         */
        @Override
        public int compareTo(Frame other) {
            // descendant
            return other.priority.compareTo(priority);
        }

        /** Retourne la valeur de la paire courante. */
        public String getCurrentValue() {
            return dataList.get(index)[1];
        }

        /** Retourne la clé (identifiant du message) de la paire courante. */
        public String getCurrentKey() {
            return dataList.get(index)[0];
        }

        /** Vérifie si la deadline de la trame est dépassée. */
        public boolean isDeadlinePassed() {
            // timeoutMs holds a nanoTime-based deadline, not a duration; 0 means the frame never
            // expires.
            return timeoutMs > 0 && CommonUtils.isTimeoutElapsedNanos(timeoutMs);
        }

        public boolean getSendWithoutCrlf() {
            return sendWithoutCrlf;
        }

        /** Avance à la paire suivante de la liste de données. */
        public boolean advance() {
            index++;
            return index < dataList.size();
        }

        public void setPriority(Integer priority) {
            this.priority = priority;
        }

        /** Configure le TTL de la trame (secondes à partir de maintenant). */
        public void setTimeoutSeconds(int sec) {
            // For example, 30 s gives a deadline 30000 ms ahead; 0 or a negative value means no
            // TTL.
            this.timeoutMs = sec > 0 ? CommonUtils.nanoTimePlus(sec * 1000) : 0;
        }

        public void setPayload(Object payload) {
            this.payload = payload;
        }

        public void setSendWithoutCrlf(boolean f) {
            this.sendWithoutCrlf = f;
        }

        @Override
        public String toString() {
            String ret = "";
            for (String[] strings : dataList) ret += "[" + strings[0] + "]";
            return "dataList=" + ret;
        }
    }
}
