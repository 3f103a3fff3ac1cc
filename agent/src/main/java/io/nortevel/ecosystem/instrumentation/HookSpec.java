/*
 * Identifies a hook target by type name, method name and an optional parameter-type list parsed
 * from a string such as "foo(int, String)", and carries an arbitrary payload with it. Specs sort
 * by order, then type, then method, then a per-instance serial, so two distinct specs never
 * compare equal. getKey and toString render the target back as text, and withAlternativePayload
 * re-encodes it to build a copy with a different payload.
 */
package io.nortevel.ecosystem.instrumentation;

import io.nortevel.agent.relocated.com.google.common.base.Joiner;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.base.Splitter;
import io.nortevel.agent.relocated.com.google.common.collect.ComparisonChain;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class HookSpec implements Comparable<HookSpec> {

	/**
	 * Shared across all instances; each constructor call takes the next value, giving every spec a
	 * distinct serial.
	 */
	private static final AtomicLong SERIAL_SEQ = new AtomicLong();

	/**
	 * Delegation is ordered with this order:
	 * <ol>
	 * <li><code>this.order</code></li>
	 * <li><code>this.type</code></li>
	 * <li><code>this.method</code></li>
	 * <li><code>this.serial</code></li>
	 * </ol>
	 */
	public static final int ORDER_MIN = Integer.MIN_VALUE;

	public static final int ORDER_DEFAULT = 0;

	public static final int ORDER_MAX = Integer.MAX_VALUE;

	private final static String CONSTRUCTOR = "<init>";

	public final String type;
	public final String method;
	public final Object payload;
	/**
	 * Null when the method string had no well-formed parentheses, and an empty list when it had
	 * "()", so the two cases mean different things.
	 */
	public final List<String> parameterTypes;

	private final int order;

	/**
	 * Additional keyword used in {@link #compareTo(HookSpec)} so that two
	 * {@link HookSpec}s with same {@link #order} & {@link #type} &
	 * {@link #method} do not compare as equal
	 */
	private final long serial;

    public HookSpec(String type, String method, Object payload, int order) {
		this.type = type;
		this.method = extractMethodName(method);
        this.parameterTypes = extractMethodParameterTypes(method);
		this.payload = payload;
		this.order = order;
		this.serial = SERIAL_SEQ.incrementAndGet();
	}

	public HookSpec withAlternativePayload(Object payload) {
		// Rebuilds a method string so the new spec parses to the same name and parameters, e.g.
		// foo with [int, String] becomes "foo(int, String)". The order is kept, but the new spec
		// gets a new serial.
		String spec = isSpecifyingParameters() ? method + "(" + PARAMETER_TYPES_JOINER.join(parameterTypes) + ")" : method;
		return new HookSpec(type, spec, payload, order);
	}

    private String extractMethodName(String method) {
        String methodName;
        int idxOfOpeningParent = method.indexOf("(");
        if (idxOfOpeningParent == -1) {
            methodName = method;
        } else {
            methodName = method.substring(0, idxOfOpeningParent);
        }

        // use the interned literal so that isConstructor() can compare by identity
        if(methodName.equals(CONSTRUCTOR)) {
            methodName = "<init>";
        }
        return methodName;
    }

    private List<String> extractMethodParameterTypes(String method) {
        int idxOfOpeningParent = method.indexOf("(");
        int idxOfClosingParent = method.indexOf(")");
        // Only the first '(' and the first ')' are used; if either is missing or they are
        // reversed, the result is null rather than an empty list.
        if (idxOfOpeningParent == -1 || idxOfClosingParent == -1 || idxOfClosingParent < idxOfOpeningParent) {
            return null;
        }else{
            String params = method.substring(idxOfOpeningParent+1, idxOfClosingParent);
            return splitParameters(params);
        }
    }

    /**
     * Splits on commas, trims each piece and drops empty pieces, so " int , ,String " yields [int,
     * String] and "" yields an empty list.
     */
    private static final Splitter SPLITTER = Splitter.onPattern(",").trimResults().omitEmptyStrings();

    private List<String> splitParameters(String params) {
        return ImmutableList.copyOf(SPLITTER.split(params));
    }

    public HookSpec(String type, String method, Object payload) {
		this(type, method, payload, ORDER_DEFAULT);
	}

    public boolean isConstructor() {
        return method == CONSTRUCTOR;
    }

    public boolean isSpecifyingParameters() {
        return parameterTypes != null;
    }

    @Override
	public int compareTo(HookSpec o) {
		// The serial is compared last, so zero comes back only when a spec is compared with
		// itself, and sorted sets keep every distinct spec.
		return ComparisonChain.start().compare(this.order, o.order)
				.compare(this.type, o.type).compare(this.method, o.method)
				.compare(this.serial, o.serial).result();
	}

    private static Joiner PARAMETER_TYPES_JOINER = Joiner.on(", ");

    /**
     * Order and payload are not part of the key, so specs that differ only there share it; example
     * keys are "a.B foo(int)" and "a.B foo".
     */
    public String getKey(){
        if(isSpecifyingParameters()) {
            return String.format("%s %s(%s)", type, method, PARAMETER_TYPES_JOINER.join(parameterTypes));
        }else{
            return String.format("%s %s", type, method);
        }
    }

    @Override
	public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        if(isSpecifyingParameters()) {
            helper.add("hook", String.format("%s.%s(%s)", type, method, PARAMETER_TYPES_JOINER.join(parameterTypes)));
        }else{
            helper.add("hook", String.format("%s.%s", type, method));
        }
		if (order != ORDER_DEFAULT) {
			helper.add("order", order);
		}
		return helper.toString();
	}

}
