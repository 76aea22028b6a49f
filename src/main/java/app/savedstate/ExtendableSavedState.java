/*
 * Holds a parcelable super state plus named Bundles, so several parts of a view can save their
 * state together. writeToParcel writes the super state, the entry count, all keys and then all
 * bundles in matching order. The private constructor reads the same sequence back and pairs keys
 * with bundles by index. CREATOR passes any class loader through to AbsSavedState.
 */
package app.savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.AbsSavedState;

import android.support.v4.util.SimpleArrayMap;

public class ExtendableSavedState extends AbsSavedState {

    /**
     * Implements the class-loader variant so the loader reaches the super state; the plain variant
     * passes null.
     */
    public static final Creator<ExtendableSavedState> CREATOR =
            new ClassLoaderCreator<ExtendableSavedState>() {
                @Override
                public ExtendableSavedState createFromParcel(Parcel in) {
                    return new ExtendableSavedState(in, null);
                }

                @Override
                public ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader) {
                    return new ExtendableSavedState(in, loader);
                }

                @Override
                public ExtendableSavedState[] newArray(int size) {
                    return new ExtendableSavedState[size];
                }
            };

    /**
     * Public map; callers put and read their bundles directly before saving and after restoring.
     */
    public final SimpleArrayMap<String, Bundle> states;

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        this.states = new SimpleArrayMap<>();
    }

    private ExtendableSavedState(Parcel in, ClassLoader loader) {
        super(in, loader);
        // Reads must follow the write order exactly: count, then keys, then bundles.
        final int N = in.readInt();

        final String[] keys = new String[N];
        in.readStringArray(keys);

        final Bundle[] bundles = new Bundle[N];
        in.readTypedArray(bundles, Bundle.CREATOR);

        states = new SimpleArrayMap<>(N);
        for (int i = 0; i < N; i++) {
            states.put(keys[i], bundles[i]);
        }
    }

    @Override
    public String toString() {
        return "ExtendableSavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " states=" + states
                + "}";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        super.writeToParcel(out, flags);

        // A zero count writes two empty arrays. Reading back gives an empty SimpleArrayMap.
        final int N = states.size();
        out.writeInt(N);

        final String[] keys = new String[N];
        final Bundle[] bundles = new Bundle[N];
        // Keys and bundles are copied out by the same index, so both arrays keep one order, which
        // the reading constructor relies on to pair them.
        for (int i = 0; i < N; i++) {
            keys[i] = states.keyAt(i);
            bundles[i] = states.valueAt(i);
        }

        out.writeStringArray(keys);
        out.writeTypedArray(bundles, 0);
    }
}
