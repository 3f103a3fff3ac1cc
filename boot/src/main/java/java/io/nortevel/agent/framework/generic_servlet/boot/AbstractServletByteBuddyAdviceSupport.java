/*
 * Declares the calls servlet advice makes around a request: check whether one is in progress,
 * register it, wrap request and response, read parameters and clear it with any thrown error.
 */
package java.io.nortevel.agent.framework.generic_servlet.boot;

public abstract class AbstractServletByteBuddyAdviceSupport {
    public static final Object CLOSE_REQUEST_IN_EXIT = "close request in exit";

    public static final Object SKIP_EXIT = "skip exit";

    /**
     * Null until an implementation is assigned; volatile so every thread sees the latest
     * assignment.
     */
    public static volatile AbstractServletByteBuddyAdviceSupport INSTANCE;

    public abstract boolean isInRequest();

    public abstract boolean registerRequest(String frameworkName,
            Object httpRequest,
            Class<?> httpRequestClass,
            Object httpResponse,
            Class<?> httpResponseClass);

    public abstract Object wrapRequest(Object httpRequest,
            Class<?> httpRequestClass);

    public abstract Object wrapResponse(Object httpResponse,
            Class<?> httpResponseClass);

    public abstract void clearRequest(Throwable thrown);

    public abstract Throwable parametersRead();
}
