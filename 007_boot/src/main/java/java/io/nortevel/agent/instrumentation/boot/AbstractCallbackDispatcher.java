package java.io.nortevel.agent.instrumentation.boot;

import java.util.Map;

/**
 * Subclasses supply the callbacks and the pause and resume behaviour the static helpers forward
 * to.
 */
public abstract class AbstractCallbackDispatcher {

    /**
     * Volatile so a dispatcher assigned on one thread is visible to threads running instrumented
     * code. Null until assigned; the static helpers do nothing while it is null.
     */
    public static volatile AbstractCallbackDispatcher INSTANCE = null;

    /**
     * Called before the target method is executed.
     */
    public abstract Map<String, Object> invokeBefore(Object target, String targetClassName,
                                     String targetMethodName, Object[] args);

    /**
     * Called after the target method is executed.
     * <p>
     * If the thrown arg is not null, it means that the target method threw
     * the exception.
     */
    public abstract Map<String, Object> invokeAfter(Object target, String targetClassName,
                                    String targetMethodName, Object[] args,
                                    Object returnValue, Throwable thrown);

    /**
     * Pause the dispatcher, do not execute any callback.
     */
    protected abstract void pauseDispatcher();

    /**
     * Resume the dispatcher, callbacks will be called.
     */
    protected abstract void resumeDispatcher();

    /**
     * Pauses the singleton dispatcher, if one is set.
     */
    public static void instancePauseDispatcher() {
        // call the method on the singleton instance
        if (INSTANCE != null) {
            INSTANCE.pauseDispatcher();
        }
    }

    /**
     * Resumes the singleton dispatcher, if one is set.
     */
    public static void instanceResumeDispatcher() {
        // As with pausing, nothing happens when no dispatcher is set.
        if (INSTANCE != null) {
            INSTANCE.resumeDispatcher();
        }
    }
}
