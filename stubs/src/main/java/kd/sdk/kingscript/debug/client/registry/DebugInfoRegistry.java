/* Stand-in for the script SDK's debug session registry: the messages each debug session received and,
 * once Debugger.prepare arrived, the script paths it debugs. Host-side: requests(debugId), clear(). */
package kd.sdk.kingscript.debug.client.registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DebugInfoRegistry {

	private static final DebugInfoRegistry INSTANCE = new DebugInfoRegistry();

	private final Map<String, List<String>> scriptPaths = new ConcurrentHashMap<>();
	private final Map<String, List<String>> requests = new ConcurrentHashMap<>();

	public static DebugInfoRegistry get() {
		return INSTANCE;
	}

	public boolean hasRegistered(String debugId) {
		return debugId != null && scriptPaths.containsKey(debugId);
	}

	public void register(String debugId, List<String> paths) {
		scriptPaths.put(debugId, new ArrayList<>(paths));
	}

	public List<String> getScriptPaths(String debugId) {
		return scriptPaths.getOrDefault(debugId, Collections.emptyList());
	}

	/** The debug session whose script paths contain scriptPath, or null. */
	public String findDebugId(String scriptPath) {
		for (Map.Entry<String, List<String>> e : scriptPaths.entrySet()) {
			if (e.getValue().contains(scriptPath)) {
				return e.getKey();
			}
		}
		return null;
	}

	public void received(String debugId, String message) {
		requests.computeIfAbsent(debugId, k -> Collections.synchronizedList(new ArrayList<>())).add(message);
	}

	/** Host-side: the messages the debug session of debugId received, in order. */
	public List<String> requests(String debugId) {
		return requests.getOrDefault(debugId, Collections.emptyList());
	}

	/** Host-side: forgets every debug session. */
	public void clear() {
		scriptPaths.clear();
		requests.clear();
	}
}
