package app.callback;

/**
 * A configuration identified by an int key (Integer.MIN_VALUE: the default configuration).
 */
public interface Keyed {

    int getKey();
}
