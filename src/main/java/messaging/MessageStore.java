package messaging;

/**
 * Un entasseur de messages.
 */
public abstract interface MessageStore
{
    /**
     * Ajoute un message a transmettre.
     *
     * @param msg le message
     */
    void add(TransmitMessage msg);

    /**
     * Retourne et indique le prochain message en attente, demandant sa transmission.
     *
     * @param pile    l'identifiant de cette pile
     * @return le prochain message a transmettre sinon null si aucun n'est en attente
     */
    TransmitMessage nextMessage(int pile);

    /**
     * Obtient le nombre de messages en attente sur cette pile.
     *
     * @param key l'identifiant de cette pile
     * @return le nombre, -1 si pile inconnue
     */
    int count(int key);

    /**
     * Retire les messages expires sur cette pile.
     *
     * @param key l'identifiant de la pile
     * @return si des messages ont ete retires
     */
    boolean removeExpired(int key);

    /**
     * Efface toutes les donnees en file d'attente.
     *
     * @param key l'identifiant de la pile
     */
    void clearPile(int key);

    /**
     * Indique si ce message est pret a etre transmis via cette pile.
     *
     * @param key l'identifiant de la pile
     * @return si le prochain message dans cette pile est pret a etre transmis.
     */
    boolean hasReadyMessage(int key);

    /**
     * Supprime un message des piles specifiees.
     *
     * @param msg             le message a retirer.
     * @param timestampPileId les id des piles d'ou retirer le message ou null pour toutes les piles.
     */
    void removeMessage(TransmitMessage msg, int[] timestampPileId);

    /**
     * Remet a zero l'etat d'un message afin qu'il puisse etre re-transmis.
     *
     * @param msg le message a reinit.
     */
    void resetMessage(TransmitMessage msg);
}
