/* Stand-in for the host's script engine manager: hands out engines, a debuggable one for a script
 * path that a prepared debug session covers. */
package kd.bos.script;

import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;

public class ProjectInitializerManager {

	public static KingScriptEngine getEngine(boolean debuggable) {
		return new KingScriptEngineImpl(debuggable ? "kingscript-debug" : "kingscript", debuggable, null);
	}

	public static KingScriptEngine getEngineAutoDebug(String scriptPath) {
		String debugId = DebugInfoRegistry.get().findDebugId(scriptPath);
		if (debugId == null) {
			return getEngine(false);
		}
		return new KingScriptEngineImpl("kingscript-debug-" + debugId, true, debugId);
	}
}
