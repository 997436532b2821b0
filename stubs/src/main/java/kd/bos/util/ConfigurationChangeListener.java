/* Stand-in for the host platform's configuration change callback. */
package kd.bos.util;

@FunctionalInterface
public interface ConfigurationChangeListener {
	void onChange(String key, Object newValue);
}
