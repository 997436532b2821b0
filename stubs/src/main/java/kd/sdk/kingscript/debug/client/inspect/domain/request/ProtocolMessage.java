/* Stand-in helper of the script SDK's debugger protocol builders: one DevTools-protocol JSON message. */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

final class ProtocolMessage {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** id null: a message without id; params: name, value, name, value... */
	static String of(Long id, String method, Object... params) {
		Map<String, Object> p = new LinkedHashMap<>();
		for (int i = 0; i < params.length; i += 2) {
			p.put((String) params[i], params[i + 1]);
		}
		Map<String, Object> msg = new LinkedHashMap<>();
		if (id != null) {
			msg.put("id", id);
		}
		msg.put("method", method);
		msg.put("params", p);
		try {
			return MAPPER.writeValueAsString(msg);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
