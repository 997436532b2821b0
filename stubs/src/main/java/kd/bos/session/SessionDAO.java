/* Stand-in for the host platform's session store access: the attributes of one session, kept in memory. */
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

public class SessionDAO {
	private final Map<String, String> attributes;

	SessionDAO(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public void setAttribute(String key, String value) {
		if (value == null) {
			attributes.remove(key);
		} else {
			attributes.put(key, value);
		}
	}

	/** The asked attributes that the session holds (absent ones are left out). */
	public Map<String, String> getAttributesAsMap(String[] keys) {
		Map<String, String> map = new HashMap<>(keys.length);
		for (String key : keys) {
			String value = attributes.get(key);
			if (value != null) {
				map.put(key, value);
			}
		}
		return map;
	}
}
