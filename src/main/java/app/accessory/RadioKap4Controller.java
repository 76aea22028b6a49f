package app.accessory;

import app.tags.NullTag;
import app.cache2.Command;
import app.cache2.Config;
import app.cache2.GlobalLogger;
import app.log.LogListener;
import app.connection.Connection;
import app.module.Module;
import app.jalnevia.AtCommandProtocol;
import app.jalnevia.LineParser;
import app.jalnevia.QueuedRequest;
import app.jalnevia.RadioFrame;
import app.jalnevia.RadioMessages;
import app.jalnevia.ValueResolver;
import app.config3.ConfigStore;
import app.text.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Module driving the dialogue with the poste over a serial client. The serial thread only queues
 * received frames. Each tick runs timers and then a state machine that reads incoming frames and
 * sends outgoing ones, supervising the link with a periodic King echo. When the Alive stays
 * absent, the poste is reset.
 */
public class RadioKap4Controller extends Module {

    /* ==================== Constantes ==================== */

    public final int NO_VALUE = -1;
    public final int STATUS_OK = 0;
    public final int STATUS_PENDING = 1;
    public final int STATUS_FAILED = 2;

    private final int initialCount = 0;

    private final int lostTimeoutMs = 60000;

    /** Délai (ms) d'attente après l'envoi de la demande de reset de la poste. */
    private final int resetDelayMs = 3000;

    /* ==================== Variables d'instance ==================== */

    protected ArrayList<String[]> initFrames = new ArrayList<String[]>();

    private Connection serialClient;

    /* ==================== Communication avec le thread coordinateur ==================== */

    /** Trames reçues de la poste, déposées par le thread client série puis traitées par le tick. */
    private final List<String> incomingQueue = new LinkedList<String>();

    /** Trames à émettre vers la poste, triées à chaque ajout. */
    private final List<QueuedRequest> outgoingQueue = new LinkedList<QueuedRequest>();

    // === ACK
    private final int ackWaitMs = 500;
    /**
     * Inter-frame timing uses the millisecond clock, while the other deadlines use the nanosecond
     * helpers.
     */
    private final int interFrameMs = 20;

    /* ==================== Notification de fonctionnement (Alive) ==================== */

    /** Période (ms) d'envoi de l'echo King vers la poste. */
    private final int echoPeriodMs = 10000;
    /** Délai (ms) sans retour d'echo King avant de déclarer l'Alive perdu. */
    private final int aliveTimeoutMs = 40000;

    /** Date d'échéance du prochain envoi de l'echo King. */
    private long echoDeadline = 0;
    /** Date limite d'obtention du prochain Alive. */
    private long aliveDeadline = 0;
    /** Date d'échéance du prochain echo King pendant la séquence d'initialisation. */
    private long initDeadline = 0;

    /** Indique lorsque l'envoi d'un echo King est demandé. */
    private boolean echoRequested;
    /** Indique lorsque la séquence d'initialisation est à lancer. */
    private boolean initRequested;

    /* ==================== Machine à états du dialogue avec la poste ==================== */

    /** Etats de la machine à états pilotant le dialogue avec la poste. */
    private enum DialogState {
        /** Repos : aucune trame émise et attente de nouvelles demandes. */
        REPOS,
        /** Envoi de la séquence d'initialisation. */
        INIT,
        /** Démarrage de l'envoi d'un message sortant. */
        START_SEND_MESSAGE,
        /** Passage à la commande suivante du message sortant. */
        SEND_MESSAGE,
        /** Attente de la réponse de la poste au message sortant. */
        ATTENTE_ACK_SEND_MESSAGE,
        /** Attente entre deux trames émises. */
        ATTENTE_INTER_TRAME,
        /** Envoi de l'echo King vers la poste. */
        SEND_ECHO,
        /** Envoi de la demande de reset de la poste. */
        SEND_RESET_POSTE,
        /** Attente après la demande de reset de la poste. */
        ATTENTE_ACK_RESET_POSTE,
        /** Emission de la commande courante du message sortant. */
        EXECUTE_SEND_MESSAGE,
        /** Demande l'état de connexion RF */
        ASK_ETAT_CONNEXION
    }

    /** Etat courant de la machine à états. */
    private DialogState state = DialogState.REPOS;

