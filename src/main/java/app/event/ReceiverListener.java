/*
 * Callback an ActionReceiver invokes, passing itself, each time it receives a broadcast.
 */
package app.event;

public interface ReceiverListener
{
	public void onAction(ActionReceiver receiver);
}
