package messaging;

import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.log.LogListener;
import app.text.CommonUtils;
import java.util.Map;
import java.util.TreeMap;
import app.module.Module;

/**
 * L'objet IGE gerant la depile comme tel.
 * Cet objet permet d'envoyer des messages et de gerer des files d'attente de ces messages sur une ou plusieurs
 * sorties.
 */
public abstract class TransmitManager extends Module implements AckListener
{
    /**
     * Every message is held in one of two stores, selected by its secured flag and shared by all
     * piles.
     */
    protected MessageStore unsecuredStore;
    protected MessageStore securedStore;
    private final String addMessageKey = "ADD_MESSAGE";
    private final String messageKey = "MESSAGE";
    private final String securedKey = "SECURISED";
    private final int lostDataDelay = 5 * 60 * 1000;
    private int retryDelay = 30 * 1000;
    private final int pileSizeLimit = 100;
    /**
     * TreeMap, so handlers are ticked and served in ascending pile id order.
     */
    private final Map<Integer, PileHandler> handlers = new TreeMap<Integer, PileHandler>();
    protected final Map<Integer, boolean[]> pileStates = new TreeMap<Integer, boolean[]>();
    private long sendTimer = 0;
    private long lostDataTimer = 0;
    private boolean noAck = false;


    @Override
    public void onEvent(Object object, String commande, Map<String, Object> parametres)
    {
    }

    /**
     * Execute periodiquement la livraison des messages.
     */
    @Override
    protected void onTick()
    {
        // Handlers are ticked on every call; the sweep and the send pass below run only when their
        // timers fall due.
        for(PileHandler handler : handlers.values())
        {
            handler.tick();
        }

        // Both timers stay 0 until onStart, so nothing is swept or sent before the module starts.
        if(lostDataTimer > 0 && CommonUtils.isTimeoutElapsed(lostDataTimer))
        {
            // The expiry sweep repeats every 5 minutes (5 * 60 * 1000 = 300000 ms).
            lostDataTimer = CommonUtils.currentTimeMillisPlus(lostDataDelay);
            for(Map.Entry<Integer, PileHandler> entry : handlers.entrySet())
            {
                if(unsecuredStore.removeExpired(entry.getKey()))
                {
                    notifyPileSize(false, entry.getKey(), pileSize(entry.getKey(), false));
                }
                if(securedStore.removeExpired(entry.getKey()))
                {
                    notifyPileSize(true, entry.getKey(), pileSize(entry.getKey(), true));
                }
            }
        }

        if(sendTimer > 0 && CommonUtils.isTimeoutElapsed(sendTimer))
        {
            // The normal pass interval is 30 s, but storeMessage and onAck can pull the next pass
            // to 100 ms.
            sendTimer = CommonUtils.currentTimeMillisPlus(retryDelay);

            for(Map.Entry<Integer, PileHandler> entry : handlers.entrySet())
            {
                if(entry.getValue().isWaiting())
                {
                    // At most one message per waiting pile per pass. The unsecured head goes
                    // first; the secured head goes only when the unsecured head is not ready.
                    if(unsecuredStore.hasReadyMessage(entry.getKey()))
                    {
                        processPileHead(entry.getKey(), false);
                    }
                    else if(securedStore.hasReadyMessage(entry.getKey()))
                    {
                        processPileHead(entry.getKey(), true);
                    }

                    String loggerText = "Info Pile des donnees. non securisees: " + unsecuredStore.count(entry.getKey()) + " securisees: " + securedStore.count(entry.getKey());
                    GlobalLogger.logWithCode(LogListener.LogLevel.debug, loggerText, logCode);
                }
            }
        }
    }

    /**
     * Appelee quand un message est recu par le module.
     *
     * @param commande la commande obtenue
     */
    @Override
    protected void onCommand(Command commande)
    {
        // sendMessage only posts this command; the stores change only here.
        if(commande.matchesAction(addMessageKey))
        {
            TransmitMessage message = (TransmitMessage) commande.getExtra(messageKey);
            boolean secured = (Boolean) commande.getExtra(securedKey);
            storeMessage(message, secured);
        }
    }

    /**
     * Envoie un message a ete transmis vers IGE, ce qui l'ajoute dans la pile globale de messages a etre transmis
     * peu importe la sortie.
     *
     * @param message  le message a transmettre
     * @param secured    si le message est securise
     */
    public synchronized void sendMessage(TransmitMessage message, boolean secured)
    {
        postCommand(new Command(addMessageKey)
                .putExtra(messageKey, message)
                .putExtra(securedKey, secured));
    }