    /** Message en cours d'émission du dialogue avec la poste (une trame découpée en commandes). */
    private QueuedRequest currentMessage = null;
    /** Date limite d'attente de l'ACK de la poste. */
    private long ackDeadline = 0;
    /** Date limite d'attente entre deux trames envoyées vers la poste. */
    private long interFrameDeadline = 0;

    /** Compteur de renvois du message en cours. */
    private int retryCount = 0;

    /**
     * Written only from the serial client's connection callback. It gates the periodic RSSI
     * polling.
     */
    private volatile boolean connected;

    /** Relance de la séquence d'initialisation demandée par le client série, traitée au tick. */
    private volatile boolean resyncPending;

    public boolean isAlive() {
        return false;
    }

    /* ==================== Fonctions principales ==================== */

    /**
     * Publication du résultat d'une émission.
     */
    private void sendAckInfo(short dataId, boolean success, String reason) {
        // dataId is the sequence number returned by enqueue, letting callers match the result to
        // their request.
        notifyEvent("ACK_INFO", "EVT_ACK_INFO_PARAM_DATA_ID", Short.valueOf(dataId), "EVT_ACK_INFO_PARAM_REASON", reason, "ACK_INFO_PARAM_VALUE", Boolean.valueOf(success));
    }

    /**
     * Notification du changement d'état de connexion avec la poste
     */
    protected void onConnectionChanged(boolean c) {
    }

    /**
     * Empty hooks for subclasses. They are called after state changes, before or alongside the
     * matching event.
     */
    protected void onAliveChanged(boolean a) {
    }

    protected void onRssiChanged(int rssi) {
    }

    private void notifyAlive(boolean alive) {
        onAliveChanged(alive);
        notifyEvent("EVT_GK_ALIVE_CHANGE", "GT_ALIVE_CHANGE_PARAM_STATE", Boolean.valueOf(alive));
    }

    private void requestInit() {
        // Posted once the initialisation sequence completes and sending is enabled again.
        notifyEvent("EVT_GK_INIT_POSTE");
    }

    /**
     * Demande de reset de la poste.
     */
    public void requestReset() {
        // Sending from the outgoing queue stops until a new initialisation finishes.
        sendEnabled = false;
        resetRequested = true;

        /* Alive perdu immédiatement s'il était présent. */
        if (this.aliveDeadline > 0) {
            // The deadline is moved 10 ms ahead instead of cleared, so the next tick goes through
            // the normal loss path and notifies listeners.
            aliveDeadline = CommonUtils.nanoTimePlus(10);
        }
    }

    // ===============================================
    // Interface avec la poste terminal à saisie radio
    // ===============================================

    /**
     * Inscription d'un échange dans la file, triée après chaque ajout.
     */
    private short enqueue(ArrayList<String[]> list,
                         int priority, int timeoutMs, Object payload, ValueResolver resolver) {
        QueuedRequest request;
        // The lock guards against other threads enqueueing while the tick removes the head.
        synchronized (outgoingQueue) {
            request = new QueuedRequest(list);
            request.setPriority(priority);
            request.setTimeout(timeoutMs);
            request.setPayload(payload);
            request.setHandler(resolver);

            outgoingQueue.add(request);
            // Collections.sort is stable, so requests that compare equal keep their arrival order.
            Collections.sort(outgoingQueue);
        }
        // This is the number later carried by ACK_INFO for this request.
        return request.getSequenceNo();
    }


    /**
     * Simple envoi d'une commande vers la poste.
     */
    public short enqueueSimple(String commande, String reponse) {
        // Default priority is 10, with a timeout of 0.
        return enqueueWithTimeout(commande, reponse, 10, 0);
    }

    /**
     * Envoi d'une commande vers la poste avec priorité et durée de validité.
     */
    public short enqueueWithTimeout(String commande, String reponse, int priority, int timeoutMs) {
        ArrayList<String[]> commandes = new ArrayList<String[]>();
        commandes.add(new String[] { commande, reponse });
        return enqueue(commandes, priority, timeoutMs, null, null);
    }

    /**
     * Envoi d'une commande comportant plusieurs paramètres .
     */
    public short enqueueWithParams(String commande, String reponse, String... params) {
        StringBuilder sb = new StringBuilder(commande);
        // Params are key/value pairs, and a trailing unpaired key is dropped. ("CMD", "OK", "a",
        // "1", "b", "2") becomes "CMD\ta=1\tb=2".
        if(params.length > 1) {
            for(int i = 1; i < params.length; i += 2) {
                sb.append("\t").append(params[i-1]).append("=").append(params[i]);
            }
        }

        return enqueueWithTimeout(sb.toString(), reponse, 10, 0);
    }

