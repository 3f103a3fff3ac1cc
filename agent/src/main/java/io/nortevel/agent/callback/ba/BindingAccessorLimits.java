package io.nortevel.agent.callback.ba;

/**
 * Bounds of what a binding accessor transformation produces: the number of elements collected by
 * flat_keys/flat_values and the length of a decoded string. {@link #NO_LIMITS} is told apart by
 * identity.
 */
public class BindingAccessorLimits {

    public static final BindingAccessorLimits NO_LIMITS =
            new BindingAccessorLimits(Integer.MAX_VALUE, Integer.MAX_VALUE);

    public final int maxElements;

    public final int maxStringLength;

    public BindingAccessorLimits(int maxElements, int maxStringLength) {
        this.maxElements = maxElements;
        this.maxStringLength = maxStringLength;
    }
}
