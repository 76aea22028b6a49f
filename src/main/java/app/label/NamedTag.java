/*
 * Names an arbitrary object: the name supplies the ordering, the CharSequence view and the text,
 * while the tag is a payload that plays no part in comparison.
 */
package app.label;

public class NamedTag implements Comparable<NamedTag>, CharSequence {
    private final String name;
    private Object tag;

    public NamedTag(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(NamedTag o) {
        return name.compareTo(o.name);
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Returns this, so creating and tagging can be chained in one expression.
     */
    public NamedTag setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public char charAt(int index) {
        return name.charAt(index);
    }

    @Override
    public int length() {
        return name.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return name.subSequence(start, end);
    }

    @Override
    public String toString() {
        return name;
    }
}
