/*
 * A predicate evaluated against a binding-accessor context, optionally recording resolved values
 * into a store.
 */
package io.nortevel.agent.rule.conditions;

import io.nortevel.agent.callback.ba.BindingAccessorContext;

public interface Condition {
    boolean resolveBoolean(BindingAccessorContext ctx, SimplifiedBindingAccessorsStore store);

}