    /** Crée une requête d'envoi pour la machine à états du dialogue avec la poste. */
    private QueuedRequest buildFrame(String commande, String ack) {
        // Frames built here bypass the outgoing queue and its sorting. They are used for init,
        // echo and state queries.
        ArrayList<String[]> sequence = new ArrayList<String[]>();
        sequence.add(new String[] { commande, ack });
        return new QueuedRequest(sequence);
    }

    /** Indique si la trame reçue est en relation avec le message en cours d'émission. */
    private boolean isAckFor(String frame) {
        return false;
    }

    /**
     * Prise en compte d'une trame acquittant le message en cours.
     */
    private void onFrameAcked(QueuedRequest msg, String data) {
    }

    /** Prise en compte d'une trame de version reçue de la poste. */
    private void handleVersion(String data) {
        RadioFrame msg = new RadioFrame(data);
        // The version is only logged. The frame is still posted as NEW_DATA_KAP4 by
        // handleIncoming.
        if(msg.hasParams()) {
            String version = msg.getParam(RadioMessages.version);
            GlobalLogger.logWithCode(LogListener.LogLevel.info, "Reception de la version Kap4: "+version, logCode);
        }
    }


    /** Prise en compte du signal de réception RSSI de la poste. */
    private void handleRssi(String data) {
        RadioFrame msg = new RadioFrame(data);
        // 255 marks "no value". An absent or unparsable field posts nothing and skips
        // onRssiChanged.
        int rssi = NO_RSSI;
        if(msg.hasParams())
        {
            String rssiStr = msg.getParam(RadioMessages.fieldKey);
            rssi = CommonUtils.parseIntOrDefault(rssiStr, NO_RSSI);
        }

        if (rssi != NO_RSSI) {
            notifyEvent("GK_RSSI_INFO", "GK_RSSI_INFO_PARAM_RSSI", Integer.valueOf(rssi));
            onRssiChanged(rssi);
        }
    }

    private final int NO_RSSI = 255;

    /** Prise en compte du retour de l'echo King. */
    private void onAliveReceived() {
        // aliveDeadline at 0 means the Alive is lost or was never seen. The first echo reply after
        // that restarts initialisation, unless one is already pending, and notifies Alive once.
        if (aliveDeadline == 0) {
            GlobalLogger.logWithCode(LogListener.LogLevel.warn, "Dialogue Kap4 -> Retour Alive",logCode);
            if (!initRequested)
            {
                /* Redemande d'un cycle d'initialisation. */
                resetSequence();
            }
            notifyAlive( true);
        }
        // Each echo reply extends the Alive for another 40 s.
        aliveDeadline = CommonUtils.nanoTimePlus(aliveTimeoutMs);
    }

    /** Prise en compte d'une trame reçue de la poste. */
    private void handleIncoming(String data) {
        RadioFrame msg = new RadioFrame(data);
        if (msg.isCommand(RadioMessages.versionInfo)) {
            handleVersion(data);
        } else if (msg.isCommand(RadioMessages.rssi)) {
            handleRssi(data);
        } else {
            handleOther(msg);
        }
        // Every received frame is published, including version and RSSI frames.
        notifyEvent("NEW_DATA_KAP4", "EVT_PARAM_NEW_DATA_KAP4_OBJECT", msg);
    }

    protected void handleOther(RadioFrame msg)
    {
    }

