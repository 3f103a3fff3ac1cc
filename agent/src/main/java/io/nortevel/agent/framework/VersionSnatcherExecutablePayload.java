/*
 * Captures a framework version string from a hooked method, either from the return value on exit
 * or from the first argument on entry, into a shared AtomicReference. Only the first non-null
 * value is kept, and the payload never asks the hook framework to act.
 */
package io.nortevel.agent.framework;

import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public abstract class VersionSnatcherExecutablePayload implements ExecutablePayload {
    /**
     * The reference is shared with the owner, which reads it later; these payloads only ever write
     * into it while it is null.
     */
    protected final AtomicReference<String> version;

    public VersionSnatcherExecutablePayload(AtomicReference<String> version) {
        this.version = version;
    }

    public static class ReturnBasedSnatcher extends VersionSnatcherExecutablePayload {
        public ReturnBasedSnatcher(AtomicReference<String> version) {
            super(version);
        }

        @Override
        public Map<String, Object> apply(CallContext input) {
            // The null pre-check skips later calls cheaply, and compareAndSet still keeps the
            // first value if two threads race past the check.
            if (input.isExit() && version.get() == null) {
                CallContext.Exit exitCC = input.asExit();

                // The return value is cast to String, and a null return leaves the reference
                // empty, so a later call can still fill it.
                version.compareAndSet(null, (String) exitCC.getReturnValue());

                return NO_ACTION;
            } else {
                return NO_ACTION;
            }
        }
    }

    public static class InputBasedSnatcher extends VersionSnatcherExecutablePayload {
        public InputBasedSnatcher(AtomicReference<String> version) {
            super(version);
        }

        @Override
        public Map<String, Object> apply(CallContext input) {
            if (input.isEnter() && version.get() == null) {
                // A missing or null first argument is skipped, leaving the version unset for a
                // later call.
                if (input.arguments.length == 0 || input.arguments[0] == null) {
                    return NO_ACTION;
                }

                // toString lets a non-String argument still produce a version.
                version.compareAndSet(null, input.arguments[0].toString());

                return NO_ACTION;
            } else {
                return NO_ACTION;
            }
        }
    }
}
