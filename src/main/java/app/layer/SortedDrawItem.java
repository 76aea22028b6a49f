package app.layer;

/**
 * Ordered by sortKey alone, ascending. Items with equal keys compare as equal whatever their other
 * fields hold.
 */
public class SortedDrawItem implements Comparable<SortedDrawItem> {
    private final int height;
    private final int layerIndex;
    private final Object payload;
    private final int sortKey;
    private final int width;

    public SortedDrawItem(int i, int i2, int i3, int i4, Object obj) {
        this.sortKey = i;
        this.layerIndex = i2;
        this.width = i3;
        this.height = i4;
        this.payload = obj;
    }

    @Override
    public int compareTo(SortedDrawItem sortedDrawItem) {
        Integer valueOf = Integer.valueOf(this.sortKey);
        Integer valueOf2 = Integer.valueOf(sortedDrawItem.sortKey);
        return valueOf.compareTo(valueOf2);
    }
}
