/* Stand-in for the host platform's logger interface. */
package kd.bos.logging;

public interface Log {
	void debug(String msg);

	void info(String msg);

	void info(String format, Object... args);

	void error(String msg);

	void error(String msg, Throwable t);
}
