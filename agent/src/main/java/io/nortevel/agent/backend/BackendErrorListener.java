/*
 * Receives failures from backend actions as an action label plus the exception. One implementation
 * discards every failure, and the other logs each one as a warning whose message is the action
 * label.
 */
package io.nortevel.agent.backend;

import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

public interface BackendErrorListener {
    void onError(String action, Exception e);

    class NoActionBackendErrorListener implements BackendErrorListener {

        @Override
        public void onError(String action, Exception e) {
            // ignore
        }
    }

    class LoggingBackendErrorListener implements BackendErrorListener {

        private final Logger logger = LoggerFactory.get(getClass());

        @Override
        public void onError(String action, Exception e) {
            logger.warn(e, "%s", action);
        }
    }
}
