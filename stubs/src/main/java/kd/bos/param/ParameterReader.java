/* Stand-in for the host platform's public parameters: settings "host.param.<name>" ("true"/"false" read as Boolean). */
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

public class ParameterReader {
	private static final String PREFIX = "host.param.";

	public static Map<String, Object> loadPublicParameterFromCache() {
		Map<String, Object> params = new HashMap<>();
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith(PREFIX)) {
				String value = System.getProperty(key);
				boolean bool = "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
				params.put(key.substring(PREFIX.length()), bool ? (Object) Boolean.valueOf(value) : value);
			}
		}
		return params;
	}
}
