/*
 * Adapts each broadcast for a ReceiverListener: onReceive keeps the latest intent and hands the
 * receiver itself to the listener, whose getExtra and matching calls then read that stored intent,
 * so they hold only after a delivery.
 */
package app.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public class ActionReceiver extends BroadcastReceiver
{
	private Intent intent;
	private ReceiverListener listener;

	public ActionReceiver(ReceiverListener listener)
	{
		this.listener = listener;
	}
	public Serializable getExtra(String key)
	{
		return intent.getSerializableExtra(key);
	}
	public boolean matchesAction(String act)
	{
		return act != null && intent.hasExtra("action") && act.equals(intent.getStringExtra("action"));
	}
	public boolean matchesClass(Class cla)
	{
		// The intent action is the sender's class name, as set by LocalBroadcastHelper.send.
		return cla != null && cla.getName().equals(intent.getAction());
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.intent = intent;
		listener.onAction(this);
	}
}