    /**
     * Ajoute un PileHandler qui pourra transmettre les messages contenant le nouvel identifiant.
     *
     * @param id      l'identifiant de la pile
     * @param handler le pilehandler
     */
    protected void registerHandler(int id, PileHandler handler)
    {
        // The manager becomes the ack listener, so every transmission outcome comes back through
        // onAck.
        handler.setAckListener(this);
        handlers.put(id, handler);
        // Three transport flags, all offline; registering an id again replaces its handler and
        // resets its flags.
        pileStates.put(id, new boolean[]{false, false, false});
    }

    /**
     * Depile tous les messages d'une sortie.
     *
     * @param pile             identifiant de la pile
     * @param secured        si les messages d'indexes specifies sont securises
     */
    public void clearPile(int pile, boolean secured)
    {
        if(secured && securedStore != null)
        {
            securedStore.clearPile(pile);
        }
        if(!secured && unsecuredStore != null)
        {
            unsecuredStore.clearPile(pile);
        }

        // The size event fires even without a store, and then carries -1.
        notifyPileSize(secured, pile, pileSize(pile, secured));
    }

    /**
     * Traite la transmission des prochains messages d'une pile au PileHandler requis.
     *
     * @param pile    la pile a traiter
     * @param secure  si le message a traiter est securise
     */
    private void processPileHead(Integer pile, boolean secure)
    {
        boolean success = false;
        TransmitMessage msg = null;
        if(secure)
        {
            // nextMessage has already marked the message as sent (state 1).
            msg = securedStore.nextMessage(pile);
            success = handlers.get(pile).tryTransmit(msg, true);
        }
        else
        {
            msg = unsecuredStore.nextMessage(pile);
            success = handlers.get(pile).tryTransmit(msg, false);
        }

        if(msg != null && !success)
        {
            // remet le message en attente
            msg.setState(0);
        }
    }

    /**
     * Ajoute un message a la pile.
     *
     * @param message  le message a ajouter
     * @param secured    si le message est securise
     */
    private void storeMessage(TransmitMessage message, boolean secured)
    {
        // onAck reads this entry back to pick the store, so every message acked must have gone
        // through here.
        message.getParams().put("PARAM_SECURED_MSG", secured);
        if(!secured)
        {
            unsecuredStore.add(message);
            for(int i : message.getPileIds())
            {
                notifyPileSize(false, i, unsecuredStore.count(i));
            }
        }
        else
        {
            securedStore.add(message);
            for(int i : message.getPileIds())
            {
                notifyPileSize(true, i, securedStore.count(i));
            }
        }
        // Pulls the next pass forward to 100 ms, for example from 25 s away. Before start
        // sendTimer is 0, so the difference is negative and nothing changes.
        if(sendTimer - System.currentTimeMillis() > 100)
        {
            sendTimer = CommonUtils.currentTimeMillisPlus(100);
        }
    }

    /**
     * Notifie une perte de donnees d'une pile.
     *
     * @param secured si les donnees perdues etaient protegees ou non
     * @param cause   la cause de la perte de donnees
     */
    private void notifyDataLost(boolean secured, String cause)
    {
        notifyEvent("EVT_IGE_DATA_LOST",
                "EVT_IGE_DATA_LOST_PARAM_TYPE", secured ? "VALUE_SECURED" : "VALUE_UNSECURED",
                "EVT_IGE_DATA_LOST_PARAM_CAUSE", cause);
    }

    /**
     * Notifie un changement de taille d'une pile.
     *
     * @param secured si les donnees en attente sont protegees ou non
     * @param pileId  l'identifiant de la pile modifiee
     * @param size    la nouvelle taille de la pile
     */
    private void notifyPileSize(boolean secured, int pileId, int size)
    {
        notifyEvent("IGE_PILE_SIZE_CHANGE",
                "PARAM_TYPE_PILE", secured,
                "PARAM_ID_SORTIE", pileId,
                "PARAM_NEW_SIZE", size);
    }

