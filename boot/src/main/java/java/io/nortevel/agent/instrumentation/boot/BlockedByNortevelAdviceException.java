package java.io.nortevel.agent.instrumentation.boot;

/**
 * Thrown by the inlined advice when a rule or a security action blocks the intercepted call; it
 * unwinds the application code up to the servlet advice that answers the request.
 */
public class BlockedByNortevelAdviceException extends RuntimeException {

    public BlockedByNortevelAdviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
