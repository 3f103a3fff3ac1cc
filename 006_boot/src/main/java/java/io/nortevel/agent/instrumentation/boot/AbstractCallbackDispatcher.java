package java.io.nortevel.agent.instrumentation.boot;

import java.util.Map;

/**
 * Base class for the Callback Dispatcher invoked around instrumented code.
 */
public abstract class AbstractCallbackDispatcher {

    /**
     * The currently registered Callback Dispatcher, or null if none is registered.
     */
    public static volatile AbstractCallbackDispatcher INSTANCE = null;

    public abstract Map<String, Object> invokeBefore(Object self, String className, Object[] args);

    /**
     * Receives both the return value and the thrown value of the instrumented code.
     */
    public abstract Map<String, Object> invokeAfter(Object self, String className, Object[] args, Object returnValue, Throwable thrownValue);

    /**
     * Temporary freeze dispatcher until {@link AbstractCallbackDispatcher#resumeDispatcher()} is called
     */
    protected abstract void pauseDispatcher();

    /**
     * Resume a paused dispatcher
     */
    protected abstract void resumeDispatcher();

    /**
     * Temporary freeze dispatcher until {@link AbstractCallbackDispatcher#instanceResumeDispatcher()} is called
     */
    public static void instancePauseDispatcher() {
        // Does nothing while no dispatcher is registered, so a pause can be requested before one
        // is installed.
        if (INSTANCE != null) {
            INSTANCE.pauseDispatcher();
        }
    }

    /**
     * Resume a paused dispatcher
     */
    public static void instanceResumeDispatcher() {
        // Also does nothing without a registered dispatcher, so this resume is ignored rather than
        // failing.
        if (INSTANCE != null) {
            INSTANCE.resumeDispatcher();
        }
    }
}
