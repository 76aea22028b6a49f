/*
 * Drives an OBD adapter over a serial link, Bluetooth or USB depending on obd_access_type, as a
 * Module. onStart reads the config and then starts the connection in one of three ways: at once,
 * when power is connected, or after the IO module reports EVT_GIO_RB4ON_SEND. Link state arrives
 * through onObjectCreated and each received line through onObjectUpdated. When the link comes up,
 * a one-second timer is armed, after which onTick runs the init state machine: ATZ, ATE0, ATSP
 * protocol selection, then the 0100 test. While initializing is true, received lines are buffered
 * for processInit; once a protocol is found, onTick runs the send queue instead, which sends each
 * queued command, waits for a reply starting with its expected prefix and retries. onTick also
 * fires periodic PID requests, the repeated reboot pulse while the link is down and the delayed
 * connection-lost event.
 */
package obd;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.support.v4.app.NotificationCompat;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.config.AppConfig;
import app.calc.KlaxonController;
import app.calc.SupervisionService;
import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.config3.ConfigListener;
import app.config3.ConfigStore;
import app.log.LogListener;
import app.module.Module;
import app.connection.Connection;
import app.callback.ObjectListener;
import app.text.CommonUtils;
import fr.evvolia.king.R;

public class ObdManager extends Module implements ConfigListener, ObjectListener {

    /**
     * Replaced by a new AtCommandProtocol on every startObd; sendRaw writes through it, and it
     * reports back to this object as its listener.
     */
    Connection obdAccess;
    /**
     * Looked up in onStart. The OBD Bluetooth module is registered with it in startObd and removed
     * in stopObd, and onBluetoothChanged reports each link change to it.
     */
    private SupervisionService supervision;
    /**
     * Index into protocols of the protocol in use or to try first. A value of -1, or any value
     * outside protocols, makes processInit scan from index 0; it is reset to -1 when a protocol
     * step fails.
     */
    private int protocolIndex;
    /**
     * Index being tried during the scan. ETAT_INIT_SEND_PROTOCOLE increments it before sending, so
     * -1 makes the scan start at index 0.
     */
    private int protocolTry;
    /**
     * A value of 1 selects USB, which registers no Bluetooth module and adds a start delay in
     * onStart; any other value is treated as Bluetooth.
     */
    private int accessType;
    /**
     * Passed to ObdUtils to build the PID request and expected-reply codes and to wrap received
     * data into a command object.
     */
    private int dialogueType;

    /**
     * Sent by requestVersion; onDataReceived reports the lines arriving while this command is
     * current as the version.
     */
    private final String versionCommand = "ATI";
    private final int requestTimeout = 180000;
    private final int pollDelay = 1000;

    /**
     * Spacing between reboot pulses while the link stays down with hard reboot enabled.
     */
    private final int rebootDelay = 120000;
    /**
     * Number of sends per queued command: the first send and two retries.
     */
    private final int maxRetries = 3;
    /**
     * Per-send wait for the expected reply before a retry. With maxRetries at 3, a command that
     * never gets its reply is dropped about 3000 ms after its first send.
     */
    private final int sendDelay = 1000;
    /**
     * Enum order defines the indexes stored in obd_id_protocole and the order in which processInit
     * scans.
     */
    private final ObdProtocol[] protocols = ObdProtocol.values();

    /**
     * Last link state from onObjectCreated; it drives the notification and the reboot timer.
     */
    private boolean bluetoothConnected;
    /**
     * Reported in the dialogue-state event and selects the notification icon.
     */
    private boolean dialogueConnected;
    /**
     * Set only by onProtocolFound, and cleared on link loss, dialogue loss or restartInit. PID and
     * version requests are dropped while it is false, and onDialogueLost then does nothing.
     */
    private boolean dialogueActive = false;
    /**
     * Deadline for restarting init; 0 means not armed.
     */
    private long initDeadline = 0;
    /**
     * Selects which machine onTick runs: processInit while true, processSendQueue otherwise.
     */
    private boolean initializing = false;
    /**
     * Lines received while initializing. onObjectUpdated fills it, and consumeReceived reads and
     * empties it, each under the list's own lock.
     */
    private final List<String> receivedLines = new LinkedList<>();

    /**
     * Keyed by PID, and onTick sends requests in ascending key order.
     */
    private final Map<Integer, PidTimer> pidTimers = new TreeMap<>();

    /**
     * Consecutive commands dropped after using all their sends. Any acknowledged command resets
     * it, and the sixth drop in a row calls onDialogueLost.
     */
    private int failureCount = 0;
    // Reboot hard
    private boolean rebootHard = false;
    /**
     * Start time of the next reboot pulse on the nanoTimePlus clock; 0 means none. Cleared when
     * the link comes up.
     */
    private long rebootDeadline = 0;
    /**
     * End time of the current pulse, at which requestKlaxon(true) is called; 0 when no pulse is in
     * progress.
     */
    private long rebootStopAt = 0;
    //    Temporisation connexion lost
    private int connectionLostDelay = 0;
    /**
     * Time at which the connection-lost event fires if the link is still down; 0 when not armed.
     */
    private long connectionLostAt = 0;
    /**
     * Records that the lost event went out, so that the next connection sends the matching TRUE
     * event once.
     */
    private boolean connectionLostFired = false;
    // mode boitier en RB4ON pour reboot OBD
    private boolean rb4Pending = false;
    /**
     * Looked up in onStart only when hard reboot is enabled at start; onEvent compares event
     * sources against it.
     */
    private KlaxonController io = null;
    /**
     * Read by the power receiver to decide between startObd and stopObd.
     */
    private volatile boolean running = false;

