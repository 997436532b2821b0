/* Stand-in for the host platform's configuration centre: settings are system properties; set() notifies observers. */
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationUtil {
	private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new ConcurrentHashMap<>();

	public static void observeChange(String key, ConfigurationChangeListener listener) {
		LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	/** Host side: changes a setting (null clears it) and tells the observers of that key. */
	public static void set(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
		for (ConfigurationChangeListener listener : LISTENERS.getOrDefault(key, List.of())) {
			listener.onChange(key, value);
		}
	}
}
