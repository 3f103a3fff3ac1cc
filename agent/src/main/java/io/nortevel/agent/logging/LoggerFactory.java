/*
 * Holds the process-wide logging configuration and creates named loggers bound to it. The
 * configuration starts as a stderr backend at DEBUG. setConfiguration swaps the shared reference,
 * but each logger keeps the configuration it was created with. Loggers created before a swap
 * therefore keep writing to the old backend.
 */
package io.nortevel.agent.logging;

import java.util.concurrent.atomic.AtomicReference;

public class LoggerFactory {

    private static final AtomicReference<LoggingConfiguration> CONFIG;

    static {
        LoggingConfiguration defaultConfig = new LoggingConfiguration(new LoggerBackend.Stderr(), Level.DEBUG);
        CONFIG = new AtomicReference<LoggingConfiguration>(defaultConfig);
    }

    /**
     * No instances.
     */
    private LoggerFactory() {}

    public static void setConfiguration(LoggingConfiguration config) {
        CONFIG.set(config);
    }

    public static LoggingConfiguration getConfiguration() {
        return CONFIG.get();
    }

    public static Logger get(Class<?> clazz) {
        return new Logger(CONFIG.get(), clazz.getName());
    }

    public static Logger noOpLogger() {
        // Null configuration and name are workable here only because isDebug and every logging
        // method are overridden, so neither field is ever read.
        return new Logger(null, null) {
            @Override
            public boolean isDebug() {
                return false;
            }

            @Override
            public void debug(Throwable t, String format, Object... args) {}

            @Override
            public void debug(String format, Object... args) {}

            @Override
            public void info(Throwable t, String format, Object... args) {}

            @Override
            public void info(String format, Object... args) {}

            @Override
            public void warn(Throwable t, String format, Object... args) {}

            @Override
            public void warn(String format, Object... args) {}

            @Override
            public void error(Throwable t, String format, Object... args) {}

            @Override
            public void error(String format, Object... args) {}
        };
    }
}
