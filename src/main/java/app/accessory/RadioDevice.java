/*
 * Contract for a radio accessory: klaxon and rb4 on/off switches, data sending with optional
 * acknowledgement wait, period setting, alive and ready queries, signal notification, listener
 * registration.
 */
package app.accessory;

import app.callback.ContentListener;

import java.util.Map;

public interface RadioDevice {

	public int klaxonOn(Map<String, Object> prms);
	public void addListener(ContentListener l);
	
	public int klaxonOff();
	public int rb4Off();
    public int rb4On();
    public int sendData(String cmd, short data[], boolean waitAck);
	public void setPeriod(int period);
	public boolean isAlive();
	public boolean isReady();
	public void showSignalNotification(boolean valid, int timeout, boolean retour);
	
}
