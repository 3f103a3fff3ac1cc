package io.nortevel.agent.logging.slf4jshim;

/**
 * The part of the SLF4J logger API used by the agent's code: messages with "{}" placeholders, and
 * a trailing Throwable argument that is logged as the exception.
 */
public interface Logger {

    void warn(String msg);

    void warn(String format, Object... arguments);

    void error(String msg, Throwable t);
}
