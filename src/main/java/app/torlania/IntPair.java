/*
 * Mutable holder of two public int values, first and second.
 */
package app.torlania;

/**
 * Paire d'entiers.
 */
public class IntPair {
    public int first;
    public int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