    /**
     * Protocol index from obd_forced_id_protocole, or -1. When set, startObd starts from it, and
     * processInit accepts the first OK to ATSP without the 0100 test.
     */
    private int forcedProtocol = -1;

    private BroadcastReceiver powerReceiver = null;
    /**
     * True when the link follows the charger state; onStart then starts the connection only if a
     * charger is already plugged in.
     */
    private boolean powerMonitored = false;

    /**
     * States of processSendQueue: ETAT_REPOS takes the next queued message, ETAT_EMISSION sends it
     * and arms its reply deadline, and ETAT_ATTENTE_ACK waits for the acknowledgement or the
     * deadline.
     */
    private enum SendState {
        ETAT_REPOS, ETAT_EMISSION, ETAT_ATTENTE_ACK
    }
    private SendState sendState = SendState.ETAT_REPOS;
    /**
     * It is locked wherever it is touched, since queueMessage is reached from public request
     * methods as well as from onTick.
     */
    private final List<SentMessage> sendQueue = new LinkedList<>();
    /**
     * Message being sent or awaiting its reply. onObjectUpdated marks it acknowledged, and
     * processSendQueue clears it.
     */
    private SentMessage currentMessage = null;
    private final int ackTimeout = 60000;
    // Timeout du délai inter commande
    private long stepDeadline = 0;
    /**
     * Earliest time the next ATZ may be sent. It is set 60000 ms after each ATZ, so an init
     * restarted within that minute skips the ATZ step.
     */
    private long atzDeadline = 0;
    /**
     * Wait before sending ATE0; set 10000 ms ahead after a reply to ATZ.
     */
    private long ate0Deadline = 0;

    /**
     * Steps of processInit: ATZ, ATE0, ATSP with the stored index or a scan, then the 0100 test,
     * each send followed by a wait for its reply.
     */
    private enum InitState {
        ETAT_INIT_REPOS,
        ETAT_INIT_SEND_ATZ,
        ETAT_INIT_ATTENTE_ACK_ATZ,
        ETAT_INIT_SEND_ATE0,
        ETAT_INIT_ATTENTE_ACK_ATE0,
        ETAT_INIT_SEND_PROTOCOLE_CONFIG,
        ETAT_INIT_SEND_PROTOCOLE,
        ETAT_INIT_ATTENTE_ACK_PROTOCOLE,
        ETAT_INIT_SEND_TEST,
        ETAT_INIT_ATTENTE_ACK_TEST
    }
    private InitState initState = InitState.ETAT_INIT_REPOS;

    /**
     * Envoi d'une commande
     *
     * @param msgToSend Commande à envoyer
     * @param ackRecu ACK attendu
     */
    private void sendMsg(String msgToSend, String ackRecu) {
        // Every command queued this way gets sendDelay as its per-send reply wait and maxRetries
        // sends.
        queueMessage(msgToSend, ackRecu, sendDelay, maxRetries);
    }

    /**
     * Initialise l'envoi d'une commande
     *
     * @param msgToSend Commande à envoyer
     * @param ackRecu ACK attendu
     * @param delai Délai d'attente de l'ACK
     * @param retry Nombre d'envois
     */
    private void queueMessage(String msgToSend, String ackRecu, int delai, int retry) {
        SentMessage sentMsg = new SentMessage(msgToSend, ackRecu, retry, delai);
        synchronized (sendQueue) {
            sendQueue.add(sentMsg);
        }
    }

    /**
     * Ajoute une donnée reçue pendant l'init
     *
     * @param data donnée reçu
     */
    private void addReceived(String data) {
        synchronized (receivedLines) {
            receivedLines.add(data);
        }
    }

    /**
     * Gestion des envoi et de l'ACK
     */
    private void processSendQueue() {
        SendState previous;
        // Loops until a pass leaves the state unchanged, so one tick can take a message and send
        // it, or finish one message and send the next. The loop stops in ETAT_ATTENTE_ACK while
        // the deadline is still open.
        do {
            previous = sendState;
            switch (sendState) {
                case ETAT_REPOS:
                    synchronized (sendQueue) {
                        if (!sendQueue.isEmpty()) {
                            currentMessage = sendQueue.remove(0);
                            sendState = SendState.ETAT_EMISSION;
                        }
                    }
                    break;
                case ETAT_EMISSION:
                    if (currentMessage != null) {
                        sendRaw(currentMessage.getCommand());
                        // Uses up one of the message's sends and arms its reply deadline from the
                        // message's own wait.
                        currentMessage.decrementAndArm();
                        sendState = SendState.ETAT_ATTENTE_ACK;
                    }
                    break;
                case ETAT_ATTENTE_ACK:
                    if (currentMessage != null) {
                        // The acknowledgement is set by onObjectUpdated when a line starts with
                        // the expected prefix.
                        if (currentMessage.isAcked()) {
                            currentMessage = null;
                            sendState = SendState.ETAT_REPOS;
                            failureCount = 0;
                        } else if (currentMessage.isExpired()) {
                            // Example with 3 sends: after the first and second expiry,
                            // remainingSends is 1 and then 0 is not yet reached, so the command
                            // goes out again; after the third send it is 0 and the message is
                            // dropped.
                            if (currentMessage.hasRetriesLeft()) {
                                sendState = SendState.ETAT_EMISSION;
                            } else {
                                currentMessage = null;
                                sendState = SendState.ETAT_REPOS;
                                failureCount++;
                                // Six dropped commands in a row, with no acknowledgement in
                                // between, count as losing the dialogue.
                                if (failureCount > 5) {
                                    onDialogueLost();
                                }
                            }
                        }
                    }
                    break;
            }
        } while (previous != sendState);
    }

