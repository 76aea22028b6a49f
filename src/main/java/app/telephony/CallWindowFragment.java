/*
 * A call dialog that cannot be cancelled. It shows the call text, a speaker label, pick-up and
 * hang-up buttons, a volume row and an acknowledgement area, and it forwards button presses to a
 * CallListener. Callers use the static helpers, which find the live instance through the
 * FragmentManager tag, so show, dismissCall, updateVolume and setCallListener all act on whichever
 * dialog holds that tag. show builds a fresh instance and calls configure; onCreateView then
 * inflates the layout, restores the saved text and flags, sends every button to dispatchClick and
 * sets visibility through updateButtons. The text and hide flags are kept across recreation, but
 * the volume and the listener are kept only in fields.
 */
package app.telephony;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.cache2.GlobalLogger;
import app.log.LogListener.LogLevel;
import fr.evvolia.king.R;

/**
 * Shown under the tag "FenetreAppel". The static helpers find the dialog by that tag, and show
 * replaces any dialog already holding it.
 */
public class CallWindowFragment extends DialogFragment {
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreateView.
	 */
	private final String textKey = "textAppel", hidePickUpKey = "hide_decroche", hideHangUpKey = "hide_raccroche",
			hideVolumeKey = "hide_volume";

	/**
	 * These views are assigned in onCreateView and stay null until then.
	 */
	private TextView callTextView, ackText, speakerText;
	private Button pickUpButton, hangUpButton, volDownButton, volUpButton;
	private ImageView ackOkIcon, ackNokIcon;
	private LinearLayout volumeLayout;
	private LinearLayout paddingLayout;
	/**
	 * The call text, set by configure or restored from the saved state.
	 */
	private String text;

	/**
	 * These are the negation of the show flags passed to configure, so false here means the view
	 * is shown.
	 */
	private boolean hidePickUp = false, hideHangUp = false, hideVolume = false;

	private View ackView;

	/**
	 * May be null; each on* handler checks for null before forwarding, so a press with no listener
	 * does nothing.
	 */
	private CallListener listener;

	/**
	 * Read only once, in onCreateView, to set the first labels; later volume changes go straight
	 * to updateVolumeLabels and do not touch this field.
	 */
	private int initialVolume;

	/**
	 * A single handler serves all four buttons and routes by view identity.
	 */
	private void dispatchClick(View v) {
		// Compared by reference against the button fields, so any view other than these four
		// buttons is ignored.
		if (v == pickUpButton) {
			onPickUp(v);
		} else if (v == hangUpButton) {
			onHangUp(v);
		} else if (v == volDownButton) {
			onVolumeDown(v);
		} else if (v == volUpButton) {
			onVolumeUp(v);
		}
	}

	/**
	 * Returns the dialog registered under the tag, or null if there is none. The cast holds as
	 * long as only this class is shown under that tag.
	 */
	public static CallWindowFragment findFragment(FragmentManager manager) {
		if (manager != null) {
			return (CallWindowFragment) manager.findFragmentByTag("FenetreAppel");
		}
		// With a null manager this logs and returns null, so every static helper does nothing.
		GlobalLogger.log(LogLevel.erreur, "Erreur sur la recherche de la FenetreAppel: fragmentManager null");

		return null;
	}

	/**
	 * Does nothing when no dialog holds the tag.
	 */
	public static void dismissCall(FragmentManager manager) {
		CallWindowFragment fragment = findFragment(manager);
		if (fragment != null) {
			fragment.dismiss();
		}

	}

	private void updateButtons() {
		// Hiding hang-up also hides pick-up and the padding. Hiding only pick-up leaves hang-up
		// visible. Nothing here makes these views visible again.
		if (hideHangUp) {
			hangUpButton.setVisibility(View.GONE);
			paddingLayout.setVisibility(View.GONE);

			pickUpButton.setVisibility(View.GONE);
		} else if (hidePickUp) {
			pickUpButton.setVisibility(View.GONE);
			paddingLayout.setVisibility(View.GONE);
		}
		// Unlike the buttons, the volume row is set to shown or hidden on every call.
		volumeLayout.setVisibility(hideVolume ? View.GONE : View.VISIBLE);
	}

	private void onPickUp(View v) {
		if (listener != null) {
			listener.onPickUp();
		}
	}

	private void onHangUp(View v) {
		if (listener != null) {
			listener.onHangUp();
		}
	}

	private void onVolumeDown(View v) {
		if (listener != null) {
			listener.onVolumeDown();
		}
	}

	private void onVolumeUp(View v) {
		if (listener != null) {
			listener.onVolumeUp();
		}
	}

	/**
	 * Changes only the two button labels and leaves the stored initialVolume as it is. The dialog
	 * that is found must already have created its view, because the labels are on its buttons.
	 */
	public static void updateVolume(FragmentManager fragmentManager, int newVolume) {
		CallWindowFragment callFragment = findFragment(fragmentManager);
		if (callFragment != null) {
			callFragment.updateVolumeLabels(newVolume);
		}
	}

	/**
	 * Lets a caller attach a listener after the framework has recreated the dialog, since the
	 * listener field comes back null in that case.
	 */
	public static void setCallListener(FragmentManager manager, CallListener newFragmentListener) {
		CallWindowFragment callFragment = findFragment(manager);
		if (callFragment != null) {
			callFragment.setListenerInstance(newFragmentListener);
		}
	}

