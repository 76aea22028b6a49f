package messaging;

import app.cache2.GlobalLogger;
import app.log.LogListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Objet plus complique de manipulation de messages, c'est ici que les messages sont tries par priorite, puis selon
 * leur date de creation.
 */
public class InMemoryMessageStore implements MessageStore
{
    /**
     * Lists are kept sorted by TransmitMessage.compareTo. A message sent to several piles is the
     * same object in each list, so its state is shared between them.
     */
    private final Map<Integer, ArrayList<TransmitMessage>> piles;

    /**
     * Constructeur.
     */
    public InMemoryMessageStore()
    {
        piles = new HashMap<Integer, ArrayList<TransmitMessage>>();
    }

    /**
     * Trouve un message duplique dans les messages d'une pile.
     *
     * @param sortie  la pile a parcourir
     * @param message le message a trouver
     * @return le message duplique, ou null si aucun n'est trouve
     */
    private TransmitMessage findDuplicate(ArrayList<TransmitMessage> sortie, TransmitMessage message)
    {
        for(TransmitMessage transMsg : sortie)
        {
            // Matches only an ackValue that is the same object (==).
            if(transMsg.getAckValue() == message.getAckValue())
            {
                return transMsg;
            }
        }

        return null;
    }

    /**
     * Trie une pile en verifiant d'abord la priorite et la date de creation.
     *
     * @param key l'identifiant de l'emplacement de la pile
     */
    private void sortPile(Integer key)
    {
        Collections.sort(piles.get(key));
    }


    /*
    MessageStore
     */

    /**
     * Retire les messages expires sur cette pile.
     *
     * @param key l'identifiant de la pile
     */
    @Override
    public boolean removeExpired(int key)
    {
        List<TransmitMessage> invalids = new LinkedList<TransmitMessage>();
        synchronized(piles)
        {
            if(piles.containsKey(key))
            {
                ArrayList<TransmitMessage> messages = piles.get(key);
                // Expired messages are collected first and removed after the loop; removing inside
                // the for-each would throw ConcurrentModificationException.
                for(TransmitMessage message : messages)
                {
                    if(!message.isValid())
                    {
                        // Unlike clearPile, onRemoved runs here for silent messages too.
                        onRemoved(message, key);
                        invalids.add(message);
                    }
                }

                messages.removeAll(invalids);
            }
        }
        return !invalids.isEmpty();
    }

    /**
     * Efface les messages en attente sur cette pile.
     *
     * @param key l'identifiant de la pile
     */
    @Override
    public void clearPile(int key)
    {
        synchronized(piles)
        {
            if(piles.containsKey(key))
            {
                ArrayList<TransmitMessage> messages = piles.get(key);
                for(TransmitMessage message : messages)
                {
                    // Silent messages are dropped without the onRemoved hook.
                    if(!message.isSilent())
                    {
                        onRemoved(message, key);
                    }
                }
                // The list is kept, so count returns 0 afterwards rather than -1.
                messages.clear();
            }
            // Called even when the pile never existed.
            onPileCleared(key);
        }
    }

    /**
     * Retire un message precis d'une liste preselectionnee de piles. Si aucune pile n'est indiquee, le message est
     * retire de toutes les piles.
     *
     * @param message    le message a retirer des piles
     * @param timestampPileId l'id de la pile ou ce message a ete enregistre
     */
    @Override
    public void removeMessage(TransmitMessage message, int[] timestampPileId)
    {
        synchronized(piles)
        {
            if(message.getPileIds() != null && message.getPileIds().length != 0
                    && timestampPileId != null && timestampPileId.length != 0)
            {
                for(int piId : timestampPileId)
                {
                    if(piles.containsKey(piId))
                    {
                        piles.get(piId).remove(message);
                        sortPile(piId);
                        if(!message.isSilent())
                        {
                            onRemoved(message, piId);
                        }
                        // hasReadyMessage looks only at the head, so a head left in the sent state
                        // would stall the pile; it is forced back to waiting.
                        if(!piles.get(piId).isEmpty() && piles.get(piId).get(0).getState() != 0)
                        {
                            GlobalLogger.log(LogListener.LogLevel.warn, "Le prochain message a transmettre n'est pas en attente");
                            piles.get(piId).get(0).setState(0);
                        }
                    }
                }
            }
            else
            {
                // A message without pile ids, or a call without target piles, is removed from
                // every pile.
                for(Map.Entry<Integer, ArrayList<TransmitMessage>> entry : piles.entrySet())
                {
                    entry.getValue().remove(message);
                    sortPile(entry.getKey());
                    if(!message.isSilent())
                    {
                        onRemoved(message, entry.getKey());
                    }
                }
            }
        }
    }

    /**
     * Remet le message a un etat diffusable.
     *
     * @param message le message
     */
    @Override
    public void resetMessage(TransmitMessage message)
    {
        synchronized(piles)
        {
            message.setState(0);
            resortAll();
        }
    }

    @Override
    public boolean hasReadyMessage(int key)
    {
        synchronized(piles)
        {
            if(piles.containsKey(key) && piles.get(key).size() > 0)
            {
                ArrayList<TransmitMessage> pile = piles.get(key);
                // Only the head counts. A waiting message behind a sent head does not make the
                // pile ready, although nextMessage would find it.
                return (!pile.isEmpty() && pile.get(0).getState() == 0);
            }
            return false;
        }
    }

