package com.fennerix.logging;

import java.util.logging.Level;

public class Logger {
	private final java.util.logging.Logger logger;

	Logger(String name) {
		logger = java.util.logging.Logger.getLogger(name);
	}

	public void debug(String message) {
		logger.fine(message);
	}

	public void debug(String message, Throwable t) {
		logger.log(Level.FINE, message, t);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void warn(String message) {
		logger.warning(message);
	}

	public void warn(String message, Throwable t) {
		logger.log(Level.WARNING, message, t);
	}

	public void error(String message, Throwable t) {
		logger.log(Level.SEVERE, message, t);
	}
}
