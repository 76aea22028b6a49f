/*
 * Drives a radio keyboard panel that shows the current folder and group, or the speaker of a call
 * in progress, and lets the user dial a number, start group or individual calls, change or mute
 * the volume, and pick folders or groups from a list dialog. User actions leave as client events
 * through notifyClientEvent and notifyClientEventWithArgs. Outside code pushes state back through
 * setActiveGroup, setCallGroup, setCurrentFolder, onVolumeChanged and onJalneviaEvent, which end
 * in updateDisplay or in updates to the call UI. Call events go to CallWindowFragment or
 * CallDialogFragment depending on windowComEnabled, which onViewCreated reads once from
 * ConfigStore. Typing digits switches to the call layout, and a background DeadlineWaiter posts
 * WAIT_ENTRY to handler4 to bring the group layout back once no digit has come before its
 * deadline.
 */
package vue.activite.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import controlsEvvolia.ScrollTextView;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragment;
import framework.affichage.desktop.ThemeListener;
import framework.affichage.desktop.ThemeManager;

import app.config.AppConfig;
import app.config3.ConfigListener;
import app.config3.ConfigStore;
import app.call.CallDialogFragment;
import directory.Contact;
import directory.Folder;
import directory.JalneviaBase;
import app.telephony.CallListener;
import app.telephony.CallObject;
import app.telephony.CallWindowFragment;
import app.text.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for clicks, long clicks, the toggle, call UI callbacks, theme reloads
 * and config changes, so every callback shares the fields below.
 */
public class VFrag_Keyboard_Jalnevia extends EventFragment
		implements View.OnClickListener, View.OnLongClickListener, CallListener, ThemeListener, ConfigListener, CompoundButton.OnCheckedChangeListener {

// Constantes
	private final static int CHANGE_FONT_STYLE = 0, WAIT_ENTRY = 1;

// Composants de l'IHM
	private TextView radioLabel, numberLabel;
	/**
	 * Second label, which scrolls only when updateDisplay finds its text wider than the view
	 * during a call.
	 */
	private ScrollTextView scrollRadioLabel;
	/**
	 * Shown only when the "klaxon" setting is on; otherwise it is GONE and onActive sends nothing
	 * for it.
	 */
	private ToggleButton klaxonToggle;
	/**
	 * switchDisplay keeps exactly one of these two layouts visible.
	 */
	private LinearLayout groupLayout, callLayout;
	private Button volDownButton, volUpButton, groupCallButton, individualCallButton;
	
// Styles
	private int 
		defaultTextColor = Color.rgb(0, 128, 255),
		alertTextColor = Color.RED;

// Listes
	private List<Folder> folderList = null;
	/**
	 * onEventReceived sets only one of folderList and groupList and nulls the other, so a dialog
	 * index refers to whichever list is non-null.
	 */
	private List<Contact> groupList = null;

// Variables techniques
	private boolean
		muted, muteToggleAllowed, callActive, volumeChanging, suppressDigit, hiddenWindow,
		volumeControlActive, callManagementEnabled, individualCallAllowed, groupCallAllowed, 
		showFoldersAllowed, windowComEnabled, volumeCommandEnabled, groupCommandEnabled, fullGroupDisplay;

// Variables de temporisation
	private long 
		lastVolumeChange = 0, volumeDeadline = 0;

// Autres variables
	private Thread 
		volumeWaitThread = null;
	
	/**
	 * Digits typed so far, never longer than maxDigits; it is cleared by a click on the number
	 * label or when the group layout returns.
	 */
	private String 
		dialedNumber = "";

	/**
	 * currentVolume is on the JalneviaBase.maxVolume scale and streamMax on the audio stream
	 * scale; onViewCreated sets streamMax equal to maxVolume, so computeVolume returns
	 * currentVolume unchanged until streamMax changes.
	 */
	private int 
		savedVolume, streamMax, currentVolume, maxDigits;

	/**
	 * Set by setActiveGroup and setCallGroup; when no call is shown, updateDisplay picks the group
	 * label's text and colour from them.
	 */
	private Contact 
		currentGroup, callGroup, activeCall;

	/**
	 * Its name fills radioLabel when fullGroupDisplay is on.
	 */
	private Folder 
		currentFolder;
	
	/**
	 * Last call event received; while it is null, updateDisplay shows the group view.
	 */
	private CallObject 
		jalneviaEvent;

	/**
	 * Kept so the hide timer can close the latest folder or group dialog.
	 */
	private AlertDialog 
		listDialog;

	/**
	 * Replaced on each new list dialog; it closes that dialog after 10000 ms.
	 */
	private Timer
		hideListTimer;

	private AudioManager 
		audioManager;

	private BroadcastReceiver
		receiver;

// Gestionnaires d'évènement
	private final Handler 
	handler4 = new Handler() {
		// The no-argument Handler binds to the looper of the thread that builds the fragment, so
		// the view work in applyFont and switchDisplay runs there and not on the waiter thread
		// that sends WAIT_ENTRY.
		public void handleMessage(Message msg) {
			if (msg.what == CHANGE_FONT_STYLE) {
				applyFont();
			}
			if (msg.what == WAIT_ENTRY) {
				switchDisplay(true);
			}
		}
	};

// Classes
	private final DeadlineWaiter waitTask = 
		new DeadlineWaiter(handler4);

// Gestion de l'affichage des groupes
	private void showListDialog(String title, final String[] items) {
		// The clicked index is sent as a folder id when folderList is set, and otherwise as the
		// matching Contact from groupList.
		AlertDialog.Builder l_builder = new AlertDialog.Builder(getActivity());
		l_builder.setTitle(title);
		l_builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// folderList is checked first; when both lists are null, a click sends nothing.
				if (folderList != null) {
					if (folderList.size() > item) {
						notifyClientEventWithArgs("EVT_FRAG_KEYBOARD_SHOW_GROUPS",
								"EVT_FRAG_KEYBOARD_SHOW_GROUPS_PARAM_FOLDER_ID", folderList.get(item).getFolderId());
					} else {
						System.out.println("-------------- ERREUR showList foldersList ---------------------");
					}
				} else if (groupList != null && groupList.size() > item) {
					if (groupList.size() > item) {
						notifyClientEventWithArgs("EVT_FRAG_KEYBOARD_CHANGE_GROUP", 
								"EVT_FRAG_KEYBOARD_CHANGE_GROUP_PARAM_GROUP", groupList.get(item));
					} else {
						System.out.println("-------------- ERREUR showList groupsList ---------------------");
					}
				}
			}
		});
		// The cancel button needs no action, because AlertDialog closes itself after a button
		// click.
		l_builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		// The shown dialog is stored so the timer task can reach it.
		listDialog = l_builder.show();

		// The previous timer is cancelled first so it cannot close this new dialog early.
		cancelHideTimer();
		// A cancelled java.util.Timer cannot schedule again, so each dialog gets a new Timer.
		hideListTimer = new Timer("hideListeTimer");
		hideListTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				dismissListDialog();
				hideListTimer = null;
			}
		}, 10000);
	}
	
	/**
	 * Shown from onClick on either radio label when showFoldersAllowed is false.
	 */
	private void showNotConnectedDialog() {
		AlertDialog.Builder l_builder = new AlertDialog.Builder(getActivity());
		l_builder.setTitle(R.string.keyboard_jalnevia_chenger_groupe);
		l_builder.setMessage(R.string.keyboard_jalnevia_radio_non_connecte);
        l_builder.setPositiveButton("Ok", null);
		l_builder.show();
		
	}
	
	private void cancelHideTimer() {
		if (hideListTimer != null) {
			hideListTimer.cancel();
		}
	}