    /**
     * Obtient le nombre de messages en attente sur cette pile.
     *
     * @param key l'identifiant de la pile
     */
    @Override
    public int count(int key)
    {
        // -1 means the pile was never created; an emptied pile gives 0.
        return piles.containsKey(key) ? piles.get(key).size() : -1;
    }

    /**
     * Obtient le prochain message a transmettre et le marque comme envoye.
     *
     * @param key l'identifiant de la pile
     * @return le prochain message a transmettre sur cette pile
     */
    @Override
    public TransmitMessage nextMessage(int key)
    {
        TransmitMessage nextMessage = null;
        synchronized(piles)
        {
            ArrayList<TransmitMessage> messages = piles.get(key);
            if(messages != null && messages.size() > 0)
            {
                for(int i = 0; i < messages.size(); i++)
                {
                    // Skips expired and already sent messages, so the first valid waiting one in
                    // sort order is taken.
                    if(messages.get(i).isValid() && messages.get(i).getState() == 0)
                    {
                        nextMessage = messages.get(i);
                        break;
                    }
                }
            }

            if(nextMessage != null)
            {
                // Marked inside the lock, so two callers cannot take the same message.
                nextMessage.setState(1);
            }
        }
        return nextMessage;
    }

    /**
     * Ajoute un message a transmettre a la pile.
     *
     * @param message le message a transmettre
     */
    @Override
    public void add(TransmitMessage message)
    {
        // The split hook may turn one message into several; by default it returns the message
        // itself.
        TransmitMessage[] messages = split(message);
        if(messages != null && messages.length > 0)
        {
            for(TransmitMessage msg : messages)
            {
                insertMessage(msg);
            }
        }
    }

    /**
     * Fonction appelee quand un message est ajoute afin de l'ajouter a la bonne pile.
     *
     * @param message le message a placer
     */
    protected void insertMessage(TransmitMessage message)
    {
        if(message != null)
        {
            synchronized(piles)
            {
                int[] pileIds = message.getPileIds();

                //un tableau vide implique l'utilisation de toutes les piles
                if(pileIds != null && pileIds.length > 0)
                {
                    for(int pileId : pileIds)
                    {
                        if(addToPile(message, pileId))
                        {
                            if(!message.isSilent())
                            {
                                onInserted(message, pileId);
                            }
                            // Resorting after each insertion keeps index 0 as the next message to
                            // send.
                            sortPile(pileId);
                        }
                    }
                }
                else
                {
                    // Null or empty pile ids target every pile that exists now; with no piles yet,
                    // the message is stored nowhere.
                    for(Integer pileKey : piles.keySet())
                    {
                        if(addToPile(message, pileKey))
                        {
                            if(!message.isSilent())
                            {
                                onInserted(message, pileKey);
                            }
                            sortPile(pileKey);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ajoute un message a une pile.
     *
     * @param message le message a ajouter
     * @param pileId  l'identifiant de la pile
     * @return si l'operation a reussi
     */
    protected boolean addToPile(TransmitMessage message, int pileId)
    {
        ArrayList<TransmitMessage> pile;
        // Piles are created on first use. Callers must hold the piles lock.
        if(!piles.containsKey(pileId))
        {
            pile = new ArrayList<TransmitMessage>();
            piles.put(pileId, pile);
        }
        else
        {
            pile = piles.get(pileId);
        }

        if(message.getAckValue() != null)
        {
            TransmitMessage duplicate = findDuplicate(pile, message);
            if(duplicate != null)
            {
                // A replaceable message evicts its duplicate. Otherwise the new message is
                // rejected and onInserted is not called.
                if(message.isReplaceable())
                {
                    pile.remove(duplicate);
                    if(!duplicate.isSilent())
                    {
                        onRemoved(duplicate, pileId);
                    }
                }
                else
                {
                    return false;
                }
            }
        }

        pile.add(message);
        return true;
    }

    /**
     * Definit le temps de vie des messages presents dans les piles.
     *
     * @param lifetime le nouveau temps de vie maximal des messages placees dans les piles
     */
    protected void setLifetime(int lifetime)
    {
        // Applies only to messages stored now; messages added later keep their own lifetime.
        synchronized(piles)
        {
            for(ArrayList<TransmitMessage> pile : piles.values())
            {
                for(TransmitMessage msg : pile)
                {
                    msg.setLifetime(lifetime);
                }
            }
        }
    }


    /**
     * Permet de diviser un message en plusieurs autres messages plus petits.
     *
     * @param message le message a diviser
     * @return les messages a utiliser
     */
    protected TransmitMessage[] split(TransmitMessage message)
    {
        return new TransmitMessage[]{message};
    }

    /**
     * Appelee quand une pile est videe.
     *
     * @param pile id de la pile effacee
     */
    protected void onPileCleared(int pile)
    {

    }

    /**
     * Fonction appelee quand un message est retiree.
     *
     * @param message le message retire
     * @param pile    la pile source du message
     */
    protected void onRemoved(TransmitMessage message, int pile)
    {
    }


    /**
     * Appelee quand un message est ajoute a une pile.
     *
     * @param message le message ajoute
     * @param pile    la pile ou le message a ete ajoute
     */
    protected void onInserted(TransmitMessage message, int pile)
    {
    }


    /**
     * Trie les messages sur toutes les piles.
     */
    protected void resortAll()
    {
        for(Integer pileKey : piles.keySet())
        {
            sortPile(pileKey);
        }
    }
}
