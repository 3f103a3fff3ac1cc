/*
 * Decorates another Logger. The name, level checks and logging all go to the delegate. Every final
 * level method funnels into log, so a subclass that overrides only log and isLoggable changes all
 * output, and the final modifiers keep that funnel from being bypassed.
 */
package io.nortevel.logging;

public class ForwardLogger implements Logger {

    /**
     * Receives every call and is open to subclasses. It is not checked for null, so a null
     * delegate fails on first use.
     */
    protected final Logger delegate;

    public ForwardLogger(final Logger delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    /**
     * Goes through the overridable isLoggable rather than straight to the delegate, so any
     * subclass filtering also governs isDebug and isTrace.
     */
    @Override
    public final boolean isDebug() {
        return isLoggable(Level.DEBUG);
    }

    @Override
    public final boolean isTrace() {
        return isLoggable(Level.TRACE);
    }

    @Override
    public boolean isLoggable(Level level) {
        return delegate.isLoggable(level);
    }

    @Override
    public final void trace(Throwable t, String format, Object... args) {
        log(Level.TRACE, t, format, args);
    }

    @Override
    public final void trace(String format, Object... args) {
        log(Level.TRACE, null, format, args);
    }

    @Override
    public final void debug(Throwable t, String format, Object... args) {
        log(Level.DEBUG, t, format, args);
    }

    @Override
    public final void debug(String format, Object... args) {
        log(Level.DEBUG, null, format, args);
    }

    @Override
    public final void info(Throwable t, String format, Object... args) {
        log(Level.INFO, t, format, args);
    }

    @Override
    public final void info(String format, Object... args) {
        log(Level.INFO, null, format, args);
    }

    @Override
    public final void warn(Throwable t, String format, Object... args) {
        log(Level.WARN, t, format, args);
    }

    @Override
    public final void warn(String format, Object... args) {
        log(Level.WARN, null, format, args);
    }

    @Override
    public final void error(Throwable t, String format, Object... args) {
        log(Level.ERROR, t, format, args);
    }

    @Override
    public final void error(String format, Object... args) {
        log(Level.ERROR, null, format, args);
    }

    /**
     * The end of the funnel: forwards level, throwable, format and arguments unchanged, without
     * first checking isLoggable.
     */
    @Override
    public void log(final Level level, final Throwable t, final String format, final Object... args) {
        delegate.log(level, t, format, args);
    }
}
