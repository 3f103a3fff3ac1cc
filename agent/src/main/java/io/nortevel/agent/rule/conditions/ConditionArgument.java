/*
 * A value a condition operates on, which can be read as a boolean, an integer or a raw object.
 */
package io.nortevel.agent.rule.conditions;

import io.nortevel.agent.callback.ba.BindingAccessorContext;

public interface ConditionArgument {
    boolean resolveBoolean(BindingAccessorContext ctx, SimplifiedBindingAccessorsStore store);

    int resolveInt(BindingAccessorContext ctx);

    Object resolve(BindingAccessorContext ctx);

}
