package messaging;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Message ou information destinee a etre transmise par les piles de ce processus.
 */
public class TransmitMessage implements Comparable<TransmitMessage>, Cloneable
{
    private final int priority;
    private final Map<String, Object> params;
    private final int[] pileIds;
    private final Date createdAt;
    private int priorityOffset = 0;
    private long maxDuration = -1;
    private boolean silent = false;
    private Object ackValue = null;
    private boolean replaceable = false;
    private int sortOrder = -1;
    // 0 : en attente, 1 : envoye
    private int state = 0;

    /**
     * Constructeur.
     *
     * @param params  les donnees de IGE du message
     * @param priority    la priorite du message
     * @param pileIds    les emplacement destines pour ce message
     */
    public TransmitMessage(Map<String, Object> params, int priority, int[] pileIds)
    {
        this.priority = priority;
        // params and pileIds are copied, so later changes by the caller do not reach the message.
        // pileIds must not be null.
        this.params = new HashMap<String, Object>(params);
        this.pileIds = pileIds.clone();
        // The creation time orders equal priorities and starts the lifetime clock.
        createdAt = new Date();
    }

    /**
     * Obtient une version texte de la liste d'ids des piles ou ce message est destine.
     *
     * @return les id des piles en texte
     */
    private String pileIdsText()
    {
        String out = "";
        for(int i : pileIds)
        {
            // Leaves a trailing comma, for example {1,2} gives "1,2,".
            out += i + ",";
        }
        return out;
    }


    @Override
    public TransmitMessage clone()
    {
        try
        {
            // A shallow copy: the clone shares the params map and the pileIds array, and copies
            // the current state.
            return (TransmitMessage) super.clone();
        }
        catch(CloneNotSupportedException e)
        {
            return null;
        }
    }

    @Override
    public int compareTo(TransmitMessage other)
    {
        // Higher effective priority sorts first, and on a tie the older message comes first. For
        // example, priority 5 precedes 3, but 5 with offset 3 gives 2 and sorts after 3.
        return other.getEffectivePriority().equals(getEffectivePriority())
                ? createdAt.compareTo(other.createdAt)
                : other.getEffectivePriority().compareTo(getEffectivePriority());
    }

    /**
     * Obtient l'etat de ce message, ce qui indique s'il est en attente, ou s'il a deja ete envoye.
     *
     * @return etat du message
     */
    public int getState()
    {
        return state;
    }

    /**
     * Fournit les parametres du message encapsule par cet objet.
     *
     * @return les parametres du message
     */
    public Map<String, Object> getParams()
    {
        return params;
    }


    /**
     * Obtient la priorite actuelle de ce message.
     */
    public Integer getEffectivePriority()
    {
        return priority - priorityOffset;
    }

    /**
     * Retourne l'ordre de ce message par rapport aux messages du meme emplacement.
     *
     * @return position de ce message
     */
    public int getSortOrder()
    {
        return sortOrder;
    }

    /**
     * Fournit les id des piles ou ce message peut etre envoye.
     *
     * @return tableau des ids
     */
    public int[] getPileIds()
    {
        return pileIds;
    }

    /**
     * Obtient la valeur utilisee afin de distinguer les messages entre eux s'il y a possibilite de detecter des
     * doubles.
     *
     * @return valeur d'identification
     */
    public Object getAckValue()
    {
        return ackValue;
    }

    /**
     * Indique si ce message doit etre execute silencieusement.
     *
     * @return si ce message n'a pas d'effet sur l'etat de la pile
     */
    public boolean isSilent()
    {
        return silent;
    }

    public boolean isReplaceable()
    {
        return replaceable;
    }

    /**
     * Indique si ce message peut encore etre transmis.
     *
     * @return si le message n'a pas depasse son delais de transmission
     */
    public boolean isValid()
    {
        // With a 60 s lifetime, maxDuration is 60000 ms and the message is valid while its age is
        // under that.
        return maxDuration == -1 || new Date().getTime() - createdAt.getTime() < maxDuration;
    }


    /**
     * Definit si ce message est traite silencieusement.
     *
     * @param silent si ce message ne devrait pas avoir d'effets sur l'etat de la pile
     */
    public void setSilent(boolean silent)
    {
        this.silent = silent;
    }

    /**
     * Definit l'etat de ce message.
     *
     * @param state l'etat du message
     */
    public void setState(int state)
    {
        this.state = state;
    }

    /**
     * Definit Le temps de vie de ce message.
     *
     * @param maxDuree la duree maximale de ce message en secondes, -1 pour illimitee
     */
    public void setLifetime(int maxDuree)
    {
        // Any value at or below -1 means unlimited, and 0 expires the message at once. The 1000L
        // multiplier does the math in long, so large second counts do not overflow int.
        this.maxDuration = (maxDuree <= -1) ? -1 : maxDuree * 1000L;
    }

    /**
     * Definit le decalage de priorite de ce message.
     *
     * @param priorityOffset le decalage retranche de la priorite
     */
    public void setPriorityOffset(int priorityOffset)
    {
        this.priorityOffset = priorityOffset;
    }

    /**
     * Definit la position de ce message.
     *
     * @param order l'ordre de cet objet
     */
    public void setSortOrder(int order)
    {
        this.sortOrder = order;
    }

    /**
     * Definit l'identifiant de ce message ainsi que sa capacite a remplacer un doublon present.
     *
     * @param value       la valeur d'identification
     * @param replaceable si ce message remplace un doublon existant
     */
    public void setAck(Object value, boolean replaceable)
    {
        ackValue = value;
        this.replaceable = replaceable;
    }

    @Override
    public String toString()
    {
        return "MessageToTransmit{" +
                "horodate=" + createdAt +
                ", priority=" + priority +
                ", messageParam=" + params +
                ", maxDuree=" + maxDuration +
                ", typeSortie=" + pileIdsText() +
                '}';
    }
}
