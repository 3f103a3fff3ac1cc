package java.io.nortevel.agent.instrumentation.boot;

import java.util.Map;

public abstract class AbstractCallbackDispatcher {

    /**
     * Volatile so a dispatcher installed on one thread becomes visible to every calling thread.
     */
    public static volatile AbstractCallbackDispatcher INSTANCE = null;

    public abstract Map<String, Object> invokeBefore(
            Object advice,
            String adviceMethod,
            String adviceArgsDescription,
            Object[] args);

    public abstract Map<String, Object> invokeAfter(
            Object advice,
            String adviceMethod,
            String adviceReturnDescription,
            Object[] args,
            Object returned,
            Throwable thrown);

    protected abstract void pauseDispatcher();

    protected abstract void resumeDispatcher();

    protected abstract void logWarning(
            Class<?> adviceClass,
            Throwable throwable,
            String message);

    /**
     * These static helpers do nothing while INSTANCE is null, so callers need no null check and
     * calls made before setup are dropped.
     */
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

    public static void instanceLogWarning(
            Class<?> adviceClass,
            Throwable throwable,
            String message) {
        if (INSTANCE != null) {
            INSTANCE.logWarning(adviceClass, throwable, message);
        }
    }
}