    /**
     * Procédure d'init
     */
    private void processInit() {
        // Advances at most one step per call, so each step of the sequence takes at least one
        // tick.
        switch (initState) {
            case ETAT_INIT_REPOS:
                // Drops lines left from an earlier attempt so they cannot acknowledge the new
                // commands.
                clearReceived();
                // ATZ is sent only once its 60000 ms spacing has passed; otherwise ATE0 follows
                // directly, with ate0Deadline cleared rather than armed.
                if (CommonUtils.isTimeoutElapsed(atzDeadline)) {
                    initState = InitState.ETAT_INIT_SEND_ATZ;
                } else {
                    ate0Deadline = 0;
                    initState = InitState.ETAT_INIT_SEND_ATE0;
                }
                break;

            case ETAT_INIT_SEND_ATZ:
                sendRaw("ATZ");
                stepDeadline = CommonUtils.currentTimeMillisPlus(5000);
                atzDeadline = CommonUtils.currentTimeMillisPlus(60000);
                initState = InitState.ETAT_INIT_ATTENTE_ACK_ATZ;
                break;

            case ETAT_INIT_ATTENTE_ACK_ATZ:
                // An empty expected value makes consumeReceived accept any line, so any reply to
                // ATZ within 5000 ms counts. On timeout the REPOS step runs again and, since
                // atzDeadline is now a minute away, goes straight to ATE0.
                if (consumeReceived("")) {
                    initState = InitState.ETAT_INIT_SEND_ATE0;
                    ate0Deadline = CommonUtils.currentTimeMillisPlus(10000);
                } else if (CommonUtils.isTimeoutElapsed(stepDeadline)) {
                    initState = InitState.ETAT_INIT_REPOS;
                }
                break;

            case ETAT_INIT_SEND_ATE0:
                // Waits out the 10000 ms set after an ATZ reply before sending ATE0.
                if (CommonUtils.isTimeoutElapsed(ate0Deadline)) {
                    sendRaw("ATE0");
                    stepDeadline = CommonUtils.currentTimeMillisPlus(1000);
                    initState = InitState.ETAT_INIT_ATTENTE_ACK_ATE0;
                }
                break;

            case ETAT_INIT_ATTENTE_ACK_ATE0:
                // If no OK arrives within 1000 ms, the whole sequence restarts from
                // ETAT_INIT_REPOS.
                if (consumeReceived("OK")) {
                    initState = InitState.ETAT_INIT_SEND_PROTOCOLE_CONFIG;
                } else if (CommonUtils.isTimeoutElapsed(stepDeadline)) {
                    initState = InitState.ETAT_INIT_REPOS;
                }
                break;

            case ETAT_INIT_SEND_PROTOCOLE_CONFIG:
                // A stored or forced index inside protocols is tried alone first; otherwise the
                // scan starts.
                if (protocolIndex > -1 && protocolIndex < protocols.length) {
                    sendRaw("ATSP" + protocols[protocolIndex].getCode());
                    stepDeadline = CommonUtils.currentTimeMillisPlus(1000);
                    initState = InitState.ETAT_INIT_ATTENTE_ACK_PROTOCOLE;
                } else {
                    initState = InitState.ETAT_INIT_SEND_PROTOCOLE;
                }   
                // Set to -1 in both branches. In the scan, ETAT_INIT_SEND_PROTOCOLE increments it
                // to 0 first; in the stored-index path, -1 tells ETAT_INIT_ATTENTE_ACK_PROTOCOLE
                // to take protocolIndex instead.
                protocolTry = -1;
                break;
            case ETAT_INIT_SEND_PROTOCOLE:
                // Stays within protocols because this step is entered only with protocolTry at -1
                // or below protocols.length - 1.
                protocolTry++;
                sendRaw("ATSP" + protocols[protocolTry].getCode());
                stepDeadline = CommonUtils.currentTimeMillisPlus(1000);
                initState = InitState.ETAT_INIT_ATTENTE_ACK_PROTOCOLE;
                break;
            case ETAT_INIT_ATTENTE_ACK_PROTOCOLE:
                if (consumeReceived("OK")) {
                    // Without a forced protocol, every OK is checked with 0100. With a forced
                    // protocol, the OK alone ends init and no index is saved to the config.
                    if (forcedProtocol == -1) {
                        if (protocolTry == -1) {
                            protocolTry = protocolIndex;
                        }
                        initState = InitState.ETAT_INIT_SEND_TEST;
                    } else {
                        if (protocolTry != -1) {
                            protocolIndex = protocolTry;
                        }
                        onProtocolFound();
                    }
                } else if (CommonUtils.isTimeoutElapsed(stepDeadline)) {
                    // Clearing protocolIndex makes the next attempt scan from index 0 instead of
                    // retrying the stored index.
                    protocolTry = -1;
                    initState = InitState.ETAT_INIT_REPOS;
                    protocolIndex = -1;
                }
                break;

            case ETAT_INIT_SEND_TEST:
                sendRaw("0100");
                stepDeadline = CommonUtils.currentTimeMillisPlus(10000);
                initState = InitState.ETAT_INIT_ATTENTE_ACK_TEST;
                break;

            case ETAT_INIT_ATTENTE_ACK_TEST:
                // A line containing 4100 confirms the protocol, and its index is saved so the next
                // start tries it first.
                if (consumeReceived("4100")) {
                    protocolIndex = protocolTry;
                    onProtocolFound();
                    ConfigStore.setValueSilently("obd_id_protocole", "" + protocolIndex);
                } else if (CommonUtils.isTimeoutElapsed(stepDeadline)) {
                    // On timeout the next index is tried. Example: if stored index 3 fails,
                    // indexes 4, 5 and on to the last are tried; after the last fails,
                    // protocolIndex becomes -1 and the next attempt scans from 0.
                    if (protocolTry < protocols.length - 1) {
                        initState = InitState.ETAT_INIT_SEND_PROTOCOLE;
                    } else {
                        protocolIndex = -1;
                        initState = InitState.ETAT_INIT_REPOS;
                    }
                }
                break;
        }
    }

