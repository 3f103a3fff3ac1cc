/*
 * Implements the shim Logger with empty bodies, so calls through it do nothing; callers share the
 * single NOP_LOGGER instance.
 */
package io.nortevel.agent.logging.slf4jshim.helpers;

import io.nortevel.agent.logging.slf4jshim.Logger;

/**
 * Logger that drops every message.
 */
public class NOPLogger implements Logger {

    public static final NOPLogger NOP_LOGGER = new NOPLogger();

    protected NOPLogger() {
    }

    @Override
    public void warn(String msg) {
    }

    @Override
    public void warn(String format, Object... arguments) {
    }

    @Override
    public void error(String msg, Throwable t) {
    }
}
