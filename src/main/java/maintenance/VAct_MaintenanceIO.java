/*
 * Shows whether the KlaxonController reports being ready, as a connected or not-connected label,
 * and offers a handler that calls setKlaxonDefaults. The connected flag is read from the
 * controller on resume and then updated by connection events.
 */
package maintenance;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import java.util.Map;

import app.calc.KlaxonController;

public class VAct_MaintenanceIO extends EventFragmentActivity
{
	private TextView stateText;


	/**
	 * Latest known state, written by loadIoState and by connection events, and read only by
	 * refreshStateLabel.
	 */
	boolean connected;

	private void loadIoState()
	{
		this.connected = ((KlaxonController) this.stateObserver).isReady();
		this.refreshStateLabel();
	}

	private void refreshStateLabel()
	{
		this.stateText.setText(this.connected ? "Connecté" : "Non connecté");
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
		return "gestion_io";
	}

	@Override
	public void onEventReceived(Object stateObserverSender, String event, Map<String, Object> params)
	{
		if ("EVT_GIO_CONNEXION".equalsIgnoreCase(event))
		{
			// The value is unboxed from a Boolean, so a missing key throws NullPointerException.
			this.connected = (Boolean) params.get("EVT_GIO_CONNEXION_STATE");
		}

		// The label is rewritten for every event, including unrecognised ones, which leave the
		// flag unchanged.
		this.refreshStateLabel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activite_maintenance_io);

		this.stateText = (TextView) this.findViewById(R.id.io_lblConnexionState);

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		this.loadIoState();
	}

	/**
	 * Public and taking a View, the form Android requires for onClick handlers declared in layout
	 * XML.
	 */
	public void testKlaxon(View v)
	{
		((KlaxonController) this.stateObserver).setKlaxonDefaults();
	}
}
