/*
 * Abstract request-tracking hooks, reached through one shared static instance, plus marker objects
 * for passing state from advice enter to advice exit.
 */
package java.io.nortevel.agent.framework.generic_servlet.boot;

public abstract class AbstractServletByteBuddyAdviceSupport {

    // Marker values passed from advice enter to advice exit
    public static final Object CLOSE_REQUEST_IN_EXIT = "close request in exit";

    public static final Object SKIP_EXIT = "skip exit";

    /**
     * Volatile, so an instance assigned on one thread is visible to every other thread; it stays
     * null until something assigns it.
     */
    public static volatile AbstractServletByteBuddyAdviceSupport INSTANCE;

    public abstract boolean isInRequest();

    public abstract boolean registerRequest(String servletClassName, Object request, Class<?> requestClass, Object response, Class<?> responseClass);

    public abstract Object wrapRequest(Object request, Class<?> requesttClass);

    public abstract void clearRequest(Throwable t);

    public abstract Throwable parametersRead();
}
