/*
 * Checked Exception subclass, separate from the IOException-based parsing error, carrying a
 * message, a cause, or both.
 */
package io.nortevel.agent.callback.ba;

public class BindingAccessorResolutionException extends Exception {

    public BindingAccessorResolutionException(final String message) {
        super(message);
    }

    public BindingAccessorResolutionException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public BindingAccessorResolutionException(final Throwable cause) {
        super(cause);
    }
}
