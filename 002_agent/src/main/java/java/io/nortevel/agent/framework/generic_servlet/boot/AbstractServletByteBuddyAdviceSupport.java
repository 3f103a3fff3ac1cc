package java.io.nortevel.agent.framework.generic_servlet.boot;

public abstract class AbstractServletByteBuddyAdviceSupport {
    /**
     * Volatile so an instance set on one thread is seen by every other thread; it stays null until
     * assigned.
     */
    public static volatile AbstractServletByteBuddyAdviceSupport INSTANCE;
    public static final Object CLOSE_REQUEST_IN_EXIT = "close request in exit";
    public static final Object SKIP_EXIT = "skip exit";

    public abstract boolean isInRequest();

    public abstract boolean registerRequest(
            String requestType,
            Object request,
            Class<?> requestClass,
            Object response,
            Class<?> responseClass);

    public abstract void clearRequest(Throwable error);
}
