/*
 * Keeps key-value entries in a doubly linked list in insertion order. A key keeps its first value,
 * and later puts leave it unchanged. Lookup scans from the head through findNode, which subclasses
 * may replace. Each iterator handed out is registered as a removal listener in a weak map, and
 * remove notifies all of them before unlinking the node, so iterators stay consistent when entries
 * are removed mid-iteration.
 */
package app.cache;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.WeakHashMap;

public class LinkedEntryMap<K, V> implements Iterable<Map.Entry<K, V>> {

	/**
	 * List node that also serves as the public entry; before and after link it into the list, and
	 * setValue always throws.
	 */
	static class Node<K, V> implements Map.Entry<K, V> {
		Node<K, V> before, after;
		final K key;
		final V value;

		Node(K key, V value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public boolean equals(Object object) {
			if (object == this) {
				return true;
			}
			if (!(object instanceof Node)) {
				return false;
			}
			@SuppressWarnings("unchecked")
			Node<K, V> that = (Node<K, V>) object;
			return this.key.equals(that.key) && this.value.equals(that.value);
		}

		@Override
		public int hashCode() {
			// Combines the key and value hashes with XOR, treating null as 0, which is the formula
			// Map.Entry specifies.
			return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
		}

		@Override
		public K getKey() {
			return key;
		}

		@Override
		public V getValue() {
			return value;
		}

		@Override
		public V setValue(V value) {
			throw new UnsupportedOperationException(
					"An entry modification is not supported");
		}

		@Override
		public String toString() {
			return key + "=" + value;
		}
	}

	interface RemovalListener<K, V> {
		void onRemoval(Node<K, V> node);
	}
	
	/**
	 * Live iterators are held as weak keys, so an iterator its caller drops can be collected and
	 * stops getting notices; only the key set is read.
	 */
	private WeakHashMap<RemovalListener<K, V>, Boolean> iterators; 
	private Node<K, V> head;
	private Node<K, V> tail;
	/**
	 * Holds the number of linked nodes, kept up to date by appendNode and remove rather than
	 * counted on demand.
	 */
	private int count;

	public LinkedEntryMap() {
		this.iterators = new WeakHashMap<RemovalListener<K, V>, Boolean>();
		this.count = 0;
	}

	public Iterator<Entry<K, V>> reverseIterator() {
		ReverseIterator<K, V> iterator = new ReverseIterator<K, V>(tail, head);
		iterators.put(iterator, Boolean.FALSE);
		return iterator;
	}

	public Entry<K, V> first() {
		return head;
	}

