/*
 * Fills a Spinner with the choices for one configuration key and writes the user's pick back to
 * ConfigStore. populateSpinner builds a NamedTag array. Slot 0 holds the "not configured" entry.
 * The remaining slots hold either the bonded Bluetooth devices, each tagged with its
 * BluetoothDevice, or the names from DeviceList. It preselects the entry that matches the stored
 * value and installs a SelectionListener that holds the same array. The listener maps a position
 * back to a string, "NC" for slot 0, and stores it only when it differs from the stored value and
 * the optional SelectionValidator accepts it.
 */
package configurations;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.config.AppConfig;

import devices.DeviceList;

import fr.evvolia.king.R;

import app.label.NamedTag;

import app.config3.ConfigStore;

import app.text.CommonUtils;

import java.util.Set;

public class SpinnerHelper {
    /**
     * Lets a caller veto a selection before it is stored; returning false leaves the stored value
     * unchanged.
     */
    public interface SelectionValidator {
        boolean accept(String selectedValue);
    }

    private static class SelectionListener implements AdapterView.OnItemSelectedListener {
        private final String key;
        private final NamedTag[] choices;
        private final SelectionValidator filter;
        private final int sourceType;

        public SelectionListener(String key, NamedTag[] choices, SelectionValidator filter, int sourceType) {
            this.key = key;
            this.choices = choices;
            this.filter = filter;
            this.sourceType = sourceType;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String selectedValue;
            // Slot 0 is the "not configured" entry in both kinds of list, so it is stored as "NC"
            // rather than as its display text.
            if (position == 0) {
                selectedValue = "NC";
            } else if (sourceType == 0) {
                // For Bluetooth lists the device name, not its address, is stored, read from the
                // BluetoothDevice tagged onto the choice.
                selectedValue = ((BluetoothDevice) choices[position].getTag()).getName();
            } else {
                selectedValue = choices[position].toString();
            }

            String currentValue = ConfigStore.getString(this.key, null);
            // A null stored value counts as different, so a first pick on an unset key reaches the
            // filter.
            if (!selectedValue.equals(currentValue)) {
                if (this.filter == null || this.filter.accept(selectedValue)) {
                    ConfigStore.setBooleanValue(this.key, selectedValue, true);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    }

    // sourceType 0: paired Bluetooth devices, 1: device names from DeviceList
    public static void populateSpinner(Context context, Spinner spinner, String key, int sourceType, SelectionValidator filter) {
        int selectedIndex = 0;
        String currentValue = ConfigStore.getString(key, "");
        NamedTag[] choices;

        if (sourceType == 0) {
            if (AppConfig.isBluetoothEnabled()) {
                spinner.setEnabled(true);
                Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                BluetoothDevice[] btDevices = devices.toArray(new BluetoothDevice[devices.size()]);
                choices = new NamedTag[btDevices.length + 1];
                choices[0] = new NamedTag(context.getResources().getString(R.string.non_configure));
                // A stored value in MAC address form must equal a device address exactly, while
                // any other non-empty value only needs to be a substring of the device name. For
                // bonded devices named "Probe A" and "Probe B" with "Probe" stored, both match and
                // the later one, index 2, is preselected.
                boolean isMacAddress = CommonUtils.isMacAddress(currentValue);
                for (int i = 0; i < btDevices.length; i++) {
                    choices[i + 1] = new NamedTag(btDevices[i].getName());
                    choices[i + 1].setTag(btDevices[i]);
                    if (currentValue != null && !currentValue.isEmpty()) {
                        if ((isMacAddress || btDevices[i].getName() == null || !btDevices[i].getName().contains(currentValue)) && (!isMacAddress || !btDevices[i].getAddress().equals(currentValue))) {
                        } else {
                            selectedIndex = i + 1;
                        }
                    }
                }
            } else {
                // With Bluetooth off the spinner is disabled, and the block at the end is skipped,
                // so no adapter or listener is installed.
                spinner.setEnabled(false);
                choices = new NamedTag[0];
            }
        } else if (sourceType == 1) {
            spinner.setEnabled(true);
            String[] nfcDevices = new DeviceList().getNames();
            choices = new NamedTag[nfcDevices.length + 1];
            choices[0] = new NamedTag(context.getResources().getString(R.string.non_configure));
            for (int i = 0; i < nfcDevices.length; i++) {
                choices[i + 1] = new NamedTag(nfcDevices[i]);
                if (currentValue != null && choices[i + 1].toString().equals(currentValue)) {
                    selectedIndex = i + 1;
                }
            }
        } else {
            choices = new NamedTag[0];
        }

        if (spinner.isEnabled()) {
            spinner.setPrompt(context.getResources().getString(R.string.module_appaire));
            // The adapter shows each NamedTag through its toString, and the listener gets the same
            // array, so a position indexes the same choice in both.
            ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(context, android.R.layout.simple_spinner_item, choices);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            if (selectedIndex > -1) {
                spinner.setSelection(selectedIndex);
            }
            spinner.setOnItemSelectedListener(new SelectionListener(key, choices, filter, sourceType));
        }
    }
}
