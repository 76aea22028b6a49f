/*
 * Shows the four readings of a TemperatureData in a dialog, each line in its own colour.
 * showDetails copies the value and colour for indices 0 to 3 into two arrays in the fragment's
 * arguments and shows the fragment. The framework later calls onCreateDialog, which reads those
 * arrays back and builds one TextView per reading. Because the arguments bundle is the only state
 * the two methods share, a recreated dialog can redraw itself without the TemperatureData object.
 */
package temperature;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Boite de dialogue du détail des températures: les quatre valeurs dans la couleur de leur seuil.
 * La position du relevé (GeolocData) est reçue mais pas affichée.
 */
public class TemperatureCalculator extends DialogFragment {

	/**
	 * Entry i labels the value read with getValue(i). Each format prints one decimal digit in the
	 * default locale, so 3.456 shows as 3.5 (or 3,5), and %% in the humidity label prints a
	 * literal percent sign.
	 */
	private static final String[] LABELS = {"Chaussée: %1$01.1f °C", "Air: %1$01.1f °C",
			"Humidité: %1$01.1f %%", "Point de rosée: %1$01.1f °C"};

	public static void showDetails(FragmentManager manager, TemperatureData data, Parcelable position) {
		Bundle args = new Bundle();
		double[] values = new double[4];
		int[] colors = new int[4];
		for (int i = 0; i < 4; i++) {
			values[i] = data.getValue(i);
			// getRawValue is passed unchanged to setTextColor, so it must already be an ARGB
			// colour int.
			colors[i] = data.getRawValue(i);
		}
		args.putDoubleArray("values", values);
		args.putIntArray("colors", colors);
		TemperatureCalculator dialog = new TemperatureCalculator();
		dialog.setArguments(args);
		// The "temperature" tag is the name under which the FragmentManager records this dialog.
		dialog.show(manager, "temperature");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		double[] values = args.getDoubleArray("values");
		int[] colors = args.getIntArray("colors");

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		// The padding values are raw pixels, not density-independent units, so the margins look
		// smaller on dense screens.
		layout.setPadding(32, 16, 32, 16);
		for (int i = 0; i < 4; i++) {
			TextView line = new TextView(getActivity());
			line.setText(String.format(LABELS[i], values[i]));
			line.setTextColor(colors[i]);
			layout.addView(line);
		}
		// With a null listener the OK button does nothing but dismiss the dialog.
		return new AlertDialog.Builder(getActivity()).setTitle("Températures").setView(layout)
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
