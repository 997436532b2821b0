/* Stand-in for the host platform's shared (distributed) cache of one region: values and typed hashes with expiry, in memory. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
	private final Map<String, Object[]> values = new ConcurrentHashMap<>();
	private final Map<String, Object[]> hashes = new ConcurrentHashMap<>();

	public Object get(String key) {
		return live(values, key);
	}

	public void put(String key, String value, int timeout, TimeUnit unit) {
		values.put(key, new Object[] {value, expiry(timeout, unit)});
	}

	public void remove(String key) {
		values.remove(key);
	}

	/** A copy of the hash stored under that type (empty when none). */
	@SuppressWarnings("unchecked")
	public Map<String, String> getAll(String type) {
		Map<String, String> hash = (Map<String, String>) live(hashes, type);
		return hash == null ? new HashMap<>() : new HashMap<>(hash);
	}

	public void put(String type, Map<String, String> hash, int timeout, TimeUnit unit) {
		hashes.put(type, new Object[] {new HashMap<>(hash), expiry(timeout, unit)});
	}

	public void removeType(String type) {
		hashes.remove(type);
	}

	private static long expiry(int timeout, TimeUnit unit) {
		return System.currentTimeMillis() + unit.toMillis(timeout);
	}

	private static Object live(Map<String, Object[]> map, String key) {
		Object[] entry = map.get(key);
		if (entry == null) {
			return null;
		}
		if ((Long) entry[1] < System.currentTimeMillis()) {
			map.remove(key);
			return null;
		}
		return entry[0];
	}
}
