package io.nortevel.agent.logging.slf4jshim;

/**
 * Each call wraps a new LoggerImpl around the logger that io.nortevel.logging.LoggerFactory returns
 * for that name or class.
 */
public class LoggerFactory {

    public static Logger getLogger(String name) {
        return new LoggerImpl(io.nortevel.logging.LoggerFactory.get(name));
    }

    public static Logger getLogger(Class<?> clazz) {
        return new LoggerImpl(io.nortevel.logging.LoggerFactory.get(clazz));
    }
}
