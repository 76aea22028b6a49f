package app.layer;

/**
 * Ordered by sortKey alone, ascending. Items with equal keys compare as equal whatever their other
 * fields hold.
 */
public class SortedDrawItem implements Comparable<SortedDrawItem> {
    private final int bottomY;
    private final int bottomX;
    private final Object payload;
    private final int sortKey;
    private final int topY;

    public SortedDrawItem(int topX, int bottomX, int topY, int bottomY, Object payload) {
        this.sortKey = topX;
        this.bottomX = bottomX;
        this.topY = topY;
        this.bottomY = bottomY;
        this.payload = payload;
    }

    @Override
    public int compareTo(SortedDrawItem sortedDrawItem) {
        Integer valueOf = Integer.valueOf(this.sortKey);
        Integer valueOf2 = Integer.valueOf(sortedDrawItem.sortKey);
        return valueOf.compareTo(valueOf2);
    }
}
