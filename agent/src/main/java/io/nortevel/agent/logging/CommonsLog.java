/*
 * Adapts the commons-logging Log interface onto an agent Logger that is looked up by name. Every
 * level method funnels into the private log helper, and every is*Enabled query asks that same
 * logger, so a query and the matching call always agree. Commons-logging's fatal level has no
 * counterpart here, so it maps to ERROR both for logging and for its enabled check.
 */
package io.nortevel.agent.logging;

import io.nortevel.agent.relocated.org.apache.commons.logging.Log;
import io.nortevel.logging.Level;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

/**
 * Sends the logging of the relocated commons-logging (Apache HttpClient's) to the agent's own
 * logging. {@code Entrypoint} and {@code Main} name this class in the property
 * {@code io.nortevel.agent.relocated.org.apache.commons.logging.Log}.
 */
public class CommonsLog implements Log {

    private final Logger logger;

    /**
     * The logger is resolved once, so all calls on this instance go to the same agent logger.
     */
    public CommonsLog(String name) {
        this.logger = LoggerFactory.get(name);
    }

    /**
     * The level is checked before the message is handed over, so disabled levels cost nothing
     * beyond the check. The message is passed as the argument of a fixed "%s" format instead of as
     * the format itself, so its text is not read as a pattern. The throwable is null for the
     * one-argument forms.
     */
    private void log(Level level, Object message, Throwable t) {
        if (logger.isLoggable(level)) {
            logger.log(level, t, "%s", message);
        }
    }

    @Override
    public boolean isTraceEnabled() {
        return logger.isLoggable(Level.TRACE);
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.DEBUG);
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    @Override
    public boolean isWarnEnabled() {
        return logger.isLoggable(Level.WARN);
    }

    @Override
    public boolean isErrorEnabled() {
        return logger.isLoggable(Level.ERROR);
    }

    /**
     * Fatal is reported as ERROR, matching the fatal methods below, so this returns the same
     * answer as isErrorEnabled.
     */
    @Override
    public boolean isFatalEnabled() {
        return logger.isLoggable(Level.ERROR);
    }

    @Override
    public void trace(Object message) {
        log(Level.TRACE, message, null);
    }

    @Override
    public void trace(Object message, Throwable t) {
        log(Level.TRACE, message, t);
    }

    @Override
    public void debug(Object message) {
        log(Level.DEBUG, message, null);
    }

    @Override
    public void debug(Object message, Throwable t) {
        log(Level.DEBUG, message, t);
    }

    @Override
    public void info(Object message) {
        log(Level.INFO, message, null);
    }

    @Override
    public void info(Object message, Throwable t) {
        log(Level.INFO, message, t);
    }

    @Override
    public void warn(Object message) {
        log(Level.WARN, message, null);
    }

    @Override
    public void warn(Object message, Throwable t) {
        log(Level.WARN, message, t);
    }

    @Override
    public void error(Object message) {
        log(Level.ERROR, message, null);
    }

    @Override
    public void error(Object message, Throwable t) {
        log(Level.ERROR, message, t);
    }

    @Override
    public void fatal(Object message) {
        log(Level.ERROR, message, null);
    }

    @Override
    public void fatal(Object message, Throwable t) {
        log(Level.ERROR, message, t);
    }
}
