/* Stand-in for the script SDK's KingScriptContext: the current thread's script context with its
 * polyglot Context and runtime attributes. */
package kd.sdk.kingscript.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.graalvm.polyglot.Context;

public class KingScriptContext {

	private static final ThreadLocal<KingScriptContext> CURRENT = new ThreadLocal<>();

	private final Context context;
	private final Map<String, Object> runtimeAttrs = new ConcurrentHashMap<>();

	KingScriptContext(Context context) {
		this.context = context;
	}

	/** The context of the script running on this thread, or null. */
	public static KingScriptContext get() {
		return CURRENT.get();
	}

	/** Makes ctx the current thread's context (null unbinds) and returns the one it replaces. */
	static KingScriptContext bind(KingScriptContext ctx) {
		KingScriptContext previous = CURRENT.get();
		if (ctx == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(ctx);
		}
		return previous;
	}

	public Context getContext() {
		return context;
	}

	public void setRuntimeAttr(String key, Object value) {
		if (value == null) {
			runtimeAttrs.remove(key);
		} else {
			runtimeAttrs.put(key, value);
		}
	}
}
