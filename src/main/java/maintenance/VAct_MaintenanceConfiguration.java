/*
 * Lists the configuration entries held by ConfigStore in a ConfigListView that onCreate builds in
 * code and adds to the layout. While the screen is in the foreground, it is registered as a
 * ConfigStore listener. Each onChanged reloads the whole list whatever key changed, and onResume
 * reloads it once right after registering. getStateId returns null, and observer events are
 * ignored.
 */
package maintenance;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fr.evvolia.king.R;

import app.activity.ConfigListView;

import app.config3.ConfigListener;
import app.config3.ConfigStore;

import framework.affichage.desktop.EventFragmentActivity;

import java.util.Map;

public class VAct_MaintenanceConfiguration extends EventFragmentActivity implements ConfigListener
{
	private LinearLayout configLayout;

	private ConfigListView configListView;

	@Override
	public void onChanged(String key)
	{
		// The key is ignored; every change reloads all entries.
		this.configListView.setConfigList(ConfigStore.getEntries());
	}

	private void refreshConfigList()
	{
		configListView.setConfigList(ConfigStore.getEntries());
	}

	@Override
	protected void setupContent()
	{
	}

	@Override
	public void releaseResources()
	{
	}

	@Override
	protected String getStateId()
	{
		return null;
	}

	@Override
	public void onEventReceived(Object stateObserverSender, String event, Map<String, Object> params)
	{
	}

	public void onClickBtnReturn(View v)
	{
		this.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activite_configuration_tab_config);

		this.configLayout = (LinearLayout) this.findViewById(R.id.confMaint_layoutMain);
		// Created in code and added to the layout with MATCH_PARENT in both directions, so it
		// fills confMaint_layoutMain.
		this.configListView = new ConfigListView(this);
		this.configLayout.addView(this.configListView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Pairs with the registration in onResume.
		ConfigStore.unregisterListener(this, this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Registering before the initial load leaves no gap in which a change could go unseen
		// between loading and listening.
		ConfigStore.registerListener(this, this);
		this.refreshConfigList();

	}
}
