/*
 * Maintenance screen for the secondary radio: shows group mode, the main and secondary groups and
 * both volumes, and lets the user switch group mode. onResume reads everything from the state
 * observer, and events then update single fields. The toggle's listener sends a new mode only when
 * the user changed it, not the code; the updatingState flag tells the two apart.
 */
package maintenance;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import java.util.Map;

import directory.Contact;
import zenvorix.ZenvoRixManager;

public class VAct_MaintenanceRadioSecondaire extends EventFragmentActivity {

	private ToggleButton groupModeToggle;
	private TextView mainGroupText;
	private TextView secGroupText;
	private TextView mainVolumeText;
	private TextView secVolumeText;
	
	/**
	 * True while the toggle is set from code, so the change listener does not echo that state back
	 * to the radio.
	 */
	private boolean updatingState = false;
	
	/**
	 * Formats a group as "name (issi)"; a null group gives an empty string, which clears the
	 * field.
	 */
	private String groupInfo(Contact group) {
		return group != null ? 
				group.getName() + " (" + group.getIssi() + ")" : "";
	}
	
	/**
	 * The flag is raised around the whole refresh, so the setChecked call cannot trigger
	 * sendGroupMode.
	 */
	private void refreshState() {
		updatingState = true;
		groupModeToggle.setChecked( ((ZenvoRixManager)stateObserver).isGroupMode() );
		
		mainGroupText.setText(groupInfo(((ZenvoRixManager)stateObserver).getPrincipalGroup()));
		secGroupText.setText(groupInfo(((ZenvoRixManager)stateObserver).getSecondaryGroup()));
		mainVolumeText.setText(((ZenvoRixManager)stateObserver).getVolume(true) + ""); 
		secVolumeText.setText(((ZenvoRixManager)stateObserver).getVolume(false) + "");
		updatingState = false;
	}
	
	@Override
	protected void setupContent() {
	}

	@Override
	public void releaseResources() {
	}
	
	@Override
	protected String getStateId() {
		return "gestionradiosecondaire";
	}

	@Override
	public void onEventReceived(Object sender, String eventId, Map<String, Object> args) {
		if("EVT_GRS_CHANGEMENT_STATE".equalsIgnoreCase(eventId)) {
			boolean groupMode = (Boolean)args.get("EVT_GRS_CHANGEMENT_STATE_PARAM_STATE");
			updatingState = true;
			groupModeToggle.setChecked(groupMode);
			updatingState = false;
		} else if("EVT_GRS_NOTIFIE_INFO_GROUPE".equalsIgnoreCase(eventId)) {
			Contact group = (Contact)args.get("GPH_GROUPE_INFO_VALUE");
			// The same flag key chooses the main or the secondary field, both here and in the
			// volume branch; a missing flag would fail on unboxing.
			boolean isMainGroup = ((Boolean)args.get("EVT_GRS_PARAM_GROUPE_PRINCIPAL")).booleanValue();
			(isMainGroup ? mainGroupText : secGroupText).setText(groupInfo(group));
		} else if("EVT_GRS_NOTIFIE_VOLUME".equalsIgnoreCase(eventId)) {
			// The volume is shown as a plain integer, so 7 becomes "7".
			int volume = (Integer)args.get("EVT_GRS_VOLUME_VALUE");
			boolean isMainGroup = ((Boolean)args.get("EVT_GRS_PARAM_GROUPE_PRINCIPAL")).booleanValue();
			(isMainGroup ? mainVolumeText : secVolumeText).setText((volume) + "");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activite_maintenance_secondradio);		
		groupModeToggle = (ToggleButton)findViewById(R.id.secrad_btn_mode_groupe);
		mainGroupText = (TextView)findViewById(R.id.secrad_info_group_princ);
		secGroupText = (TextView)findViewById(R.id.secrad_info_group_sec);
		mainVolumeText = (TextView)findViewById(R.id.secrad_info_volume_princ);
		secVolumeText = (TextView)findViewById(R.id.secrad_info_volume_sec);
		
		groupModeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only user taps reach sendGroupMode; changes made in code are filtered out by
					// the flag.
					if(!updatingState)
						((ZenvoRixManager)stateObserver).sendGroupMode(isChecked);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshState();
	}
}
