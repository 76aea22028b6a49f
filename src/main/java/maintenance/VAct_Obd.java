/*
 * Displays live OBD data: connection state, protocol, version, speed and engine rpm. A
 * LocalBroadcastHelper built in onCreate is registered for ObdModule broadcasts on each resume and
 * unregistered on pause. onAction routes each matching action to the label it updates. After
 * registering, onResume calls requestSendParam on the ObdModule state observer.
 */
package maintenance;

import android.os.Bundle;
import android.widget.TextView;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import app.calc.ObdModule;
import app.event.ActionReceiver;
import app.event.LocalBroadcastHelper;
import app.event.ReceiverListener;

import java.util.Map;

public class VAct_Obd extends EventFragmentActivity implements ReceiverListener
{
    private LocalBroadcastHelper obdService;
    private TextView connectionStateLabel;
    private TextView protocolLabel;
    private TextView versionLabel;
    private TextView rpmLabel;
    private TextView speedLabel;

    @Override
	protected void setupContent() {

	}

	@Override
	public void releaseResources() {

	}

	public void onAction(ActionReceiver oReceiver)
	{
		// Only broadcasts matched to ObdModule are handled; any others are ignored.
		if (oReceiver.matchesClass(ObdModule.class))
		{
			if (oReceiver.matchesAction("BROADCAST_OBD_CONNECTED"))
			{
				Boolean bConnected = (Boolean) oReceiver.getExtra("PARAM_OBD_CONNEXION_STATE");
				connectionStateLabel.setText(bConnected ? "Connecté" : "Non connecté");
				// When the link drops, speed and rpm fall back to bare unit strings so that old
				// readings are not left on screen.
				if (!bConnected)
				{
					speedLabel.setText(R.string.km_h);
					rpmLabel.setText(R.string.tr_min);
				}
			}

			else if (oReceiver.matchesAction("BROADCAST_OBD_PROTOCOLE"))
			{
				String sProtocolName = (String) oReceiver.getExtra("PARAM_OBD_PROTOCOLE_NAME");
				protocolLabel.setText(sProtocolName);
			}

			else if (oReceiver.matchesAction("BROADCAST_OBD_VERSION"))
			{
				String sVersionName = (String) oReceiver.getExtra("PARAM_OBD_VERSION_NAME");
				versionLabel.setText(sVersionName);
			}

			else if (oReceiver.matchesAction("BROADCAST_OBD_NEW_VITESSE"))
			{
				int nValue = (Integer) oReceiver.getExtra("PARAM_OBD_INFO_VALUE");
				// Value and unit are joined with no separator: a value of 50 shows as "50"
				// followed directly by the km_h string.
				String sText = nValue + getResources().getString(R.string.km_h);
				speedLabel.setText(sText);
			}

			else if (oReceiver.matchesAction("BROADCAST_OBD_NEW_RPM"))
			{
				int nValue = (Integer) oReceiver.getExtra("PARAM_OBD_INFO_VALUE");
				// Same pattern as speed, using the tr_min unit string.
				String sText = nValue + getResources().getString(R.string.tr_min);
				rpmLabel.setText(sText);
			}
		}
	}

    @Override
	protected String getStateId() {
		return "calculobd";
	}

	@Override
	public void onEventReceived(Object sender, String sEventId, Map<String, Object> oParameters)
	{

	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activite_obd);

        this.connectionStateLabel = 	(TextView) findViewById(R.id.obd_lblConnexionState);
        this.protocolLabel = 			(TextView) findViewById(R.id.obd_lblProtocoleName);
        this.versionLabel =	 			(TextView) findViewById(R.id.obd_lblVersionName);
        this.rpmLabel = 				(TextView) findViewById(R.id.obd_lblRpm);
        this.speedLabel =				(TextView) findViewById(R.id.obd_lblVitesse);

        // Creation du receiver
        obdService = new LocalBroadcastHelper(this.getClass(), this, this);
    }
    
    @Override
    protected void onPause()
    {
    	// Unregistering before super.onPause mirrors onResume, which registers after
    	// super.onResume. No broadcast updates the labels while the screen is paused.
    	obdService.unregister(ObdModule.class);
    	super.onPause();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	// Registration happens before requestSendParam, so broadcasts that request triggers can
    	// already be received.
    	obdService.register(ObdModule.class);
    	((ObdModule) stateObserver).requestSendParam();
    }

}
