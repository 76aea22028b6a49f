/*
 * Shows a keyboard loaded from an XML layout and reacts to its key codes. A key either shows a
 * short toast message or notifies the client of a photo or zennodor request. Whether those two
 * requests are allowed is decided once, from the modules string list in the hosting activity's
 * intent, when the activity is created. The remaining listener and fragment callbacks do nothing.
 */
package zennodor.ui;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import framework.affichage.desktop.EventFragment;
import fr.evvolia.king.R;

import java.util.ArrayList;
import java.util.Map;

public class KeyboardFragment extends EventFragment
		implements KeyboardView.OnKeyboardActionListener {

	private KeyboardView keyboardView;

	private LinearLayout keyboardLayout;

	/**
	 * Set from the module list in setupKeyboard; while false, keys 2 and 3 show a not-active
	 * message instead of notifying.
	 */
	private boolean photoEnabled = false;
	private boolean zennodorEnabled = false;

	@Override
	public void releaseResources() {

	}

	@Override
	protected int getLayoutId() {
		return R.layout.activite_keyboard;
	}

	@Override
	protected String getStateId() {
		return null;
	}

	@Override
	public void onEventReceived(Object source, String evenement, Map<String, Object> params) {

	}

	@Override
	protected void setupContent() {

	}

	@Override
	public void onKey(int keyCode, int[] ints) {
		// Key codes come from the keyboard XML layout. Codes 0 and 1 only show a message, 2 and 3
		// depend on the module flags, and any other code is ignored.
		switch (keyCode) {
			case 0:
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.keyboard_escota_msg_base), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.keyboard_escota_incident), Toast.LENGTH_SHORT).show();
				break;
			case 2:
				if (photoEnabled) {
					notifyClientEvent("EVT_FRAG_KEYBOARD_SHOW_PHOTO");
				} else {
					// Message d'erreur
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.keyboard_escota_non_active), Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				if (zennodorEnabled) {
					notifyClientEvent("EVT_FRAG_KEYBOARD_SHOW_ZENNODOR");
				} else {
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.keyboard_escota_non_active), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				// do nothing
		}
	}

	/**
	 * The list must be non-null because contains is called on it. removeAllViews lets a repeated
	 * call replace the keyboard instead of stacking a second one. keyboardLayout must already be
	 * found, which onActivityCreated does before calling this.
	 */
	private void setupKeyboard(ArrayList<String> tabModules) {
		photoEnabled = tabModules.contains("photo");
		zennodorEnabled = tabModules.contains("zennodor");
		keyboardView = new KeyboardView(getActivity(), null);
		keyboardView.setKeyboard(new Keyboard(getActivity(), R.xml.keyboard_king));
		keyboardView.setOnKeyboardActionListener(this);
		keyboardView.setPreviewEnabled(false);
		keyboardLayout.removeAllViews();
		keyboardLayout.addView(keyboardView);
	}

	@Override
	public void swipeRight() {

	}

	@Override
	public void swipeLeft() {

	}

	@Override
	public void swipeDown() {

	}

	@Override
	public void swipeUp() {

	}

	@Override
	public void onPress(int keyCode) {

	}

	@Override
	public void onRelease(int keyCode) {

	}

	@Override
	public void onText(CharSequence charSequence) {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The container is looked up in the activity's view hierarchy, not the fragment's own
		// view.
		keyboardLayout = (LinearLayout) getActivity().findViewById(R.id.keyboard_mainlayout);

		ArrayList<String> strings = getActivity().getIntent().getStringArrayListExtra("modules");
		setupKeyboard(strings);

		super.onActivityCreated(savedInstanceState);
	}
}
