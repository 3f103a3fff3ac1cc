/*
 * Adapts BootLogger calls, whose level is a string, to a nortevel Logger by converting the name
 * with Level.valueOf; the overload without a throwable passes null.
 */
package io.nortevel.agent.logging;

import io.nortevel.logging.Level;
import io.nortevel.logging.Logger;

import java.io.nortevel.agent.logging.boot.BootLogger;

public class BootLoggerImpl implements BootLogger {

	private final Logger logger;

	public BootLoggerImpl(Logger logger) {
		this.logger = logger;
	}

	public void log(String level, Throwable t, String format, Object... args) {
		logger.log(Level.valueOf(level), t, format, args);
	}

	public void log(String level, String format, Object... args) {
		logger.log(Level.valueOf(level), null, format, args);
	}
}
