/*
 * Drives a radio through a state machine that runs on each tick. The terminal-facing overrides
 * (setCall, setStatus, setRecording, notifyEvent) only record pending requests, and
 * runStateMachine turns them into radio commands one at a time. It keeps each command's returned
 * id in lastResult and waits for the matching ACK_INFO event that onEvent queues. When the radio
 * announces a re-initialization, INIT refetches volume, folder list, selected folder, its groups
 * and selected group, one timed step per missing item. The protected setVolume, addFolder,
 * onFolderSelected, addGroupToSelectedFolder and selectGroup methods update the cached state that
 * INIT and the waits check. Commands posted with postCommand return through onCommand and are
 * answered from that cache, with a radio fetch scheduled when the cache is empty.
 */
package directory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.calc.BluetoothModule;
import app.calc.TetraRadioDevice;
import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.config3.ConfigStore;
import app.log.LogListener.LogLevel;
import app.telephony.PhonyHandler;
import app.text.CommonUtils;
import app.tracker.BitFieldDecoder;
import services.ServiceLocator;

/**
 * All radio state lives in instance fields used from onTick, onEvent and the overrides; only the
 * two received-SDS lists are accessed inside synchronized blocks.
 */
public abstract class JalneviaBase
                extends PhonyHandler
                {

    /**
     * Upper bound used by setStatus when clamping; it is static, so all instances share the value
     * read by the most recent onStart through readMaxVolume.
     */
    public static int maxVolume = 1;

    // GESTION HOST RADIO
    protected BluetoothModule radio;


    // ETATS DE LA MACHINE A ETAT GESTION MENUES
    private enum JalneviaState {
        REPOS,
        INIT,

        ASK_VOLUME,
        ATTENTE_ACK_VOLUME,

        ASK_FOLDER_SELECT,
        ATTENTE_ACK_FOLDER_SELECT,

        ASK_GROUP_SELECT,
        ATTENTE_ACK_GROUP_SELECT,

        ASK_FOLDER_LIST,
        ATTENTE_ACK_FOLDER_LIST,

        ASK_GROUPS_LIST,
        ATTENTE_ACK_GROUPS_LIST,
        START_ASK_GROUPS_LIST,

        ATTENTE_ACK_CHANGE_FOLDER,

        ASK_CHANGE_VOLUME,

        ASK_CHANGE_VOLUME_UP,
        ASK_CHANGE_VOLUME_DOWN,
        ATTENTE_ACK_CHANGE_VOLUME,

        ASK_CHANGE_VOLUME_SET,
        ATTENTE_ACK_CHANGE_VOLUME_SET,

        ASK_CHANGE_FOLDER,
        ATTENTE_ACK_CHANGE_FOLDER_CHANGE_GROUP,

        ASK_CHANGE_GROUP,
        START_ASK_CHANGE_GROUP,
        ATTENTE_ACK_CHANGE_GROUP,

        SEND_SDS,
        ATTENTE_ACK_SEND_SDS,
        ATTENTE_ACK_CMD_SEND_SDS,

        ASK_INFO_GROUP_ETAPE1,
        ATTENTE_ACK_ASK_INFO_GROUP_ETAPE1,
        ASK_INFO_GROUP_ETAPE2,
        ATTENTE_ACK_ASK_INFO_GROUP_ETAPE2;
    }

    // PARAMETRES ET CONSTANTES de la machine a etats
    //==================================================
    // DONNEES COMMUNES AUX STATES MACHINE
    private short lastResult;

    /**
     * Lower clamp bound for setStatus, read from jalnevia_volume_min in onStart and refreshed by
     * onChanged.
     */
    private int minVolume;
    /**
     * When true, setCall persists the chosen group, and INIT asks for it again if the radio comes
     * back on a different group.
     */
    private boolean saveLastGroup;
    //----------------------------------------------------

//  DONNEES SPECIFIQUES AUX STATES MACHINE DU COMPOSANT
    //----------------------------------

    private final int ackTimeoutMs = 5 * 1000;
    /**
     * A folder or group change is sent at most maxRetries + 1 times: after the sixth failure
     * retryCount is 6, which exceeds 5, and the change is dropped. Each acknowledgement wait
     * (ackTimeoutMs) lasts 5000 ms, except the folder list wait and the SDS delivery wait.
     */
    private final int maxRetries = 5;

    // COMMANDES TERMINAL
    private final String volumeInfoCmd= "GET_VOLUME_INFO";
    /**
     * Action names posted through postCommand by setMuted, selectCall, resetState and holdCall,
     * and matched again in onCommand.
     */
    private final String selectedInfoCmd= "GET_SELECTED_INFO";
    private final String foldersCmd = "GET_FOLDERS";
    private final String groupsCmd = "GET_GROUPS";

    /**
     * Extra keys carried by those commands: the folder id for the groups command and the
     * skip-if-one flag for the folders command.
     */
    private final String foldersParam = "PARAM_ID_FOLDERS";
    private final String skipIfOneItemParam = "PARAM_SKIP_IF_1_ITEM";

    private final int cmdTypeFolder = 1;
    private final int cmdTypeGroup = 1;
    private final int cmdTypeVolume = 2;

    private final int responseTimeoutMs = 5 *1000;

    // Temps de réponse à une demande de liste de dossiers plus long
    private final int folderListTimeoutMs = 30 * 1000;


    /**
     * Deadline armed once the radio has accepted an SDS command, before the send is reported.
     */
    private final int sdsAckTimeoutMs = 3 * 1000;

    /**
     * Last connection state reported by EVT_CONNEXION_CHANGE, returned by isHeld.
     */
    private boolean connected = false;

    /**
     * Options passed with every radio command; onStart fills them with priority 20 and ttl 10.
     */
    private final Map<String, Object> requestParams = new HashMap<>();


    // GESTION MACHINE A ETAT
    private JalneviaState state = JalneviaState.REPOS;
    /**
     * State at the end of the previous loop pass, compared so that logState only logs real
     * transitions.
     */
    private JalneviaState previousState = JalneviaState.REPOS;
    //-- Initialisation d'états : Etat de connexion du poste.
    private boolean initializing = false;

    // Structure dossiers / groupes nécessaire si le traitement est demandé
    private Integer pendingFolderListReason = null;
    // dossier en cours de traitement pour la demande de liste de groupes
    private String pendingGroupsFolderId = null;
    // Demande de changement de dossier en cours de traitement pour récupérer la liste de groupes
    private String savedFolderId = null;
    /**
     * savedFolderId and savedGroup remember the selection that START_ASK_GROUPS_LIST leaves in
     * order to list another folder. ATTENTE_ACK_GROUPS_LIST turns them back into pendingFolder and
     * pendingGroup, so REPOS switches back.
     */
    private Contact savedGroup = null;


    // Selection Dossier/groupe
    private String pendingFolder = null;



    // SMS
    private final List<OutgoingSds> sdsQueue = new ArrayList<>();
    /**
     * Short SDS, with a minimum length of 4 or less, queued by onEvent; every REPOS pass empties
     * it through clearSdsBuffer.
     */
    private final List<TetraRadioDevice.SdsMessage> pendingSdsMessages = new ArrayList<>();
    /**
     * Longer SDS queued by onEvent; onTick removes and handles one of them per tick, after the
     * state machine pass.
     */
    private final List<TetraRadioDevice.SdsMessage> urgentSdsQueue = new ArrayList<>();

    // selection de groupe
    private Contact pendingGroup= null;

    // gestion volume
    private Integer pendingVolume = null;
    // Gestion de l'attente d'acquittement de ACK
    private long waitStartMs = 0;  // heure de la mise en attente de l'ack
    /**
     * Acknowledgements appended by onEvent in arrival order and drained by consumeAck, which keeps
     * only the one whose dataId equals lastResult.
     */
    private final List<AckInfo> ackQueue = new LinkedList<>();


    /**
     * Group last chosen through setCall, or restored from config in onStart; INIT compares it with
     * the group the radio reports.
     */
    private Contact lastSelectedGroup = null;
    /**
     * Volume in effect when setRecording(true) swapped in the default volume; setRecording(false)
     * restores it.
     */
    private Integer savedVolume = null;
    // Parametres Retournés
    private Integer volume = null;
    /**
     * Cached radio state: volume, currentFolder and currentGroup are cleared by EVT_GT_INIT_POSTE,
     * and each null value makes INIT request it again.
     */
    private Folder currentFolder = null;
    private Contact currentGroup = null;

    // Gestion Timer

    private long statusPollTime = 0;
    /**
     * Set by onTick when the status poll timer fires while idle. REPOS then runs the two-step
     * folder and group query, and every exit from that query back to REPOS clears the flag.
     */
    private boolean groupInfoPending = false;


    /**
     * Cached folder list; null means unknown and makes INIT fetch it. Only addFolder makes it
     * non-null again.
     */
    private List<Folder> folders = null;
    /**
     * Deadline, checked with isTimeoutElapsedNanos, that spaces each REPOS-to-INIT step while
     * initializing; it is rearmed every time INIT is entered.
     */
    private long repoTimerMs = 0;

    // Compteur de tentatives d'exécution
    private int retryCount = 0;

    /**
     * Read once in onStart into maxVolume.
     */
    protected abstract int readMaxVolume();
    /**
     * Volume forced by setRecording(true); it is assigned to pendingVolume without going through
     * setStatus clamping.
     */
    protected abstract int defaultVolume();

    /**
     * Folder and group work (changes, lists, selection queries, group info poll) only runs when
     * this returns true; volume and SDS handling run in both modes.
     */
    protected abstract boolean isFolderMode();

    /**
     * When true, onStart arms the periodic group info poll that onTick drives.
     */
    protected abstract boolean hasStatusPoll();

    /**
     * Chooses, in ASK_CHANGE_VOLUME, between one-step up/down commands and a single absolute set.
     */
    protected abstract boolean usesVolumeSteps();


    //================================================================
    // FONCTIONS INFORMATIONS VERS LE TERMINAL

    private void sendFolderInfo(){
        // Publishes the selected folder; called after onFolderSelected and by sendSelectedInfo.
        notifyEvent("GPH_FOLDER_INFO", "GPH_FOLDER_INFO_VALUE", currentFolder);
    }

    /**
     * Sends a copy of the cached folder list, so listeners receive a snapshot rather than the list
     * that addFolder keeps filling.
     */
    private void sendFoldersList() {
        notifyEvent("GPH_FOLDERS_LIST", "GPH_FOLDERS_LIST_PARAM_VALUE", new ArrayList<>(folders));
    }

    /**
     * Carries both the group the radio reports and pendingGroup, which is null when no change is
     * in progress.
     */
    private void sendGroupInfo(){
        notifyEvent("GPH_GROUPE_INFO",
                "GPH_GROUPE_INFO_VALUE", currentGroup,
                "EVT_GPH_GROUPE_INFO_VALUE_ASK", pendingGroup
                );
    }

    // Envoi des groupes uniquement si ils sont passés en parametre
   private void sendGroupsList(List<Contact> groups) {
       if (groups != null) {
           notifyEvent("GPH_GROUPS_LIST", "GPH_GROUPS_LIST_PARAM_VALUE", new ArrayList<>(groups));
       }
    }

   private void sendVolumeInfo(){
       // Like sendGroupInfo, reports the confirmed volume alongside the requested pendingVolume.
       notifyEvent("GPH_VOLUME_INFO", "GPH_VOLUME_INFO_PARAM_VALUE", volume, "EVT_GPH_VOLUME_INFO_PARAM_VALUE_ASKED", pendingVolume);
   }





    /**
     * Looks a group up in the cached contacts of the given folder, matching both issi and name.
     * Returns null when the folder, the folder list or the group is unknown.
     */
    private Contact findGroup(Folder folder, String name, String issi) {
        if(folder == null || folders == null) return null;
        List<Contact> folderGroups = getGroupsOfFolder(folder.getFolderId());
        if  (folderGroups!=null)
            for(Contact c : folderGroups) {
            if (c.getIssi().equals(issi) && c.getName().equals(name))
                return c;
     }

        return null;
    }


    //================================================================
    // FONCTIONS INTERACTION RADIO

    private void sendSdsCommand(String gssi, String data) {
        // Stores the request id, like the ask methods do, so that ATTENTE_ACK_CMD_SEND_SDS can
        // match its acknowledgement.
        lastResult=this.radio.getCommands().sendSds(gssi, data, requestParams);
    }

    // FIN FONCTION INTERACTION RADIO
    //================================================================


    private String folderListText(){
        // Builds a log line such as [Nord,12][Sud,13] from the cached folders; the line is empty
        // when the list is unknown.
        String res="";
        if (folders != null) {
            for(Folder folder : folders)
                res += "[" + folder.getName() + "," + folder.getFolderId() + "]";
        }
        return res;
    }


    /**
     * Log line for one folder's groups, for example folder=12 [Alpha,1001]; only the prefix is
     * produced when the groups are unknown.
     */
    private String groupListText(String folderId){
        List<Contact> groups=getGroupsOfFolder(folderId);
        String res="folder="+folderId+" ";
        if (groups != null) {
            for(Contact g : groups)
                res += "["+g.getName()+","+g.getIssi()+"]";
        }
        return res;
    }






    // TRAITEMENT d'échec dans le processus de demande de changement de dossier
    private void onFolderChangeFailed() {
        // Counts failures since REPOS reset retryCount. Past the limit it drops both the pending
        // folder and the pending group, and rereads the radio's actual folder through
        // ASK_FOLDER_SELECT. Otherwise it resends the same folder change directly, without passing
        // through REPOS.
        retryCount++;
        if (retryCount > maxRetries) {
            pendingFolder = null;
            pendingGroup = null;
            state = JalneviaState.ASK_FOLDER_SELECT;
            GlobalLogger.logWithCode(LogLevel.warn,getClass().getName() +" -> Echec de la Demande de changement de dossier. Nombre de tentatives depassées", logCode);

            sendGroupInfo();
        } else {
            state = JalneviaState.ASK_CHANGE_FOLDER;
        }
    }

    // TRAITEMENT d'échec dans le processus de demande de changement de groupe
    private void onGroupChangeFailed() {
        // Same policy for group changes. A retry goes back through START_ASK_CHANGE_GROUP, so the
        // folder check is repeated; giving up rereads the radio's selected group.
        retryCount++;
        if (retryCount > maxRetries) {
            pendingGroup = null;
            pendingFolder = null;
            state = JalneviaState.ASK_GROUP_SELECT;
            GlobalLogger.logWithCode(LogLevel.warn,getClass().getName() +" -> Echec de la Demande de changement de groupe. Nombre de tentatives depassées", logCode);
            sendGroupInfo();
        } else {
            state = JalneviaState.START_ASK_CHANGE_GROUP;
        }
    }


    /**
     * Handles one urgent SDS, and messages without a decoded part are ignored. The first character
     * of the decoded text decides: text starting with a space or P is dropped silently. Anything
     * else is logged and forwarded as GPH_SDS_RECEIVED together with the sender.
     */
    private void processReceivedSds(TetraRadioDevice.SdsMessage m) {
        if (m != null) {
            BitFieldDecoder gps = m.getGps();
            if (gps != null) {
                String s = gps.getAsciiText();

                short op = (short) s.charAt(0);



                if ((op != ' ') && (op != 'P')) {
                    GlobalLogger.logWithCode(LogLevel.info, "Reception d'un SDS de " + m.getPeer() + " -> " + s, logCode);
                    notifyEvent("GPH_SDS_RECEIVED", "GPH_CALLER_ID", m.getPeer(), "GPH_SDS_MESSAGE", s);
                }
            }
        }
    }

    /**
     * Answers the folders command. With no cached list it sets reason 1, so REPOS fetches the list
     * and ATTENTE_ACK_FOLDER_LIST publishes it on arrival. With exactly one folder and the skip
     * flag set, it goes straight to that folder's groups through selectCall; otherwise it
     * publishes the cached list.
     */
    private void handleFoldersReply(boolean skipIfOne) {
        if (folders == null) {
            pendingFolderListReason = 1;
        } else {
            if ((folders.size() == 1) && skipIfOne) {
                selectCall(folders.get(0).getFolderId());
            } else {
                sendFoldersList();
            }

        }
    }



    /**
     * Publishes only what is known; nothing is sent for a missing folder or group.
     */
    private void sendSelectedInfo() {
        if (currentFolder != null) {
            sendFolderInfo();
        }

        // Groupe peut être null si non présent dans le dossier courant
        if (currentGroup != null) {
            sendGroupInfo();
        }
    }

    /**
     * Answers the groups command for folderId. A missing folder list is fetched silently with
     * reason 2, and REPOS ranks that fetch above the groups fetch. Cached groups are published at
     * once. Unknown groups are scheduled through pendingGroupsFolderId, unless another folder's
     * fetch is already pending, in which case this request gets no answer.
     */
    private void handleGroupsReply(String folderId) {
        // retour de la liste des groupes
        if (folders == null) {
            pendingFolderListReason = 2;
        }
        List<Contact> groups = getGroupsOfFolder(folderId);
        if ((groups == null) && (pendingGroupsFolderId == null)) {
            pendingGroupsFolderId = folderId;
        } else {
            if(groups!=null) {
                sendGroupsList(groups);
            }
        }
    }

    /**
     * No volume event is sent while the volume is still unknown.
     */
    private void handleVolumeReply() {
        if (volume != null) {
            sendVolumeInfo();
        }
    }

    /**
     * Demande de changement du dossier.
     */
    private void askChangeFolder(String folderId) {
        // Like every ask method below, keeps the id returned by the radio in lastResult, where
        // consumeAck matches it against incoming acknowledgements.
        lastResult=this.radio.getCommands().requestFolderChange(folderId, requestParams);
    }

    /**
     * Demande de changement du groupe.
     */
    private void askChangeGroup(String itsi) {
        lastResult=this.radio.getCommands().requestGroupChange(itsi, requestParams);
    }

    private void askFolderList() {
        lastResult=this.radio.getCommands().requestFolderList(requestParams);
    }

    private void askGroupSelect() {
        lastResult=this.radio.getCommands().requestSelectedGroup(requestParams);
    }

    private void askGroupsList() {
        lastResult =this.radio.getCommands().requestGroupsList(requestParams);
    }

    // La machine boucle tant que l'etat change au cours d'un passage
    private void runStateMachine() {
        // A pass that sends a command ends in a waiting state. A waiting state that sees neither
        // an ack nor a timeout leaves state unchanged, which ends the loop until the next tick.
        // Example: idle in absolute mode with pendingVolume set runs REPOS, ASK_CHANGE_VOLUME,
        // ASK_CHANGE_VOLUME_SET and ATTENTE_ACK_CHANGE_VOLUME in one call, then stops to wait.
        JalneviaState oldState;

        do {
            oldState=state;
            // Defaults to REPOS, so a case that finds nothing to do stays idle.
            JalneviaState step1State = JalneviaState.REPOS;

            switch (state) {
                case REPOS:
                    // ----------------------
                    // Etat de repos :
                    // On verifie les operations pour sortir de la situation de repos.
                    //---------------------------------------------------------------------
                    if (initializing) {
                        // During initialization each INIT step is spaced by repoTimerMs, and the
                        // radio command layer is reset before INIT runs.
                        if (CommonUtils.isTimeoutElapsedNanos(repoTimerMs)) {
                            radio.getCommands().reset();
                            step1State = JalneviaState.INIT;
                            // controle de durée pour switch vers init
                            repoTimerMs = CommonUtils.nanoTimePlus(2000);
                        }
                    } else {
                        // Priority order: volume, folder change, group change, folder list, groups
                        // list, outgoing SDS, group info poll. A folder change ranks above group
                        // and list requests because those re-enter REPOS expecting the folder
                        // switch to be done first.
                        if (pendingVolume != null) {
                            step1State = JalneviaState.ASK_CHANGE_VOLUME;
                        } else if (isFolderMode() && (pendingFolder != null)) {
                            // On ne traite un changement de dossier qu'en mode folder
                            step1State = JalneviaState.ASK_CHANGE_FOLDER;
                            // retryCount counts the failures of this change only;
                            // onFolderChangeFailed and onGroupChangeFailed count up from here.
                            retryCount = 0; // reset

                        } else if (isFolderMode() && (pendingGroup != null)) {
                            // On ne traite un changement de groupe qu'en mode folder
                            step1State = JalneviaState.START_ASK_CHANGE_GROUP;
                            retryCount = 0; // Reset
                        } else if ((isFolderMode()) && (pendingFolderListReason != null)) {
                            // On ne traite le retour de liste des dossiers que mode folder
                            step1State = JalneviaState.ASK_FOLDER_LIST;
                        } else if (isFolderMode() && (pendingGroupsFolderId != null)) {
                            // On ne traite le retour de liste des groupes de dossier que mode folder
                            step1State = JalneviaState.START_ASK_GROUPS_LIST;
                        } else if (!sdsQueue.isEmpty()) {
                            step1State = JalneviaState.SEND_SDS;
                        } else if (isFolderMode() && groupInfoPending) {
                            step1State = JalneviaState.ASK_INFO_GROUP_ETAPE1;
                        }
                    }
                    // Acks left over from earlier requests are flushed here, before the next pass
                    // sends a new request, so a late ack cannot be taken for it. When lastResult
                    // is -10, consumeAck returns early and flushes nothing.
                    state = step1State;
                    // Réinitialisation d'état interne
                    consumeAck((short) -1);
                    clearSdsBuffer();
                    break;

                case INIT:
                    // INIT fills the first missing item, in this order, and returns through REPOS
                    // after the reply. REPOS re-enters INIT when repoTimerMs elapses, so a full
                    // initialization takes one timed step per missing item.
                    if (volume == null) {
                        step1State = JalneviaState.ASK_VOLUME;
                    } else if (isFolderMode() && (folders == null)) {
                        // Reason 2 fetches the list without publishing it to listeners.
                        pendingFolderListReason = 2;
                        step1State = JalneviaState.ASK_FOLDER_LIST;
                    } else if (isFolderMode() && (currentFolder == null)) {
                        step1State = JalneviaState.ASK_FOLDER_SELECT;
                    } else if (isFolderMode() && (getGroupsOfFolder(currentFolder.getFolderId()) == null)) {
                        // The groups are listed for the radio's current folder, so
                        // START_ASK_GROUPS_LIST needs no folder switch.
                        pendingGroupsFolderId = currentFolder.getFolderId();
                        step1State = JalneviaState.START_ASK_GROUPS_LIST;
                    } else if (isFolderMode() && (currentGroup == null)) {
                        step1State = JalneviaState.ASK_GROUP_SELECT;
                    } else {
                        // Poste ok, on le considere connecté
                        initializing = false;
                        // Initialization ends only once every required item is cached.
                        step1State=JalneviaState.REPOS;

                        // In folder mode with saveLastGroup on, a radio group that differs from
                        // the remembered one by folder id or name is requested again through
                        // pendingGroup.
                        if (isFolderMode() && (saveLastGroup && (currentGroup != null) && (lastSelectedGroup != null)) &&
                                        ((!currentGroup.getFolderId().equals(lastSelectedGroup.getFolderId())) ||
                                         (!currentGroup.getName().equals(lastSelectedGroup.getName())) ) ) {

                            // Le poste n'a pas conservé le dernier groupe sélectionné : il faut lui repasser le groupe
                            pendingGroup=lastSelectedGroup;
                            sendGroupInfo();
                        }
                    }

                    state = step1State;
                    break;

                case ASK_VOLUME:
                    askVolume();
                    state = JalneviaState.ATTENTE_ACK_VOLUME;
                    waitStartMs = CommonUtils.currentTimeMillisPlus(ackTimeoutMs);
                    break;
                case ATTENTE_ACK_VOLUME:
                    // Any acknowledgement, positive or not, ends the read; the value itself is not
                    // taken from the ack.
                    Boolean ack1 = consumeAck(lastResult);
                    if (ack1 != null) {
                        // On repasse en repos quelquesoit le retour
                        state = JalneviaState.REPOS;

                    } else if (CommonUtils.isTimeoutElapsed(waitStartMs)) {
                        state = JalneviaState.REPOS;
                    }
                    break;


                // Traitement d'une demande de sélection de dossier lors de l'init.
                // -- Pas de retry particulier
                case ASK_FOLDER_SELECT:
                    // Entered from INIT, from START_ASK_CHANGE_GROUP or START_ASK_GROUPS_LIST when
                    // no folder is known, and after too many failed changes.
                    askFolderSelect();
                    state = JalneviaState.ATTENTE_ACK_FOLDER_SELECT;
                    waitStartMs = CommonUtils.currentTimeMillisPlus(ackTimeoutMs);
                    break;
                case ATTENTE_ACK_FOLDER_SELECT:
                    Boolean ack120 = consumeAck(lastResult);
                    if (ack120 != null) {
                        if(ack120) {
                            state = JalneviaState.REPOS;
                            GlobalLogger.logWithCode(LogLevel.info,"Folder: " + currentFolder, logCode);
                        }
                        else{
                            // A negative ack resends the query at once; only a timeout gives up.
                            state = JalneviaState.ASK_FOLDER_SELECT;
                        }

                    } else if (CommonUtils.isTimeoutElapsed(waitStartMs)) {
                        state = JalneviaState.REPOS;
                    }
                    break;

                case ASK_GROUP_SELECT:
                    askGroupSelect();
                    state = JalneviaState.ATTENTE_ACK_GROUP_SELECT;
                    waitStartMs = CommonUtils.currentTimeMillisPlus(ackTimeoutMs);
                    break;
                case ATTENTE_ACK_GROUP_SELECT:

                    Boolean ack12 = consumeAck(lastResult);
                    if (ack12 != null) {
                        if(ack12) {
                            state = JalneviaState.REPOS;
                            GlobalLogger.logWithCode(LogLevel.info,"Groupe: " + currentGroup, logCode);
                        }
                        else {
                            state = JalneviaState.ASK_GROUP_SELECT;
                        }
                    } else if (CommonUtils.isTimeoutElapsed(waitStartMs)) {
                        state = JalneviaState.REPOS;
                    }

                    break;


                // Poll step 1 rereads the selected folder and step 2 the selected group; only
                // after both does the group info get published.
                case ASK_INFO_GROUP_ETAPE1:
                    askFolderSelect();
                    state = JalneviaState.ATTENTE_ACK_ASK_INFO_GROUP_ETAPE1;
                    waitStartMs = CommonUtils.currentTimeMillisPlus(ackTimeoutMs);
                    break;
                case ATTENTE_ACK_ASK_INFO_GROUP_ETAPE1:
                    Boolean ack0 = consumeAck(lastResult);
                    if (ack0 != null) {
                        // A negative ack repeats step 1 with a fresh deadline.
                        state = ack0? JalneviaState.ASK_INFO_GROUP_ETAPE2 : JalneviaState.ASK_INFO_GROUP_ETAPE1;

                    } else if (CommonUtils.isTimeoutElapsed(waitStartMs)) {
                        state = JalneviaState.REPOS;
                        groupInfoPending = false;
                    }
                    break;
                case ASK_INFO_GROUP_ETAPE2:
                    askGroupSelect();
                    state = JalneviaState.ATTENTE_ACK_ASK_INFO_GROUP_ETAPE2;
                    waitStartMs = CommonUtils.currentTimeMillisPlus(ackTimeoutMs);
                    break;
                case ATTENTE_ACK_ASK_INFO_GROUP_ETAPE2:
                    Boolean ack11 = consumeAck(lastResult);
                    if (ack11 != null) {
                        if (ack11) {
                            state = JalneviaState.REPOS;
                            groupInfoPending = false;
                            sendGroupInfo();
                        }
                        else{
                            // A negative ack keeps waiting on the same deadline without resending,
                            // so the poll ends when that deadline passes.
                            state=JalneviaState. ATTENTE_ACK_ASK_INFO_GROUP_ETAPE2;
                        }
                    } else if (CommonUtils.isTimeoutElapsed(waitStartMs)) {
                        state = JalneviaState.REPOS;
                        groupInfoPending = false;
                    }
                    break;
                case ASK_CHANGE_FOLDER:
                    askChangeFolder(pendingFolder);
                    state = JalneviaState.ATTENTE_ACK_CHANGE_FOLDER;
                    waitStartMs = CommonUtils.currentTimeMillisPlus(ackTimeoutMs);
                    break;
                case ATTENTE_ACK_CHANGE_FOLDER:
                    // Si on a recu un GT_OK, on met la propriete
                    // Si on a recu un NOK, on reessaie
                    // -10 : commande acquittée d'office
                   if(lastResult == -10)
                       currentFolder=findFolder(pendingFolder);

                    // Just above, an immediate acknowledgement sets currentFolder from the cached
                    // list, which is null if the id is not cached. consumeAck then returns true
                    // without reading the queue.
                    Boolean ack10 = consumeAck(lastResult);
                    if (ack10 != null) {
                        if (ack10) {
                                pendingFolder = null;
                                state = JalneviaState.REPOS;
                        } else if ((pendingFolder == null) || (pendingFolder.equals(""))){
                            pendingFolder = null;
                            state = JalneviaState.REPOS;
                            GlobalLogger.logWithCode(LogLevel.warn,getClass().getName() +" -> Echec de la Demande de changement de groupe. Information de dossier vide", logCode);
                        }
                        else {
                            onFolderChangeFailed();
                        }
                    } else if (CommonUtils.isTimeoutElapsed(waitStartMs)) {
                        onFolderChangeFailed();
                    }
                    break;



                case START_ASK_CHANGE_GROUP:
                    // A group change needs a known folder. A group in another folder turns into a
                    // folder change, and because pendingGroup stays set, REPOS comes back here
                    // after the folder switch.
                    if (currentFolder == null){
                        state = JalneviaState.ASK_FOLDER_SELECT;
                    }
                    else if (!currentFolder.getFolderId().equals(pendingGroup.getFolderId())) {
                        pendingFolder = pendingGroup.getFolderId();
                        state = JalneviaState.REPOS;
                    } else {
                        state = JalneviaState.ASK_CHANGE_GROUP;
                    }
                    break;
                case ASK_CHANGE_GROUP:
                    askChangeGroup(pendingGroup.getIssi());
                    state = JalneviaState.ATTENTE_ACK_CHANGE_GROUP;
                    waitStartMs = CommonUtils.currentTimeMillisPlus(ackTimeoutMs);
                    break;
                case ATTENTE_ACK_CHANGE_GROUP:
                    // si on a recu un GT_OK, on met la propriete
                    // Si on a reçu un NOK ou un timeout, on reitere l'envoi
                    Boolean ack2 = consumeAck(lastResult);
                    if (ack2 != null) {
                        if (ack2) {
                            // A positive ack only completes the change when currentGroup, updated
                            // through selectGroup, already has the requested issi. Otherwise
                            // pendingGroup stays set, and REPOS starts the change over with
                            // retryCount reset.
                            if( ( currentGroup != null ) && ( pendingGroup != null ) && ( pendingGroup.getIssi().equals( currentGroup.getIssi() ) ) ) {
                                pendingGroup = null;
                                sendGroupInfo();
                            }
                            state = JalneviaState.REPOS;
                        }
                        else {
                            onGroupChangeFailed();
                        }

                    } else if (CommonUtils.isTimeoutElapsed(waitStartMs)) {
                        onGroupChangeFailed();
                    }
                    break;

                case ASK_FOLDER_LIST:
                    // Clears the cache first, so the reply is rebuilt from scratch through
                    // addFolder.
                    folders = null;
                    askFolderList();
                    state = JalneviaState.ATTENTE_ACK_FOLDER_LIST;
                    // Folder lists use the longer 30 s deadline.
                    waitStartMs = CommonUtils.currentTimeMillisPlus(folderListTimeoutMs);
                    break;
                case ATTENTE_ACK_FOLDER_LIST:
                    Boolean ack6 = consumeAck(lastResult);
                    if (ack6 != null) {
                        if (ack6) {
                            state = JalneviaState.REPOS;
                            GlobalLogger.logWithCode(LogLevel.info, "Folder List: " + folderListText(), logCode);

                            // Reason 1 means the terminal asked for the list; reason 2 fetches it
                            // silently. Every path into ASK_FOLDER_LIST leaves the reason
                            // non-null, which this unboxing comparison needs.
                            if (pendingFolderListReason == 1) {
                                sendFoldersList();
                            }
                            pendingFolderListReason = null;
                        }
                        else{
                            state = JalneviaState.ASK_FOLDER_LIST;
                        }
                    } else if (CommonUtils.isTimeoutElapsed(waitStartMs)) {
                        // On timeout the reason stays set, so REPOS asks for the list again.
                        state = JalneviaState.REPOS;
                    }
                    break;
                case START_ASK_GROUPS_LIST:
                    // Listing another folder's groups needs that folder selected on the radio. The
                    // current selection is saved and pendingFolder switches folders through REPOS.
                    // This state is then re-entered with pendingGroupsFolderId unchanged until
                    // currentFolder, updated through onFolderSelected or the -10 path, matches.
                    if (currentFolder == null){
                        state = JalneviaState.ASK_FOLDER_SELECT;
                    }
                    else if (!currentFolder.getFolderId().equals(pendingGroupsFolderId)) {
                        savedFolderId = this.currentFolder.getFolderId();
                        savedGroup = currentGroup;
                        pendingFolder = pendingGroupsFolderId;
                        state = JalneviaState.REPOS;
                    } else {
                        state = JalneviaState.ASK_GROUPS_LIST;
                    }
                    break;
                case ASK_GROUPS_LIST:
                    // The target folder's contacts are emptied so that addGroupToSelectedFolder
                    // rebuilds them. If the folder is not in the cache during initialization, the
                    // whole folder list is dropped, which makes INIT fetch it again.
                    Folder folder = findFolder(pendingGroupsFolderId);
                    if (folder != null) {
                        folder.clearContacts();
                    } else if (initializing) {
                        folders = null;
                    }

                    askGroupsList();
                    state = JalneviaState.ATTENTE_ACK_GROUPS_LIST;
                    waitStartMs = CommonUtils.currentTimeMillisPlus(ackTimeoutMs);
                    break;
                case ATTENTE_ACK_GROUPS_LIST:
                    Boolean ack13 = consumeAck(lastResult);
                    if (ack13 != null) {
                        if (ack13) {
                            state = JalneviaState.REPOS;

                            // Aliases are merged before logging and publishing, so listeners see
                            // the LinkedContact entries.
                            mergeGroupAliases(pendingGroupsFolderId);
                            GlobalLogger.logWithCode(LogLevel.info, "Group List: " + groupListText(pendingGroupsFolderId), logCode);
                            // During initialization the groups are only cached, not published.
                            if(!initializing)
                                sendGroupsList(getGroupsOfFolder(pendingGroupsFolderId));
                            pendingGroupsFolderId = null;
                            // Restores the selection left by START_ASK_GROUPS_LIST; REPOS then
                            // switches back, folder first and then group.
                            if (savedFolderId != null) {
                                pendingFolder = savedFolderId;
                                savedFolderId = null;
                                pendingGroup = savedGroup;
                                savedGroup = null;
                            }
                        }
                        else{
                            state = JalneviaState.ASK_GROUPS_LIST;
                        }
                    } else if (CommonUtils.isTimeoutElapsed(waitStartMs)) {
                        // A timeout keeps pendingGroupsFolderId, so REPOS retries the list.
                        state = JalneviaState.REPOS;
                    }
                    break;

                // In step mode the volume moves one step per round trip. After each
                // acknowledged up or down, ASK_VOLUME reads the level back while pendingVolume
                // stays set, so REPOS comes back here until volume equals it. Example: volume 2
                // and pendingVolume 5 give three up commands, provided volume is refreshed through
                // setVolume after each read.
                case ASK_CHANGE_VOLUME:
                    // Passer en mode absolu ou relatif
                    if (usesVolumeSteps()) {
                        if (volume == null) {
                            step1State = JalneviaState.ASK_VOLUME;
                        } else if (pendingVolume < volume) {
                            step1State = JalneviaState.ASK_CHANGE_VOLUME_DOWN;
                        } else if (pendingVolume > volume) {
                            step1State = JalneviaState.ASK_CHANGE_VOLUME_UP;
                        } else {
                            state = JalneviaState.REPOS;
                            pendingVolume = null;
                            break;
                        }
                    } else {
                        // Absolute mode: a volume that is still unknown never equals the request,
                        // so the set command is sent.
                        if (pendingVolume.equals(volume)) {
                            state = JalneviaState.REPOS;
                            pendingVolume = null;
                            break;
                        } else {
                            step1State = JalneviaState.ASK_CHANGE_VOLUME_SET;
                        }
                    }
                    state = step1State;
                    break;
                case ASK_CHANGE_VOLUME_UP:
                    lastResult=this.radio.getCommands().requestVolumeUp(requestParams);
                    state = JalneviaState.ATTENTE_ACK_CHANGE_VOLUME;
                    waitStartMs = CommonUtils.currentTimeMillisPlus(ackTimeoutMs);
                    break;
                case ASK_CHANGE_VOLUME_DOWN:
                    lastResult=this.radio.getCommands().requestVolumeDown(requestParams);
                    state = JalneviaState.ATTENTE_ACK_CHANGE_VOLUME;
                    waitStartMs = CommonUtils.currentTimeMillisPlus(ackTimeoutMs);
                    break;
                case ATTENTE_ACK_CHANGE_VOLUME:
                    // A positive ack rereads the volume, so ASK_CHANGE_VOLUME can decide whether
                    // more steps are needed. A negative ack or a timeout falls through to give up:
                    // pendingVolume is cleared and listeners receive the unchanged volume.
                    Boolean ack3 = consumeAck(lastResult);
                    if (ack3 != null) {
                        if (ack3) {
                            state = JalneviaState.ASK_VOLUME;
                            break;
                        }
                    } else if (!CommonUtils.isTimeoutElapsed(waitStartMs)) {
                        break;
                    }
                    state = JalneviaState.REPOS;
                    pendingVolume = null;
                    sendVolumeInfo();

                    break;

                case ASK_CHANGE_VOLUME_SET:
                    lastResult=this.radio.getCommands().requestVolumeSet(pendingVolume, requestParams);
                    state = JalneviaState.ATTENTE_ACK_CHANGE_VOLUME;
                    waitStartMs = CommonUtils.currentTimeMillisPlus(ackTimeoutMs);
                    break;

                case SEND_SDS: {
                    // The head entry stays in the queue until its outcome is reported, so entries
                    // go out one at a time and in order. Every entry queued by notifyEvent has
                    // type 1.
                    OutgoingSds m = sdsQueue.get(0);
                    // Seuls les status vers un gssi (type 1) sont envoyés
                    if (m.type == 1) {
                        sendSdsCommand(m.gssi, m.status);
                        state = JalneviaState.ATTENTE_ACK_CMD_SEND_SDS;
                        waitStartMs = CommonUtils.currentTimeMillisPlus(ackTimeoutMs);
                    } else {
                        state = JalneviaState.REPOS;
                    }

                    break;
                }
                case ATTENTE_ACK_CMD_SEND_SDS: {
                    // First wait, for the radio to accept the command. A refusal or a timeout
                    // reports failure with the entry's data and removes the entry.
                    Boolean ack4 = consumeAck(lastResult);
                    if ((ack4 != null) && (ack4)) {
                        state = JalneviaState.ATTENTE_ACK_SEND_SDS;
                        waitStartMs = CommonUtils.currentTimeMillisPlus(sdsAckTimeoutMs);

                    } else if (((ack4 != null) && (!ack4)) || ((waitStartMs > 0) && CommonUtils.isTimeoutElapsed(waitStartMs))) {
                        // waitStartMs is zeroed after each SDS outcome, and the greater-than-zero
                        // test keeps a zeroed deadline from counting as elapsed.
                        waitStartMs = 0;
                        state = JalneviaState.REPOS;
                        sendSdsAck(false, sdsQueue.remove(0).data);
                    }
                    break;
                }
                case ATTENTE_ACK_SEND_SDS: {
                    // Reached in the same loop pass as the accepted command, so the entry is
                    // reported as sent and removed before the next SDS can start.
                    state = JalneviaState.REPOS;
                    waitStartMs = 0;
                    sendSdsAck(true, sdsQueue.remove(0).data);
                    break;
                }
                default:
                    break;
            }


            if (previousState != state)
                logState(state);
            previousState = state;
        } while (oldState != state);
    }

    /**
     * Returns the ack value for dataId, or null when none has arrived. Entries ahead of the match
     * are discarded and the rest is cleared too, so each call leaves the queue empty. When
     * lastResult is -10 it returns true and leaves the queue untouched. Example: queue [id 7
     * false, id 9 true] with dataId 9 returns true and empties the queue; with dataId 8 it returns
     * null.
     */
    private Boolean consumeAck(short dataId) {
        Boolean res = null;
        // -10 : commande acquittée d'office
        if (lastResult != -10) {

            while (!ackQueue.isEmpty()) {
                AckInfo ackObj = ackQueue.remove(0);
                if (ackObj.dataId == dataId) {
                    res = ackObj.ackValue;
                    break;
                }
            }

            ackQueue.clear();
            return res;
        }
        return true;
    }

    /**
     * Groups whose names start with BASE or DATA, in any case, are aliases. When at least one
     * alias exists, the list returned by getGroupsOfFolder is refilled in place with only the
     * other groups. Each of them becomes a LinkedContact whose parent is the first alias whose
     * name from index 5 up to 13, lowercased, prefixes its lowercased name. Example: alias BASE
     * SECTEUR1 gives secteur1, so Secteur1 Nord is linked to it. An alias of five characters or
     * fewer gives an empty prefix, which matches every name.
     */
    private void mergeGroupAliases(String folderId) {
        List<Contact> contacts = new LinkedList<>();
        List<Contact> aliases = new LinkedList<>();
        List<Contact> groups = getGroupsOfFolder(folderId);

        if (groups != null) {
            for (Contact contact : groups) {
                String name_uc = contact.getName().toUpperCase();
                if ((name_uc.startsWith("BASE")) || (name_uc.startsWith("DATA"))) {
                    aliases.add(contact);
                } else {
                    contacts.add(contact);
                }
            }

            if (!aliases.isEmpty()) {
                groups.clear();
                for (Contact contact : contacts) {
                    boolean find = false;
                    for (Contact alias : aliases) {
                        String prefix = alias.getName().toLowerCase().substring(Math.min(5, alias.getName().length()), Math.min(alias.getName().length(), 13));

                        if (contact.getName().toLowerCase().startsWith(prefix)) {

                            LinkedContact src = new LinkedContact(contact.getFolderId(), contact.getName(), contact.getIssi());
                            src.setParent(alias);
                            groups.add(src);
                            find = true;
                            break;
                        }
                    }
                    if (!find)
                        groups.add(contact);
                }
            }
        }
    }



    /**
     * Locked on the list because onEvent adds to it under the same lock.
     */
    private void clearSdsBuffer(){
        synchronized (pendingSdsMessages) {
            pendingSdsMessages.clear();
        }
    }




    /**
     * Linear search by folder id; returns null when the list or the folder is unknown.
     */
    private Folder findFolder(String folderId){
        if (folders != null) {
            for (Folder f : folders) {
                if (f.getFolderId().equals(folderId)) {
                    return f;
                }
            }
        }
        return null;
    }


    /**
     * Returns whatever getContacts gives for the cached folder; ASK_GROUPS_LIST, mergeGroupAliases
     * and addGroupToFolder all act on that list. Null means the folder is unknown.
     */
    private List<Contact> getGroupsOfFolder(String folderId) {
        Folder f = findFolder(folderId);
        return (f != null) ? f.getContacts() : null;
    }

    /**
     * Demande du volume courant.
     */
    private void askVolume() {
        lastResult = this.radio.getCommands().requestVolume( requestParams);
    }

    /**
     * Used both by the selection query and by step 1 of the group info poll.
     */
    private void askFolderSelect() {
        lastResult = this.radio.getCommands().requestSelectedFolder( requestParams);
    }


    // OUTILS DE LA CLASSE
    private void logState(JalneviaState state) {
        // Maps each state to its own constant name for the debug log.
        String message = switch (state) {
            case REPOS -> "REPOS";
            case INIT -> "INIT";
            case ASK_VOLUME -> "ASK_VOLUME";
            case ATTENTE_ACK_VOLUME -> "ATTENTE_ACK_VOLUME";
            case ASK_FOLDER_SELECT -> "ASK_FOLDER_SELECT";
            case ATTENTE_ACK_FOLDER_SELECT -> "ATTENTE_ACK_FOLDER_SELECT";
            case ASK_GROUP_SELECT -> "ASK_GROUP_SELECT";
            case ATTENTE_ACK_GROUP_SELECT -> "ATTENTE_ACK_GROUP_SELECT";

            case ASK_CHANGE_VOLUME_SET -> "ASK_CHANGE_VOLUME_SET";
            case ATTENTE_ACK_CHANGE_VOLUME_SET -> "ATTENTE_ACK_CHANGE_VOLUME_SET";
            case ASK_CHANGE_VOLUME_UP -> "ASK_CHANGE_VOLUME_UP";
            case ASK_CHANGE_VOLUME_DOWN -> "ASK_CHANGE_VOLUME_DOWN";
            case ATTENTE_ACK_CHANGE_VOLUME -> "ATTENTE_ACK_CHANGE_VOLUME";
            case ASK_CHANGE_VOLUME -> "ASK_CHANGE_VOLUME";
            case ASK_INFO_GROUP_ETAPE1 ->  "ASK_INFO_GROUP_ETAPE1";
            case ASK_INFO_GROUP_ETAPE2 ->   "ASK_INFO_GROUP_ETAPE2";
            case ATTENTE_ACK_ASK_INFO_GROUP_ETAPE1 -> "ATTENTE_ACK_ASK_INFO_GROUP_ETAPE1";
            case ATTENTE_ACK_ASK_INFO_GROUP_ETAPE2 ->   "ATTENTE_ACK_ASK_INFO_GROUP_ETAPE2";
            case ATTENTE_ACK_CHANGE_FOLDER ->   "ATTENTE_ACK_CHANGE_FOLDER";
            case ASK_CHANGE_FOLDER ->   "ASK_CHANGE_FOLDER";
            case ATTENTE_ACK_CHANGE_FOLDER_CHANGE_GROUP ->   "ATTENTE_ACK_CHANGE_FOLDER_CHANGE_GROUP";
            case ASK_CHANGE_GROUP ->   "ASK_CHANGE_GROUP";
            case START_ASK_CHANGE_GROUP -> "START_ASK_CHANGE_GROUP";
            case ATTENTE_ACK_CHANGE_GROUP -> "ATTENTE_ACK_CHANGE_GROUP";
            case ASK_FOLDER_LIST -> "ASK_FOLDER_LIST";
            case ATTENTE_ACK_FOLDER_LIST ->"ATTENTE_ACK_FOLDER_LIST";
            case ASK_GROUPS_LIST ->"ASK_GROUPS_LIST";
            case START_ASK_GROUPS_LIST ->"START_ASK_GROUPS_LIST";
            case ATTENTE_ACK_GROUPS_LIST ->"ATTENTE_ACK_GROUPS_LIST";
            case SEND_SDS ->"SEND_SDS";
            case ATTENTE_ACK_SEND_SDS ->"ATTENTE_ACK_SEND_SDS";
            case ATTENTE_ACK_CMD_SEND_SDS -> "ATTENTE_ACK_CMD_SEND_SDS";

            default -> "" + state;
        };
        GlobalLogger.logWithCode(LogLevel.debug, "[JALNEVIA TETRA]\t" + message, 14);
    }

    /**
     * state is the delivery outcome, and data is the caller's reference given to notifyEvent.
     */
    private void sendSdsAck(boolean state, Object data) {
        notifyEvent("GPH_SDS_ACK",
                "GPH_SDS_ACK_PARAM_VALUE",
                state,
                "GPH_SDS_ACK_PARAM_TAG",
                data);
    }


    // --- DETECTIONS EVENEMENTS ---
    @Override
    public void onEvent(Object eventTarget, String eventName, Map<String, Object> paramSet) {
        // Only events coming from the radio obtained in onStart are handled; all others are
        // ignored.
        if (eventTarget == this.radio) {
            //   --------------- Reception SDS
            if ("GT_NEW_SDS".equals(eventName)) {
                // Messages with a minimum length above 4 go to the urgent queue that onTick
                // processes; the rest go to the short buffer that REPOS clears.
                final var status = (TetraRadioDevice.SdsMessage) paramSet.get("GT_NEW_SDS_PARAM_SDS_INFO");
                // SDS de grande taille : traitement prioritaire
                if (status.getMinLength() > 4) {
                    synchronized (urgentSdsQueue) {
                        urgentSdsQueue.add(status);
                    }
                } else {
                    synchronized (pendingSdsMessages) {
                        pendingSdsMessages.add(status);
                    }
                }
            } else if ("ACK_INFO".equals(eventName)) {
                // Queued for consumeAck, which compares dataId with the id kept in lastResult.
                AckInfo ackObj = new AckInfo();
                ackObj.ackValue = (Boolean) paramSet.get("ACK_INFO_PARAM_VALUE");
                ackObj.dataId = (Short) paramSet.get("EVT_ACK_INFO_PARAM_DATA_ID");
                ackQueue.add(ackObj);
            } else if ("EVT_CONNEXION_CHANGE".equals(eventName)) {
                connected = (Boolean) paramSet.get("GT_CONNEXION_CHANGE_PARAM_STATE");
            } else if ("EVT_GT_INIT_POSTE".equals(eventName)) {
                // The radio announced a re-initialization: cached state is dropped, and REPOS
                // starts the timed INIT sequence.
                volume = null;
                folders = null;
                currentFolder = null;
                currentGroup = null;
                initializing = true;
            }
        }
    }

    @Override
    protected void onTick() {
        // The state machine runs before SDS handling, and the poll only fires when this pass ends
        // idle.
        runStateMachine();

        TetraRadioDevice.SdsMessage status = null;
        synchronized (urgentSdsQueue) {
            if (!urgentSdsQueue.isEmpty()) {
                status = urgentSdsQueue.remove(0);
            }
        }

        // on traite les messages urgents.
        if (status != null) {
            processReceivedSds(status);
        }

        // While the machine is busy the elapsed poll timer stays elapsed and fires on a later idle
        // tick; rearming sets the next poll.
        if((statusPollTime > 0) && (CommonUtils.isTimeoutElapsedNanos(statusPollTime))&& (state == JalneviaState.REPOS)){
            groupInfoPending=true;
            statusPollTime=CommonUtils.nanoTimePlus(5 * 1000);
        }
    }

    //==============================================================
    // OPTIMISATION DEMANDE TERMINAL
    protected void onFolderSelected(String folderName, String folderId){
        // Replaces the selected folder with a new object built from the given name and id, not the
        // cached entry, and publishes it.
        currentFolder = new Folder(folderName, folderId);
        sendFolderInfo();
    }

    protected void addFolder(String name, String id) {
        // Entries without an id are ignored and duplicates, by Folder equality, are skipped; the
        // first call after the list was cleared recreates it.
        if((id == null) || (id.isEmpty())) return;
        if (folders == null)
            folders = new ArrayList<>();

        Folder f=new Folder(name, id);
        if(!folders.contains(f)){
            folders.add(f);
        }
    }


    protected void selectGroup(String name, String id){
        {
            // The group is looked up within currentFolder only. An unknown group, or no folder,
            // yields a placeholder contact with an empty folder id that holds just the name and
            // id.
            Contact g= findGroup(currentFolder, name, id);
            // Si le groupe est connu dans le dossier courant, on le sélectionne
            if (g != null) {
                currentGroup = g;
            }
            // Groupe inconnu : on crée un groupe avec juste le nom et l'identifiant
            else {
                currentGroup = new Contact("", name, id);
                GlobalLogger.logWithCode(LogLevel.warn, "Probleme dans le traitement du groupe selectionné (traiteGroupeSelect).", logCode);
            }
            sendGroupInfo();
        }
    }


    protected void addGroupToSelectedFolder(String name, String id) {
        // Adds to the folder whose groups are being fetched, so it only has an effect while
        // pendingGroupsFolderId names a cached folder.
        addGroupToFolder(pendingGroupsFolderId, name, id);
    }


    /**
     * Traite les commandes terminal de la jalnevia Tetra.
     *
     * @param cmd commande système à traiter
     */
    @Override
    protected void onCommand(Command cmd) {
        // Each command posted by the overrides below comes back here and is answered from the
        // cached state.
        if (cmd.matchesAction(foldersCmd)) {
            handleFoldersReply( (Boolean) cmd.getExtra(skipIfOneItemParam) );
        } else if (cmd.matchesAction(groupsCmd)) {
            handleGroupsReply(  cmd.getStringExtra(foldersParam) );
        } else if (cmd.matchesAction(selectedInfoCmd)) {
            sendSelectedInfo();
        }
        else if (cmd.matchesAction(volumeInfoCmd)) {
            handleVolumeReply();
        }
    }

    protected void addGroupToFolder(String folderId, String name, String id) {
        // A null folder id, a null or empty name, or a folder not in the cache is ignored.
        if((folderId != null) && (name != null) && (!name.isEmpty())) {
          Folder f=findFolder(folderId);
          if(f != null)
            f.addContact(new Contact(folderId, name, id));
        }
    }



    //=============================================================
    // COMMANDE AU TERMINAL

    // --- TERMINAL ---
    @Override
    public void setCall(Contact g){
        // A null group is ignored. Otherwise the group is persisted when saveLastGroup is on,
        // remembered for INIT, and set as pending, so that REPOS requests the change in folder
        // mode.
        if (g != null) {

            if (saveLastGroup) {
                ConfigStore.setValueSilently( "JALNEVIA_GROUPE_SELECTED", g.serialize(), getConfig());
            }

            lastSelectedGroup = g;
            pendingGroup = g;
            sendGroupInfo();
        }
    }

    @Override
    public void setStatus(int status){
        // Clamps to the range minVolume to maxVolume: with bounds 0 and 8, a request of 12 becomes
        // 8 and -1 becomes 0. REPOS then handles pendingVolume before all other requests.
        pendingVolume =( status > maxVolume ) ? maxVolume : (status < minVolume )?minVolume: status;
        sendVolumeInfo();
    }

    protected void setVolume(Integer volume) {
        // A null reading is ignored. A value replaces the cache, which ASK_CHANGE_VOLUME compares
        // against pendingVolume.
        if (volume != null) {
            this.volume = volume;
            GlobalLogger.logWithCode(LogLevel.info,"Volume: " + this.volume, logCode);
            sendVolumeInfo();
        }
    }

    @Override
    public void setActive(boolean active) {
        // Steps one unit from the pending target if there is one, otherwise from the confirmed
        // volume. With volume 4 and nothing pending, true requests 5, clamped by setStatus.
        // Nothing happens while the volume is unknown.
        Integer refVolume = pendingVolume != null ? pendingVolume : volume;
        if (refVolume != null) {
            setStatus(active ? refVolume + 1 : refVolume - 1);
        }
    }

    @Override
    public String getStatus(){
        if (currentGroup != null){
            // The group id used as the SDS destination depends on the infra_tetra setting.
            String mode = ConfigStore.getStoredString("infra_tetra","", getConfig()).toUpperCase();
            String tsi;

            if (mode.equalsIgnoreCase("aprr")) {
                // In aprr and area modes, an alias-linked group is addressed through its parent
                // alias. Ids shorter than six characters are returned whole, and longer ones are
                // cut to their last six characters.
                Contact c = (( currentGroup instanceof LinkedContact ) && (((LinkedContact)currentGroup).getParent()) != null )
                        ? ((LinkedContact)currentGroup).getParent() : currentGroup;
                tsi = c.getIssi();
                if ((tsi == null) || (tsi.length() < 6))
                    return tsi;
            } else if (mode.equalsIgnoreCase("area")) {
                Contact c = (( currentGroup instanceof LinkedContact ) && (((LinkedContact)currentGroup).getParent()) != null)
                        ? ((LinkedContact)currentGroup).getParent() : currentGroup;
                tsi = c.getIssi();
                if ((tsi == null) || (tsi.length() < 6))
                    return tsi;
            } else {
                // Other modes: the numeric issi divided by 1000, keeping two digits, so 1234567
                // gives 1234 and then 34. A non-numeric issi gives null.
                int i = CommonUtils.parseIntOrDefault(currentGroup.getIssi(),-1);
                if (i > -1)
                    return  "" + ( ( i  / 1000 ) % 100 );
                else
                    return null;
            }

            // Example: 12345678 gives 345678.
            return tsi.substring(tsi.length() -6, tsi.length());
        }

        return null;

    }

    /**
     * muted is passed as the skip-if-one flag of the folders command, which onCommand handles.
     */
    @Override
    public void setMuted(boolean muted) {
        super.postCommand( (new Command(foldersCmd) ).putExtra(skipIfOneItemParam, muted) );
    }

    /**
     * Requests the selected folder and group info through onCommand.
     */
    @Override
    public void resetState(){
        super.postCommand(new Command(selectedInfoCmd));
    }

    @Override
    public Contact findCall(String s){
        // Searches every cached folder and returns the first contact that findContact yields;
        // returns null when nothing matches or the list is unknown.
        Contact c=null;
        if (folders != null) {
            for (Folder folder : folders) {
                if ((c = folder.findContact(s)) != null)
                    return c;
            }
        }
         return c;
    }

    @Override
    public void selectCall(String folderId) {
        // The folder id travels as an extra, and handleGroupsReply answers it.
        super.postCommand( (new Command(groupsCmd) ).putExtra(foldersParam, folderId));
    }

    /**
     * Requests the volume info through onCommand.
     */
    @Override
    public void holdCall(){
        super.postCommand( (new Command(volumeInfoCmd)) );
    }
    @Override
    public boolean isHeld(){
        // Reports the radio connection state from EVT_CONNEXION_CHANGE.
        return connected;
    }

    //=============================================================
    // COMMANDE A LA RADIO

    @Override
    public void setRecording(boolean record){
        // The effective volume is the pending target if there is one. Entering recording saves it
        // and forces defaultVolume. Leaving recording restores the saved value, or 3 if none was
        // saved, through setStatus clamping. Nothing happens while no volume is known.
        Integer actVolume = ( pendingVolume != null ) ? pendingVolume : volume;
        if (actVolume != null) {
            if (record) {
                savedVolume = actVolume;
                pendingVolume = defaultVolume();
            } else {
                setStatus( ( savedVolume != null ) ? savedVolume : 3 );
            }
        }
    }

    /**
     * Envoi d'un status vers un groupe
     *
     * @param id    code du status
     * @param value gssi destinataire, -1 pour le groupe sélectionné
     * @param data  donnee de reference renvoyée avec l'acquittement
     */
    @Override
    public void notifyEvent(int id, int value, Object data) {
        //-- Si value =-1 , on se sert du groupe sélectionné du poste
        String gssi= value == -1 ? getStatus() : "" + value;

        // Without a resolvable group nothing is queued and the failure is only logged, so no
        // GPH_SDS_ACK follows.
        if (gssi != null) {
            // The status code is sent as four uppercase hex digits: id 10 becomes 000A, and id
            // 4660 becomes 1234.
            String status = String.format("%04X", id);
            GlobalLogger.logWithCode(LogLevel.info,"Envoi status: gssi="+gssi+"  status="+status+"("+id+")", logCode);
            // Queued as type 1 so that SEND_SDS sends it; data comes back through sendSdsAck.
            sdsQueue.add(new OutgoingSds(gssi, status, 1, data));
        } else {
            GlobalLogger.logWithCode(LogLevel.info,"Echec de l'envoi du status. Groupe selectionné inconnu", logCode);
        }
    }




    // ===============================================================
    @Override
    public void onChanged(String  propertyName){
        // Only the minimum volume is refreshed here; maxVolume is read once in onStart.
        if ("jalnevia_volume_min".equalsIgnoreCase(propertyName)){
            minVolume = ConfigStore.getInt("jalnevia_volume_min",0, getConfig());

        }
    }






    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected boolean onStart(){
        // super.onStart runs first. The radio listener and client registration that follow route
        // radio events to onEvent.
        final boolean success = super.onStart();
        maxVolume = readMaxVolume();
        radio = ( (BluetoothModule ) ServiceLocator.getInstance().getModule("gestion_Radio", getConfig()));
        radio.addListener(this);
        radio.registerClient(  this);

        // Shared by every radio command sent by this handler.
        requestParams.put("priority", 20);
        requestParams.put("ttl", 10);

        minVolume = ConfigStore.getInt("jalnevia_volume_min",0, getConfig());
        final String propToggleBox = "PARAM_SAVE_DERNIER_JALNEVIA_GROUPE";
        saveLastGroup = CommonUtils.toBoolean(ConfigStore.getString(propToggleBox, "", getConfig()), getConfig().getKey() == Integer.MIN_VALUE);
        final String value = ConfigStore.getString("JALNEVIA_GROUPE_SELECTED", "", getConfig());
        // A remembered group is restored only when saving is enabled and a serialized value
        // exists.
        if (saveLastGroup && !"".equals(value))
        {
            lastSelectedGroup = new Contact(value);

        }
        if(hasStatusPoll()) {
            // The first status poll is armed here, and onTick rearms it after each poll.
            statusPollTime=CommonUtils.nanoTimePlus(5 * 1000);
        }
        return success;
    }


    /**
     * One acknowledgement event: the request id it refers to, and whether the radio accepted the
     * request.
     */
    private class AckInfo{
        short dataId;
        Boolean ackValue;

        @Override
        public String toString() {
            return "AckObject{" +
                    "dataId=" + dataId +
                    ", ackValue=" + ackValue +
                    '}';
        }
    }

    /**
     * One queued status SDS: the destination group id, the hex status text, the type (only type 1
     * is sent) and the caller's reference echoed back in the acknowledgement.
     */
    private class OutgoingSds{
        private final String gssi;
        private final String status;
        private final int type;
        private final Object data;

        public OutgoingSds(String gssi,String status,int type,Object data){
            this.gssi=gssi;
            this.status=status;
            this.type=type;
            this.data=data;
        }
    }
}
