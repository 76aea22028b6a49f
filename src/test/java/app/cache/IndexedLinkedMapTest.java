/*
 * Checks that getEntry on an IndexedLinkedMap returns the entry stored under each key, whose key
 * and value read back as put, and null for a key never put.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Lookups through the hash index of IndexedLinkedMap. */
public class IndexedLinkedMapTest {

    @Test
    public void getEntryGivesTheKeysOwnEntry() {
        IndexedLinkedMap<String, Integer> map = new IndexedLinkedMap<>();
        map.put("a", 1);
        map.put("b", 2);
        assertEquals("a", map.getEntry("a").getKey());
        assertEquals(Integer.valueOf(2), map.getEntry("b").getValue());
        assertNull(map.getEntry("c"));
    }
}
