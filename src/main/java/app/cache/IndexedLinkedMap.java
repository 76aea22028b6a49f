/*
 * Adds a hash index over the linked entry list so key lookups skip the linear scan; each entry
 * that put appends is also recorded in the index, and remove clears it from both the list and the
 * index.
 */
package app.cache;

import java.util.HashMap;
import java.util.Map;

public class IndexedLinkedMap<K, V> extends LinkedEntryMap<K, V> {

    private HashMap<K, LinkedEntryMap.Node<K, V>> index; 

    public IndexedLinkedMap() {
    	index = new HashMap<K, LinkedEntryMap.Node<K, V>>();
	}
    
    public boolean contains(K key) {
        return this.index.containsKey(key);
    }
    
    /**
     * Replaces the list scan, so the base class's remove also finds nodes through the index.
     */
    protected LinkedEntryMap.Node<K, V> findNode(K key) {
        return index.get(key);
    }

    @Override
	public V put(K key, V value) {
        LinkedEntryMap.Node<K, V> node = findNode(key);
        if (node != null) {
            return node.getValue();
        }
        index.put(key, appendNode(key, value));
        return null;
    }
		
    @Override
	public V remove(K key) {
        V value = super.remove(key);
        // The index entry is dropped only after super.remove, since that call looks the node up
        // through findNode and would otherwise miss it.
        this.index.remove(key);
        return value;
    }
    
	// Returns the key's own entry, or null if the key is absent.
	public Map.Entry<K, V> getEntry(K key) {
		if (this.contains(key)) {
			return this.index.get(key);
		}
		
		return null;
	}

}
