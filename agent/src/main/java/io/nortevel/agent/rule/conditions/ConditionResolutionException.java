/*
 * Unchecked failure of condition evaluation, carrying either a message or the accessor resolution
 * error that caused it.
 */
package io.nortevel.agent.rule.conditions;

import io.nortevel.agent.callback.ba.BindingAccessorResolutionException;

public class ConditionResolutionException extends RuntimeException {
    public ConditionResolutionException(String message) {
        super(message);
    }

    public ConditionResolutionException(BindingAccessorResolutionException e) {
        super(e);
    }
}
