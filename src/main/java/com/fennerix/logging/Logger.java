/*
 * Thin wrapper over java.util.logging that maps debug, info, warn and error to FINE, INFO, WARNING
 * and SEVERE. The constructor is package-private, so instances come from LoggerFactory.
 */
package com.fennerix.logging;

import java.util.logging.Level;

public class Logger {
	private final java.util.logging.Logger logger;

	Logger(String name) {
		logger = java.util.logging.Logger.getLogger(name);
	}

	// records the logging class, not this wrapper, as the source
	private void log(Level level, String message, Throwable t) {
		// The method name is passed as null, and t is null for message-only calls.
		logger.logp(level, logger.getName(), null, message, t);
	}

	public void debug(String message) {
		log(Level.FINE, message, null);
	}

	public void debug(String message, Throwable t) {
		log(Level.FINE, message, t);
	}

	public void info(String message) {
		log(Level.INFO, message, null);
	}

	public void warn(String message) {
		log(Level.WARNING, message, null);
	}

	public void warn(String message, Throwable t) {
		log(Level.WARNING, message, t);
	}

	public void error(String message, Throwable t) {
		log(Level.SEVERE, message, t);
	}
}
