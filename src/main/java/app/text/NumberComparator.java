/*
 * Static integer ordering through Integer.compare, which cannot overflow the way a - b can.
 */
package app.text;

/**
 * Integer ordering for the comparators of the app.
 */
public class NumberComparator {

    /** Negative, 0 or positive as a is below, equal to or above b. */
    public static int compare(int a, int b) {
        return Integer.compare(a, b);
    }
}
