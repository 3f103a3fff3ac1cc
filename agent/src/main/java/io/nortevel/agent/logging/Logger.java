/*
 * Formats log messages and passes them to the configured backend, dropping entries below the
 * configuration's minimum level. Every public level method leads into one private path. That path
 * checks the level, formats with String.format, appends any throwable's stack trace and writes a
 * single entry. The minimum level is read from the held configuration on each call, so changing it
 * affects existing loggers at once.
 */
package io.nortevel.agent.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * The intended use of this class is to create a static {@link Logger} instance per class:
 * <pre><code>
 * private static final Logger log = LoggerFactory.get(Foo.class);
 * </code></pre>
 *
 * <p>All log methods test whether the log level is high enough with one unsynchronized read.
 * Lazy construction of log arguments is not necessary.
 */
public class Logger {
    private final LoggingConfiguration configuration;
    private final String name;

    Logger(LoggingConfiguration configuration, String name) {
        this.configuration = configuration;
        this.name = name;
    }

    public boolean isDebug() {
        // True only when the minimum is DEBUG, because DEBUG has the lowest priority (0 >= 0); any
        // higher minimum makes this false.
        return Level.DEBUG.priority >= configuration.getMinLogLevel().priority;
    }

    public void debug(Throwable t, String format, Object... args) {
        entry(Level.DEBUG, t, format, args);
    }

    public void debug(String format, Object... args) {
        entry(Level.DEBUG, null, format, args);
    }

    public void info(Throwable t, String format, Object... args) {
        entry(Level.INFO, t, format, args);
    }

    public void info(String format, Object... args) {
        entry(Level.INFO, null, format, args);
    }

    public void warn(Throwable t, String format, Object... args) {
        entry(Level.WARN, t, format, args);
    }

    public void warn(String format, Object... args) {
        entry(Level.WARN, null, format, args);
    }

    public void error(Throwable t, String format, Object... args) {
        entry(Level.ERROR, t, format, args);
    }

    public void error(String format, Object... args) {
        entry(Level.ERROR, null, format, args);
    }

    private void entry(Level level, Throwable t, String format, Object... args) {
        // Returning before formatting means suppressed entries cost no formatting or stack trace
        // work; e.g. INFO (10) under a WARN minimum (20) is dropped.
        if (level.priority < configuration.getMinLogLevel().priority) {
            return;
        }

        String message;
        try {
            message = String.format(format, args);
        } catch (IllegalFormatException ife) {
            // A format/argument mismatch never reaches the caller; the raw format and arguments
            // are logged instead.
            message = "(formatting failed) format: '" + format + "', args: " + caughtArgsToString(args);
        } catch (RuntimeException rte) {
            // Other runtime failures, such as an argument's toString throwing, are recorded with
            // their type and message.
            message = "(formatting failed with " + rte.getClass().getName() + ", message '" + rte.getMessage() +
                    "') format: '" + format + "', args: " + caughtArgsToString(args);
        }

        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            message = message + "\n  Exception: " + sw.toString();
        }

        configuration.getBackend().write(level, name, message);
    }

    private static String caughtArgsToString(Object[] array) {
        try {
            // Arrays.toString calls each element's toString, which may throw again, so it is
            // guarded too.
            return Arrays.toString(array);
        } catch (RuntimeException rte) {
            return "(" + rte.getClass().getName() + " while converting arguments to String)";
        }
    }
}
