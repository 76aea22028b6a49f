package listener;

import message.MessageType;

/**
 * Listener notified through {@link #onMessage(String, MessageType, short[])}
 * for each dispatched message.
 */
public interface MessageListener
{
    /**
     * Called once for each dispatched message; the payload arrives as an array of shorts.
     */
    void onMessage(String senderPort, MessageType messageType, short[] message);
}
