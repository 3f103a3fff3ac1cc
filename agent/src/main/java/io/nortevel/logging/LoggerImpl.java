package io.nortevel.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The logger implementation that delegates its actions to the universal logger configuration.
 */
public class LoggerImpl implements Logger {
    private final LoggingConfiguration configuration;
    private final String name;
    /**
     * The override value read from the system property. If present, it takes precedence over everything
     */
    private final Level levelOverride;

    /* pp */ LoggerImpl(LoggingConfiguration configuration, String name) {
        this.configuration = configuration;
        this.name = name;
        // Resolved once. System properties changed later do not affect this logger.
        this.levelOverride = configuration.getLoggerOverride(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isDebug() {
        return isLoggable(Level.DEBUG);
    }

    @Override
    public boolean isTrace() {
        return isLoggable(Level.TRACE);
    }

    @Override
    public boolean isLoggable(Level level) {
        // An override replaces the configured minimum rather than narrowing it. A TRACE override
        // logs TRACE even with a minimum of ERROR. Without one, the minimum is read on every call,
        // so setMinLogLevel reaches existing loggers.
        return level.priority >= (levelOverride != null ? levelOverride : configuration.getMinLogLevel()).priority;
    }

    @Override
    public void trace(Throwable t, String format, Object... args) {
        doLog(Level.TRACE, t, format, args);
    }

    @Override
    public void trace(String format, Object... args) {
        doLog(Level.TRACE, null, format, args);
    }

    @Override
    public void debug(Throwable t, String format, Object... args) {
        doLog(Level.DEBUG, t, format, args);
    }

    @Override
    public void debug(String format, Object... args) {
        doLog(Level.DEBUG, null, format, args);
    }

    @Override
    public void info(Throwable t, String format, Object... args) {
        doLog(Level.INFO, t, format, args);
    }

    @Override
    public void info(String format, Object... args) {
        doLog(Level.INFO, null, format, args);
    }

    @Override
    public void warn(Throwable t, String format, Object... args) {
        doLog(Level.WARN, t, format, args);
    }

    @Override
    public void warn(String format, Object... args) {
        doLog(Level.WARN, null, format, args);
    }

    @Override
    public void error(Throwable t, String format, Object... args) {
        doLog(Level.ERROR, t, format, args);
    }

    @Override
    public void error(String format, Object... args) {
        doLog(Level.ERROR, null, format, args);
    }

    @Override
    public void log(Level level, Throwable t, String format, Object... args) {
        doLog(level, t, format, args);
    }

    /**
     * Level check first, then formatting, then exception expansion, then a single backend write.
     */
    private void doLog(Level level, Throwable t, String format, Object... args) {
        if (!isLoggable(level)) {
            return; // if not loggable, we don't even do the bookkeeping of formatting
        }

        String message;
        // Without args, format is used verbatim, so a '%' in it is not parsed.
        if (args == null || args.length <= 0) { // faster path without string formatting
            message = format;
        } else { // apply formatting
            try {
                // A format and argument mismatch throws a RuntimeException, caught below.
                message = String.format(format, args);
            } catch (RuntimeException rte) {
                // This warn passes format as an argument to a fixed "%s" pattern, so it cannot
                // fail the same way again.
                warn(rte, "Error formatting string with format %s", format); // one-level recursion here errors out
                               // of the recursion because we have the message
                if (t == null) { // just log the error about wrong formatting
                    return;
                }
                // otherwise proceed with the original error
                message = "Could not format message. Reported exception follows";
            }
        }

        // we need to expand the exception to strings
        if (t != null) {
            StringWriter sw = new StringWriter();
            // The full stack trace goes into the same message, so the backend writes it as one
            // entry.
            t.printStackTrace(new PrintWriter(sw));
            message = message + "\n  Exception: " + sw.toString();
        }

        configuration.getBackend().write(level, name, message);
    }

}
