/*
 * Payloads are functions from a CallContext to a result map, with NO_ACTION as the shared empty
 * result. NoActionComposed chains two payloads, and RunOnce lets a delegate see only one enter
 * call and one exit call.
 */
package io.nortevel.ecosystem.instrumentation;

import io.nortevel.agent.relocated.com.google.common.base.Function;

import java.util.Collections;
import java.util.Map;

public interface ExecutablePayload extends Function<CallContext, Map<String, Object>> {

    static final Map<String, Object> NO_ACTION = Collections.emptyMap();

    class NoActionComposed implements ExecutablePayload {

        private final ExecutablePayload payload1;
        private final ExecutablePayload payload2;

        private NoActionComposed(ExecutablePayload payload1, ExecutablePayload payload2) {
            this.payload1 = payload1;
            this.payload2 = payload2;
        }

        public static ExecutablePayload of(ExecutablePayload payload1, ExecutablePayload payload2) {
            return new NoActionComposed(payload1, payload2);
        }

        /**
         * payload2 runs even if payload1 throws, and payload1's exception then propagates unless
         * payload2 throws too; both results are discarded.
         */
        @Override
        public Map<String, Object> apply(CallContext input) {
            try {
                payload1.apply(input);
            } finally {
                payload2.apply(input);
            }
            return NO_ACTION;
        }
    }

    class RunOnce implements ExecutablePayload {

        private final ExecutablePayload delegate;
        private boolean ranEnter;
        private boolean ranExit;

        public RunOnce(ExecutablePayload delegate) {
            this.delegate = delegate;
        }

        @Override
        public Map<String, Object> apply(CallContext input) {
            // The flag is checked and set under the lock, so only one thread wins each flag; the
            // delegate runs outside the lock, so the enter and exit delegate calls can overlap.
            synchronized (this) {
                if (input.isEnter()) {
                    if (ranEnter) {
                        return NO_ACTION;
                    }
                    ranEnter = true;
                } else {
                    if (ranExit) {
                        return NO_ACTION;
                    }
                    ranExit = true;
                }
            }
            return delegate.apply(input);
        }
    }
}
