package io.nortevel.agent.logging;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Defines where log messages go and which level they must have to be logged.
 */
public final class LoggingConfiguration {

    private final LoggerBackend backend;
    /**
     * Atomic and mutable, so changing the level affects every logger sharing this configuration.
     * The backend is fixed for its lifetime.
     */
    private final AtomicReference<Level> minLogLevel;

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

    public void setMinLogLevel(Level level) {
        minLogLevel.set(level);
    }
}
