/*
 * Describes one hook: a type, a method name with an optional parenthesised parameter list, a
 * payload and a sort order. The constructor splits the method text into a name and a parameter
 * list. A missing or out-of-order parameter list leaves parameterTypes null, so
 * isSpecifyingParameters is false. Sorting uses order, then type, then method name, then a
 * creation serial, so two separate instances never compare equal. getKey and toString render the
 * spec back as text.
 */
package io.nortevel.agent.instrumentation;

import io.nortevel.agent.relocated.com.google.common.base.Joiner;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.base.Splitter;
import io.nortevel.agent.relocated.com.google.common.collect.ComparisonChain;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import static java.lang.String.format;

public final class HookSpec implements Comparable<HookSpec> {
    /**
     * Preserves insertion order among hooks that otherwise compare equal.
     */
    private static final AtomicLong SERIAL_SEQ = new AtomicLong();

    public static final int ORDER_MIN = Integer.MIN_VALUE;
    public static final int ORDER_DEFAULT = 0;
    public static final int ORDER_MAX = Integer.MAX_VALUE;

    private static final String CONSTRUCTOR = "<init>";

    public final String type;
    public final String method;
    /**
     * The payload, usually an {@link ExecutablePayload}.
     */
    public final Object payload;


    public final List<String> parameterTypes;
    private final int order;

    /**
     * Taken from SERIAL_SEQ at construction and compared last, so when everything else is equal
     * the spec built earlier sorts first.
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

    /**
     * Takes everything before the first "(", or the whole string if there is none, so
     * "<init>(int)" yields "<init>".
     */
    private String extractMethodName(String method) {
        int idxOfOpeningParent = method.indexOf("(");

        String methodName;
        if (idxOfOpeningParent == -1) {
            methodName = method;
        } else {
            methodName = method.substring(0, idxOfOpeningParent);
        }

        // use the interned constant so that isConstructor() can compare by identity
        if (methodName.equals(CONSTRUCTOR)) {
            methodName = CONSTRUCTOR;
        }

        return methodName;
    }

    /**
     * "put(java.lang.Object, int)" gives [java.lang.Object, int], "run()" gives an empty list
     * rather than null, and "run" or "run)(" gives null.
     */
    private List<String> extractMethodParameterTypes(String method) {
        int idxOfOpeningParent = method.indexOf("(");
        int idxOfClosingParent = method.indexOf(")");

        List<String> parameterTypes = null;
        if (idxOfOpeningParent != -1 && idxOfClosingParent != -1 && idxOfClosingParent >= idxOfOpeningParent) {
            String params = method.substring(idxOfOpeningParent + 1, idxOfClosingParent);
            parameterTypes = splitParameters(params);
        }
        return parameterTypes;
    }

    //TODO: this does not handle generic type parameter (e.g. `<K, V>`)
    private static final Splitter SPLITTER =
            Splitter.onPattern(",")
                    .trimResults()
                    .omitEmptyStrings();

    /**
     * Trims each piece and drops empty ones, so "a, ,b" becomes [a, b]; the result is immutable.
     */
    private List<String> splitParameters(String params) {
        return ImmutableList.copyOf(SPLITTER.split(params));
    }

    public HookSpec(String type, String method, Object payload) {
        this(type, method, payload, ORDER_DEFAULT);
    }

    public boolean isConstructor() {
        // Comparing by identity works only because extractMethodName replaces any equal name with
        // the CONSTRUCTOR constant.
        return method == CONSTRUCTOR;
    }

    public boolean isSpecifyingParameters() {
        return parameterTypes != null;
    }

    @Override
    public int compareTo(HookSpec o) {
        // parameterTypes take no part, so overloads that share order, type and name are told apart
        // only by their serial.
        final int c1 = ComparisonChain.start()
                .compare(order, o.order)
                .compare(type, o.type)
                .compare(method, o.method)
                .compare(serial, o.serial)
                .result();


        // TODO parameterTypes are List<String> which are not comparable out of the box

        return c1;
    }

    private static Joiner PARAMETER_TYPES_JOINER = Joiner.on(", ");

    /**
     * Type "a.B", method "m(int,long)" gives "a.B m(int, long)", with separators normalised to ",
     * "; without a parameter list it gives "a.B m".
     */
    public String getKey() {
        if (isSpecifyingParameters()) {
            return format("%s %s(%s)", type, method, PARAMETER_TYPES_JOINER.join(parameterTypes));
        } else {
            return format("%s %s", type, method);
        }
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);


        if (isSpecifyingParameters()) {
            helper.add("hook", format("%s.%s(%s)", type, method, PARAMETER_TYPES_JOINER.join(parameterTypes)));
        } else {
            helper.add("hook", format("%s.%s", type, method));
        }

        // Order is left out of the text when it is the default 0.
        if (order != 0) {
            helper.add("order", order);
        }
        return helper.toString();

    }
}
