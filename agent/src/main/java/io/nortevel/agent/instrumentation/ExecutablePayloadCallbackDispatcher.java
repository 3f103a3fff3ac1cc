/*
 * Forwards a hooked method's entry and exit to an ExecutablePayload, wrapping the receiver, method
 * name and arguments (and, on exit, the return value and throwable) in a CallContext and passing
 * back the map the payload returns.
 */
package io.nortevel.agent.instrumentation;

import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Runs ExecutablePayload callbacks before and after a hooked method; any other payload type is
 * skipped with a warning.
 */
public class ExecutablePayloadCallbackDispatcher extends AbstractReentrantCallbackDispatcher {
    /**
     * Keyed by the runtime class, so a subclass logs under its own name.
     */
    private Logger logger = LoggerFactory.get(getClass());

    @Override
    protected Map<String, Object> doInvokeBefore(Object thiz, String method, Object payload, final Object[] arguments) {
        // Returns an empty immutable map instead of failing. The payload's class is logged, so the
        // payload is expected to be non-null.
        if (!(payload instanceof ExecutablePayload)) {
            logger.warn("Payload is %s, not an ExecutablePayload, skipping doInvokeBefore for method %s", payload.getClass(), method);
            return Collections.emptyMap();
        }

        // The check avoids building the argument list when debug logging is off.
        if (logger.isDebug()) {
            logger.debug(">> %s(%s) executing %s", method, Arrays.asList(arguments), payload);
        }
        // noinspection unchecked
        return ((ExecutablePayload) payload).apply(new CallContext.Enter(thiz, method, arguments));
    }

    /**
     * Same type check as on entry; the Exit context carries both outcome fields, with thrown
     * non-null when the method ended by throwing.
     */
    @Override
    protected Map<String, Object> doInvokeAfter(Object thiz, String method, Object payload, final Object[] arguments,
                                                Object returnValue, Throwable thrown) {
        if (!(payload instanceof ExecutablePayload)) {
            logger.warn("Payload is %s, not an ExecutablePayload, skipping doInvokeAfter for method %s", payload.getClass(), method);
            return Collections.emptyMap();
        }

        if (logger.isDebug()) {
            // Logs either the throwable or the return value.
            if (thrown != null) {
                logger.debug("<< %s(%s) thrown [ %s ], executing %s", method, Arrays.asList(arguments), thrown, payload);
            } else {
                logger.debug("<< %s(%s) thrown [ %s ], executing %s", method, Arrays.asList(arguments), returnValue, payload);
            }
        }
        // noinspection unchecked
        return ((ExecutablePayload) payload).apply(new CallContext.Exit(thiz, method, arguments, returnValue, thrown));
    }

    /**
     * A null receiver marks a static method call, rendered as the prefix "static " with its
     * trailing space.
     */
    private String getThisName(Object thiz) {
        return (thiz == null ? "static " : thiz.toString());
    }

}
