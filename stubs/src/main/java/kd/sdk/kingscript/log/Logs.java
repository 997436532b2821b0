/* Stand-in for the script SDK's logger factory: slf4j loggers, named after the calling class when none is given. */
package kd.sdk.kingscript.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Logs {

	public static Logger getLogger() {
		return LoggerFactory.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}

	public static Logger getLogger(Class<?> type) {
		return LoggerFactory.getLogger(type);
	}
}
