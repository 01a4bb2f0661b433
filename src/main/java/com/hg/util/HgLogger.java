/*
 * Each static method forwards to one shared Logger2, created on first use; error(Throwable) passes
 * a null message and error(String) passes a null throwable.
 */
package com.hg.util;

/**
 * The program's log, written through a Logger2 over log4j.
 */
public class HgLogger {
	private static Logger2 logger;

	/**
	 * Synchronized so that concurrent first calls create only one adapter.
	 */
	private static synchronized Logger2 getLogger() {
		if (logger == null)
			logger = new Log4jLoggerAdapter();
		return logger;
	}

	public static void error(Throwable t) {
		getLogger().error(null, t);
	}

	public static void error(String message) {
		getLogger().error(message, null);
	}

	public static void error(String message, Throwable t) {
		getLogger().error(message, t);
	}

	public static void debug(String message) {
		getLogger().debug(message);
	}
}
