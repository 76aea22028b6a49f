package app.accessory;

import app.callback.ContentListener;

import java.util.Map;

/**
 * Contract for radio devices. The meaning of the int results is left to implementations.
 */
public interface RadioDevice {

	public int start(Map<String, Object> prms);
	public void setListener(ContentListener l);
	
	public int getId();
	public int getState();
    public int getStatus();
    public int send(String cmd, short data[], boolean waitAck);
	public void setPeriod(int period);
	public boolean isAlive();
	public boolean isReady();
	public void sendAck(boolean valid, int timeout, boolean retour);
	
}
