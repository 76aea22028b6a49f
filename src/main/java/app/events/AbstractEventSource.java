/*
 * Base event sink that keeps a dispatcher and context from attach, then runs the subclass's
 * initialize; attach returns true whatever initialize returns. Events go to the dispatcher with
 * this object as sender, and are dropped while no dispatcher is set.
 */
package app.events;

import android.content.ContextWrapper;

import app.callback.ContentListener;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractEventSource implements EventSink{
	private ContentListener dispatcher=null;
	protected ContextWrapper context=null;

	@Override
	public boolean attach(ContextWrapper context, ContentListener dispatcher){
		this.dispatcher=dispatcher;
		this.context=context;
		this.initialize();
		return true;
	}

	
	protected abstract boolean initialize();
	
	protected void fire(String type, Map<String,Object> data){
		if (dispatcher!=null)dispatcher.onContentUpdate(this, type, data);
	}
	
	protected void fireWith(String eventType, Object... data){
		if (dispatcher!=null){
			Map<String, Object> dataMap=new HashMap<String, Object>(data.length/2);
			// Arguments are read as key, value pairs, e.g. ("a", 1, "b") gives {a=1}; an unpaired
			// trailing value is left out.
			for (int i = 1; i < data.length; i+=2) {
				dataMap.put(data[i - 1].toString(), data[i]);
			}
			dispatcher.onContentUpdate(this,eventType,dataMap);
		}
	}
	
}
