package io.nortevel.agent.logging.slf4jshim;

import io.nortevel.logging.Level;

/**
 * Logs through an io.nortevel.logging.Logger. Each "{}" of a format takes the next argument, as
 * in SLF4J: "host {} port {}" with ["a", 80] gives "host a port 80". A Throwable left over as the
 * last argument is logged as the exception.
 */
public class LoggerImpl implements Logger {
    private final io.nortevel.logging.Logger delegate;

    public LoggerImpl(io.nortevel.logging.Logger delegate) {
        this.delegate = delegate;
    }

    @Override
    public void warn(String msg) {
        delegate.log(Level.WARN, null, msg);
    }

    @Override
    public void warn(String format, Object... arguments) {
        log(Level.WARN, format, arguments);
    }

    @Override
    public void error(String msg, Throwable t) {
        delegate.log(Level.ERROR, t, msg);
    }

    private void log(Level level, String format, Object[] arguments) {
        if (!delegate.isLoggable(level)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int used = 0;
        int from = 0;
        int at;
        while (arguments != null && used < arguments.length && (at = format.indexOf("{}", from)) != -1) {
            sb.append(format, from, at).append(arguments[used++]);
            from = at + 2;
        }
        sb.append(format.substring(from));

        Throwable thrown = null;
        if (arguments != null && used < arguments.length && arguments[arguments.length - 1] instanceof Throwable) {
            thrown = (Throwable) arguments[arguments.length - 1];
        }
        // No arguments are passed on, so the expanded message is logged verbatim.
        delegate.log(level, thrown, sb.toString());
    }
}
