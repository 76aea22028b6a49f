/*
 * Feeds the base directory handler from radio events: each valid data object becomes a call,
 * speech, group or directory-entry update, and command acks are kept in a queue. A directory load
 * is requested through scheduleRefresh and advanced on each onTick, which first turns an elapsed
 * retry deadline into an immediate request. Each step sends one range with setPeriod and waits for
 * the ack that carries the returned request id; a rejection or 10 s of silence sends the machine
 * back to rest, with a retry 5 s later.
 */
package app.sync;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.cache2.GlobalLogger;
import app.telephony.CallObject;
import app.text.CommonUtils;
import device.protocol.ParsedResponse;
import directory.AbstractDirectoryHandler;
import app.log.LogListener;
import modem.response.DisconnectCauses;
import modem.response.CallRestoration;
import modem.response.CallOperation;
import modem.response.CallStatus;
import modem.response.TransmitGrant;
import modem.response.DtxStatus;
import modem.response.GroupList;
import modem.response.SelectedGroup;
import modem.response.CallInfo;
import response.PhonebookEntry;

/**
 * Loads the directory in pages of 25 through a three-state machine driven by onTick. Acks from
 * the radio are queued in onEvent and consumed by that machine.
 */
public class AnnuaireSync extends AbstractDirectoryHandler {

    /**
     * How long ATTENTE_ACK_ANNUAIRE waits for the matching ack after a range request before giving
     * up.
     */
    private final int ackTimeoutMs = 10000;

    private enum AnnuaireState {
        REPOS,
        ASK_ANNUAIRE,
        ATTENTE_ACK_ANNUAIRE;
    }

    /**
     * First entry index of the range to request, starting at 1; reportProgress raises it to the
     * highest entry index received, which the completeness test reads.
     */
    private int page;

    @Override
    public void onEvent(Object source, String nomEvenement, Map<String, Object> map) {
        // Only events from gestionRadio are decoded here; every event is still passed to the
        // superclass at the end.
        if (source == gestionRadio) {
            if ("NEW_DATA_TETRA_OBJECT".equals(nomEvenement)) {
                ParsedResponse data = (ParsedResponse) map.get("EVT_PARAM_NEW_DATA_TETRA_OBJECT");

                if (data.isValid()) {
                    if (data instanceof CallInfo) {
                        CallInfo datum = (CallInfo) data;

                        handleIncomingCall(datum.getCallId(),
                                datum.getLabel(),
                                CallObject.SPEAKER_PTT,
                                statusColor(datum.getStatus()));

                    } else if (data instanceof CallOperation) {
                        CallOperation datum = (CallOperation) data;

                        // The callee is taken from currentTarget; the radio data supplies only the
                        // call id and the source.
                        handleOutgoingCall(datum.getCallId(),
                                currentTarget,
                                datum.getSourceId(),
                                statusColor(datum.getState()));
                    } else if (data instanceof CallStatus) {
                        CallStatus datum = (CallStatus) data;
                        handleCallConnected(datum.getCallId(),
                                datum.getState() == DisconnectCauses.TYPE_DATA);
                    } else if (data instanceof TransmitGrant) {
                        TransmitGrant datum = (TransmitGrant) data;
                        // The text is forwarded only for the voice type; otherwise null is passed.
                        String tmp = datum.getType() == DisconnectCauses.TYPE_VOICE ? datum.getText() : null;
                        startAlternateSpeech(datum.getCallId(),
                                tmp);
                    } else if (data instanceof DtxStatus) {
                        DtxStatus datum = (DtxStatus) data;

                        stopAlternateSpeech(datum.getMode());
                    } else if (data instanceof CallRestoration) {
                        CallRestoration datum = (CallRestoration) data;
                        endCall(datum.getCallId(),
                                datum.getRestoreCode(),
                                DisconnectCauses.describeCause(datum.getRestoreCode()));
                    } else if (data instanceof SelectedGroup) {
                        SelectedGroup datum = (SelectedGroup) data;

                        setGroupLabel(datum.getGroupName(), datum.getIndex());
                    } else if (data instanceof GroupList) {
                        GroupList datum = (GroupList) data;

                        // Each group of each folder is stored by name to id; the folders' own
                        // names and ids are not kept.
                        for (GroupList.Folder folder : datum.getFolders().values()) {
                            for (GroupList.Group group : folder.getGroups()) {
                                putParameter(group.getName(), group.getId());
                            }
                        }
                    } else if (data instanceof PhonebookEntry) {
                        PhonebookEntry datum = (PhonebookEntry) data;

                        reportProgress(datum.getIndex(),
                                datum.getName(),
                                datum.getNumber());
                    }
                } else {
                    GlobalLogger.logWithCode(LogListener.LogLevel.info,
                            "Donnée non coherente: " + data.getClass().getName(),
                            logCode);
                }
            } else if ("ACK_INFO".equals(nomEvenement)) {
                // The ack is only queued here; runStateMachine matches its dataId against the
                // pending request id on a later pass.
                final AckObject ack = new AckObject();
                ack.ackValue = (Boolean) map.get("ACK_INFO_PARAM_VALUE");
                ack.dataId = (Short) map.get("EVT_ACK_INFO_PARAM_DATA_ID");

                acks.add(ack);
            }
        }

        super.onEvent(source, nomEvenement, map);
    }

