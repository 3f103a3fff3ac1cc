package io.nortevel.agent.logging.slf4jshim;

/**
 * Source of named Logger instances; NOPLoggerFactory returns one shared no-op logger for every
 * name.
 */
public interface ILoggerFactory {

    /**
     * Return an appropriate {@link Logger} instance as specified by the
     * <code>name</code> parameter.
     *
     * @param name The name of the {@link Logger} instance to be returned.
     * @return a Logger instance
     */
    public Logger getLogger(String name);
}
