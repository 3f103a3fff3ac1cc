/*
 * Checked exception, an IOException subtype, that BindingAccessorParser throws for malformed
 * expressions, built from a message, a cause, or both.
 */
package io.nortevel.agent.callback.ba;

import java.io.IOException;

public class BindingAccessorParsingException extends IOException {
    public BindingAccessorParsingException(String message, Throwable cause) {
        super(message, cause);
    }

    public BindingAccessorParsingException(Throwable cause) {
        super(cause);
    }

    public BindingAccessorParsingException(String s) {
        super(s);
    }
}
