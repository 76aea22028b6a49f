/*
 * Event source that also tracks an enabled flag and pushes messages straight to an array of
 * layers.
 */
package app.events;

import app.layer.BitmapLayer;
import app.layer.Layer;

import java.util.HashMap;
import java.util.Map;

/**
 * The basics handlers of a broadcasting source.
 *
 */
public abstract class BroadcastSource extends AbstractEventSource{
	protected BitmapLayer target;
	protected Layer[] listeners;
	protected boolean enabled;
	
	/**
	 * Send a message to all listeners
	 */
	protected void notifyListeners(String location, Object... data){
		// Keys are the toString of even-position arguments; every listener receives the same map,
		// built even when there are no listeners.
		Map<String, Object> dataMap=new HashMap<String, Object>(data.length/2);
		for (int i = 1; i < data.length; i+=2) {
			dataMap.put(data[i - 1].toString(), data[i]);
		}
		if (listeners!=null){
			for (Layer l: listeners){
				l.handleEvent(location, dataMap);
			}
		}
	}
	

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean active) {
		this.enabled = active;
	}

}