    /**
     * Changement du status de la connexion au dialogue
     *
     * @param connected Connecté ou déconnecté
     */
    private void setDialogueConnected(boolean connected) {
        dialogueConnected = connected;
        notifyEvent("OBD_DIALOGUE_CONNEXION_STATE_CHANGE",
                "PARAM_EVT_OBD_CONNEXION_STATE_CHANGE_VALUE",
                connected ? "CONNECTED" : "DISCONNECTED");
    }

    /**
     * Changement du status de la connexion bluetooth
     *
     * @param connected Connecté ou déconnecté
     */
    private void onBluetoothChanged(boolean connected) {
        supervision.onModuleConnectionChanged("OBD", connected);
        notifyEvent("OBD_BT_CONNEXION_STATE_CHANGE",
                "PARAM_EVT_OBD_CONNEXION_STATE_CHANGE_VALUE",
                connected ? "CONNECTED" : "DISCONNECTED");
        // Set before updateNotification and updateRebootTimer, which both read it.
        bluetoothConnected = connected;
        updateNotification();
        updateRebootTimer();
        if (connected) {
            // Init starts about 1000 ms after the link comes up, through onTick.
            armInitTimer();
            connectionLostAt = 0L;
            // Sends the recovery event only if the lost event actually fired during this outage.
            if (connectionLostFired) {
                connectionLostFired = false;
                notifyEvent("OBD_CONNEXON_LOST_SATE",
                        "PARAM_EVT_OBD_CONNEXON_LOST_STATE", Boolean.TRUE);
            }
        } else {
            if (dialogueConnected) {
                setDialogueConnected(false);
            }
            // Stops PID and version requests until a new protocol is found.
            dialogueActive = false;
            // With a delay configured, the lost event fires only if the link stays down that long.
            if (connectionLostDelay > 0) {
                connectionLostAt = CommonUtils.nanoTimePlus(connectionLostDelay);
            }
        }
    }

    /**
     * Reinitialiser obdManager quand le module de connexion change au niveau de
     * la config
     */
    private void onModuleChanged() {
        // Closes the old link before startObd replaces obdAccess and re-reads the module, pin and
        // access type.
        if (obdAccess != null) {
            obdAccess.close();
        }
        startObd();
    }

    /**
     * Régler le timer de reboot du périphérique OBD
     */
    private void updateRebootTimer() {
        // A connection cancels the pulse schedule; a loss with hard reboot enabled starts it one
        // rebootDelay ahead.
        if (bluetoothConnected) {
            rebootDeadline = 0;
        } else if (rebootHard) {
            rebootDeadline = CommonUtils.nanoTimePlus(rebootDelay);
        }
    }

    /**
     * Vider la queue d'envoi lors de la perte du dialogue
     */
    private void clearSendQueue() {
        synchronized (sendQueue) {
            sendQueue.clear();
        }
    }

    /**
     * Arrêt de la connexion
     */
    private void stopObd() {
        // Cleared first so the power receiver sees the stop. The connection is closed, and
        // obdAccess is kept until the next startObd replaces it.
        running = false;
        supervision.removeBluetoothModule("OBD");
        if (obdAccess != null) {
            obdAccess.close();
        }
    }

    private String getLinkName() {
        // Used only in the log text for connection events.
        if (accessType == 1) {
            return "USB RS232";
        } else {
            return "Bluetooth RS232";
        }
    }

