package app.text;

/** Ascending order of ints, for comparators. */
public class NumberComparator {

    public static int compare(int a, int b) {
        return Integer.compare(a, b);
    }

    public static int compareKeys(int a, int b) {
        return Integer.compare(a, b);
    }
}
