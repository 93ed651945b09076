/*
 * Keeps up to 1000 entries and evicts the one least recently read or written; the overridden
 * methods share the map's monitor.
 */
package com.esri.arcgis.discovery.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A synchronized map that keeps at most {@link #DEFAULT_MAX_SIZE} entries, dropping the least recently used.
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	public static final int DEFAULT_MAX_SIZE = 1000;

	public LRUMap() {
		// True selects access order, so get also moves the entry it reads, changing the map like a
		// write does.
		super(16, 0.75f, true);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Checked after each insert: the 1001st distinct key makes the size 1001, so the eldest
		// entry goes.
		return size() > DEFAULT_MAX_SIZE;
	}

	@Override
	public synchronized V get(Object key) {
		return super.get(key);
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		return super.containsKey(key);
	}

	@Override
	public synchronized V put(K key, V value) {
		return super.put(key, value);
	}

	@Override
	public synchronized V remove(Object key) {
		return super.remove(key);
	}

	@Override
	public synchronized void clear() {
		super.clear();
	}
}
