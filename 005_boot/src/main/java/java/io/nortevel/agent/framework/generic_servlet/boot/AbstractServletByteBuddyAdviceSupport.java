/*
 * Abstract request-tracking hooks reached through one shared static instance, which advice code
 * calls to register, check and clear a servlet request.
 */
package java.io.nortevel.agent.framework.generic_servlet.boot;

/**
 * Instance used by ByteBuddy advices.
 */
public abstract class AbstractServletByteBuddyAdviceSupport {
    /**
     * Volatile, so an instance assigned on one thread is visible to others; null until set.
     */
    public static volatile AbstractServletByteBuddyAdviceSupport INSTANCE;

    public static final Object CLOSE_REQUEST_IN_EXIT = "close request in exit";
    public static final Object SKIP_EXIT = "skip exit";

    public abstract boolean isInRequest();

    public abstract boolean registerRequest(String name, Object servletRequest, Class<?> ctReq, Object servletResponse, Class<?> ctRes);

    public abstract void clearRequest(Throwable throwable);

    public abstract Throwable parametersRead();
}
