/*
 * Declares the logging contract. Each level has a plain variant and a Throwable-first variant, log
 * takes the level explicitly, and isLoggable, isDebug and isTrace let callers skip building costly
 * arguments.
 */
package io.nortevel.logging;

/**
 * A logger interface used by all internal components.
 */
public interface Logger {
    String getName();

    boolean isDebug();

    boolean isTrace();

    boolean isLoggable(Level level);

    void trace(String format, Object... args);

    void trace(Throwable t, String format, Object... args);

    void debug(String format, Object... args);

    void debug(Throwable t, String format, Object... args);

    void info(String format, Object... args);

    void info(Throwable t, String format, Object... args);

    void warn(String format, Object... args);

    void warn(Throwable t, String format, Object... args);

    void error(String format, Object... args);

    void error(Throwable t, String format, Object... args);

    void log(Level level, Throwable t, String format, Object... args);
}
