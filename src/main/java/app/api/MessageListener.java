/*
 * Callback through which an emitter delivers a device's message and parameters.
 */
package app.api;

import java.util.Map;

public interface MessageListener
{
	void onMessage(Object emitter, String deviceId, String serial, Map<String, Object> parameters);
}
