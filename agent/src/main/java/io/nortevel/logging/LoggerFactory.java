package io.nortevel.logging;

import java.util.concurrent.atomic.AtomicReference;

public class LoggerFactory {
    /**
     * Atomic so a configuration set on one thread is seen by others. Loggers capture the
     * configuration when created, so a replacement only affects loggers created afterwards.
     */
    private static final AtomicReference<LoggingConfiguration> CONFIG;

    static {
        // Default configuration
        LoggingConfiguration defaultConfig = new LoggingConfiguration(new LoggerBackend.Stderr(), Level.DEBUG);
        // Stderr at DEBUG until setConfiguration is called.
        CONFIG = new AtomicReference<LoggingConfiguration>(defaultConfig);
    }

    private LoggerFactory() {}

    /**
     * Replaces logging configuration on-the-fly.
     *
     * @param config new configuration
     */
    public static void setConfiguration(LoggingConfiguration config) {
        CONFIG.set(config);
    }

    /**
     * Returns current logging configuration.
     */
    public static LoggingConfiguration getConfiguration() {
        return CONFIG.get();
    }

    /**
     * Creates a logger instance associated with given class.
     *
     * @param clazz Class
     * @return logger instance
     */
    public static Logger get(Class<?> clazz) {
        // The configuration is read once here and kept by the logger.
        return new LoggerImpl(CONFIG.get(), clazz.getName());
    }

    /**
     * Creates a logger instance associated with given string.
     *
     * @param className Associated class name
     * @return logger instance
     */
    public static Logger get(String className) {
        return new LoggerImpl(CONFIG.get(), className);
    }

    /**
     * Returns no-op logger instance.
     *
     * @return no-op logger
     */
    public static Logger noOpLogger() {
        // log() is not overridden, but it still writes nothing because doLog checks isLoggable
        // first. The null backend is a second guard.
        LoggingConfiguration cfg = new LoggingConfiguration(new LoggerBackend.NullBackend(), Level.ERROR);
        return new LoggerImpl(cfg, "") {
            @Override
            public boolean isLoggable(Level level) {
                return false;
            }

            @Override
            public void trace(Throwable t, String format, Object... args) {
                // no-op
            }

            @Override
            public void trace(String format, Object... args) {
                // no-op
            }

            @Override
            public void debug(Throwable t, String format, Object... args) {
                // no-op
            }

            @Override
            public void debug(String format, Object... args) {
                // no-op
            }

            @Override
            public void info(Throwable t, String format, Object... args) {
                // no-op
            }

            @Override
            public void info(String format, Object... args) {
                // no-op
            }

            @Override
            public void warn(Throwable t, String format, Object... args) {
                // no-op
            }

            @Override
            public void warn(String format, Object... args) {
                // no-op
            }

            @Override
            public void error(Throwable t, String format, Object... args) {
                // no-op
            }

            @Override
            public void error(String format, Object... args) {
                // no-op
            }
        };
    }


}
