/* Stand-in for the script SDK's debug server endpoint: hands each protocol message to the debug
 * session of its debugId (Debugger.prepare registers the session's script paths) and answers it through
 * the registered WsMessagePusher with {"debugId", "id", "result":{}}. */
package kd.sdk.kingscript.debug.endpoint;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.service.ServiceFactory;
import kd.sdk.kingscript.debug.client.messagepusher.WsMessagePusher;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;
import kd.sdk.kingscript.exception.ScriptException;

public class DebugServerEndpoint {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static DebugServerEndpoint createForVscode() {
		return new DebugServerEndpoint();
	}

	public void request(String debugId, String message) {
		Map<String, Object> msg = read(message);
		DebugInfoRegistry registry = DebugInfoRegistry.get();
		registry.received(debugId, message);
		if ("Debugger.prepare".equals(msg.get("method"))) {
			Map<String, Object> params = (Map<String, Object>) msg.get("params");
			registry.register(debugId, (List<String>) params.get("scriptPaths"));
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("debugId", debugId);
		answer.put("id", msg.get("id"));
		answer.put("result", Collections.emptyMap());
		push(answer);
	}

	/** An event of the debug session (e.g. Debugger.scriptParsed) sent to its client. */
	public static void event(String debugId, String method, Map<String, Object> params) {
		Map<String, Object> event = new LinkedHashMap<>();
		event.put("debugId", debugId);
		event.put("method", method);
		event.put("params", params);
		push(event);
	}

	private static void push(Map<String, Object> msg) {
		WsMessagePusher pusher = (WsMessagePusher) ServiceFactory.getService(WsMessagePusher.class.getName());
		try {
			pusher.pushMessage(MAPPER.writeValueAsString(msg));
		} catch (JsonProcessingException e) {
			throw ScriptException.wrap(e);
		}
	}

	private static Map<String, Object> read(String message) {
		try {
			return MAPPER.readValue(message, Map.class);
		} catch (JsonProcessingException e) {
			throw new ScriptException("Not a protocol message: " + message, e);
		}
	}
}
