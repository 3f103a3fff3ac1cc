/*
 * Abstract dispatcher for before and after callbacks on intercepted code, reached through one
 * shared static INSTANCE. The static helpers forward pausing, resuming and warning logging to that
 * instance, and do nothing while it is null.
 */
package java.io.nortevel.agent.instrumentation.boot;

import java.util.Map;

/**
 * Invocation dispatcher
 */
public abstract class AbstractCallbackDispatcher {
    /**
     * Volatile, so a dispatcher assigned on one thread is seen by the static helpers on all
     * threads.
     */
    public static volatile AbstractCallbackDispatcher INSTANCE;

    public abstract Map<String, Object> invokeBefore(Object key,
            String intercepted,
            String constructorArgsDescriptor,
            Object[] constructorArgs);

    /**
     * Takes the return value and any thrown error, and returns a name-keyed map.
     */
    public abstract Map<String, Object> invokeAfter(
            Object key,
            String intercepted,
            String descriptor,
            Object[] methodArgs,
            Object returnValue,
            Throwable thrown);

    protected abstract void pauseDispatcher();

    protected abstract void resumeDispatcher();

    protected abstract void logWarning(Class<?> adviceClass, Throwable thrown, String message, Object... args);

    public static void instancePauseDispatcher() {
        if (INSTANCE != null) {
            INSTANCE.pauseDispatcher();
        }
    }

    public static void instanceResumeDispatcher() {
        if (INSTANCE != null) {
            INSTANCE.resumeDispatcher();
        }
    }

    /**
     * The varargs array is passed on unchanged; with no INSTANCE the warning is dropped.
     */
    public static void instanceLogWarning(Class<?> adviceClass, Throwable thrown, String message, Object... args) {
        if (INSTANCE != null) {
            INSTANCE.logWarning(adviceClass, thrown, message, args);
        }
    }
}