	@Override
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		}
		if (!(object instanceof LinkedEntryMap)) {
			return false;
		}
		@SuppressWarnings("unchecked")
		LinkedEntryMap<K, V> that = (LinkedEntryMap<K, V>) object;
		if (this.size() != that.size()) {
			return false;
		}
		// Entries are compared pairwise in list order, so maps with the same entries in a
		// different order are unequal.
		Iterator<Entry<K, V>> i1 = this.iterator();
		Iterator<Entry<K, V>> i2 = that.iterator();
		while (i1.hasNext() && i2.hasNext()) {
			Entry<K, V> e1 = i1.next();
			Entry<K, V> e2 = i2.next();
			if ((e1 == null && e2 != null) || (e1 != null && !e1.equals(e2))) {
				return false;
			}
		}
		return !(i1.hasNext() || i2.hasNext());
	}

	protected Node<K, V> findNode(K key) {
		Node<K, V> node;
		// Walks from the head until a key matches and returns null when the list ends, for example
		// on an empty map.
		for (node = head; (node != null) && !node.key.equals(key); node = node.after) {
		}
		return node;
	}

	/**
	 * Walks forward from head; atHead means next() has not started yet, or the node it was on was
	 * removed from the front.
	 */
	private class EntryIterator implements Iterator<Entry<K, V>>,
			RemovalListener<K, V> {

		private Node<K, V> current;
		private boolean atHead;

		EntryIterator() {
			atHead = true;
		}

		@Override
		public boolean hasNext() {
			if (atHead) {
				return head != null;
			}
			return (current != null) && (current.after != null);
		}

		@Override
		public Entry<K, V> next() {
			if (atHead) {
				atHead = false;
				current = head;
			} else {
				current = (current != null) ? current.after : null;
			}
			return current;
		}

		@Override
		public void onRemoval(Node<K, V> node) {
			if (node == current) {
				current = current.before;
				atHead = current == null;
			}
		}
	}
	
	public LinkedEntryMap<K, V>.EntryIterator entryIterator() {
		EntryIterator iterator = new EntryIterator();
		iterators.put(iterator, Boolean.FALSE);
		return iterator;
	}
	
	public Entry<K, V> last() {
		return tail;
	}
	
	/**
	 * Links a new node after tail, and on an empty list it becomes head as well; no duplicate
	 * check is done here, so callers test for the key first.
	 */
	protected Node<K, V> appendNode(K key, V value){
		Node<K, V> node = new Node<K, V>(key, value);
		count++;
		if (tail == null) {
			head = node;
		} else {
			tail.after = node;
			node.before = tail;
		}
		tail = node;
		return node;
	} 
	
	/**
	 * Shared walker for both directions: next is the node to hand out and stop is the last one to
	 * reach. Predecessor and successor are relative to the walk direction.
	 */
	private static abstract class NodeIterator<K, V> implements Iterator<Entry<K, V>>, RemovalListener<K, V> {
		
		Node<K, V> stop; 
		Node<K, V> next;
		
		NodeIterator(Node<K, V> start, Node<K, V> stop) {
			this.stop = stop;
			this.next = start;
		}
		
		abstract Node<K, V> predecessor(Node<K, V> node); 

		abstract Node<K, V> successor(Node<K, V> node);

		private Node<K, V> computeNext() {
			// Returns null once the stop node has been handed out, or after stop was cleared,
			// which ends the walk.
			return ((next == stop) || (stop == null)) ? null : successor(next);
		}

		@Override
		public boolean hasNext() {
			return next != null;
		}

		@Override
		public Entry<K, V> next() {
			Node<K, V> node = next;
			next = computeNext();
			return node;
		}

		@Override
		public void onRemoval(Node<K, V> removed) {
			// The removed node was both the next and the last node, so nothing is left to return.
			if (stop == removed && removed == next) {
				stop = null;
				next = null;
			}
			if (stop == removed) {
				stop = predecessor(stop);
			}
			if (next == removed) {
				next = computeNext();
			} 
		}
	}
	
	static class ForwardIterator<K, V> extends NodeIterator<K, V> {
		ForwardIterator(Node<K, V> start, Node<K, V> stop) {
			super(start, stop);
		}
		@Override
		Node<K, V> predecessor(Node<K, V> node) {
			return node.before;
		}
		@Override
		Node<K, V> successor(Node<K, V> node) {
			return node.after;
		}
	}
	
	private static class ReverseIterator<K, V> extends NodeIterator<K, V> {
		ReverseIterator(Node<K, V> start, Node<K, V> stop) {
			super(start, stop);
		}
		@Override
		Node<K, V> predecessor(Node<K, V> node) {
			return node.after;
		}
		@Override
		Node<K, V> successor(Node<K, V> node) {
			return node.before;
		}
	}
	
	/**
	 * Walks from head to tail; on an empty list next starts as null, so hasNext is false at once.
	 */
	@Override
	public Iterator<Entry<K, V>> iterator() {
		ForwardIterator<K, V> list = 
				new ForwardIterator<K, V>(head, tail);
		iterators.put(list, Boolean.FALSE);
		return list;
	}
	
	/**
	 * When the key is present, returns its existing value and leaves it in place; otherwise
	 * appends a new node and returns null.
	 */
	public V put(K key, V value) {
		Node<K, V> present = findNode(key);
		if (present != null) {
			return present.getValue();
		}
		appendNode(key, value);
		return null;
	}
	
	public V remove(K key) {
		Node<K, V> kn = findNode(key);
		if (kn == null) {
			return null;
		}
		count--;
		// Listeners are told before unlinking, so they can still follow the removed node's before
		// and after links.
		if (!iterators.isEmpty()) {
			for (RemovalListener<K, V> iterator : iterators.keySet()) {
				iterator.onRemoval(kn);
			}
		}
		Node<K, V> before = kn.before; 
		Node<K, V> after = kn.after;; 
		if (before != null) {
			before.after = after;
		} else {
			head = after;
		}
		if (after != null) {
			after.before = before;
		} else {
			tail = before;
		}
		// Clears the removed node's own links, detaching it from the list.
		kn.after = kn.before = null;
		return kn.getValue();
	}
		
	public int size() {
		return count;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("[");
		// Uses a forward iterator, which registers itself as a listener like any other.
		Iterator<Map.Entry<K, V>> i = iterator();
		while (i.hasNext()) {
			Map.Entry<K, V> e = i.next();
			result.append(e.toString());
			if (i.hasNext()) {
				result.append(", ");
			}
		}
		return result.append("]").toString();
	}

}
