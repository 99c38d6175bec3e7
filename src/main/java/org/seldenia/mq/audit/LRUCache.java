/*
 * Bounds a LinkedHashMap at maxCacheSize entries: when an insertion pushes the size past the
 * limit, the eldest entry is passed to a subclass hook and then removed.
 */
package org.seldenia.mq.audit;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The LRU cache that will remove the eldest (farthest) entry.
 * 
 * Support {@link LinkedHashMap#put(Object, Object)} and {@link #get(Object)} methods.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 3464159831626773657L;

	public static final int DEFAULT_CACHE_SIZE = 10000;
	public static final float DEFAULT_LOAD_FACTOR = 0.75f;

	private int maxCacheSize = DEFAULT_CACHE_SIZE;
	
	public LRUCache() {
		this(DEFAULT_CACHE_SIZE);
	}

	public LRUCache(final int maxCapacity) {
		// Access order is on, so get moves an entry to the end and the eldest is the least
		// recently used; initial capacity starts at 0.
		this(0, DEFAULT_LOAD_FACTOR, true, maxCapacity);
	}

	public LRUCache(int initialCapacity, float loadFactor) {
		this(initialCapacity, loadFactor, true, DEFAULT_CACHE_SIZE);
	}

	/**
	 * With accessOrder false, eviction follows insertion order instead.
	 */
	public LRUCache(int initialCapacity, float loadFactor, boolean accessOrder, int maxCacheSize) {
		super(initialCapacity, loadFactor, accessOrder);
		this.maxCacheSize = maxCacheSize;
	}

	@Override
	protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
		// With maxCacheSize 2, a third put makes the size 3, which is over 2, so the eldest is
		// removed and 2 entries remain.
		if(this.size() > this.maxCacheSize) {
			onRemoveEldestEntry(eldest);
			return true;
		}
		return false;
	}
	
	/**
	 * Runs before the entry is removed, while it is still in the map.
	 */
	protected void onRemoveEldestEntry(final Map.Entry<K, V> eldest) {
    	//sub-class code here.
    }
	
	public int getMaxCacheSize() {
		return this.maxCacheSize;
	}
}
