/*
 * Finds serial-port device files by name prefix in one directory and returns their absolute paths
 * sorted. The public constructor scans /dev, and the package constructor takes any directory.
 */
package devices;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The serial devices present on this machine: /dev entries named ttyS*, ttyUSB* or ttyACM*, as full paths. */
public class DeviceList {

    private static final String[] PREFIXES = {"ttyS", "ttyUSB", "ttyACM"};

    private final File directory;

    public DeviceList() {
        this(new File("/dev"));
    }

    DeviceList(File directory) {
        this.directory = directory;
    }

    public String[] getNames() {
        List<String> names = new ArrayList<>();
        // listFiles gives null for a missing or unreadable directory, which yields an empty array
        // instead of an exception.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                for (String prefix : PREFIXES) {
                    if (file.getName().startsWith(prefix)) {
                        names.add(file.getAbsolutePath());
                        // Stopping at the first matching prefix adds each file once.
                        break;
                    }
                }
            }
        }
        String[] result = names.toArray(new String[0]);
        // Plain string order, so "/dev/ttyS10" sorts before "/dev/ttyS2".
        Arrays.sort(result);
        return result;
    }
}
