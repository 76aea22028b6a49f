/*
 * Shows the group mobility mode as a toggle, along with the current zone and group from
 * GroupMobilityManager. When the user flips the toggle, setAutoMode is called; mode and zone
 * events from the manager update the views. The updating flag is raised around every setChecked
 * call made from code, because the change listener also fires on those calls.
 */
package maintenance;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import java.util.Map;

import app.mobility.GroupMobilityManager;
import app.mobility.MobilityZone;

public class VAct_MaintenanceMobilite extends EventFragmentActivity
{
	private ToggleButton modeToggle;
	private TextView zoneText;
	private TextView groupText;

	// Set while the toggle is updated from code, so the listener does not echo the change back
	private boolean updating = false;

	private void loadMobiliteState()
	{
		GroupMobilityManager mobilite = (GroupMobilityManager) this.stateObserver;

		// With no current zone, both labels show "NC".
		MobilityZone zone = mobilite.getCurrentZone();

		this.updating = true;
		this.modeToggle.setChecked(mobilite.isAutoMode());
		if (zone != null)
		{
			this.zoneText.setText(GroupMobilityManager.describeZone(zone));
			this.groupText.setText(zone.getGroup() + "");
		}
		else
		{
			this.zoneText.setText("NC");
			this.groupText.setText("NC");
		}
		this.updating = false;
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
		return "gestionmobilite";
	}

	@Override
	public void onEventReceived(Object stateObserverSender, String event, Map<String, Object> params)
	{
		if ("EVT_GMO_CHANGEMENT_MODE".equalsIgnoreCase(event))
		{
			boolean autoMode = (boolean) params.get("EVT_GMO_CHANGEMENT_GROUPE_PARAM_MODE");

			this.updating = true;
			// setChecked fires the listener synchronously, so updating must be true across this
			// call and reset right after.
			this.modeToggle.setChecked(autoMode);
			this.updating = false;
		}
		else if ("EVT_GMO_CHANGEMENT_ZONE".equalsIgnoreCase(event))
		{
			MobilityZone z = (MobilityZone) params.get("EVT_GMO_CHANGEMENT_GROUPE_PARAM_GROUPE");

			// The zone label comes from describeZone, and the group label is the zone's group
			// number as text.
			this.zoneText.setText(GroupMobilityManager.describeZone(z));
			this.groupText.setText(z.getGroup() + "");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activite_maintenance_mobilite);

		this.modeToggle = (ToggleButton) this.findViewById(R.id.mobilite_btn_mode_groupe);
		this.zoneText = (TextView) this.findViewById(R.id.mobilite_zone_txt);
		this.groupText = (TextView) this.findViewById(R.id.mobilite_groupe_txt);

		// Attached in onCreate, before onResume first sets the toggle from the manager under the
		// updating flag.
		modeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
			{
				// Only changes made by the user reach the manager.
				if (!VAct_MaintenanceMobilite.this.updating)
				{
					((GroupMobilityManager) VAct_MaintenanceMobilite.this.stateObserver).setAutoMode(checked);
				}
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Reloads mode and zone on every resume.
		this.loadMobiliteState();
	}
}