    /**
     * Machine à états du dialogue avec la poste, exécutée jusqu'à ce que l'état ne change plus.
     */
    private void runStateMachine() {
        // The loop repeats while the state changes, so several transitions run in one tick.
        // Waiting states end the tick by leaving the state unchanged.
        DialogState previous;
        do {
            previous = state;
            switch (state) {
            // Order of precedence: drain received frames, then reset, initialisation, echo,
            // connection-state query, and finally the outgoing queue.
            case REPOS:
                /* Prise en compte des trames reçues de la poste. */
                while (!incomingQueue.isEmpty()) {
                    String frame = pollIncoming();
                    handleIncoming(frame);
                }
                /* Sinon, priorité à la demande de reset de la poste. */
                if (resetRequested) {
                    state = DialogState.SEND_RESET_POSTE;
                    break;
                }
                /* Sinon, demande de lancer une séquence d'initialisation. */
                if (initRequested) {
                    state = DialogState.INIT;
                    break;
                }
                /* Sinon, emission cyclique d'un echo King */
                if (echoRequested) {
                    echoRequested = false;
                    state = DialogState.SEND_ECHO;
                    break;
                }
                /* Sinon, demande état de connexion */
                if(connectionState == NO_VALUE)
                {
                    // While the connection state is unknown, the outgoing queue stays blocked. The
                    // query is repeated at most every 3 s, as set in ASK_ETAT_CONNEXION.
                    if(askDeadline == 0 || CommonUtils.isTimeoutElapsedNanos(askDeadline))
                    {
                        state = DialogState.ASK_ETAT_CONNEXION;
                        break;
                    }
                    // When no query is due yet, the loop still stops here, so outgoing frames keep
                    // waiting.
                    break;
                }
                /* Sinon, tant qu'il y a des trames à émettre et que la poste est prête. */
                if (!outgoingQueue.isEmpty() && sendEnabled) {
                    state = DialogState.START_SEND_MESSAGE;
                    break;
                }
                break;

            case INIT:
                // Init frames go out one per pass through SEND_MESSAGE. Each completed frame
                // returns to REPOS, which comes back here for the next index.
                if(messageIndex < initFrames.size())
                {
                    currentMessage = buildFrame(initFrames.get(messageIndex)[0], initFrames.get(messageIndex)[1]);
                    retryCount = 0;
                    state = DialogState.SEND_MESSAGE;
                    messageIndex++;
                    break;
                }

                /* La séquence d'initialisation est terminée dès réception d'un Alive. */
                if(aliveDeadline > 0)
                {
                    // Once the sequence completes, the outgoing queue is unlocked and
                    // EVT_GK_INIT_POSTE is posted.
                    initRequested = false;
                    state = DialogState.REPOS;
                    sendEnabled = true;
                    requestInit();
                    break;
                }

                /* Sinon, envoi d'un echo King chaque seconde jusqu'au retour de l'Alive. */
                if (initDeadline == 0 || CommonUtils.isTimeoutElapsedNanos(initDeadline)) {
                    // After the init frames, an echo is sent every 1000 ms until an Alive arrives.
                    initDeadline = CommonUtils.nanoTimePlus(1000);
                    currentMessage = buildFrame(RadioMessages.echoKing, RadioMessages.echoKingAck);
                    retryCount = 0;
                    state = DialogState.SEND_MESSAGE;
                    break;
                }
                break;

            case START_SEND_MESSAGE:
                // REPOS only comes here with a non-empty queue, and only the tick removes from it,
                // so the head exists.
                currentMessage = pollOutgoing();
                /* Remise à zéro du compteur de renvois. */
                retryCount = 0;
                /* Abandon de la trame si son temps d'exécution demandé est écoulé. */
                if (currentMessage.isTimedOut()) {
                    // An expired request is never sent. It is reported failed with reason "ttl".
                    state = DialogState.REPOS;
                    GlobalLogger.logWithCode(LogListener.LogLevel.info, "Dialogue Kap4 -> Trame abandonnée: "+ currentMessage, logCode);
                    sendAckInfo(currentMessage.getSequenceNo(), false, "ttl");
                    break;
                }
                state = DialogState.SEND_MESSAGE;
                break;

            case SEND_MESSAGE:
                // moveNext advances through the request's command/reply pairs. It returns false
                // once all have been handled.
                if(currentMessage.moveNext()) {
                    state = DialogState.EXECUTE_SEND_MESSAGE;
                    break;
                }

                /* Toutes les commandes ont été acquittées, retour au repos. */
                state = DialogState.REPOS;
                sendAckInfo(currentMessage.getSequenceNo(), true, "ack_received");
                break;

            case EXECUTE_SEND_MESSAGE:
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("data", currentMessage.getCurrentKey());
                // The key is the text sent, and the value is the expected reply.
                serialClient.send(params);

                /* Si rien n'est attendu en réponse, il est inutile d'attendre */
                if(currentMessage.getCurrentValue().equals("") && ! currentMessage.hasHandler()) {
                    interFrameDeadline = CommonUtils.currentTimeMillisPlus(interFrameMs);
                    state = DialogState.ATTENTE_INTER_TRAME;
                    sendAckInfo(currentMessage.getSequenceNo(), true, "no_ack");
                    break;
                }

                state = DialogState.ATTENTE_ACK_SEND_MESSAGE;
                // Each command waits up to 500 ms for its reply.
                ackDeadline = CommonUtils.nanoTimePlus(ackWaitMs);
                break;

            case ATTENTE_ACK_SEND_MESSAGE:
                boolean shouldContinue = true;
                /* Une trame est-elle arrivée ? */
                if (!incomingQueue.isEmpty()) {
                    // Only one frame is examined per pass. An unchanged state ends the loop, so
                    // further frames are read on later ticks.
                    String frame = pollIncoming();
                    /* Si le message a un gestionnaire de réponse, la trame lui est transmise. */
                    if(currentMessage.hasHandler()) {
                        // Handler results: 0 accepts the reply, 3 treats the frame as ordinary
                        // incoming data, and any other value except 1 drops the frame. In all
                        // three cases the wait continues until the deadline.
                        int retour = currentMessage.dispatch( currentMessage.getPayload(), frame);
                        if(retour == 0) {
                            state = DialogState.SEND_MESSAGE;
                            shouldContinue = false;
                        } else if(retour == 1) {
                            onFrameAcked(currentMessage, frame);
                        } else {
                            if(retour == 3) {
                                handleIncoming(frame);
                            }
                            shouldContinue = false;
                        }
                     } else if (frame.contains(currentMessage.getCurrentValue())) {
                         state = DialogState.SEND_MESSAGE;
                         /* Prise en compte de l'Alive. */
                         if (currentMessage.getCurrentKey().equalsIgnoreCase(RadioMessages.echoKing)) {
                             onAliveReceived();
                         }
                         shouldContinue = false;
                     } else if (!isAckFor(frame)) {
                         /* Prise en compte des autres trames reçues de la poste. */
                         handleIncoming(frame);
                         shouldContinue = false;
                     } else {
                         onFrameAcked(currentMessage, frame);
                     }
                }
                /* Si non, timeout d'attente de l'ACK ? */
                else if (!CommonUtils.isTimeoutElapsedNanos(ackDeadline)) {
                    shouldContinue = false;
                }
                /* Fin de l'attente : renvoi ou abandon du message. */
                if (shouldContinue) {
                    if (retryCount < -1) {
                        retryCount++;
                        state = DialogState.EXECUTE_SEND_MESSAGE;
                        break;
                    }
                    // The wait ended without an accepted reply. The message is dropped and
                    // reported failed with reason "timeout".
                    state = DialogState.REPOS;
                    sendAckInfo(currentMessage.getSequenceNo(), false, "timeout");
                    break;
                }
                break;

            case ATTENTE_INTER_TRAME:
                // Same millisecond clock as the deadline set for the inter-frame pause.
                if (CommonUtils.isTimeoutElapsed(interFrameDeadline)) {
                    state = DialogState.REPOS;
                }
                break;

            case SEND_ECHO:
                // The echo bypasses the outgoing queue, so it is sent even while sending is
                // disabled.
                currentMessage = buildFrame(RadioMessages.echoKing, RadioMessages.echoKingAck);
                retryCount = 0;
                state = DialogState.SEND_MESSAGE;
                break;

            case SEND_RESET_POSTE:
                Map<String, Object> params2 = new HashMap<String, Object>();
                params2.put("data", RadioMessages.reset);
                // The reset is sent directly, with no reply expected, followed by a fixed 3 s
                // pause.
                serialClient.send(params2);

                resetDeadline = CommonUtils.nanoTimePlus(resetDelayMs);
                state = DialogState.ATTENTE_ACK_RESET_POSTE;
                // Cleared only after sending, so REPOS does not send the reset a second time.
                resetRequested = false;
                break;

            case ATTENTE_ACK_RESET_POSTE:
                // Received frames accumulate during the pause and are drained by REPOS afterwards.
                if (CommonUtils.isTimeoutElapsedNanos(resetDeadline)) {
                    state = DialogState.REPOS;
                }
                break;

            case ASK_ETAT_CONNEXION:
                currentMessage = buildFrame(RadioMessages.connectionStateQuery, RadioMessages.connectionStateAck);
                retryCount = 0;
                // The next query may not be sent before 3 s from now.
                askDeadline = CommonUtils.nanoTimePlus(3000);
                state = DialogState.SEND_MESSAGE;
                break;
            }
        } while (previous != state);
    }


