/*
 * Turns calls into nortevel logger calls: each level constant carries its nortevel level, and the
 * array form expands placeholders before logging with no throwable.
 */
package io.nortevel.agent.logging.julshim;

import io.nortevel.logging.LoggerFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Offers a subset of the java.util.logging.Logger API on top of a nortevel logger.
 */
public class Logger {
	private final io.nortevel.logging.Logger nortevelLogger;

	public Logger(io.nortevel.logging.Logger nortevelLogger) {
		this.nortevelLogger = nortevelLogger;
	}

	public static Logger getLogger(String name) {
		return new Logger(LoggerFactory.get(name));
	}

	public boolean isLoggable(Level level) {
		return nortevelLogger.isLoggable(level.nortevelLevel);
	}

	public void log(Level level, String msg, Throwable thrown) {
		nortevelLogger.log(level.nortevelLevel, thrown, msg);
	}


	/**
	 * Matches "{n}" where n is a decimal index; "{x}" or "{}" stays literal.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)}");

	public void log(Level level, String fmt, Object[] args) {
		Matcher m = PLACEHOLDER.matcher(fmt);

		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// Each placeholder becomes String.valueOf(args[n]), quoted so a $ or \ in the value
			// stays literal. For example, "id {0} of {1}" with ["a", 3] gives "id a of 3". An
			// index past the end of args throws ArrayIndexOutOfBoundsException.
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(args[Integer.parseInt(m.group(1))])));
		}
		m.appendTail(sb);
		nortevelLogger.log(level.nortevelLevel, null, sb.toString());
	}

	public void log(Level level, String fmt, Object arg) {
		log(level, fmt, new Object[]{arg});
	}

	public void log(Level level, String msg) {
		nortevelLogger.log(level.nortevelLevel, null, msg);
	}

	public void info(String msg) {
		nortevelLogger.info(msg);
	}

	public void warning(String msg) {
		nortevelLogger.warn(msg);
	}
}
