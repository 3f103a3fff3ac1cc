package io.nortevel.agent.framework;

import java.io.nortevel.agent.framework.boot.StoredBodyListener;
import java.io.nortevel.agent.instrumentation.boot.BlockedByNortevelAdviceException;
import java.io.nortevel.agent.logging.boot.BootLogger;

/**
 * Tells the listener once that a body starts, and once that a started body ends.
 * <p>
 * Injected into the loader of the servlet API (see ServletByteBuddyAdviceSupportImpl): it may use
 * only the JDK, javax.servlet, the boot classes and the other injected classes.
 */
public final class StoredBodyNotifier {
    private final StoredBodyListener listener;
    private final BootLogger logger;
    private boolean started;
    private boolean ended;

    public StoredBodyNotifier(StoredBodyListener listener, BootLogger logger) {
        this.listener = listener;
        this.logger = logger;
    }

    public void start() {
        if (!started) {
            started = true;
            notifyListener(true);
        }
    }

    /**
     * Only a started body ends.
     */
    public void end() {
        if (started && !ended) {
            ended = true;
            notifyListener(false);
        }
    }

    /**
     * A block raised by a rule goes on to the application (and up to the servlet advice); other
     * failures of the listener are logged.
     */
    private void notifyListener(boolean start) {
        try {
            if (start) {
                listener.onBodyStart();
            } else {
                listener.onBodyEnd();
            }
        } catch (BlockedByNortevelAdviceException e) {
            throw e;
        } catch (RuntimeException e) {
            logger.log("WARN", e, "Failure notifying the body listener");
        }
    }
}