    /** Demande de reset de la poste, traitée au prochain tour de la machine à états. */
    private boolean resetRequested;

    /** Autorise l'envoi des trames de la file de sortie. */
    private boolean sendEnabled;

    /** Indice de la prochaine trame de la séquence d'initialisation. */
    private int messageIndex;

    /**
     * -1 equals NO_VALUE, so outgoing frames are blocked until setRadioState is called.
     */
    private int connectionState = -1;

    /* ==================== Connexion avec la poste ==================== */

    protected void setRadioIdentity(String id, String zone) {
        radioId = id;
        radioZone = zone;

        notifyEvent("EVT_GK_INFO_ID_RADIO",
                "EVT_GK_INFO_ID_RADIO_PARAM_ID_RADIO", radioId,
                "EVT_GK_INFO_ID_RADIO_PARAM_ZONE", radioZone);
    }

    protected void setRadioState(int state)
    {
        // Any value other than -1 unblocks the outgoing queue.
        connectionState = state;
    }

    /** Dernière période de test RSSI de la poste. */
    private int pollingPeriod = 0;

    public void setPeriod(int newPeriod) {
        pollingPeriod = newPeriod;
        // The period is in seconds, and 0 stops the polling. For example, 15 schedules the next
        // poll 15000 ms from now.
        rssiDeadline = newPeriod == 0 ? 0 : CommonUtils.nanoTimePlus(newPeriod * 1000);
    }

