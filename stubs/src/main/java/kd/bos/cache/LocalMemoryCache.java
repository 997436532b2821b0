/* Stand-in for the host platform's local memory cache: entries expire after the timeout (from put, or from last use), oldest evicted past max items. */
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {
	private final CacheConfigInfo config;
	private final LinkedHashMap<String, Object[]> entries;

	LocalMemoryCache(CacheConfigInfo config) {
		this.config = config;
		this.entries = new LinkedHashMap<String, Object[]>(16, 0.75f, !config.isTimeToLive()) {
			protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
				return config.getMaxItemSize() > 0 && size() > config.getMaxItemSize();
			}
		};
	}

	public synchronized Object get(String key) {
		Object[] entry = entries.get(key);
		if (entry == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		if (config.getTimeout() > 0 && now - (Long) entry[1] > config.getTimeout()) {
			entries.remove(key);
			return null;
		}
		if (!config.isTimeToLive()) {
			entry[1] = now;
		}
		return entry[0];
	}

	public synchronized boolean contains(String key) {
		return get(key) != null;
	}

	public synchronized void put(String key, Object value) {
		entries.put(key, new Object[] {value, System.currentTimeMillis()});
	}

	public synchronized void remove(String key) {
		entries.remove(key);
	}
}
