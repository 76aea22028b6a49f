package messaging;

import java.util.Map;

/**
 * Interface offrant les operations requises pour permettre de gerer une pile de messages.
 */
public interface PileHandler
{
    /**
     * Definit l'objet qui recoit les notifications d'envoi de messages.
     *
     * @param listener l'objet ecouteur
     */
    void setAckListener(AckListener listener);

    /**
     * Tentative de transmission d'un message provenant de cette pile.
     *
     * @param message  le message a envoyer
     * @param secure   boolean indiquant si le message est securise
     * @return si le pile accepte de transmettre le message
     */
    boolean tryTransmit(TransmitMessage message, boolean secure);

    /**
     * Evenement de synchronisation periodique. A gerer par la classe enfant.
     */
    void tick();

    /**
     * Appelee lorsque l'objet est ferme.
     */
    void close();

    /**
     * Determine si ce pile attend d'autres messages.
     *
     * @return si cette pile doit etre balisee pour des messages
     */
    boolean isWaiting();

    /**
     * Indique si cette pile correspond aux parametres de ce message.
     *
     * @param key    identifiant de cette pile
     * @param params parametres de ce message
     * @return si ce pile lit ce message
     */
    boolean accepts(int key, Map<String, Object> params);
}