    @Override
    protected void scheduleRefresh(int delayMs) {
        // A zero delay asks for a load at the next machine pass; any other delay sets a retry
        // deadline only if none is pending, so a second call cannot push back an existing one.
        if (delayMs == 0) {
            // On veut lancer la demande dès que possible
            annuaireRequested = true;
        } else if (retryDeadline == 0) {
            // On veut reprogrammer l'envoi (nouvelle tentative)
            retryDeadline = CommonUtils.currentTimeMillisPlus(delayMs);
        }
    }

    @Override
    protected void onTick() {
        // Le rafraichissement périodique
        super.onTick();

        // Une échéance d'envoi atteinte
        if (retryDeadline > 0 && CommonUtils.isTimeoutElapsed(retryDeadline)) {
            // Clearing the deadline first lets a later nonzero delay set a new one; the request
            // flag is acted on by runStateMachine in this same tick.
            retryDeadline = 0;
            scheduleRefresh(0);
        }

        runStateMachine();
    }

    @Override
    protected void onCallAcknowledged(String commande, int valeur) {
        gestionRadio.getDecoder().sendCommandWithInt(commande, valeur,
                null);
    }

    @Override
    protected String describeCallType(int callStatus) {
        // Gives a suffix for four status codes and an empty string for any other, so the result
        // can always be appended.
        if (callStatus == DisconnectCauses.NONE) {
            return " (en cours)";
        } else if (callStatus == DisconnectCauses.CAUSE_USER_REQUEST) {
            return " (en attente)";
        } else if (callStatus == DisconnectCauses.CAUSE_BUSY) {
            return " (destinataire notifié)";
        } else if (callStatus == DisconnectCauses.CAUSE_UNREACHABLE) {
            return " (continu)";
        }

        return "";
    }

