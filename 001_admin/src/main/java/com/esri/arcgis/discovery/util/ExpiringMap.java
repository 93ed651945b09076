package com.esri.arcgis.discovery.util;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A synchronized map whose entries expire a fixed time after they were put. Expired entries are
 * purged on the next access, and the purge listener (if any) is told of each purged value.
 */
public class ExpiringMap<K, V> extends AbstractMap<K, V> {

	/** Told of values that expired and left the map. */
	public interface MapElementPurgeListener<V> {
		/**
		 * This is called while the map's lock is held and during the purge iteration. It must not
		 * put, remove or purge on this map, or the iteration fails with
		 * ConcurrentModificationException.
		 */
		void onPurge(V value);
	}

	private final long timeToLiveMillis;
	private final MapElementPurgeListener<V> listener;
	private final Map<K, V> values = new HashMap<K, V>();
	/**
	 * This map and values always hold the same keys. Every change must update both.
	 */
	private final Map<K, Long> putTimes = new HashMap<K, Long>();

	public ExpiringMap(long timeToLiveMillis, MapElementPurgeListener<V> listener) {
		this.timeToLiveMillis = timeToLiveMillis;
		this.listener = listener;
	}

	private void purge() {
		long now = System.currentTimeMillis();
		for (Iterator<Map.Entry<K, Long>> it = putTimes.entrySet().iterator(); it.hasNext();) {
			Map.Entry<K, Long> e = it.next();
			// With a time to live of 0, every entry has expired by the next access.
			if (now - e.getValue() >= timeToLiveMillis) {
				it.remove();
				V value = values.remove(e.getKey());
				// Entries with null values are removed without a call to the listener.
				if (listener != null && value != null) {
					listener.onPurge(value);
				}
			}
		}
	}

	@Override
	public synchronized V get(Object key) {
		purge();
		return values.get(key);
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		purge();
		return values.containsKey(key);
	}

	@Override
	public synchronized V put(K key, V value) {
		purge();
		// Putting again restarts the entry's lifetime. Because purge runs first, an expired old
		// value is purged and reported, and this put returns null.
		putTimes.put(key, System.currentTimeMillis());
		return values.put(key, value);
	}

	@Override
	public synchronized V remove(Object key) {
		// Explicit removal and clear do not purge and do not notify the listener.
		putTimes.remove(key);
		return values.remove(key);
	}

	@Override
	public synchronized void clear() {
		putTimes.clear();
		values.clear();
	}

	@Override
	public synchronized int size() {
		purge();
		return values.size();
	}

	/** A snapshot of the entries that have not expired. */
	@Override
	public synchronized Set<Map.Entry<K, V>> entrySet() {
		purge();
		// Because this is a copy, setValue on an entry does not change the map. AbstractMap's
		// keySet and values also build on this snapshot.
		return new HashSet<Map.Entry<K, V>>(new HashMap<K, V>(values).entrySet());
	}
}
