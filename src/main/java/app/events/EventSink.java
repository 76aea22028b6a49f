/*
 * Handlers are bound to a context and dispatcher by attach, then receive events through dispatch.
 */
package app.events;

import android.content.ContextWrapper;

import app.callback.ContentListener;

import java.util.Map;

public interface EventSink {
	public boolean attach(ContextWrapper context, ContentListener dispatcher);
	public void dispatch(Object sender, String type, Map<String,Object> data);
}