// Gestion de l'affichage des communications externes
	private void showIncomingCall(String cldFrom) {
		// Duplex incoming call in dialog mode; the fourth argument is false here, while
		// showIncomingCallWindow passes true for simplex.
		CallDialogFragment.showCallDialog(getFragmentManager(), 
				getResources().getString(R.string.keyboard_jalnevia_appel_entrant) + cldFrom, computeVolume(), false, !hiddenWindow, volumeCommandEnabled, this);
		// callActive lets showCallFrom skip a second dialog and lets stopCall know there is
		// something to dismiss.
		callActive = true;
	}

	/**
	 * If the called party is SPEAKER_PTT, the text is the incoming-call string plus the caller;
	 * otherwise it reads as caller then called, for example "A -> B".
	 */
	private void showCallInfo(String cldFrom, String cldTo) {
		String callMsg;
		if (cldTo.equals(CallObject.SPEAKER_PTT)) {
			callMsg = getResources().getString(R.string.keyboard_jalnevia_appel_entrant) + cldFrom;
		} else {
			callMsg = cldFrom + " -> " + cldTo;
		}
		CallWindowFragment.show(getFragmentManager(), callMsg, computeVolume(), false, !hiddenWindow, volumeCommandEnabled, this);
		callActive = true;
	}
	private void showIncomingCallWindow(String cldFrom) {
		CallDialogFragment.showCallDialog(getFragmentManager(), 
				getResources().getString(R.string.keyboard_jalnevia_appel_entrant) + cldFrom, computeVolume(), true, !hiddenWindow, volumeCommandEnabled, this);
		callActive = true;
	}

	private void showCallInfoWindow(String cldFrom, String cldTo) {
		String callMsg;
		if (cldTo.equals(CallObject.SPEAKER_PTT)) {
			callMsg = getResources().getString(R.string.keyboard_jalnevia_appel_entrant) + cldFrom;
		} else {
			callMsg = cldFrom + " -> " + cldTo;
		}
		CallWindowFragment.show(getFragmentManager(), callMsg, computeVolume(), true, !hiddenWindow, volumeCommandEnabled, this);
		callActive = true;
	}
	
	/**
	 * Opens the dialog only if no call is shown yet, but always marks callActive.
	 */
	private void showCallFrom(String cldFrom) {
		if (!callActive) {
			CallDialogFragment.showCallDialog(getFragmentManager(), 
					getResources().getString(R.string.keyboard_jalnevia_appel_de) + cldFrom, computeVolume(), false, !hiddenWindow, volumeCommandEnabled, this);
		}

		callActive = true;
	}
	/**
	 * Window-mode twin of showCallFrom, with the same guard on callActive.
	 */
	private void showCallFromWindow(String cldFrom) {
		if (!callActive) {
			CallWindowFragment.show(getFragmentManager(), 
					getResources().getString(R.string.keyboard_jalnevia_appel_de) + cldFrom, computeVolume(), false, !hiddenWindow, volumeCommandEnabled, this);
		}

		callActive = true;
	}

	/**
	 * Dismisses only while callActive, so repeated end events do nothing.
	 */
	private void stopCall() {
		if (callActive) {
			CallDialogFragment.dismissExisting(getFragmentManager());
			callActive = false;
		}
	}
	/**
	 * Same guard as stopCall, but it dismisses the call window instead of the dialog.
	 */
	private void stopCallWindow() {
		if (callActive) {
			CallWindowFragment.dismissCall(getFragmentManager());
			callActive = false;
		}
	}

