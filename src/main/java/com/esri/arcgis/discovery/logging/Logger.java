package com.esri.arcgis.discovery.logging;

import java.util.logging.Level;

/**
 * The logger that the host server hands to a store; it writes to java.util.logging.
 */
public class Logger {
	private final java.util.logging.Logger logger;

	public Logger(String name) {
		this.logger = java.util.logging.Logger.getLogger(name);
	}

	/**
	 * Goes out at FINE, which java.util.logging's default INFO level does not show.
	 */
	public void debug(String message) {
		logger.fine(message);
	}

	/**
	 * Goes out at SEVERE, together with the throwable's stack trace.
	 */
	public void error(String message, Throwable throwable) {
		logger.log(Level.SEVERE, message, throwable);
	}
}
