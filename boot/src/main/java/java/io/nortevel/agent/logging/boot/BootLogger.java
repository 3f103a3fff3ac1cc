package java.io.nortevel.agent.logging.boot;

/**
 * Nortevel logging facility
 */
public interface BootLogger {

    /**
     * Default logging method.
     *
     * @param className the classname calling the log (for context)
     * @param thrown the stacktrace to log
     * @param message the text message to log (can be a format string)
     * @param arguments the arguments to the format string
     */
    void log(String className, Throwable thrown, String message, Object... arguments);

    /**
     * Same as the other log method, but with no throwable to record.
     */
    void log(String className, String message, Object... arguments);
}
