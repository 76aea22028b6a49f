/*
 * Shows the servers reported by ServerListConnector as non-clickable radio buttons and checks the
 * one matching the current connection. It also displays the device's active network type and, on
 * Wi-Fi, the SSID. onResume registers one broadcast receiver for connectivity and supplicant
 * connection changes, then loads the server list and network state; onPause unregisters it.
 * Observer events either rebuild the radio list or move the check. selectConnexion finds the entry
 * by exact text match, so an address must be formatted exactly as the entries are.
 */
package maintenance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import java.util.Map;

import app.calc.ServerListConnector;

public class VAct_MaintenanceConnexion extends EventFragmentActivity
{
	private RadioGroup connexionGroup;
	/**
	 * Parallel to the radios inside connexionGroup; fillConnexionList rebuilds both together so
	 * that indices stay aligned.
	 */
	private RadioButton[] connexionButtons;

	private LinearLayout wifiInfoLayout;
	private TextView ssidText;
	private TextView typeText;


	private BroadcastReceiver networkReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// The two actions are tested separately because the same receiver is registered under
			// both filters.
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				VAct_MaintenanceConnexion.this.refreshNetworkType();
			}
			if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION))
			{
				ConnectivityManager conMan =
						(ConnectivityManager) VAct_MaintenanceConnexion.this.getSystemService(Context.CONNECTIVITY_SERVICE);
				// Asks for the Wi-Fi network specifically rather than the active one;
				// refreshWifiSsid ignores it unless it is connected.
				NetworkInfo ni = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				VAct_MaintenanceConnexion.this.refreshWifiSsid(ni);
			}

		}
	};

	private void fillConnexionList(String[] serverInfos)
	{
		// An empty array leaves the group empty, and selectConnexion then checks nothing.
		this.connexionButtons = new RadioButton[serverInfos.length];
		this.connexionGroup.removeAllViews();

		for (int i = 0; i < serverInfos.length; i++)
		{
			RadioButton radio = new RadioButton(this);
			radio.setText(serverInfos[i]);
			// Not clickable, so the check reflects only the server's state and cannot be changed
			// by the user.
			radio.setClickable(false);
			this.connexionButtons[i] = radio;

			this.connexionGroup.addView(radio);
		}
	}

	private void selectConnexion(Boolean connexionState, String address)
	{
		// Clearing first means no radio stays checked when disconnected or when no entry matches.
		// A null connexionState throws NullPointerException on unboxing.
		this.connexionGroup.clearCheck();
		if (connexionState)
			for (int index = 0; index < this.connexionButtons.length; index++)
			{
				// The comparison is exact; if several entries match, each check replaces the
				// previous one and the last match stays checked.
				if (this.connexionButtons[index].getText().equals(address))
				{
					this.connexionGroup.check(this.connexionButtons[index].getId());
				}
			}
	}

	private void refreshNetworkType()
	{
		ConnectivityManager conMan =
				(ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = conMan.getActiveNetworkInfo();
		if (ni != null)
		{
			String connected = this.getString(ni.isConnected() ? R.string.maintenance_connexion_type_value_ok
					: R.string.maintenance_connexion_type_value_nok);
			// Shows the platform's type name followed by a connected or not-connected label in
			// parentheses.
			this.typeText.setText(ni.getTypeName() + " (" + connected + ")");

			// The Wi-Fi block is visible only while the active network is Wi-Fi.
			this.wifiInfoLayout.setVisibility(ni.getType() == ConnectivityManager.TYPE_WIFI ? View.VISIBLE
					: View.GONE);
			if (ni.getType() == ConnectivityManager.TYPE_WIFI)
			{
				this.refreshWifiSsid(ni);
			}
		}
		else
		{
			// No active network at all: the type label says so and the Wi-Fi block is hidden.
			this.typeText.setText("Non connecté");
			this.wifiInfoLayout.setVisibility(View.GONE);
		}
	}

	private void refreshWifiSsid(NetworkInfo ni)
	{
		if (ni != null && ni.isConnected())
		{
			WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// With an empty SSID or a disconnected network, ssidText keeps its previous value.
			if (wifiInfo != null && !wifiInfo.getSSID().equals(""))
			{
				this.ssidText.setText(wifiInfo.getSSID());
			}
		}
	}

	private void loadConnexionState()
	{
		ServerListConnector server = (ServerListConnector) this.stateObserver;

		{
			this.fillConnexionList(server.getServerInfos());

			String currentAddress = server.getCurrentAddress();
			// A null current address leaves every radio unchecked.
			this.selectConnexion(currentAddress != null, currentAddress);
		}

		this.refreshNetworkType();
	}

	private void registerNetworkReceivers()
	{
		IntentFilter filterConnectivity = new IntentFilter();
		filterConnectivity.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		this.registerReceiver(this.networkReceiver, filterConnectivity);

		IntentFilter filterWifiSsid = new IntentFilter();
		filterWifiSsid.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		// The receiver is registered under two filters; the single unregisterReceiver call in
		// onPause removes it from both.
		this.registerReceiver(this.networkReceiver, filterWifiSsid);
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
		return "gestionip";
	}

	@Override
	public void onEventReceived(Object stateObserverSender, String event, Map<String, Object> params)
	{
		if ("EVT_IP_CHGT_CONNEXION_LIST".equalsIgnoreCase(event))
		{
			// The list is replaced by the event's array, then the current address is read back
			// from the observer to restore the check.
			this.fillConnexionList((String[]) params.get("EVT_IP_CHGT_CONNEXION_LIST_PARAM_INFOS"));

			String currentAddress = ((ServerListConnector) this.stateObserver).getCurrentAddress();
			this.selectConnexion(currentAddress != null, currentAddress);
		}
		else if ("IP_CHGT_ETAT_CONNEXION".equalsIgnoreCase(event))
		{
			Boolean connectionState =
					(Boolean) params.get("IP_CHGT_ETAT_CONNEXION_PARAM_ETAT_CONNEXION");
			String[] currentAddress =
					(String[]) params.get("EVT_IP_CHGT_ETAT_CONNEXION_PARAM_IP_PORT_CONNEXION");
			// A null address array changes nothing; otherwise index 0 and index 1 are joined into
			// the entry text format.
			if (currentAddress != null)
			{
				// Entries are shown as "ip:port"
				this.selectConnexion(connectionState, currentAddress[0] + ":" + currentAddress[1]);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activite_maintenance_connexion);

		this.connexionGroup = (RadioGroup) this.findViewById(R.id.connecAct_listConnexion);
		this.typeText = (TextView) this.findViewById(R.id.connecAct_type);

		this.wifiInfoLayout = (LinearLayout) this.findViewById(R.id.connecAct_layout_info_wifi);
		this.ssidText = (TextView) this.findViewById(R.id.connecAct_ssid);
	}

	@Override
	protected void onPause()
	{
		// Unregistered before super.onPause, mirroring onResume, which registers after
		// super.onResume.
		this.unregisterReceiver(this.networkReceiver);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		this.registerNetworkReceivers();
		// The receivers are registered before the state is loaded.
		this.loadConnexionState();
	}
}
