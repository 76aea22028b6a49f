package app.outbox;

import messaging.InMemoryMessageStore;

/**
 * Pile dont les messages sont limites en temps de sejour.
 * 
 */
public class TimedSender extends InMemoryMessageStore
{
	/**
	 * Default is 7200 s. The setter also passes the value to setLifetime.
	 */
	protected int timeoutSeconds = 7200;

	public void setTimeoutSeconds(int timeoutSeconds)
	{
		this.timeoutSeconds = timeoutSeconds;
		
		setLifetime(timeoutSeconds);
	}

}
