/*
 * Module that opens event sources through ServiceLocator, pairs each with a handler from
 * createHandler, and routes events between them. Handlers are queued when a session opens and
 * attached on later ticks, one per tick, with this router as their dispatcher. Events the router
 * sends go to one handler or to all of them; events reaching onContentUpdate are split between
 * onHandlerEvent and onEvent by sender.
 */
package app.events;

import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.callback.EventSource;
import app.module.Module;
import services.ServiceLocator;

public abstract class EventRouter extends Module {

	private final Map<EventSource, EventSink> sessionHandlers=new HashMap<EventSource, EventSink>();
	/**
	 * Shared with onTick, so every access is under its lock; handlers wait here in FIFO order
	 * until attached.
	 */
	private final List<EventSink> pendingHandlers = new ArrayList<EventSink>();
	
	protected abstract EventSink createHandler(String handlerType);
	
	@Override
	protected void onTick() {
		// Attach handler to source
		EventSink nh = null;
		
		synchronized (pendingHandlers) {
			if (!pendingHandlers.isEmpty())
				nh = pendingHandlers.remove(0);
		}
		if (nh != null) {
			// attach is called after the lock is released, so openSession can keep queueing
			// handlers meanwhile.
			nh.attach((ContextWrapper) context, this);
		}
	}

	/**
	 * Opens an event source of the given type and binds a new handler to it.
	 * @param eventSourceCompositeType
	 */
	public EventSource openSession(String eventSourceCompositeType) {
		EventSource source = ServiceLocator.getInstance().createEventSource(eventSourceCompositeType, context);
		source.init();
		// Wires both directions: the source's listener joins this module, and this router listens
		// to the source.
		addListener(source.getIntfEventListener());
		source.addListener(this);
		// Bind eventHandler to source
		EventSink handler = createHandler(eventSourceCompositeType);
		
		synchronized (pendingHandlers) {
			pendingHandlers.add(handler);
		}
		sessionHandlers.put(source, handler);
		return source;
	}
	
	/**
	 * Alternating key/value arguments become the event map; a sub-session without a handler drops
	 * the event, while a null sub-session sends it to every handler with a null sender.
	 */
	protected void dispatchEvent(Object subSession, String type, Object... data){
		Map<String, Object> dataMap=new HashMap<String, Object>(data.length/2);
		for (int i = 1; i < data.length; i+=2) {
			dataMap.put(data[i - 1].toString(), data[i]);
		}
		if (subSession!=null){
			EventSink h = getHandler((EventSource) subSession);
			if (h!=null)h.dispatch(subSession, type, dataMap);
		} else {// Call all handlers
			for (EventSink ph: sessionHandlers.values()){
				ph.dispatch(null, type, dataMap);
			}
		}
	}

	protected EventSink getHandler(EventSource subSession) {
		return sessionHandlers.get(subSession);
	}

	public abstract void onHandlerEvent(EventSink sender, String type, Map<String, Object> data);

	@Override
	public synchronized void onContentUpdate(Object sender, String type,
			Map<String,Object> data) {
		// Events from this router's own handlers go to onHandlerEvent; everything else goes to
		// onEvent.
		if (sender instanceof EventSink && sessionHandlers.values().contains((EventSink)sender))onHandlerEvent((EventSink)sender, type, data);
		else onEvent(sender, type, data);
	}

}
