/* Stand-in for the host platform's logger factory: loggers over slf4j. */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {

	public static Log getLog(Class<?> type) {
		Logger logger = LoggerFactory.getLogger(type);
		return new Log() {
			public void debug(String msg) { logger.debug(msg); }
			public void info(String msg) { logger.info(msg); }
			public void info(String format, Object... args) { logger.info(format, args); }
			public void error(String msg) { logger.error(msg); }
			public void error(String msg, Throwable t) { logger.error(msg, t); }
		};
	}
}
