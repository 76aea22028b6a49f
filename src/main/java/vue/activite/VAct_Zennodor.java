/*
 * Hosts a ZennodorFragment and closes itself when that fragment emits EVT_ACT_TOPO_FINISH. It also
 * adds a configuration menu entry that opens the configuration screen for the "calcultopometre"
 * module. That screen is started for result with request code 1, but the result is only passed on
 * to super.
 */
package vue.activite;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import configurations.VAct_Configuration;

import fr.evvolia.king.R;

import framework.affichage.desktop.ClientEventListener;
import framework.affichage.desktop.EventFragment;
import framework.affichage.desktop.SingleFragmentActivity;

import java.util.Map;

import zennodor.ui.ZennodorFragment;

/**
 * Hosts ZennodorFragment and closes itself when the fragment reports the end event.
 */
public class VAct_Zennodor extends SingleFragmentActivity implements ClientEventListener
{
	@Override
	protected EventFragment createFragment()
	{
		EventFragment f=new ZennodorFragment();
		// Registering this activity on the fragment is what routes the fragment's events to
		// onClientEvent.
		f.addClientListener(this);
		return(f);
	}
	
	public void openConfiguration()
	{
		Intent i=new Intent(this,VAct_Configuration.class);
		i.putExtra("idmodule","calcultopometre");
		startActivityForResult(i,1);
	}
	
	@Override
	  protected void onActivityResult(int requestCode,int resultCode,Intent data)
	   { super.onActivityResult(requestCode,resultCode,data); }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item id 1002 must match the case in onOptionsItemSelected.
		menu.add(Menu.NONE,1002,Menu.NONE,R.string.act_top_configuration).setIcon(android.R.drawable.ic_menu_edit);
		return(super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 1002: openConfiguration(); break;
		}
		// super is called for every item, including 1002 after the configuration screen is opened.
		return(super.onOptionsItemSelected(item));
	}

	@Override
	public void onClientEvent(Object source, String idEvenement, Map<String, Object> parametres)
	{
		// Matched case-insensitively; every other event id is ignored.
		if (idEvenement.equalsIgnoreCase("EVT_ACT_TOPO_FINISH"))
		{
			finish();
		}
	}
	
}
