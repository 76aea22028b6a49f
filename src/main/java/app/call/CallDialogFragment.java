/*
 * Shows a non-cancelable, untitled call dialog with pick-up, hang-up and two volume buttons, and
 * forwards each press to a CallListener. The static helpers find the one instance registered under
 * the tag "dialogAppel" in a FragmentManager. showCallDialog dismisses any existing instance,
 * configures a fresh fragment and shows it under that tag. configure must run before the view is
 * built, because onCreateView reads the text, volume and hide flags it stores. The text and hide
 * flags also survive recreation through onSaveInstanceState, and a button once hidden stays hidden
 * for the life of the view.
 */
package app.call;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.telephony.CallListener;

import fr.evvolia.king.R;

@SuppressWarnings("Convert2Diamond")
public class CallDialogFragment extends DialogFragment {
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreateView.
     * volumeLevel and listener have no key, so a recreated fragment starts with volume 0 and no
     * listener until setVolumeFor or setListenerFor is called.
     */
    private final String textKey = "textAppel";
    private final String hideDecrochKey = "hide_decroche";
    private final String hideHangupKey = "hide_raccroche";
    private final String hideVolumeKey = "hide_volume";
    private String callText;
    private TextView textView;
    private Button decrochButton;
    private Button hangupButton;
    private Button volDownButton;
    private Button volUpButton;
    private LinearLayout volumeLayout;
    private LinearLayout paddingLayout;
    /**
     * Volume shown on both volume buttons when the view is first built; later updates go straight
     * to the buttons through setVolumeLabels.
     */
    private int volumeLevel;
    private CallListener listener;
    /**
     * The hide flags are the negation of configure's ok1, ok2 and ok3; hideRaccroche also hides
     * the pick-up button, see updateButtonVisibility.
     */
    private boolean hideDecroche = false;
    private boolean hideRaccroche = false;
    private boolean hideVolume = false;

    /**
     * Single handler shared by all four button listeners. It picks the action by comparing the
     * clicked view's identity with the stored buttons, so a view that matches none of them is
     * ignored.
     */
    private void dispatchClick(View v) {
        if (v == decrochButton) {
            onDecrocheClick(v);
        } else if (v == hangupButton) {
            onRaccrocheClick(v);
        } else if (v == volDownButton) {
            onVolDownClick(v);
        } else if (v == volUpButton) {
            onVolUpClick(v);
        }
    }

    /**
     * Returns null when no fragment carries the tag; the cast relies on the tag being used only by
     * showCallDialog.
     */
    private static CallDialogFragment findDialog(FragmentManager manager) {
        return (CallDialogFragment) manager.findFragmentByTag("dialogAppel");
    }

    /**
     * Each static helper is a no-op when no dialog is registered, so callers need not check first
     * whether one is showing.
     */
    public static void hideDecrocheFor(FragmentManager manager) {
        if (findDialog(manager) != null) findDialog(manager).hideDecrocheButton();
    }

    public static void dismissExisting(FragmentManager manager) {
        if (findDialog(manager) != null) findDialog(manager).dismiss();
    }

    /**
     * Only hides call buttons and never shows them again: hiding hang-up also hides pick-up and
     * the padding between them, while hiding only pick-up leaves hang-up visible. The volume row
     * is the only element set both ways. Needs the views found in onCreateView.
     */
    private void updateButtonVisibility() {
        if (this.hideRaccroche) {
            hangupButton.setVisibility(View.GONE);
            paddingLayout.setVisibility(View.GONE);
            decrochButton.setVisibility(View.GONE);
        } else if (this.hideDecroche) {
            decrochButton.setVisibility(View.GONE);
            paddingLayout.setVisibility(View.GONE);
        }
        volumeLayout.setVisibility(hideVolume ? View.GONE : View.VISIBLE);
    }

    /**
     * Clicks are dropped silently while no listener is set, for example after the fragment has
     * been recreated.
     */
    private void onDecrocheClick(View v) {
        if (listener != null) {
            listener.onPickUp();
        }
    }

    private void onRaccrocheClick(View v) {
        if (listener != null) {
            listener.onHangUp();
        }
    }

    private void onVolDownClick(View v) {
        if (listener != null) {
            listener.onVolumeDown();
        }
    }

