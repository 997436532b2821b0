/* Stand-in for the script SDK's TimeoutConfig callback: loads the time-limit settings ahead of use. */
package kd.sdk.kingscript.monitor.timeout.service;

public interface TimeoutConfig {

	void preheat();
}
