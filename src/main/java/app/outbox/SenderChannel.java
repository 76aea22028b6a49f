package app.outbox;

import messaging.PileHandler;

/**
 * Acks are supplied through addPendingAck and are matched on tick.
 */
public interface SenderChannel extends PileHandler {

    /**
     * Adds a pending ack. This ack will be used by the waiter to check if expected ack has been received
     * @param ack
     */
    public abstract void addPendingAck(String ack);

    /**
     * Requests to (re-)initialize the driver.
     */
    public void requestInit();

    /**
     * Autorise ou non l'envoi de donnees.
     */
    public void setSendEnabled(boolean enabled);

}