    /** Date de la prochaine demande d'état de connexion. */
    private long askDeadline = 0;

    /** Date d'échéance du prochain test du signal RSSI reçu de la poste. */
    private long rssiDeadline = 0;

    /**
     * Surveillance du fonctionnement de la poste et lancement des tests réguliers du signal RSSI.
     */
    @Override
    protected void onTick() {
        if (resyncPending) {
            resyncPending = false;
            resetSequence();
        }

        /* Demande de l'envoi d'un echo King ? */
        if (echoDeadline > 0 && CommonUtils.isTimeoutElapsedNanos(echoDeadline)) {
            // The deadline is re-armed from now every 10 s. Only a flag is set here, and REPOS
            // sends the echo when no reset or initialisation is pending.
            echoDeadline = CommonUtils.nanoTimePlus(echoPeriodMs);
            echoRequested = true;
        }

        /* Perte de l'Alive ? */
        if (aliveDeadline > 0 && CommonUtils.isTimeoutElapsedNanos(aliveDeadline)) {
            // Zeroing the deadline makes the loss notification fire once. It also lets the next
            // echo reply be treated as a return.
            aliveDeadline = 0;
            GlobalLogger.logWithCode(LogListener.LogLevel.warn, "Dialogue Kap4 -> Perte Alive", logCode);
            notifyAlive(false);
        }

        /* Fréquence de vérification du retour Alive de la poste. */
        if (aliveCheckDeadline > 0 && CommonUtils.isTimeoutElapsedNanos(aliveCheckDeadline)) {
            /* Reset de la poste si l'Alive est absent et qu'aucune init ni reset n'est en cours. */
            if (aliveDeadline == 0 && !initRequested && !resetRequested) {
                // Checked every 60 s. A reset is requested only when the Alive is still absent and
                // no initialisation or reset is underway.
                requestReset();
            }
            aliveCheckDeadline = CommonUtils.nanoTimePlus(60000);
        }

        /* Si la poste est connectée, récupération cyclique du RSSI de la Kap4. */
        if(connected && rssiDeadline > 0 && CommonUtils.isTimeoutElapsedNanos(rssiDeadline))
        {
            // The next poll is rescheduled before queueing. The request has priority 20.
            rssiDeadline = CommonUtils.nanoTimePlus(pollingPeriod * 1000);

            enqueueWithTimeout(RadioMessages.rssiQuery, RadioMessages.rssiAck, 20, pollingPeriod);
        }

        // The state machine runs after the timers, so flags set in this tick are acted on
        // immediately.
        runStateMachine();
    }

    private QueuedRequest pollOutgoing() {
        synchronized (outgoingQueue) {
            // remove(0) throws on an empty list. START_SEND_MESSAGE is only entered when the queue
            // is non-empty.
            return outgoingQueue.remove(0);
        }
    }

    private String pollIncoming() {
        synchronized (incomingQueue) {
            // The lock is needed because the serial thread appends to this list. Callers check
            // isEmpty before calling.
            return incomingQueue.remove(0);
        }
    }

