package io.nortevel.agent.instrumentation;

import io.nortevel.agent.backend.GlobalExceptionReporter;
import io.nortevel.ecosystem.instrumentation.HookSpec;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.io.nortevel.agent.instrumentation.boot.AbstractCallbackDispatcher;
import java.io.nortevel.agent.instrumentation.boot.BlockedByNortevelAdviceException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs, for the hook key given by the advice, the payloads of the hook specs that
 * {@link InstrumentationService#getHookSpecsForMethod(String)} returns for the current thread, in
 * the specs' order. The first payload answering "raise", "override" or any other status but
 * "modify_args" decides and the later ones do not run; "modify_args" hands the new arguments to
 * the later payloads and is answered unless a later payload decides otherwise.
 * <p>
 * Hooked methods called while a payload runs on the same thread are not dispatched (re-entry
 * guard), except the agent's own {@code HookPoints}, which payloads call on purpose. While a thread has paused the dispatcher, only the specs given to
 * {@link #addPauseExclude(HookSpec)} run on it. A payload's {@link BlockedByNortevelAdviceException}
 * goes through to the advice; any other payload exception is reported to the global exception
 * reporter and logged, and the next payload runs.
 */
public abstract class AbstractReentrantCallbackDispatcher extends AbstractCallbackDispatcher {
    private static final Map<String, Object> NO_ACTION = Collections.emptyMap();
    private static final String HOOK_POINTS_KEY_PREFIX = "io.nortevel.agent.HookPoints ";

    /**
     * Compared by identity (HookSpec has no equals), so the very spec that was installed is
     * exempted.
     */
    private static final Set<HookSpec> PAUSE_EXCLUDES =
            Collections.newSetFromMap(new ConcurrentHashMap<HookSpec, Boolean>());

    private static volatile GlobalExceptionReporter globalExceptionReporter;

    private final Logger logger = LoggerFactory.get(AbstractReentrantCallbackDispatcher.class);

    private final ThreadLocal<ThreadState> threadState = new ThreadLocal<ThreadState>() {
        @Override
        protected ThreadState initialValue() {
            return new ThreadState();
        }
    };

    /**
     * The spec's payload runs even on a thread that paused the dispatcher.
     */
    public static void addPauseExclude(HookSpec spec) {
        PAUSE_EXCLUDES.add(spec);
    }

    public static void setGlobalExceptionReporter(GlobalExceptionReporter reporter) {
        globalExceptionReporter = reporter;
    }

    protected abstract Map<String, Object> doInvokeBefore(Object thiz, String method, Object payload, Object[] arguments);

    protected abstract Map<String, Object> doInvokeAfter(Object thiz, String method, Object payload, Object[] arguments,
                                                         Object returnValue, Throwable thrown);

    /**
     * Never returns null: the advice reads the answer unchecked.
     */
    @Override
    public Map<String, Object> invokeBefore(Object thiz, String hookKey, String method, Object[] arguments) {
        ThreadState state = threadState.get();
        boolean nested = state.dispatching;
        if (nested && !hookKey.startsWith(HOOK_POINTS_KEY_PREFIX)) {
            return NO_ACTION;
        }
        SortedSet<HookSpec> specs = findHookSpecs(hookKey);
        if (specs.isEmpty()) {
            return NO_ACTION;
        }

        Map<String, Object> result = NO_ACTION;
        state.dispatching = true;
        try {
            for (HookSpec spec : specs) {
                if (state.pauseDepth > 0 && !PAUSE_EXCLUDES.contains(spec)) {
                    continue;
                }
                Map<String, Object> res;
                try {
                    res = doInvokeBefore(thiz, method, spec.payload, arguments);
                } catch (BlockedByNortevelAdviceException e) {
                    throw e;
                } catch (Throwable t) {
                    reportPayloadFailure(spec, hookKey, t);
                    continue;
                }
                if (res == null || res.get("status") == null) {
                    continue;
                }
                if (!"modify_args".equals(res.get("status"))) {
                    return res;
                }
                arguments = ((List<?>) res.get("args")).toArray(new Object[0]);
                result = res;
            }
            return result;
        } finally {
            state.dispatching = nested;
        }
    }

    /**
     * Returns null when no payload asks for an action.
     */
    @Override
    public Map<String, Object> invokeAfter(Object thiz, String hookKey, String method, Object[] arguments,
                                           Object returnValue, Throwable thrown) {
        ThreadState state = threadState.get();
        boolean nested = state.dispatching;
        if (nested && !hookKey.startsWith(HOOK_POINTS_KEY_PREFIX)) {
            return null;
        }
        SortedSet<HookSpec> specs = findHookSpecs(hookKey);
        if (specs.isEmpty()) {
            return null;
        }

        state.dispatching = true;
        try {
            for (HookSpec spec : specs) {
                if (state.pauseDepth > 0 && !PAUSE_EXCLUDES.contains(spec)) {
                    continue;
                }
                Map<String, Object> res;
                try {
                    res = doInvokeAfter(thiz, method, spec.payload, arguments, returnValue, thrown);
                } catch (BlockedByNortevelAdviceException e) {
                    throw e;
                } catch (Throwable t) {
                    reportPayloadFailure(spec, hookKey, t);
                    continue;
                }
                if (res != null && res.get("status") != null) {
                    return res;
                }
            }
            return null;
        } finally {
            state.dispatching = nested;
        }
    }

    private SortedSet<HookSpec> findHookSpecs(String hookKey) {
        InstrumentationService service = InstrumentationServiceHolder.INSTANCE;
        if (service == null) {
            return Collections.emptySortedSet();
        }
        SortedSet<HookSpec> specs = service.getHookSpecsForMethod(hookKey);
        return specs == null ? Collections.<HookSpec>emptySortedSet() : specs;
    }

    private void reportPayloadFailure(HookSpec spec, String hookKey, Throwable t) {
        logger.warn(t, "Payload %s of hook %s failed", spec.payload, hookKey);
        GlobalExceptionReporter reporter = globalExceptionReporter;
        if (reporter != null) {
            reporter.report(t);
        }
    }

    /**
     * Pauses are counted, so nested pause/resume pairs keep the thread paused until the outer
     * resume.
     */
    @Override
    protected void pauseDispatcher() {
        threadState.get().pauseDepth++;
    }

    @Override
    protected void resumeDispatcher() {
        ThreadState state = threadState.get();
        if (state.pauseDepth > 0) {
            state.pauseDepth--;
        }
    }

    @Override
    protected void logWarning(Class<?> adviceClass, Throwable thrown, String message, Object... args) {
        LoggerFactory.get(adviceClass).warn(thrown, message, args);
    }

    private static final class ThreadState {
        private boolean dispatching;
        private int pauseDepth;
    }
}
