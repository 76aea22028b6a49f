package messaging;

/**
 * Interface a implementer pour recevoir des informations de confirmations de reception.
 */
public interface AckListener
{
    /**
     * Appelle cette fonction pour notifier si un message a ete transmis ou echoue a transmettre.
     *
     * @param message    le message a confirmer
     * @param pile       l'id de pile ou transmettre ce message
     * @param confirmed  indique si la transmission a reussi
     */
    void onAck(TransmitMessage message, int pile, boolean confirmed);
}
