/*
 * Returns the one shared NOPLogger.NOP_LOGGER instance for every requested name; the name itself
 * is never used.
 */
package io.nortevel.agent.logging.slf4jshim.helpers;

import io.nortevel.agent.logging.slf4jshim.ILoggerFactory;
import io.nortevel.agent.logging.slf4jshim.Logger;

public class NOPLoggerFactory implements ILoggerFactory {

    public Logger getLogger(String name) {
        return NOPLogger.NOP_LOGGER;
    }
}
