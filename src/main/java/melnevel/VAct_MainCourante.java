/*
 * Hosts a MainCouranteFragment, registering itself as that fragment's client listener. It
 * broadcasts its visibility through LocalBroadcastManager on each pause and resume. Receivers get
 * an ACTIVITY_STATE_CHANGE intent carrying the activity's class name, a state id and a visibility
 * boolean.
 */
package melnevel;

import android.content.Intent;

import android.support.v4.content.LocalBroadcastManager;

import app.activity2.MainCouranteFragment;

import framework.affichage.desktop.ClientEventListener;
import framework.affichage.desktop.EventFragment;
import framework.affichage.desktop.SingleFragmentActivity;

import java.io.Serializable;
import java.util.Map;

public class VAct_MainCourante extends SingleFragmentActivity implements ClientEventListener
{
	@Override
	protected EventFragment createFragment()
	{
		EventFragment retour = new MainCouranteFragment();
		retour.addClientListener(this);
		return retour;
	}
	
	// params are given as key/value pairs
	protected void sendStateChange(String id, Serializable...params)
	{
		Intent i = new Intent("ACTIVITY_STATE_CHANGE");
		i.putExtra("ACTIVITY_STATE_CHANGE_PARAM_ACTIVITY_ID", this.getClass().getName());
		i.putExtra("ACTIVITY_STATE_CHANGE_PARAM_STATE_ID", id);
		// Params are read as key/value pairs, so ("K", false) puts the extra K=false. A trailing
		// key without a value is skipped, because k only visits values whose key comes before
		// them.
		for(int k = 1; k < params.length; k += 2)
			i.putExtra(params[k-1].toString(), params[k]);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
	
	@Override
	public void onClientEvent(Object source, String eventId, Map<String, Object> parameters)
	{
		// Nothing to do
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		sendStateChange("ACTIVITY_STATE_CHANGE_VALUE_STATE_ID_VISIBILITY", "ACTIVITY_STATE_CHANGE_PARAM_VIBILITY_VALUE", false);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		sendStateChange("ACTIVITY_STATE_CHANGE_VALUE_STATE_ID_VISIBILITY", "ACTIVITY_STATE_CHANGE_PARAM_VIBILITY_VALUE", true);
	}
}
