/*
 * Adapts one binding accessor to the condition-argument interface, so a value looked up through
 * the accessor can feed a condition. Each resolution asks the accessor for its value against the
 * given context and rethrows accessor failures as the unchecked condition exception. The boolean
 * and integer forms are coerced from that raw value.
 */
package io.nortevel.agent.rule.conditions;

import io.nortevel.agent.callback.ba.BindingAccessor;
import io.nortevel.agent.callback.ba.BindingAccessorContext;
import io.nortevel.agent.callback.ba.BindingAccessorResolutionException;
import io.nortevel.agent.relocated.com.google.common.primitives.Ints;

public class BindingAccessorArgument implements ConditionArgument {
    final BindingAccessor bindingAccessor;

    public BindingAccessorArgument(BindingAccessor bindingAccessor) {
        this.bindingAccessor = bindingAccessor;
    }


    /**
     * The store argument is not used; the accessor's raw value is resolved and then coerced by
     * toBool.
     */
    @Override
    public boolean resolveBoolean(BindingAccessorContext ctx, SimplifiedBindingAccessorsStore ignoredStore) {
        try {
            return toBool(bindingAccessor.resolve(ctx));
        } catch (BindingAccessorResolutionException e) {
            throw new ConditionResolutionException(e);
        }
    }

    /**
     * Numbers are narrowed with intValue, so 7.9 becomes 7; strings must parse fully as an int,
     * and anything else, including null, throws.
     */
    @Override
    public int resolveInt(BindingAccessorContext ctx) {
        Object obj = resolve(ctx);
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        } else if (obj instanceof String) {
            Integer integer = Ints.tryParse((String) obj);
            if (integer == null) {
                throw new ConditionResolutionException("Expected an integer for a condition argument, but " + bindingAccessor + " resolved to "
                        + obj);
            }
            return integer;
        } else {
            throw new ConditionResolutionException("Expected an integer for a condition argument, but " + bindingAccessor + " resolved to "
                    + obj);
        }
    }

    @Override
    public Object resolve(BindingAccessorContext ctx) {
        try {
            return bindingAccessor.resolve(ctx);
        } catch (BindingAccessorResolutionException e) {
            throw new ConditionResolutionException(e);
        }
    }

    /**
     * Null, the string "false" and the Integer 0 are false, a Boolean keeps its value, and every
     * other value is true, so "no" counts as true.
     */
    private static boolean toBool(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        return value != null && !value.equals("false") && !value.equals(0);
    }

    @Override
    public String toString() {
        return bindingAccessor.toString();
    }

    public String getDebugString() {
        return toString();
    }
}
