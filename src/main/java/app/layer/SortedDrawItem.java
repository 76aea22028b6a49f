/*
 * Holds a rectangular hit box with an attached payload; items sort ascending by the first
 * constructor argument, stored as sortKey, which also serves as one x edge of the box.
 */
package app.layer;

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

    /** True when the point lies in the item's box; the corners may come in either order. */
    public boolean contains(int x, int y) {
        // Example: x edges 10 and 2 with y edges 5 and 8 contain (4, 6) but not (11, 6); points on
        // an edge count as inside.
        return x >= Math.min(sortKey, bottomX) && x <= Math.max(sortKey, bottomX)
                && y >= Math.min(topY, bottomY) && y <= Math.max(topY, bottomY);
    }

    public Object getPayload() {
        return payload;
    }

    @Override
    public int compareTo(SortedDrawItem sortedDrawItem) {
        // Keys 3 and 8 give -1, so the item with key 3 sorts first.
        Integer valueOf = Integer.valueOf(this.sortKey);
        Integer valueOf2 = Integer.valueOf(sortedDrawItem.sortKey);
        return valueOf.compareTo(valueOf2);
    }
}