    /**
     * Obtient la taille de la pile demandee.
     *
     * @param sortieId l'identifiant de la pile
     * @param secured  si la pile demandee est celle des donnees protegees
     * @return le nombre d'elements sur cette pile, -1 si inconnue
     */
    public int pileSize(int sortieId, boolean secured)
    {
        if(secured && securedStore != null)
        {
            return securedStore.count(sortieId);
        }
        else if(!secured && unsecuredStore != null)
        {
            return unsecuredStore.count(sortieId);
        }

        return -1;
    }

    /**
     * Cree l'entasseur de donnees protegees.
     *
     * @return la classe entasseur de donnees protegees
     */
    protected abstract MessageStore createSecuredStore();

    /**
     * Cree l'entasseur de donnees non protegees.
     *
     * @return la classe entasseur de donnees non protegees
     */
    protected abstract MessageStore createUnsecuredStore();

    /**
     * Appelee une fois les entasseurs crees.
     */
    protected abstract void onStoresReady();

    /**
     * Indique si la connexion d'une sortie est active.
     *
     * @param sortieId  le numero de la sortie
     * @param transport l'identifiant du type de transport
     * @return si elle est actuellement en ligne
     */
    public boolean isTransportActive(int sortieId, int transport)
    {
        boolean[] states = pileStates.get(sortieId);
        // An unknown output or a transport index past the array gives false.
        return states != null && states.length > transport ? states[transport] : false;
    }

    /**
     * Definit l'etat d'une sortie.
     *
     * @param sortieId   l'identifiant de la sortie
     * @param transport  l'identifiant du type de transport
     * @param active     si la sortie est utilisable
     */
    protected void setTransportState(int sortieId, int transport, boolean active)
    {
        boolean[] states = pileStates.get(sortieId);
        if(states != null && states.length > transport)
        {
            states[transport] = active;
            // The event carries the live flag array, not a copy.
            notifyEvent("EVT_IGE_CONNEXION_STATE_CHANGE",
                    "PARAM_ID_SORTIE", sortieId,
                    "EVT_IGE_CONNEXION_STATE_CHANGE_ID_TRANSPORT", transport,
                    "EVT_IGE_CONNEXION_STATE_CHANGE_STATE_LIST", states
            );
        }
    }

    /**
     * Tente de transmettre des informations contenues dans un message d'IGE. Normalement ces
     * messages ne sont pas interpretes par IGE et seulement transmis.
     *
     * @param cmd    le message d'ige
     * @param secured  si le message est securise (pile securisee)
     */
    public abstract void sendRaw(Map<String, Object> cmd, boolean secured);

    /**
     * Methode de rafraichissement a implementer par la classe enfant.
     */
    public abstract void refresh();

    @Override
    protected void onStop()
    {
        for(PileHandler handler : handlers.values())
        {
            handler.close();
        }
    }

    @Override
    protected boolean onStart()
    {
        // Stores must exist before onStoresReady and before the first tick uses them.
        unsecuredStore = createUnsecuredStore();
        securedStore = createSecuredStore();

        onStoresReady();

        // The first send pass comes 2 s after start.
        sendTimer = CommonUtils.currentTimeMillisPlus(2000);
        lostDataTimer = CommonUtils.currentTimeMillisPlus(lostDataDelay);

        return true;
    }

    @Override
    public synchronized void onAck(TransmitMessage message, int pile, boolean confirmed)
    {
        // The message lives in both piles' lists, but removal here affects only the acked pile.
        boolean secured = (Boolean) message.getParams().get("PARAM_SECURED_MSG");
        if(confirmed)
        {
            if(secured)
            {
                securedStore.removeMessage(message, new int[]{pile});
                notifyPileSize(true, pile, securedStore.count(pile));
            }
            else
            {
                unsecuredStore.removeMessage(message, new int[]{pile});
                notifyPileSize(false, pile, unsecuredStore.count(pile));
            }
            sendTimer = CommonUtils.currentTimeMillisPlus(100);
        }
        else if(secured)
        {
            // A failed secured message goes back to waiting and is retried on the normal schedule.
            securedStore.resetMessage(message);
        }
        else
        {
            // When noAck is false, a failed unsecured message is dropped and reported as lost, not
            // retried.
            if(noAck)
            {
                unsecuredStore.resetMessage(message);
            }
            else
            {
                unsecuredStore.removeMessage(message, new int[]{pile});
                notifyPileSize(false, pile, unsecuredStore.count(pile));
                notifyDataLost(false, "NOACK");
            }
            sendTimer = CommonUtils.currentTimeMillisPlus(100);
        }
    }
}
