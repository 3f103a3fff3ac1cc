package io.nortevel.logging;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The logging configuration that tells the logger where to put the logging and how.
 */
public final class LoggingConfiguration {
    private final LoggerBackend backend;
    /**
     * Atomic so a level change is visible to loggers on other threads without locking.
     */
    private final AtomicReference<Level> minLogLevel;

    /**
     * @param backend where we write
     * @param minLogLevel the minimal log level we want to let through this
     */
    public LoggingConfiguration(LoggerBackend backend, Level minLogLevel) {
        this.backend = backend;
        this.minLogLevel = new AtomicReference<Level>(minLogLevel);
    }

    public LoggerBackend getBackend() {
        return backend;
    }

    public Level getMinLogLevel() {
        return minLogLevel.get();
    }

    public void setMinLogLevel(final Level level) {
        this.minLogLevel.set(level);
    }

    /**
     * Checks nortevel.logger.<name>, then each shorter dotted prefix: "a.b.C" tries a.b.C, then a.b,
     * then a. The first valid level wins and is matched case-insensitively. Invalid values are
     * skipped, and null means no override.
     */
    public Level getLoggerOverride(String loggerName) {
        String prefix = loggerName;
        while (true) {
            String val = System.getProperty("nortevel.logger." + prefix);
            if (val != null) {
                try {
                    return Level.valueOf(val.toUpperCase(Locale.ENGLISH));
                } catch (IllegalArgumentException iae) {
                    // invalid level, skipping
                }
            }
            // no valid override for this level, trying again
            int lastDot = prefix.lastIndexOf('.');
            if (lastDot == -1) {
                return null;
            }
            prefix = prefix.substring(0, lastDot);
        }
    }

}