	/**
	 * Example: showPickUp false with showHangUp true gives hidePickUp true, so pick-up and the
	 * padding are hidden and hang-up stays shown.
	 */
	public static void show(FragmentManager manager, String text, int initialVolume, boolean showPickUp, boolean showHangUp,
			boolean showVolumeButtons, CallListener callListener) {
		// Runs while the previous dialog still holds the tag, before the new one is shown under
		// it.
		dismissCall(manager);

		final CallWindowFragment callFragment = new CallWindowFragment();
		// configure must come before show, because onCreateView reads these fields.
		callFragment.configure(text, initialVolume, showPickUp, showHangUp, showVolumeButtons, callListener);
		// DialogFragment.show commits a fragment transaction, so onCreateView runs later, not
		// during this call.
		callFragment.show(manager, "FenetreAppel");

	}

	/**
	 * The framework recreates the fragment through this empty constructor, so setup goes through
	 * configure, not constructor arguments.
	 */
	public CallWindowFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching to the container, because the dialog framework adds the
		// returned view itself.
		View rootView = inflater.inflate(R.layout.fenetre_appel, container, false);

		// Restored values replace the configured ones. initialVolume and the listener are not
		// saved, so after recreation the volume shows 0 and the listener stays null until
		// setCallListener.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(textKey)) {
				text = savedInstanceState.getString(textKey);
			}
			if (savedInstanceState.containsKey(hidePickUpKey)) {
				hidePickUp = savedInstanceState.getBoolean(hidePickUpKey);
			}
			if (savedInstanceState.containsKey(hideHangUpKey)) {
				hideHangUp = savedInstanceState.getBoolean(hideHangUpKey);
			}
			if (savedInstanceState.containsKey(hideVolumeKey)) {
				hideVolume = savedInstanceState.getBoolean(hideVolumeKey);
			}
		}

		paddingLayout = (LinearLayout) rootView.findViewById(R.id.appeldial_layoutPadding);

		callTextView = (TextView) rootView.findViewById(R.id.appeldial_txtAppel);
		callTextView.setText(text);
		speakerText = (TextView) rootView.findViewById(R.id.appeldia_locuteur_text);

		volumeLayout = (LinearLayout) rootView.findViewById(R.id.appeldial_layoutVolume);
		pickUpButton = (Button) rootView.findViewById(R.id.appeldial_btnDecrocher);
		pickUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dispatchClick(v);
			}
		});
		hangUpButton = (Button) rootView.findViewById(R.id.appeldial_btnRaccrocher);
		hangUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dispatchClick(v);
			}
		});
		volDownButton = (Button) rootView.findViewById(R.id.appeldial_btnVolDown);
		volDownButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dispatchClick(v);
			}
		});

		volUpButton = (Button) rootView.findViewById(R.id.appeldial_btnVolUp);
		volUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dispatchClick(v);
			}
		});
		// Both volume buttons show the current volume number as their text.
		updateVolumeLabels(initialVolume);

		ackView = rootView.findViewById(R.id.appeldial_ackView);
		// The ack area stays hidden until showAck.
		ackView.setVisibility(View.INVISIBLE);
		ackText = (TextView) rootView.findViewById(R.id.appeldial_txtAck);

		ackOkIcon = (ImageView) rootView.findViewById(R.id.imageView_ackok);
		ackNokIcon = (ImageView) rootView.findViewById(R.id.imageView_acknok);

		// Must run after all the view lookups above, because it reads the button, padding and
		// volume fields.
		updateButtons();
		// Back presses and outside touches do not close the dialog, so it closes only through
		// dismissCall or a new show.
		setCancelable(false);
		return rootView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title feature is requested here, on creation, before the dialog gets its content.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only these four values are saved; initialVolume and the listener are not.
		outState.putString(textKey, text);
		outState.putBoolean(hidePickUpKey, hidePickUp);
		outState.putBoolean(hideHangUpKey, hideHangUp);
		outState.putBoolean(hideVolumeKey, hideVolume);
	}

	protected void updateVolumeLabels(int newVolume) {
		// The same number goes on both buttons; for example, 5 shows "5" on each.
		volUpButton.setText("" + newVolume);
		volDownButton.setText("" + newVolume);
	}

	protected void setListenerInstance(CallListener listener) {
		this.listener = listener;
	}

	/**
	 * Negates each show flag into its hide field. It must be called before the view is created for
	 * the values to apply, and show does this.
	 */
	public void configure(String text, int initialVolume, boolean showPickUp, boolean showHangUp,
			boolean showVolumeButtons, CallListener listener) {
		this.text = text;
		this.listener = listener;
		this.hidePickUp = !showPickUp;
		this.hideHangUp = !showHangUp;
		this.hideVolume = !showVolumeButtons;

		this.initialVolume = initialVolume;

	}

	/**
	 * The views are only set in onCreateView, so calling this before then meets null fields.
	 */
	public void showAck(boolean isOk, String ackLabel) {
		ackView.setVisibility(View.VISIBLE);

		// Exactly one icon is visible at a time. isOk true shows the ok icon and removes the nok
		// icon from the layout; false does the reverse.
		ackOkIcon.setVisibility(isOk ? View.VISIBLE : View.GONE);
		ackNokIcon.setVisibility(isOk ? View.GONE : View.VISIBLE);
		ackText.setText(ackLabel);
	}

	public void setSpeakerText(String text) {
		// text must not be null. SPEAKER_NONE clears the label, SPEAKER_PTT shows "PTT", and
		// anything else is shown as given.
		if (text.equals(CallObject.SPEAKER_NONE)) {
			speakerText.setText("");
		} else if (text.equals(CallObject.SPEAKER_PTT)) {
			speakerText.setText("PTT");
		} else {
			speakerText.setText(text);
		}

	}

}