    // Execution de la machine à états
    private void runStateMachine() {
        AnnuaireState lastState;

        // Passes repeat while the state changes, so one tick can go from REPOS through
        // ASK_ANNUAIRE to ATTENTE_ACK_ANNUAIRE and send the request at once, and the ack of a full
        // range leads straight to the next request.
        do {
            lastState = state;

            switch (lastState) {
                case REPOS:
                    // La mise à jour annuaire sera demandée ?
                    if (annuaireRequested) {
                        state = AnnuaireState.ASK_ANNUAIRE;
                        annuaireRequested = false;
                        page = 1;
                    }

                    // At rest, unless pendingRequestId is -10, queued acks are discarded on every
                    // pass, so a late ack cannot be matched to the next request.
                    takeAck((short) -1);
                    break;

                case ASK_ANNUAIRE:
                    // Asks for entries page to page + 24, e.g. 1 to 25 for the first range, and
                    // keeps the returned id to recognise its ack.
                    pendingRequestId = gestionRadio.getDecoder()
                            .setPeriod(page,
                                    page + pageSize - 1,
                                    null);

                    state = AnnuaireState.ATTENTE_ACK_ANNUAIRE;
                    ackDeadline = CommonUtils.currentTimeMillisPlus(ackTimeoutMs);
                    break;

                case ATTENTE_ACK_ANNUAIRE:
                    Boolean ack = takeAck(pendingRequestId);

                    if (ack != null) {
                        if (!ack) {
                            // La demande a été rejetée
                            state = AnnuaireState.REPOS;
                            annuaireRequested = false;
                            // A rejected request is not repeated at once; onTick fires the retry
                            // 5 s later.
                            retryDeadline = CommonUtils.currentTimeMillisPlus(retryDelayMs);
                        } else {
                            // Le téléchargement est complet ou pas
                            if (page % pageSize != 0) {
                                // La page a été chargée partiellement
                                state = AnnuaireState.REPOS;
                                // Reached when page, the highest entry index received, is not a
                                // multiple of 25, meaning the range came back short: after entries
                                // 26 to 35, page is 35 and the load stops, while after 1 to 25
                                // page becomes 26 and 26 to 50 is asked; a range with no entries
                                // leaves page at its start, e.g. 51, which also ends the load.
                                logDirectoryLoaded();
                            } else {
                                // On demande la page suivante
                                page++;
                                state = AnnuaireState.ASK_ANNUAIRE;
                            }
                        }
                    } else {
                        // Timeout atteint
                        if (CommonUtils.isTimeoutElapsed(ackDeadline)) {
                            // With no ack within 10 s the request is dropped and retried 5 s
                            // later, as after a rejection.
                            retryDeadline = CommonUtils.currentTimeMillisPlus(retryDelayMs);
                            annuaireRequested = false;
                            state = AnnuaireState.REPOS;
                        }
                    }

                    break;
            }
        } while (lastState != state);
    }

    // Vide la file des acquittements et renvoie celui de la demande donnée
    private Boolean takeAck(short requestId) {
        // Unless pendingRequestId is -10, acks are removed from the front until one with the
        // requested id is found and the rest are cleared, so no ack outlives this call; the result
        // is that ack's value, or null when none matched, and with -10 TRUE is returned and the
        // queue is left as it is.
        if (pendingRequestId != -10) {
            Boolean ackValue = null;
            while (!acks.isEmpty()) {
                AckObject ack = acks.remove(0);
                if (ack.dataId == requestId) {
                    ackValue = ack.ackValue;
                    break;
                }
            }
            acks.clear();
            return ackValue;
        }
        return Boolean.TRUE;
    }

    private int statusColor(int statut) {
        // Only TYPE_DATA maps to DEFAULT_COMM_TYPE; every other status is shown as simplex.
        return statut == DisconnectCauses.TYPE_DATA ? CallObject.DEFAULT_COMM_TYPE :
                CallObject.COMM_TYPE_SIMPLEX;
    }

    /**
     * page here is the entry index from PhonebookEntry; the field only grows during a load and is
     * reset to 1 when a new load starts.
     */
    private void reportProgress(int page, String nom, String numero) {
        // Changer le no de page si nécessaire
        if (page > this.page)
            this.page = page;

        // Ajouter l'entrée dans la liste
        addEntry(page, nom, numero);
    }

    /**
     * One queued ack: the accepted or rejected value and the id of the request it answers.
     */
    private class AckObject {
        Boolean ackValue;
        short dataId;

        @Override
        public String toString() {
            return "AckObject{" +
                    "dataId=" + dataId +
                    ", ackValue=" + ackValue +
                    '}';
        }
    }

    private final int retryDelayMs = 5000;

    private final int pageSize = 25;
    private AnnuaireState state = AnnuaireState.REPOS;

    private final List<AckObject> acks = new LinkedList<>();

    private boolean annuaireRequested = false;
    private long ackDeadline = 0;
    /**
     * Zero means no retry is scheduled; scheduleRefresh and onTick both test for it.
     */
    private long retryDeadline = 0;

    /**
     * Id returned by setPeriod for the last range requested, compared with each queued ack's
     * dataId.
     */
    private short pendingRequestId;
}
