/* Stand-in for the script SDK's KingScriptEngine: evaluates stored scripts by path. */
package kd.sdk.kingscript.engine;

public interface KingScriptEngine extends AutoCloseable {

	boolean isDebuggable();

	void evalPath(String scriptPath);

	@Override
	void close();
}
