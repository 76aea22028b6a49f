/*
 * Abstract CharSequence whose methods all delegate to a fixed String given at construction, so
 * subclasses can be passed wherever text is expected.
 */
package app.call;

public abstract class TextWrapper
        implements CharSequence {
    private final String text;

    public TextWrapper(String text) {
        this.text = text;
    }

    public char charAt(int i) {
        return text.charAt(i);
    }

    public int length() {
        return text.length();
    }

    public CharSequence subSequence(int i, int j) {
        return text.subSequence(i, j);
    }

    public String toString() {
        return text.toString();
    }
}
