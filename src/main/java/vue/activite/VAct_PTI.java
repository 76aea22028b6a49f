/*
 * Displays a tilt angle and an alarm indicator driven by broadcasts from SensorModule. onResume
 * registers the broadcast helper for SensorModule and onPause unregisters it, so the labels only
 * update while the screen is in the foreground. onAction drops anything not sent by SensorModule,
 * then dispatches on the action name.
 */
package vue.activite;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.event.ActionReceiver;
import app.event.LocalBroadcastHelper;
import app.event.ReceiverListener;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import java.util.Map;

import app.calc.SensorModule;

public class VAct_PTI extends EventFragmentActivity implements ReceiverListener
{
	private LocalBroadcastHelper broadcastRegistry;
	private TextView orientationLabel;
	private TextView alarmLabel;

	@Override
	public void onAction(ActionReceiver receiver) {
		if (!receiver.matchesClass(SensorModule.class)) return;

		if (receiver.matchesAction("BROADCAST_PTI_ORIENTATION"))
		{
			// The X extra is cast to Float, rounded to the nearest int, then made positive, so
			// -12.6 shows as "13°", the same as a tilt of 12.6 the other way.
			int number = Math.abs(Math.round(((Float) receiver.getExtra("PARAM_EVT_BROADCAST_PTI_ORIENTATION_X")).floatValue()));
			orientationLabel.setText((number) + "°");
		}
		else if (receiver.matchesAction("BROADCAST_PTI_ALARME"))
		{
			Boolean eta = (Boolean) receiver.getExtra("PARAM_EVT_BROADCAST_PTI_ALARME_ETAT");
			// INVISIBLE rather than GONE keeps the label's space in the layout when the alarm is
			// off.
			alarmLabel.setVisibility(eta ? View.VISIBLE : View.INVISIBLE);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activite_pti);

        orientationLabel = (TextView)findViewById(R.id.main_lblInclinaison);
        alarmLabel = (TextView)findViewById(R.id.main_lblAlarme);

		// Built in onCreate because onResume registers through it and always runs afterwards.
		broadcastRegistry = new LocalBroadcastHelper(this.getClass(), this, this);
    }

	@Override
	protected void onPause()
	{
		// Mirrors the register call in onResume, so each resume/pause pair adds and removes
		// exactly one SensorModule subscription.
		broadcastRegistry.unregister(SensorModule.class);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		broadcastRegistry.register(SensorModule.class);
	}

	@Override
	public void onEventReceived(Object sender, String eventId, Map<String, Object> params) {

	}

	@Override
	protected void setupContent() {

	}

	@Override
	protected String getStateId() {
		return null;
	}

	@Override
	public void releaseResources() {

	}

}