    private void onVolUpClick(View v) {
        if (listener != null) {
            listener.onVolumeUp();
        }
    }

    public static void setVolumeFor(FragmentManager manager, int vol) {
        if (findDialog(manager) != null) findDialog(manager).setVolumeLabels(vol);
    }

    public static void setListenerFor(FragmentManager manager, CallListener listener) {
        if (findDialog(manager) != null) findDialog(manager).setListenerInternal(listener);
    }

    public static void showCallDialog(FragmentManager manager, String text, int vol, boolean ok1, boolean ok2, boolean ok3, CallListener listener) {
        // Removes any dialog already shown under the same tag before the new one is added.
        dismissExisting(manager);
        CallDialogFragment dialog = new CallDialogFragment();
        // Configured before show so the fields are in place when onCreateView runs.
        dialog.configure(text, vol, ok1, ok2, ok3, listener);
        dialog.show(manager, "dialogAppel");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Je gonfle le layout qui représente l'interface de ma fenêtre de dialog box et le remplis dans la fenêtre
        View v = inflater.inflate(R.layout.appel_dialog, container, false);
        // Restores only the keys present in the bundle; on first creation the bundle is null and
        // the values set by configure are kept.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(textKey))
                callText = savedInstanceState.getString(textKey);
            if (savedInstanceState.containsKey(hideDecrochKey))
                hideDecroche = savedInstanceState.getBoolean(hideDecrochKey);
            if (savedInstanceState.containsKey(hideHangupKey))
                hideRaccroche = savedInstanceState.getBoolean(hideHangupKey);
            if (savedInstanceState.containsKey(hideVolumeKey))
                hideVolume = savedInstanceState.getBoolean(hideVolumeKey);
        }

        paddingLayout = (LinearLayout) v.findViewById(R.id.appeldial_layoutPadding);
        textView = (TextView) v.findViewById(R.id.appeldial_txtAppel);
        textView.setText(callText);
        volumeLayout = (LinearLayout) v.findViewById(R.id.appeldial_layoutVolume);
        decrochButton = (Button) v.findViewById(R.id.appeldial_btnDecrocher);
        decrochButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dispatchClick(v);
            }
        });
        hangupButton = (Button) v.findViewById(R.id.appeldial_btnRaccrocher);
        hangupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dispatchClick(v);
            }
        });
        volDownButton = (Button) v.findViewById(R.id.appeldial_btnVolDown);
        volDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchClick(v);
            }
        });
        volUpButton = (Button) v.findViewById(R.id.appeldial_btnVolUp);
        volUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchClick(v);
            }
        });

        // Labels and visibility are applied only after every view has been found, since both touch
        // several of them.
        setVolumeLabels(volumeLevel);
        updateButtonVisibility();
        // Not cancelable, so back press and outside touches leave it open; it closes through
        // dismiss, for example via dismissExisting.
        setCancelable(false);
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be removed before the dialog's content is set, so it is requested
        // here on the freshly created dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString(textKey, callText);
        savedInstanceState.putBoolean(hideDecrochKey, hideDecroche);
        savedInstanceState.putBoolean(hideHangupKey, hideRaccroche);
        savedInstanceState.putBoolean(hideVolumeKey, hideVolume);
    }

    /**
     * Sets the flag before refreshing, so the hidden state is also saved for recreation; needs the
     * view to exist.
     */
    protected void hideDecrocheButton() {
        this.hideDecroche = true;
        updateButtonVisibility();
    }

    /**
     * Both volume buttons show the same number, e.g. vol 5 labels each button "5"; volume changes
     * themselves go through the listener.
     */
    protected void setVolumeLabels(int vol) {
        volUpButton.setText("" + vol);
        volDownButton.setText("" + vol);
    }

    protected void setListenerInternal(CallListener listener) {
        this.listener = listener;
    }

    /**
     * ok1, ok2 and ok3 say whether pick-up, hang-up and volume controls are shown; false sets the
     * matching hide flag. Call before the view is created.
     */
    public void configure(String text, int vol, boolean ok1, boolean ok2, boolean ok3, CallListener listener) {
        callText = text;
        this.listener = listener;
        hideDecroche = !ok1;
        hideRaccroche = !ok2;
        hideVolume = !ok3;
        volumeLevel = vol;
    }
}
