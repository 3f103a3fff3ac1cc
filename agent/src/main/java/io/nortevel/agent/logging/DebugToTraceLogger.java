/*
 * Wraps a Logger so debug output is demoted to trace. Debug calls, DEBUG-level log calls and DEBUG
 * checks all go to the inner logger's TRACE, while every other level passes through unchanged.
 */
package io.nortevel.agent.logging;

import io.nortevel.logging.Level;
import io.nortevel.logging.Logger;

public class DebugToTraceLogger implements Logger {
	private final Logger inner;

	public DebugToTraceLogger(Logger inner) {
		this.inner = inner;
	}

	@Override
	public String getName() {
		return inner.getName();
	}

	@Override
	public boolean isDebug() {
		// Reports whether debug calls would emit anything, which depends on the inner TRACE
		// setting rather than DEBUG.
		return inner.isLoggable(Level.TRACE);
	}

	@Override
	public boolean isTrace() {
		return inner.isLoggable(Level.TRACE);
	}

	@Override
	public boolean isLoggable(Level level) {
		// Keeps isLoggable(DEBUG) in step with log(DEBUG, ...), which is rewritten to TRACE below.
		if (level == Level.DEBUG) {
			return inner.isLoggable(Level.TRACE);
		} else {
			return inner.isLoggable(level);
		}
	}

	@Override
	public void debug(Throwable t, String format, Object... args) {
		inner.trace(t, format, args);
	}

	@Override
	public void debug(String format, Object... args) {
		inner.trace(format, args);
	}

	@Override
	public void log(Level level, Throwable t, String format, Object... args) {
		// Only DEBUG is rewritten: log(DEBUG, ...) reaches the inner logger as TRACE, and
		// log(WARN, ...) stays WARN.
		if (level == Level.DEBUG) {
			level = Level.TRACE;
		}
		inner.log(level, t, format, args);
	}

	@Override
	public void trace(Throwable t, String format, Object... args) {
		inner.trace(t, format, args);
	}

	@Override
	public void trace(String format, Object... args) {
		inner.trace(format, args);
	}

	@Override
	public void info(Throwable t, String format, Object... args) {
		inner.info(t, format, args);
	}

	@Override
	public void info(String format, Object... args) {
		inner.info(format, args);
	}

	@Override
	public void warn(Throwable t, String format, Object... args) {
		inner.warn(t, format, args);
	}

	@Override
	public void warn(String format, Object... args) {
		inner.warn(format, args);
	}

	@Override
	public void error(Throwable t, String format, Object... args) {
		inner.error(t, format, args);
	}

	@Override
	public void error(String format, Object... args) {
		inner.error(format, args);
	}
}