    /** Réinitialisation du dialogue : relance de la séquence d'initialisation complète. */
    private void resetSequence()
    {
        // Restarts the init frames from the first one. Sending stays disabled and the connection
        // state is unknown until re-established.
        messageIndex = 0;
        sendEnabled = false;
        connectionState = NO_VALUE;
        initRequested = true;
    }

    /* ==================== Dialogue avec la poste ==================== */

    private long resetDeadline = 0;

    @Override
    public void onEvent(Object sender, String eventName, Map<String, Object> actionJar) {

    }

    @Override
    protected void onCommand(Command command) {

    }

    protected Map<String, Object> buildConfig()
    {
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("CONTEXT", context);

        // MODULE_BLUETOOTH and PORT_NAME are both filled from the same key.
        String moduleBt = Config.getValueOrDefault(Config.translate("PARAM_CONFIG_RADIO_MODULE_BT", getConfig()), "");
        config.put("MODULE_BLUETOOTH", moduleBt);

        String lien = Config.getValueOrDefault(Config.translate("PARAM_CONFIG_RADIO_MODULE_BT", getConfig()), "");
        config.put("PORT_NAME", lien);

        config.put("CONNECT_ORDER", 5);
        config.put("TIMEOUT_CONNECT", 60);

        int accessType = ConfigStore.getInt("radio_rs232_access_type", 0, getConfig());
        config.put("TYPE_ACCESS", accessType);

        return config;
    }

    /** Initialisation du client série servant aux échanges avec la poste. */
    protected void startSerial() {
        Map<String, Object> config = buildConfig();
        serialClient = new AtCommandProtocol(logCode);
        config.put("SERIAL_CLASS_NAME", LineParser.class.getName());
        config.put("rts", Boolean.FALSE);
        serialClient.addListener(new NullTag() {
            @Override
            public void onObjectCreated(Object sender, Map<String, Object> params) {
                /* Prise en compte du changement d'état de la connexion avec la poste. */
                if ("action_connexion".equals(params.get("param_action"))) {
                    // Every reported connection restarts initialisation, even when the link was
                    // already marked connected.
                    boolean c = ((String)params.get("etat_connexion")).equals("etat_connected");
                    if (c) {
                        resyncPending = true;
                    }
                    // The hook and the event fire only on an actual change of state.
                    if (connected != c) {
                        connected = c;
                        onConnectionChanged(connected);
                        notifyEvent("EVT_CONNEXION_CHANGE", "GK_CONNEXION_CHANGE_PARAM_STATE", Boolean.valueOf(connected));
                    }
                }
            }

            /** Réception d'une trame depuis la poste, produite par le client série et déposée à la file d'entrée. */
            @Override
            public void onObjectUpdated(Object dialog, Map<String, Object> values) {
                String frame = (String) values.get("data");
                synchronized (incomingQueue) {
                    // Frames are only stored here. Processing happens on the tick, under the same
                    // lock used when polling.
                    incomingQueue.add(frame);
                }
            }
        });
        // init receives the config with the line-based reader class and RTS disabled; it opens the
        // line, so the listener above is installed first.
        serialClient.init(config);

        // The init sequence is an echo followed by a version query, sent in this order.
        initFrames.add(new String[]{RadioMessages.echoKing, RadioMessages.echoKingAck});
        initFrames.add(new String[]{RadioMessages.versionQuery, RadioMessages.versionAck});

        /* Initialisation des cycles de surveillance Alive. */
        echoDeadline = CommonUtils.nanoTimePlus(echoPeriodMs);
        // The first Alive check happens 60 s after start, leaving time for initialisation.
        aliveCheckDeadline = CommonUtils.nanoTimePlus(60000);
    }

    /**
     * Démarrage du dialogue avec la poste.
     */
    @Override
    protected boolean onStart() {
        logCode = 21;

        int accessType = ConfigStore.getInt("radio_rs232_access_type", 0, getConfig());
        // With access type 1, onStart blocks for 8 s before opening the serial client. An
        // interrupt ends the wait early and is ignored.
        if(accessType == 1) {
            try {
                Thread.sleep(8000);
            } catch (InterruptedException e) {
            }
        }

        startSerial();
        return true;
    }

    @Override
    protected void onStop() {
        // serialClient is null if the module is stopped before it was started.
        if (serialClient != null) {
            serialClient.close();
        }
    }

    /** Date de la prochaine vérification du retour Alive. */
    private long aliveCheckDeadline = 0;

    private String radioId = "";
    private String radioZone = "";

}