    /**
     * Méthode de récupération d'erreur suite à une déconnexion au dialogue
     */
    private void onDialogueLost() {
        // The guard makes repeated failures after the loss, or failures while dialogueActive is
        // false, do nothing.
        if (!dialogueActive) {
            return;
        }
        GlobalLogger.log(LogListener.LogLevel.info, "Perte dialogue OBD");
        dialogueActive = false;
        setDialogueConnected(false);
        failureCount = 0;
        // Commands queued for the old dialogue are discarded, and init restarts about 1000 ms
        // later through armInitTimer.
        clearSendQueue();
        armInitTimer();
        updateNotification();
    }

    /**
     * Mettre les paramètres de configuration en route et démarrer
     */
    private void startObd() {
        // Set before the try, so running stays true even if setup throws and the error is only
        // logged.
        running = true;
        try {
            // création d'une nouvelle connexion
            obdAccess = new AtCommandProtocol(logCode);

            Map<String, Object> config = new HashMap<>();

            accessType = ConfigStore.getInt("obd_access_type", 0);
            String module = ConfigStore.getString("module_obd", "NC");
            String pin = ConfigStore.getString("pin_module_obd", null);


            // The Bluetooth module is registered with supervision only for a named module over
            // Bluetooth; "NC" or USB access removes it.
            if (!"NC".equals(module) && accessType != 1) {
                supervision.addBluetoothModule("OBD", true, module, pin);
            } else {
                supervision.removeBluetoothModule("OBD");
            }

            config.put("CONTEXT", context);
            config.put("MODULE_BLUETOOTH", module);
            config.put("PORT_NAME", module);
            config.put("SPEED", 38400);
            config.put("CREATE_SOCKET_WITH_RFCOM", ConfigStore.getString("create_socket_with_service_record", null));
            config.put("CONNECT_ORDER", 10);
            config.put("TIMEOUT_CONNECT", 30);
            config.put("TYPE_ACCESS", accessType);

            obdAccess.init(config);
            obdAccess.addListener(this);

            // Utiliation du protocole forcé, sinon du protocole connu
            protocolIndex = forcedProtocol > -1 ? forcedProtocol : ConfigStore.getInt("obd_id_protocole", -1);
        } catch (Exception e) {
            GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), e, "Pb à l'init de la gestion Obd", logCode);
        }
    }

    /**
     * Enregistrement du receiver du power state
     */
    private void registerPowerReceiver() {
        // Builds and registers the receiver at most once, for both the connected and the
        // disconnected action.
        if (powerReceiver == null) {
            powerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any action other than ACTION_POWER_CONNECTED is taken as a disconnection.
                    boolean connecte = intent.getAction().equals(Intent.ACTION_POWER_CONNECTED);
                    GlobalLogger.logWithCode(LogListener.LogLevel.info, "Changement de l'etat de charge: " + (connecte ? "connexion" : "deconnexion")
                            + " du module OBD", logCode);
                    // Checks running so that repeated broadcasts of the same state neither start
                    // nor stop a second time.
                    if (!connecte && running) {
                        stopObd();
                    } else if (connecte && !running) {
                        startObd();
                    }
                }
            };
            context.registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
            context.registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        }
    }

    /**
     * On reprend l'initialisation de la connexion au dialogue
     */
    private void restartInit() {
        // Called from onTick when initDeadline passes; the next tick runs processInit from
        // ETAT_INIT_REPOS.
        dialogueActive = false;
        initializing = true;
        initState = InitState.ETAT_INIT_REPOS;
    }

    /**
     * Mettre les notifications dans la barre des notif en fonction du status de
     * connexion
     */
    private void updateNotification() {
        // Uses notification id 2 for both icons, so the dialogue and link-only notifications
        // replace each other and one cancel removes either.
        NotificationManager notifMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (bluetoothConnected) {
            NotificationCompat.Builder b;
            if (dialogueConnected) {
                b = AppConfig.createNotificationBuilder((ContextWrapper) context)
                        .setSmallIcon(R.drawable.icone_notification_obd_dialog)
                        .setContentTitle(context.getString(R.string.obd_connecte));
            } else {
                b = AppConfig.createNotificationBuilder((ContextWrapper) context)
                        .setSmallIcon(R.drawable.icone_notification_obd_connect)
                        .setContentTitle(context.getString(R.string.obd_trouve));
            }
            b.setWhen(0L).setAutoCancel(false).setOngoing(true
            );

            Notification notif = b.build();
            notifMgr.notify(2, notif);
        } else {
            notifMgr.cancel(2);
        }
    }

    /**
     * Toutes les données reçu au moment de l'init sont stockées dans une liste
     * pour traitement
     */
    private void clearReceived() {
        synchronized (receivedLines) {
            receivedLines.clear();
        }
    }

    /**
     * Envoi avec le protocole de connexion (voir AtCommandProtocol)
     *
     * @param cmd Commande à envoyer
     */
    private void sendRaw(String cmd) {
        // Bypasses the queue, so there is no reply wait or retry; processInit and processSendQueue
        // both send through here.
        Map<String, Object> map = new HashMap<>();
        map.put("data", cmd);
        obdAccess.send(map);
    }

    /**
     * Protocole trouvé : fin de l'init et passage en mode dialogue
     */
    private void onProtocolFound() {
        // Clearing initializing hands onTick over to processSendQueue. protocolIndex must already
        // be a valid index, since the label lookup reads it.
        initializing = false;
        dialogueActive = true;
        setDialogueConnected(true);
        initState = InitState.ETAT_INIT_REPOS;
        notifyEvent("OBD_DIALOGUE_INIT", "PARAM_OBD_DIALOGUE_PROTOCOLE",
                protocols[protocolIndex].getLabel());
        updateNotification();
    }

    /**
     * On vide les données traitées
     *
     * @param acknowledge Valeur expected
     * @return true si l'envoi est acquitté
     */
    private boolean consumeReceived(String acknowledge) {
        boolean found = false;
        synchronized (receivedLines) {
            for (String line : receivedLines) {
                // Every line is tested, and the list is emptied whatever the result, so
                // non-matching lines are lost. An empty expected value matches any line; an empty
                // list returns false.
                found |= line.contains(acknowledge) | acknowledge.equals("");
            }
            receivedLines.clear();
        }
        return found;
    }

    /**
     * Traitement des données reçu (moniteur, PID)
     *
     * @param data Données reçu
     */
    private void onDataReceived(String data) {
        // Any line arriving while ATI is the current message, including lines after its
        // acknowledgement and before the next tick, is reported as the version.
        if (currentMessage != null && currentMessage.getCommand().equalsIgnoreCase("ATI")) {
            notifyEvent("OBD_VERSION_RECEIVED", "PARAM_EVT_OBD_VERSION_RECEIVED_VERSION", data);
        }
        parsePid(data);
    }

    /**
     * Analyse des messages entrants et insertion si PID Command
     *
     * @param data Donnée reçue entrante
     */
    private void parsePid(String data) {
        // A mode 01 reply is "41", the PID, then its data bytes: "4100BE1FB810".
        if (data.startsWith("41")) {
            // Example: 4100BE1FB810 leaves 00BE1FB810, giving pid hex 00 = 0 and data BE1FB810; a
            // line starting 4120 gives pid 32.
            String dataReceived = data.substring(2);
            int pid = CommonUtils.parseHexIntOrDefault(dataReceived.substring(0, 2), -1);
            dataReceived = dataReceived.substring(2);
            List<Integer> supportedPids;
            // Replies to 0100, 0120, 0140 and 0160 list the supported PIDs in ranges of 32. Each
            // range that lists the next range's PID queues the request for it, so one 0100 walks
            // the ranges in turn. Requests queued during init wait until processSendQueue runs.
            if (pid == 0) {
                supportedPids = ObdUtils.decodeSupportedPids(pid, dataReceived);
                if (supportedPids.contains(32)) {
                    sendMsg("0120", "4120");
                }
                GlobalLogger.log(LogListener.LogLevel.debug, "Liste des PIDs supportés (plage de 01 à 32): " + supportedPids.toString());
            } else if (pid == 32) {
                supportedPids = ObdUtils.decodeSupportedPids(pid, dataReceived);
                if (supportedPids.contains(64)) {
                    sendMsg("0140", "4140");
                }
                GlobalLogger.log(LogListener.LogLevel.debug, "Liste des PIDs supportés (plage de 33 à 64): " + supportedPids.toString());
            } else if (pid == 64) {
                supportedPids = ObdUtils.decodeSupportedPids(pid, dataReceived);
                if (supportedPids.contains(96)) {
                    sendMsg("0160", "4160");
                }
                GlobalLogger.log(LogListener.LogLevel.debug, "Liste des PIDs supportés (plage de 65 à 96): " + supportedPids.toString());
            } else if (pid == 96) {
                supportedPids = ObdUtils.decodeSupportedPids(pid, dataReceived);
                GlobalLogger.log(LogListener.LogLevel.debug, "Liste des PIDs supportés (plage de 97 à 128): " + supportedPids.toString());
            }
        }
        // Every line, not only 41 replies, is forwarded as an event built for dialogueType.
        notifyEvent("OBD_DATA_RECEIVED",
                "PARAM_EVT_OBD_DATA_RECEIVED_PID_OBJ",
                ObdUtils.createCommand(dialogueType, data));
    }

    /**
     * Information système concernant les évènements de connexion avec le
     * périphérique
     *
     * @param source Source du message
     * @param evt Message du l'évènement
     */
    @Override
    public void onObjectCreated(Object source, Map<String, Object> evt) {
        // Only connection actions are handled; any etat_connexion other than etat_connected counts
        // as disconnected.
        if (evt.containsKey("param_action")
                && evt.get("param_action").toString().equalsIgnoreCase("action_connexion")) {
            boolean connected;
            if (evt.get("etat_connexion").toString().equalsIgnoreCase("etat_connected")) {
                GlobalLogger.logWithCode(LogListener.LogLevel.info, "Connexion " + getLinkName() + " etablie", logCode);
                connected = true;
            } else {
                GlobalLogger.logWithCode(LogListener.LogLevel.info, "Connexion " + getLinkName() + " terminée", logCode);
                connected = false;
            }
            onBluetoothChanged(connected);
        }
    }

    /**
     * Evènements IO
     *
     * @param source Source du message IO
     * @param evt Evènements du message IO
     * @param param Paramètre de l'event IO
     */
    @Override
    public void onEvent(Object source, String evt, Map<String, Object> param) {
        // Defers startObd until the IO module reports EVT_GIO_RB4ON_SEND after onStart's
        // requestKlaxon(true); rb4Pending makes this happen once.
        if (source == io) {
            if (evt.equals("EVT_GIO_RB4ON_SEND") && rb4Pending) {
                rb4Pending = false;
                startObd();
            }
        }
    }

    /**
     * Traitement périodique du module
     */
    @Override
    protected void onTick() {
        // Timeout infos commandes
        if (initDeadline > 0 && CommonUtils.isTimeoutElapsed(initDeadline)) {
            // Cleared before restartInit so that a single arming restarts init only once.
            initDeadline = 0;
            restartInit();
        }
        // Verification queue / ack_reçu / commande_retry
        if (initializing) {
            processInit();
        } else {
            processSendQueue();
        }
        // Demandes périodiques des PIDs
        if (!pidTimers.isEmpty()) {
            // lastSent holds the next due time rather than the last send. The first tick after a
            // PID is registered schedules its first request one period ahead, and each later
            // expiry reschedules and then requests. Example: a 5000 ms period registered at time t
            // gives requests near t+5000, t+10000 and so on.
            for (Map.Entry<Integer, PidTimer> entry : pidTimers.entrySet()) {
                PidTimer timer = entry.getValue();
                if (timer.getLastSent() == 0L) {
                    timer.setLastSent(CommonUtils.currentTimeMillisPlus(timer.getPeriod()));
                } else if (CommonUtils.isTimeoutElapsed(timer.getLastSent())) {
                    timer.setLastSent(CommonUtils.currentTimeMillisPlus(timer.getPeriod()));
                    // Dropped unless dialogueActive, but the schedule still advances.
                    sendPidRequest(entry.getKey());
                }
            }
        }

        // Reboot
        if (rebootDeadline > 0 && CommonUtils.isTimeoutElapsedNanos(rebootDeadline)) {
            // requestKlaxon(false) starts a pulse, and requestKlaxon(true) ends it 2000 later. The
            // next pulse is scheduled rebootDelay after this one, so pulses repeat while the link
            // stays down.
            rebootDeadline = CommonUtils.nanoTimePlus(rebootDelay);
            rebootStopAt = CommonUtils.nanoTimePlus(2000);
            io.requestKlaxon(false);
        } else if (rebootStopAt > 0 && CommonUtils.isTimeoutElapsedNanos(rebootStopAt)) {
            rebootStopAt = 0;
            io.requestKlaxon(true);
        }

        // Perte de connexion
        if (connectionLostAt > 0 && CommonUtils.isTimeoutElapsedNanos(connectionLostAt)) {
            // Fires once per outage: connectionLostAt is cleared, and connectionLostFired lets the
            // reconnection send the TRUE event.
            connectionLostAt = 0L;
            connectionLostFired = true;
            notifyEvent("OBD_CONNEXON_LOST_SATE",
                    "PARAM_EVT_OBD_CONNEXON_LOST_STATE", Boolean.FALSE);
        }
    }

    @Override
    protected void onCommand(Command cmd) {
    }

    /**
     * Traitement des données reçues
     *
     * @param param Données reçu
     */
    @Override
    public void onObjectUpdated(Object source, Map<String, Object> param) {
        // During init, lines go only to the buffer for processInit. Afterwards, a line starting
        // with the current message's expected prefix acknowledges it. In both cases every line is
        // then passed to onDataReceived.
        String data = (String) param.get("data");
        if (initializing) {
            addReceived(data);
        } else if (currentMessage != null && currentMessage.matchesPrefix(data)) {
            currentMessage.setAcked(true);
        }
        onDataReceived(data);
    }

    /**
     * Période de rafraichissement de PID demandé
     *
     * @param pid Code PID
     * @param period Valeur de la période de rafraichissement
     */
    public synchronized void setPidPeriod(int pid, int period) {
        // The period can only shrink, and a new timer starts at 10000 ms. Example:
        // setPidPeriod(12, 5000) gives 5000, a later setPidPeriod(12, 8000) keeps 5000, and
        // setPidPeriod(13, 20000) keeps 10000.
        PidTimer timer = null;
        if (!pidTimers.containsKey(pid)) {
            timer = new PidTimer();
            pidTimers.put(pid, timer);
        } else {
            timer = pidTimers.get(pid);
        }
        if (timer.getPeriod() > period) {
            timer.setPeriod(period);
        }
    }

    /**
     * Demande d'un PID au module
     *
     * @param pid Code PID
     */
    public void sendPidRequest(Integer pid) {
        if (dialogueActive) {
            // Builds both the request and the reply prefix that acknowledges it from dialogueType.
            sendMsg(ObdUtils.getFrameResponseCode(dialogueType, pid), ObdUtils.getDataResponseCode(dialogueType, pid));
        }
    }

    /**
     * Demande l'info de version du module
     */
    public void requestVersion() {
        if (dialogueActive) {
            // An empty expected value makes any next line acknowledge the ATI command.
            sendMsg(versionCommand, "");
        }
    }

    /**
     * Lors du changement de valeurs de configuration définie dans la clé
     *
     * @param key clé de la config
     */
    @Override
    public void onChanged(String key) {
        // A module change restarts the link with the new settings. A change to obd_reboot_hard
        // only updates the flag, and other keys are ignored.
        if ("module_obd".equalsIgnoreCase(key)) {
            onModuleChanged();
        } else if ("obd_reboot_hard".equalsIgnoreCase(key)) {
            rebootHard = ConfigStore.getBoolean("obd_reboot_hard", false);
        }
    }

    /**
     * Arrêt de l'utilisation du module OBD
     */
    @Override
    protected void onStop() {
        ConfigStore.unregisterListener((ContextWrapper) context, this);
        if (powerReceiver != null) {
            context.unregisterReceiver(powerReceiver);
        }
        stopObd();
    }

    /**
     * Initialisation du module
     *
     * @return true
     */
    @Override
    protected boolean onStart() {
        // The forced protocol and the dialogue type are read only here.
        logCode = 8;
        AppConfig.addChannel("gestionobd");
        forcedProtocol = ConfigStore.getInt("obd_forced_id_protocole", -1);
        dialogueType = ConfigStore.getInt("obd_type_dialogue", 0);
        // Local copy of the access type; the field itself is set later by startObd.
        int accessType = ConfigStore.getInt("obd_access_type", 0);
        // USB access waits 8000 ms before going on; an interrupt ends the wait early.
        if (accessType == 1) {
            try {
                Thread.sleep(8000);
            } catch (InterruptedException e) {
            }
        }
        supervision = (SupervisionService) getModule("calcul_supervision");

        ConfigStore.registerListener((ContextWrapper) context, this);
        // The config value is scaled by 1000 and armed right away, so the lost event also fires if
        // no connection is made within the delay after start.
        connectionLostDelay = ConfigStore.getInt("obd_tempo_connexion_lost", 0) * 1000;
        if (connectionLostDelay > 0) {
            connectionLostAt = CommonUtils.nanoTimePlus(connectionLostDelay);
        }
        boolean enabled = false;
        // Power following applies only to Bluetooth access. The sticky battery intent tells
        // whether a USB or AC charger is already connected.
        if (accessType == 0 && ConfigStore.getBoolean("obd_connexion_with_power_state", false)) {
            powerMonitored = true;
            registerPowerReceiver();
            IntentFilter ifilter = new IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, ifilter);
            int plugged = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, -1);
            enabled = (plugged == BatteryManager.BATTERY_PLUGGED_USB)
                    || (plugged == BatteryManager.BATTERY_PLUGGED_AC);
        }

        rebootHard = ConfigStore.getBoolean("obd_reboot_hard", false);
        // With hard reboot, the connection starts only when the IO module answers in onEvent, and
        // the pulse schedule is armed from the start. Otherwise it starts now, unless power
        // following is on and no charger is connected.
        if (rebootHard) {
            io = (KlaxonController) getModule("gestion_io");
            io.addListener(this);
            io.requestKlaxon(true);
            rebootDeadline = CommonUtils.nanoTimePlus(rebootDelay);
            rb4Pending = true;
        } else if (!powerMonitored || enabled) {
            startObd();
        }
        return true;
    }

    /**
     * Setter pour le timer d'init du module
     */
    public void armInitTimer() {
        // onTick calls restartInit once this 1000 ms deadline has passed.
        initDeadline = CommonUtils.currentTimeMillisPlus(1000);
    }

    /**
     * A queued command with its expected reply prefix, its remaining sends and its per-send wait.
     * maxSends holds the wait passed in as timeout, not a count.
     */
    private class SentMessage {

        private final String command;
        private final String expectedPrefix;
        private int remainingSends;
        private final int maxSends;
        private boolean ackReceived = false;
        private long ackDeadline;

        public SentMessage(String cmd, String ack, int remaining, int timeout) {
            this.command = cmd;
            // The prefix is upper-cased here, and each incoming line is upper-cased in
            // matchesPrefix, so the match ignores case; a null prefix accepts any line.
            this.expectedPrefix = ack != null ? ack.toUpperCase() : null;
            this.remainingSends = remaining;
            this.maxSends = timeout;
        }

        public boolean hasRetriesLeft() {
            return remainingSends > 0;
        }

        public void decrementAndArm() {
            remainingSends--;
            ackDeadline = CommonUtils.currentTimeMillisPlus(maxSends);
        }

        public String getCommand() {
            return command;
        }

        public boolean matchesPrefix(String data) {
            return expectedPrefix == null || data.toUpperCase().startsWith(expectedPrefix);
        }

        public boolean isAcked() {
            return ackReceived;
        }

        public boolean isExpired() {
            return CommonUtils.isTimeoutElapsed(ackDeadline);

        }

        public void setAcked(boolean acked) {
            this.ackReceived = acked;
        }

        @Override
        public String toString() {
            return "MessageToSend{msgToSend=" + command + ", ackRecu=" + ackReceived + '}';
        }
    }

    /**
     * Per-PID schedule read by onTick. period defaults to 10000 ms, and lastSent holds the next
     * due time, staying 0 until the first schedule.
     */
    private class PidTimer {

        int period = 10000;
        long lastSent = 0;

        public int getPeriod() {
            return period;
        }

        public long getLastSent() {
            return lastSent;
        }

        public void setPeriod(int period) {
            this.period = period;
        }

        public void setLastSent(long lastSent) {
            this.lastSent = lastSent;
        }
    }

}
