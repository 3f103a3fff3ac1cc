package io.nortevel.agent.callback;

/**
 * Thrown by a callback constructor when the rule's callback definition or data cannot be used.
 * Unchecked, so it leaves the constructor undeclared; the rule then gets an {@link InvalidCallback}.
 */
public class BadCallbackDefinition extends RuntimeException {

    public BadCallbackDefinition(String message) {
        super(message);
    }

    public BadCallbackDefinition(String message, Throwable cause) {
        super(message, cause);
    }
}
