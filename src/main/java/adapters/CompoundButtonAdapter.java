/*
 * Data binding adapters for a CompoundButton's checked state: setChecked pushes model values into
 * the view, and setListeners chains the app's own listener with the binding's change notice so a
 * user tap flows back to the model.
 */
package adapters;

import android.databinding.InverseBindingListener;
import android.widget.CompoundButton;

/** The check box adapters the data binding build uses for android:checked (one and two way). */
public class CompoundButtonAdapter {

    /** Sets the checked state only when it differs, so a two-way binding does not loop. */
    public static void setChecked(CompoundButton view, boolean checked) {
        if (view.isChecked() != checked) {
            view.setChecked(checked);
        }
    }

    /** Installs one listener that calls the given listener, then tells the binding the state changed. */
    public static void setListeners(CompoundButton view, final CompoundButton.OnCheckedChangeListener listener,
            final InverseBindingListener attrChange) {
        // With no inverse listener, the app's listener, which may be null, is installed directly
        // and no wrapper is made.
        if (attrChange == null) {
            view.setOnCheckedChangeListener(listener);
        } else {
            view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The app's listener runs before onChange, so it sees the new state before the
                    // binding reads it back.
                    if (listener != null) {
                        listener.onCheckedChanged(buttonView, isChecked);
                    }
                    attrChange.onChange();
                }
            });
        }
    }
}