// Gestions diverses
	private int computeVolume() {
		// Scales currentVolume from the JalneviaBase.maxVolume range to the stream range.
		// Multiplying first keeps precision before the integer division. With maxVolume 10,
		// streamMax 15 and currentVolume 7, the result is 105 / 10 = 10.
		return currentVolume * streamMax / JalneviaBase.maxVolume;
	}
	
	/**
	 * Read once from onViewCreated and before any use of these flags; later config changes do not
	 * reload them.
	 */
	private void loadPreferences() {
		volumeCommandEnabled = CommonUtils.toBoolean(ConfigStore.getString("jalnevia_cmd_volume", "oui"), true);
		groupCommandEnabled = CommonUtils.toBoolean(ConfigStore.getString("jalnevia_cmd_groupe", "oui"), true);
		windowComEnabled = ConfigStore.getStoredBoolean("PARAM_JALNEVIA_WITH_FENETRE_COM", false);
		fullGroupDisplay = ConfigStore.getStoredBoolean("jalnevia_aff_full_groupe", true);
	}
	
	/**
	 * Integer.MIN_VALUE is AudioManager.USE_DEFAULT_STREAM_TYPE, so the hardware volume keys go
	 * back to the default stream.
	 */
	private void unregisterVolumeControl() {
		getActivity().unregisterReceiver(receiver);
		getActivity().setVolumeControlStream(Integer.MIN_VALUE);
	}
	
	/**
	 * The client is notified first; while muted, both volume buttons stop taking clicks and the
	 * down button shows the mute icon.
	 */
	private void updateMuteState() {
		notifyClientEventWithArgs("EVT_FRAG_KEYBOARD_MUTE_VOLUME", "EVT_FRAG_KEYBOARD_MUTE_VOLUME_PARAM", muted);
		if (muted) {
			volDownButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_volume_mute, 0, 0, 0);
			volDownButton.setClickable(false);
			volUpButton.setClickable(false);
		} else {
			volDownButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_volume_down, 0, 0, 0);
			volDownButton.setClickable(true);
			volUpButton.setClickable(true);
		}
	}
	
	/**
	 * Acts only while volumeControlActive; the top step is sent as streamMax directly and other
	 * steps go through computeVolume, and volumeChanging is raised before the stream volume is
	 * set.
	 */
	private void applyVolume() {
		if (volumeControlActive) {
			int volume = (currentVolume == JalneviaBase.maxVolume ? streamMax : computeVolume());

			volumeChanging = true;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		}
	}

	private void handleSimpleEvent(CallObject cldObj) {
		jalneviaEvent = cldObj;
		// Ringing in direction A opens an incoming call, and direction C shows the called party.
		// Active simplex in direction A only calls hideDecrocheFor, while any other active type
		// closes the dialog. Ended always closes it. CallHandler leaves a ringing call in
		// DEFAULT_CALL_STATE, marks it CALL_STATE_RINGING once connected, CALL_STATE_ACTIVE once ended.
		if (jalneviaEvent.getCallState() == CallObject.DEFAULT_CALL_STATE) {
			// Direction A shows the caller's name, and direction C shows the called party's name.
			if (jalneviaEvent.getCommSens() == CallObject.COMM_SENS_A) {
				if (jalneviaEvent.getCommType() == CallObject.COMM_TYPE_SIMPLEX) {
					showIncomingCallWindow(jalneviaEvent.resolveCallerName());
				} else if (jalneviaEvent.getCommType() == CallObject.COMM_TYPE_DUPLEX) {
					showIncomingCall(jalneviaEvent.resolveCallerName());
				}
			} else if (jalneviaEvent.getCommSens() == CallObject.COMM_SENS_C) {
				if (jalneviaEvent.getCommType() == CallObject.COMM_TYPE_SIMPLEX 
						|| jalneviaEvent.getCommType() == CallObject.COMM_TYPE_DUPLEX) {
					showCallFrom(jalneviaEvent.resolveCalledName());
				}
			}
		} else if (jalneviaEvent.getCallState() == CallObject.CALL_STATE_RINGING) {
			if (jalneviaEvent.getCommType() == CallObject.COMM_TYPE_SIMPLEX) {
				if (jalneviaEvent.getCommSens() == CallObject.COMM_SENS_A) {
					CallDialogFragment.hideDecrocheFor(getFragmentManager());
				}
			} else {
				// A ringing duplex or other non-simplex event closes the dialog.
				stopCall();
			}
		} else if (jalneviaEvent.getCallState() == CallObject.CALL_STATE_ACTIVE) {
			stopCall();
		}

		// Only dialog mode refreshes the panel here; handleWindowEvent never calls updateDisplay.
		updateDisplay();
	}
	/**
	 * Same state dispatch as handleSimpleEvent, but a ringing event updates the acknowledgement
	 * and speaker on the open call window instead of closing anything.
	 */
	private void handleWindowEvent(CallObject cldObj) {
		jalneviaEvent = cldObj;
		if (jalneviaEvent.getCallState() == CallObject.DEFAULT_CALL_STATE) {
			if (jalneviaEvent.getCommSens() == CallObject.COMM_SENS_A) {
				if (jalneviaEvent.getCommType() == CallObject.COMM_TYPE_SIMPLEX) {
					showCallInfoWindow(jalneviaEvent.resolveCallerName(), jalneviaEvent.resolveCalledName());
				} else if (jalneviaEvent.getCommType() == CallObject.COMM_TYPE_DUPLEX) {
					showCallInfo(jalneviaEvent.resolveCallerName(), jalneviaEvent.resolveCalledName());
				}
			} else if (jalneviaEvent.getCommSens() == CallObject.COMM_SENS_C) {
				if (jalneviaEvent.getCommType() == CallObject.COMM_TYPE_SIMPLEX 
						|| jalneviaEvent.getCommType() == CallObject.COMM_TYPE_DUPLEX) {
					showCallFromWindow(jalneviaEvent.resolveCalledName());
				}
			}
		} else if (jalneviaEvent.getCallState() == CallObject.CALL_STATE_RINGING) {
			// The acknowledgement is true only when the status code equals STATUS_OK, and it comes
			// with the status text.
			CallWindowFragment.findFragment(getFragmentManager()).showAck(
					jalneviaEvent.getStatusCode() == CallObject.STATUS_OK, jalneviaEvent.getStatusText());
			CallWindowFragment.findFragment(getFragmentManager()).setSpeakerText(
					jalneviaEvent.getIntervenantId());
		} else if (jalneviaEvent.getCallState() == CallObject.CALL_STATE_ACTIVE) {
			stopCallWindow();
		}
	}
	
	/**
	 * synchronized serialises calls on this instance, since several setters and event handlers
	 * call it.
	 */
	private synchronized void updateDisplay() {
		boolean beginScroll = false;

		// Group display unless an active half-duplex or duplex call is shown in the panel
		boolean latterCase = windowComEnabled
				|| jalneviaEvent == null
				|| !(jalneviaEvent.getCommType() == CallObject.COMM_TYPE_SIMPLEX 
						|| jalneviaEvent.getCommType() == CallObject.COMM_TYPE_DUPLEX)
				|| jalneviaEvent.getCallState() != CallObject.CALL_STATE_RINGING;

		// Call view, reached only in dialog mode for a ringing simplex or duplex event: the group
		// name goes on top, and the speaker line shows empty for SPEAKER_NONE, "PTT" for
		// SPEAKER_PTT, or else the resolved name.
		if (!latterCase) {
			((LinearLayout) radioLabel.getParent()).setBackgroundResource(R.color.material_green); 
			radioLabel.setText(jalneviaEvent.getGroupName());

			if (jalneviaEvent.getIntervenantId().equals(CallObject.SPEAKER_NONE)) {
				scrollRadioLabel.setText("");
			} else if (jalneviaEvent.getIntervenantId().equals(CallObject.SPEAKER_PTT)) {
				scrollRadioLabel.setText("PTT");
			} else {
				scrollRadioLabel.setText(jalneviaEvent.resolveIntervenantName());
			}
			
			// Unit 2 is TypedValue.COMPLEX_UNIT_SP, so this is 25sp.
			scrollRadioLabel.setTextSize(2, 25);
			scrollRadioLabel.setPadding(0, 0, 0, 0);
			// Only this branch can start scrolling; the group branch leaves beginScroll false, so
			// group text is always centred.
			beginScroll |= measureTextWidth(scrollRadioLabel) > scrollRadioLabel.getWidth();
			// The mute long press works only while this call view is shown.
			muteToggleAllowed = true;
		} else {
			muteToggleAllowed = false;
			
			if (fullGroupDisplay) {
				radioLabel.setText(currentFolder != null ? currentFolder.getName() : "");
			} else {
				radioLabel.setText("");
			}

			// With no active call, the group label is red when there is no current group, white
			// when the current group has the same numeric id as callGroup, and blue otherwise; an
			// active call replaces it with the call's name in red.
			if (activeCall == null) {
				if (currentGroup == null) {
					scrollRadioLabel.setTextColor(alertTextColor);
				} else if (callGroup != null && AppConfig.haveSameNumericId(callGroup.getIssi(), currentGroup.getIssi())) {
					scrollRadioLabel.setTextColor(Color.WHITE);
				} else {
					scrollRadioLabel.setTextColor(defaultTextColor);
				}
				
				scrollRadioLabel.setText(currentGroup != null ? currentGroup.getName() : "");
			} else {
				scrollRadioLabel.setText(activeCall.getName());
				scrollRadioLabel.setTextColor(alertTextColor);
			}

			scrollRadioLabel.setTextSize(2, 25);
			scrollRadioLabel.setPadding(0, 5, 0, 0);
			((LinearLayout) radioLabel.getParent()).setBackgroundResource(R.color.transparent); 
			
			// Leaving the call view clears any mute and tells the client, so mute never carries
			// into the group view.
			if (muted) {
				muted = false;
				updateMuteState();
			}
		}
		
		if (beginScroll) {
			scrollRadioLabel.setGravity(Gravity.NO_GRAVITY | Gravity.LEFT);
			scrollRadioLabel.startScroll(0);
		} else {
			scrollRadioLabel.setGravity(Gravity.CENTER);
			scrollRadioLabel.stopScroll();
		}
	}

	/**
	 * Returning to the group layout clears dialedNumber but leaves numberLabel's text, which the
	 * next digit overwrites.
	 */
	private void switchDisplay(boolean groupDisplay) {
		if (groupDisplay) {
			callLayout.setVisibility(View.GONE);
			groupLayout.setVisibility(View.VISIBLE);
			dialedNumber = "";
		} else {
			callLayout.setVisibility(View.VISIBLE);
			groupLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * One instance, waitTask, is reused: running stops a second thread from starting, and
	 * resetDeadline pushes the deadline out while the thread is still polling.
	 */
	private static class DeadlineWaiter implements Runnable {
		private final Handler handler;

		private long deadline = 0;
		private boolean running;

		public DeadlineWaiter(Handler handler) {
			this.handler = handler;
		}

		private void resetDeadline() {
			deadline = CommonUtils.nanoTimePlus(5000);
		}

		public boolean isRunning() {
			return running;
		}

		// Waits until the entry deadline has passed, then asks the handler to restore the group display
		@Override
		public void run() {
			running = true;
			// A deadline of 0 means none is set yet, so the loop keeps polling every 100 ms.
			while (deadline == 0 || !CommonUtils.isTimeoutElapsedNanos(deadline)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// WAIT_ENTRY makes handler4 call switchDisplay(true).
			handler.sendEmptyMessage(WAIT_ENTRY);
			running = false;
		}
	}

	private void dismissListDialog() {
		if (listDialog != null && listDialog.isShowing()) {
			listDialog.dismiss();
		}
	}
	/**
	 * Skipped while the fragment has no activity, because the font asset is loaded through the
	 * activity's assets.
	 */
	private void applyFont() {
		if (getActivity() != null) {
			Typeface keyboardTypeface = Typeface.createFromAsset(getActivity().getAssets(), ThemeManager.getString("font_familly_default"));

			radioLabel.setTypeface(keyboardTypeface);
			scrollRadioLabel.setTypeface(keyboardTypeface);
		}
	}
	
	/**
	 * getTextBounds measures the glyph box of the current text with the view's paint, without
	 * padding.
	 */
	private int measureTextWidth(TextView textView) {
		TextPaint textPaint = textView.getPaint();
		Rect bounds = new Rect();
		String text = textView.getText().toString();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		return bounds.width();
	}
	
	/**
	 * loadPreferences must run before the volume, group and windowComEnabled checks below, because
	 * they read the flags it sets.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		groupLayout = (LinearLayout) view.findViewById(R.id.keyboardJalneviaLayoutGroupAff);
		callLayout = (LinearLayout) view.findViewById(R.id.keyboardJalneviaLayoutAppelAff);
		radioLabel = (TextView) view.findViewById(R.id.keyboardJalneviaLblRadio1);
		scrollRadioLabel = (ScrollTextView) view.findViewById(R.id.keyboardJalneviaLblRadio2);
		numberLabel = (TextView) view.findViewById(R.id.keyboardJalneviaLblNumerotation);
		groupCallButton = (Button) view.findViewById(R.id.keyboardJalneviaBtnAppelGroupe);
		individualCallButton = (Button) view.findViewById(R.id.keyboardJalneviaBtnAppelIndiv);
		volDownButton = (Button) view.findViewById(R.id.keyboardJalneviaBtnVolDown);
		volUpButton = (Button) view.findViewById(R.id.keyboardJalneviaBtnVolUp);
		klaxonToggle = (ToggleButton) view.findViewById(R.id.keyboardJalneviaBtnKlaxon);

		// Both listeners are removed again in onDestroyView.
		ConfigStore.registerListener(getActivity(), this);
		ThemeManager.getInstance().addListener(this);
		applyFont();
		
		loadPreferences();
		// Volume listeners are attached only when the command is enabled; otherwise the buttons
		// are INVISIBLE but keep their space.
		if (volumeCommandEnabled) {
			volUpButton.setOnClickListener(this);
			volDownButton.setOnClickListener(this);
			volDownButton.setOnLongClickListener(this);
		}
		
		volUpButton.setVisibility(volumeCommandEnabled ? View.VISIBLE : View.INVISIBLE);
		volDownButton.setVisibility(volumeCommandEnabled ? View.VISIBLE : View.INVISIBLE);
		
		if (groupCommandEnabled) {
			radioLabel.setOnClickListener(this);
			scrollRadioLabel.setOnClickListener(this);
		}

		radioLabel.setText(Html.fromHtml(""));
		scrollRadioLabel.setRndDuration(2000);
		scrollRadioLabel.setText(Html.fromHtml(""));

		numberLabel.setOnClickListener(this);
		groupCallButton.setOnClickListener(this);
		individualCallButton.setOnClickListener(this);

		// Registers this fragment with whichever call UI windowComEnabled picks, matching the
		// branch onJalneviaEvent takes.
		if (windowComEnabled) {
			CallWindowFragment.setCallListener(getFragmentManager(), this);
		} else {
			CallDialogFragment.setListenerFor(getFragmentManager(), this);
		}

		volumeControlActive = false;
		streamMax = JalneviaBase.maxVolume;

		// When false, onDigitKey ignores every digit.
		callManagementEnabled = CommonUtils.toBoolean(ConfigStore.getStoredString("gestion_appel", null), false);

		// Comma-separated, case-insensitive: "ASG,AppelIndividuel" allows both call types, and the
		// default "ASG" allows only group calls and hides the individual call button.
		String[] typeAppelList = ConfigStore.getStoredString("appel_type", "ASG").split(",");
		for (String type : typeAppelList) {
			if (type.equalsIgnoreCase("AppelIndividuel")) {
				individualCallAllowed = true;
			}
			if (type.equalsIgnoreCase("ASG")) {
				groupCallAllowed = true;
			}
		}
		if (!individualCallAllowed) {
			individualCallButton.setVisibility(View.INVISIBLE);
		}
		if (!groupCallAllowed) {
			groupCallButton.setVisibility(View.INVISIBLE);
		}

		maxDigits = ConfigStore.getStoredInt("nbDigitsCodesRadio", 7);
		
		// The listener is attached before setChecked, so the default value reaches the client
		// through onCheckedChanged when it differs from the current state.
		if (ConfigStore.getStoredBoolean("klaxon", false)) {
			klaxonToggle.setVisibility(View.VISIBLE);
			klaxonToggle.setOnCheckedChangeListener(this);
			klaxonToggle.setChecked(ConfigStore.getBoolean("PARAM_JALNEVIA_KLAXON_BY_DEFAULT", false));

			if (ConfigStore.getStoredInt("PARAM_JALNEVIA_KLAXON_BCK", 0) == 1) {
				klaxonToggle.setBackgroundResource(R.drawable.togglebtn_klaxon2);
			}
		} else {
			klaxonToggle.setVisibility(View.GONE);
		}
	}

	/**
	 * Makes the next onDigitKey call ignore its key.
	 */
	public void suppressNextDigit() {
		suppressDigit = true;
	}
	
	/**
	 * Codes 48 to 57 are ASCII '0' to '9', so code 53 appends 5. Once dialedNumber holds maxDigits
	 * digits, the next digit starts a new number: with 7, "1234567" followed by 8 becomes "8".
	 */
	public void onDigitKey(int code) {
		if (!suppressDigit && callManagementEnabled) {
			if (code >= 48 && code <= 57) {
				dialedNumber = (dialedNumber.length() < maxDigits ? dialedNumber : "") + (code - 48) + "";
				numberLabel.setText(dialedNumber);
				
				// The first digit switches from the group layout to the call layout.
				if (callLayout.getVisibility() == View.GONE) {
					switchDisplay(false);
				}
				
				// Each digit restarts the entry deadline; a waiter thread starts only if none is
				// running.
				waitTask.resetDeadline();
				if (!waitTask.isRunning()) {
					new Thread(waitTask, "taskWaitEntry").start();
				}
			}
		}
		// Cleared even when the key was ignored, so suppression covers only one call.
		suppressDigit = false;
	}
	
	/**
	 * Folders are compared by name; a folder with the same name causes no redraw.
	 */
	public void setCurrentFolder(Folder folder) {
		if (currentFolder == null || !currentFolder.getName().equals(folder.getName())) {
			currentFolder = folder;
			updateDisplay();
		}
	}
	
	@Override
	public void onDestroyView() {
		// The saved stream volume is restored only when volume control was active. Listeners are
		// removed before super.onDestroyView().
		if (volumeControlActive) {
			unregisterVolumeControl();
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
		}

		ConfigStore.unregisterListener(getActivity(), this);
		ThemeManager.getInstance().removeListener(this);
		
		super.onDestroyView();
    }

	@Override
	protected void setupContent() {
	}

	public void setCallGroup(Contact contact) {
		// Groups count as equal when AppConfig.haveSameNumericId matches their ids, in which case
		// nothing is redrawn.
		if (callGroup == null || !AppConfig.haveSameNumericId(callGroup.getIssi(), contact.getIssi())) {
			callGroup = contact;
			updateDisplay();
		}
	}
	
	public void setActiveGroup(Contact contact, Contact activeCall) {
		// activeCall is compared by reference, so a different Contact object for the same call
		// still redraws.
		if (currentGroup == null || !AppConfig.haveSameNumericId(currentGroup.getIssi(), contact.getIssi()) || this.activeCall != activeCall) {
			currentGroup = contact;
			this.activeCall = activeCall;
			updateDisplay();
		}
	}

	public void setShowFoldersAllowed(String branchPattern, boolean allowed) {
		// Read by onClick on the radio labels to decide between asking for folders and showing the
		// not-connected dialog.
		showFoldersAllowed = allowed;
	}

	/**
	 * Wraps the list under "PARAM_LIST" with the action "SHOW_FOLDERS", the same action and key
	 * that onEventReceived handles.
	 */
	public void requestFolderList(List<Folder> list) {
		Map<String, Object> uiParams = new HashMap<>();
		uiParams.put("PARAM_LIST", list);
		onContentUpdate(this, "SHOW_FOLDERS", uiParams);
	}

	public void setKlaxonChecked(boolean checked) {
		klaxonToggle.setChecked(checked);
	}
	
	/**
	 * A non-null customVolume overrides origVolume; the button text turns red when a custom value
	 * is given and differs from the original.
	 */
	public void onVolumeChanged(Integer origVolume, Integer customVolume) {
		if (origVolume != null) {
			currentVolume = (customVolume == null ? origVolume : customVolume); 
			
			int volume = computeVolume();
			volUpButton.setText((volume + ""));
			volUpButton.setTextColor((customVolume != null && origVolume != customVolume) ? Color.RED : Color.WHITE);
			volDownButton.setText((volume + ""));
			volDownButton.setTextColor((customVolume != null && origVolume != customVolume) ? Color.RED : Color.WHITE);
			
			// The open call UI gets the scaled volume too.
			if (windowComEnabled) {
				CallWindowFragment.updateVolume(getFragmentManager(), volume);
			} else {
				CallDialogFragment.setVolumeFor(getFragmentManager(), volume);
			}
			
			if (volumeControlActive) {
				// While volumeDeadline is pending, one waiter thread polls every 500 ms and
				// applies the volume afterwards; otherwise the deadline is cleared and the volume
				// is applied at once.
				if (volumeDeadline != 0 && !CommonUtils.isTimeoutElapsedNanos(volumeDeadline)) {
					if (volumeWaitThread == null) {
						volumeWaitThread = new Thread(new Runnable() {
							@Override
							public void run() {
								while (volumeDeadline > 0 && !CommonUtils.isTimeoutElapsedNanos(volumeDeadline)) {
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
									}
								}

								applyVolume();

								volumeWaitThread = null;
							}
						});
						volumeWaitThread.start();
					}
				} else {
					volumeDeadline = 0;
					applyVolume();
				}
			}
		}
	}
	
	/**
	 * Same path as requestFolderList, with the action "SHOW_GROUPS".
	 */
	public void requestGroupList(List<Contact> list) {
		Map<String, Object> uiParams = new HashMap<>();
		uiParams.put("PARAM_LIST", list);
		onContentUpdate(this, "SHOW_GROUPS", uiParams);
	}

	/**
	 * Chooses the handler that matches the call UI registered in onViewCreated.
	 */
	public void onJalneviaEvent(CallObject cldObj) {
		if (windowComEnabled) {
			handleWindowEvent(cldObj);
		} else {
			handleSimpleEvent(cldObj);
		}
	}
	
	@Override
	public void releaseResources() {
	}

	@Override
	protected String getStateId() {
		return null;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.king_panel_keyboard_jalnevia;
	}

	/**
	 * Each list is copied into a new ArrayList, so dialog indices stay fixed if the sender changes
	 * its list later; the other list is nulled so that showListDialog reads the right one.
	 */
	@Override
	public void onEventReceived(Object sender, String action,
			Map<String, Object> argsMap) {
		if (action.equals("SHOW_FOLDERS")) {
			groupList = null;
			folderList = new ArrayList<>((List<Folder>) argsMap.get("PARAM_LIST"));
			String[] itemsArr = new String[folderList.size()];
			
			for (int i = 0; i < itemsArr.length; i++) {
				itemsArr[i] = folderList.get(i).getName();
			}
			
			showListDialog(getActivity().getResources().getString(R.string.keyboard_jalnevia_repertoire), itemsArr);
		} else if (action.equals("SHOW_GROUPS")) {
			folderList = null;
			groupList = new ArrayList<>((List<Contact>) argsMap.get("PARAM_LIST"));
			String[] itemsArr = new String[groupList.size()];

			for (int i = 0; i < itemsArr.length; i++) {
				itemsArr[i] = groupList.get(i).getName();
			}

			showListDialog(getActivity().getResources().getString(R.string.keyboard_jalnevia_groupes), itemsArr);
		}
	}

	/**
	 * Sends the klaxon state again each time the panel becomes active, but only while the toggle
	 * is visible.
	 */
	@Override
	public void onActive() {
		super.onActive();
		
		if (klaxonToggle.getVisibility() == View.VISIBLE) {
			notifyClientEventWithArgs("EVT_FRAG_KEYBOARD_CHANGE_KLAXON_VALUE", 
					"EVT_FRAG_KEYBOARD_CHANGE_KLAXON_VALUE_PARAM_VALUE", klaxonToggle.isChecked());			
		}
	}
	
	/**
	 * The client is told first, then whichever call UI is in use is dismissed.
	 */
	@Override
	public void onHangUp() {
		notifyClientEvent("EVT_FRAG_KEYBOARD_RACCROCHER");

		if (windowComEnabled) {
			CallWindowFragment.dismissCall(getFragmentManager());
		} else {
			CallDialogFragment.dismissExisting(getFragmentManager());
		}
	}

	@Override
	public void onChanged(String id) {
		// A change to "jalnevia_cmd_radio" turns volume control off and resets the volume scale to
		// the identity.
		if (id.equals("jalnevia_cmd_radio")) {
			if (volumeControlActive) {
				volumeControlActive = false;
				unregisterVolumeControl();
				streamMax = JalneviaBase.maxVolume;
			}
		}
	}

	@Override
	public void onPickUp() {
		notifyClientEvent("EVT_FRAG_KEYBOARD_DECROCHER");
	}

	/**
	 * Goes through onClick so the same 100 ms throttle applies.
	 */
	@Override
	public void onVolumeUp() {
		onClick(volUpButton);
	}

	@Override
	public void onVolumeDown() {
		onClick(volDownButton);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == klaxonToggle) {
			notifyClientEventWithArgs("EVT_FRAG_KEYBOARD_CHANGE_KLAXON_VALUE", 
					"EVT_FRAG_KEYBOARD_CHANGE_KLAXON_VALUE_PARAM_VALUE", isChecked);
		}
	}
	
	/**
	 * A volume click is dropped until lastVolumeChange has passed: a second click 50 ms after the
	 * first sends nothing.
	 */
	@Override
	public void onClick(View view) {		
		switch (view.getId()) {
		case R.id.keyboardJalneviaBtnVolUp:
			if (CommonUtils.isTimeoutElapsed(lastVolumeChange))	{
				notifyClientEventWithArgs("EVT_FRAG_KEYBOARD_CHANGE_VOLUME", 
						"EVT_FRAG_KEYBOARD_CHANGE_VOLUME_PARAM_UP", true);
				lastVolumeChange = CommonUtils.currentTimeMillisPlus(100);
			}
			break;
			
		case R.id.keyboardJalneviaBtnVolDown:
			if (CommonUtils.isTimeoutElapsed(lastVolumeChange))	{
				notifyClientEventWithArgs("EVT_FRAG_KEYBOARD_CHANGE_VOLUME", 
						"EVT_FRAG_KEYBOARD_CHANGE_VOLUME_PARAM_UP", false);
				lastVolumeChange = CommonUtils.currentTimeMillisPlus(100);
			}
			break;

		// Both radio labels act the same way.
		case R.id.keyboardJalneviaLblRadio2:
		case R.id.keyboardJalneviaLblRadio1:
			if (showFoldersAllowed) {
				notifyClientEvent("EVT_FRAG_KEYBOARD_SHOW_FOLDERS");
			} else {
				showNotConnectedDialog();
			}
			break;
		case R.id.keyboardJalneviaLblNumerotation:
			numberLabel.setText("");
			dialedNumber = "";
			break;
		case R.id.keyboardJalneviaBtnAppelGroupe:
			// A call is sent only when digits were entered, but the group layout returns either
			// way.
			if (!dialedNumber.equals("")) {
				notifyClientEventWithArgs("EVT_FRAG_KEYBOARD_LAUNCH_CALL", 
						"EVT_FRAG_KEYBOARD_LAUNCH_CALL_PARAM_TYPE", "groupe",
						"EVT_FRAG_KEYBOARD_LAUNCH_CALL_PARAM_NUM", dialedNumber);
			}
			switchDisplay(true);
			break;
		case R.id.keyboardJalneviaBtnAppelIndiv:
			if (!dialedNumber.equals("")) {
				notifyClientEventWithArgs("EVT_FRAG_KEYBOARD_LAUNCH_CALL", 
						"EVT_FRAG_KEYBOARD_LAUNCH_CALL_PARAM_TYPE", "individuel",
						"EVT_FRAG_KEYBOARD_LAUNCH_CALL_PARAM_NUM", dialedNumber);
			}
			switchDisplay(true);
			break;
		default:
			break;
		}
	}

	/**
	 * The long press on the down button is always consumed, so no click follows it; the mute
	 * toggles only while the call view allows it.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (v.getId() == R.id.keyboardJalneviaBtnVolDown) {
			if (muteToggleAllowed) {
				muted = !muted;
				updateMuteState();
			}
			return true;
		}
		
		return false;
	}

	@Override
	public void onThemeReloaded() {
		// The font change goes through handler4 instead of calling applyFont directly.
		handler4.sendEmptyMessage(CHANGE_FONT_STYLE);
	}
	
}
