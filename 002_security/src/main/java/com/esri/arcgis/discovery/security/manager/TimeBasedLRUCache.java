package com.esri.arcgis.discovery.security.manager;

import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Bounded cache whose entries expire after the cache expiration time.
 */
public class TimeBasedLRUCache {

	protected static final int MAX_ENTRIES = 100;

	protected BoundedLinkedMap<String, TimeStampCache> cache = new BoundedLinkedMap<String, TimeStampCache>(MAX_ENTRIES);;

	protected static final int  DEFAULT_CACHE_EXPIRATION_TIME = 600000 ;//10 minutes;

	private long cacheExpirationTime = DEFAULT_CACHE_EXPIRATION_TIME;
	
	public long getCacheExpirationTime() {
		return cacheExpirationTime;
	}

	public void setCacheExpirationTime(long CacheExpirationTime) {
		this.cacheExpirationTime = CacheExpirationTime;
	}

	public synchronized void add(String key, Object object) {
		cache.put(key, new TimeStampCache(object, System.currentTimeMillis()));
	}
	
	public synchronized void remove(String key){
		cache.remove(key);
	}
	
	public synchronized Object get(String key) {
		TimeStampCache cache = this.cache.get(key);
		if( cache != null ) {
			// if the cache is valid
			if (cache.timestamp + cacheExpirationTime >= System.currentTimeMillis()) {
				return cache.getObject();
			} else {
				// if the cache is expired
				this.cache.remove(key);
			}
		} 
		return null;
	}
	
	

	protected class TimeStampCache {

		public TimeStampCache(Object object, long timestamp) {
			this.object = object;
			this.timestamp = timestamp;
		}

		Object object = null;

		long timestamp;

		/**
		 * @return the object
		 */
		public Object getObject() {
			return object;
		}

		/**
		 * @param object
		 *            the object to set
		 */
		public void setObject(Object object) {
			this.object = object;
		}

		/**
		 * @return the timestamp
		 */
		public long getTimestamp() {
			return timestamp;
		}

		/**
		 * @param timestamp
		 *            the timestamp to set
		 */
		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}
	}


	private class BoundedLinkedMap<K, V> extends LinkedHashMap<K, V> {

		static final long serialVersionUID = 1L;

		private int capacity;

		public BoundedLinkedMap(int maxCapacity) {
			// 0.7f is to avoid rehashing
			super(maxCapacity * 10 / 7 + 1, 0.7f, false);
			this.capacity = maxCapacity;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			return size() >= capacity;
		}
	}
}
