/*
 * Publishes and subscribes to in-process broadcasts keyed by class names. send tags each intent
 * with the helper's own class name as its action, adds an "action" extra and key/value extras, and
 * broadcasts it. register attaches one cached ActionReceiver per class name, all sharing the
 * helper's listener, and unregister detaches and forgets it.
 */
package app.event;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import android.support.v4.content.LocalBroadcastManager;

public class LocalBroadcastHelper
{
	
	private final Context context;
	private final Map<String, ActionReceiver> receivers = new HashMap<String, ActionReceiver>();
	private final ReceiverListener listener;
	private final Class actionClass;

	public LocalBroadcastHelper(Class cls, Context ctx, ReceiverListener li)
	{
		context = ctx;
		actionClass = cls;
		listener = li;
	}

	public void register(Class cla)
	{
		ActionReceiver receiver;
		String cn = cla.getName();
		
		if (receivers.containsKey(cn))
			receiver = receivers.get(cn);
		else
		{
			receiver = new ActionReceiver(listener);
			receivers.put(cn, receiver);
		}
		
   	 	// A second register for the same class reuses the cached receiver, so a single unregister
   	 	// removes it by name.
   	 	LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(cn));
	}
	public synchronized void send(String action,
			Serializable... params)
	{
		Intent intent = new Intent(actionClass.getName());
		intent.putExtra("action", action);
		int i = 1;
		
		// Les paramètres vont par paires clé / valeur
		while (i < params.length)
		{
			// Example: params "id", 7, "tag" puts id=7, then stops because i=3 is not below 3, so
			// an unpaired trailing key is dropped.
			intent.putExtra(params[i - 1].toString(), params[i]);
			i += 2;
		}
		
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);	
	}

	public void unregister(Class cla)
	{
		String cn = cla.getName();
		
		if (receivers.containsKey(cn))
			LocalBroadcastManager.getInstance(context).unregisterReceiver(receivers.remove(cn));
	}
}
