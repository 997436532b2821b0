/* Stand-in for the script SDK's interrupter callback: the engine times each run with it and calls run()
 * periodically while the script runs. */
package kd.sdk.kingscript.monitor.timeout.service;

public interface LevelTimeoutInterrupter extends Runnable {

	void startTiming(String scriptName, String scriptPath);

	void endTiming();

	void onTimeout();

	void destroy();

	boolean isStartTiming();

	long remainTimeMillis();

	long getTimeout();

	boolean isDestroyed();

	String getScriptPath();
}
