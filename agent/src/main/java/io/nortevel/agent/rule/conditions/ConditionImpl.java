/*
 * Implements the condition functions as subclasses of one abstract base that is both a condition
 * and a condition argument, so conditions can be arguments of other conditions. The deserializer
 * creates each instance and then fills in the function name and argument list, which must be set
 * before any resolve call. Each subclass reads its operands through resolve, resolveInt or
 * resolveBoolean. The only writer to the store is the three-argument value-include check, and it
 * writes only for its needle argument. Evaluation failures surface as the unchecked condition
 * exception.
 */
package io.nortevel.agent.rule.conditions;

import io.nortevel.agent.callback.ba.BindingAccessor;
import io.nortevel.agent.callback.ba.BindingAccessorContext;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.base.Objects;
import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.relocated.com.google.common.primitives.Ints;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ConditionImpl implements ConditionArgument, Condition {
    String function;
    List<ConditionArgument> arguments;

    @Override
    public int resolveInt(BindingAccessorContext ctx) {
        throw new ConditionResolutionException("Condition argument is a condition ("+this+"); can't be resolved to an integer");
    }

    /**
     * Used when a condition is itself an operand: it resolves with no store and yields a Boolean.
     * So %equal of a nested condition and "true" compares Boolean.TRUE with "true", and the string
     * fallback in EqCondition makes them equal.
     */
    @Override
    public Object resolve(BindingAccessorContext ctx) {
        return resolveBoolean(ctx, null);
    }

    public String getFunction() {
        return function;
    }

    public List<ConditionArgument> getArguments() {
        return arguments;
    }

    /**
     * Throws before any argument is resolved, so a wrongly sized list never evaluates its
     * operands.
     */
    void checkArity(int numArgs) {
        if (arguments.size() != numArgs) {
            throw new ConditionResolutionException(this+" expected " + numArgs + " arguments, got "+arguments.size());
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("arguments", arguments)
                .toString();
    }

    public String getDebugString() {
        return toString();
    }

    /**
     * Stands in for any unrecognised function key. Its arguments are never resolved, and it always
     * returns true after a warning, so an unknown function lets the rule proceed.
     */
    public static class UnknownCondition extends ConditionImpl {
        private final static Logger LOGGER = LoggerFactory.get(UnknownCondition.class);

        @Override
        public boolean resolveBoolean(BindingAccessorContext ctx, SimplifiedBindingAccessorsStore store) {
            LOGGER.warn("Unknown condition function (%s); returning true (proceed)", function);
            return true;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("function", function)
                    .add("args", arguments)
                    .toString();
        }
    }

    /**
     * Stops at the first true argument and returns false for an empty list. Children are resolved
     * with a null store, so nothing they match is recorded.
     */
    public static class OrCondition extends ConditionImpl {
        @Override
        public boolean resolveBoolean(BindingAccessorContext ctx, SimplifiedBindingAccessorsStore store)
                throws ConditionResolutionException {
            for (ConditionArgument a : arguments) {
                if (a.resolveBoolean(ctx, null)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Stops at the first false argument and returns true for an empty list. Unlike OrCondition, it
     * passes the store down to its children.
     */
    public static class AndCondition extends ConditionImpl {
        @Override
        public boolean resolveBoolean(BindingAccessorContext ctx, SimplifiedBindingAccessorsStore store) {
            for (ConditionArgument a : arguments) {
                if (!a.resolveBoolean(ctx, store)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Both operands are resolved, in order, before comparing, so a resolution failure in either
     * one aborts the comparison.
     */
    public abstract static class BinaryCondition extends ConditionImpl {
        @Override
        public boolean resolveBoolean(BindingAccessorContext ctx, SimplifiedBindingAccessorsStore store) {
            checkArity(2);
            Object arg1 = arguments.get(0).resolve(ctx);
            Object arg2 = arguments.get(1).resolve(ctx);

            return compareArgs(arg1, arg2);
        }

        protected abstract boolean compareArgs(Object arg1, Object arg2);
    }

    /**
     * Values that are equal by equals match. Otherwise a string is compared with the other value's
     * toString, so Integer 5 equals "5". Two non-string values of different types, such as Integer
     * 5 and Long 5, do not match, and null matches only null.
     */
    public static class EqCondition extends BinaryCondition {
        @Override
        protected boolean compareArgs(Object arg1, Object arg2) {
            if (Objects.equal(arg1, arg2)) {
                return true;
            } else if (arg1 instanceof String && !(arg2 instanceof String) && arg2 != null) {
                return arg1.equals(arg2.toString());
            } else if (arg2 instanceof String && !(arg1 instanceof String) && arg1 != null) {
                return arg2.equals(arg1.toString());
            } else {
                return false;
            }
        }
    }

    /**
     * Exact negation of EqCondition for every input, including the string-versus-toString case.
     */
    public static class NeqCondition extends BinaryCondition {
        @Override
        protected boolean compareArgs(Object arg1, Object arg2) {
            if (Objects.equal(arg1, arg2)) {
                return false;
            } else if (arg1 instanceof String && !(arg2 instanceof String) && arg2 != null) {
                return !arg1.equals(arg2.toString());
            } else if (arg2 instanceof String && !(arg1 instanceof String) && arg1 != null) {
                return !arg2.equals(arg1.toString());
            } else {
                return true;
            }
        }
    }

    /**
     * Strings are parsed with Ints.tryParse and must hold a whole int. After that both operands
     * must be Integer, so a Long, a double or a null operand throws. For %gt with "10" and 3,
     * compareTo gives 1, so the check is true.
     */
    public abstract static class IntegerComparisonCondition extends BinaryCondition {
        protected boolean compareArgs(Object arg1, Object arg2) {
            if (arg1 instanceof String) {
                arg1 = Ints.tryParse((String) arg1);
                if (arg1 == null) {
                    throw new ConditionResolutionException("First argument to integer comparison function is neither an integer nor a string convertible to one");
                }
            }

            if (arg2 instanceof String) {
                arg2 = Ints.tryParse((String) arg2);
                if (arg2 == null) {
                    throw new ConditionResolutionException("Second argument to integer comparison function is neither an integer nor a string convertible to one");
                }
            }

            if (!(arg1 instanceof Integer && arg2 instanceof Integer)) {

                throw new ConditionResolutionException("Arguments are not integers or strings");
            }

            return compareIntegers(((Integer) arg1).compareTo((Integer) arg2));
        }

        /**
         * Receives the sign of comparing the first operand with the second: negative, zero or
         * positive.
         */
        protected abstract boolean compareIntegers(int comparisonResult);
    }

    public static class GtCondition extends IntegerComparisonCondition {
        @Override
        protected boolean compareIntegers(int comparisonResult) {
            return comparisonResult > 0;
        }
    }

    public static class GteCondition extends IntegerComparisonCondition {
        @Override
        protected boolean compareIntegers(int comparisonResult) {
            return comparisonResult >= 0;
        }
    }

    public static class LtCondition extends IntegerComparisonCondition {
        @Override
        protected boolean compareIntegers(int comparisonResult) {
            return comparisonResult < 0;
        }
    }

    public static class LteCondition extends IntegerComparisonCondition {
        @Override
        protected boolean compareIntegers(int comparisonResult) {
            return comparisonResult <= 0;
        }
    }

    /**
     * Converts with toString but keeps null elements as null rather than calling a method on them.
     */
    private static final Function<Object, String> TO_STRING_CONVERTER = new Function<Object, String>() {
        @Override
        public String apply(Object input) {
            return input == null ? null : input.toString();
        }
    };

    /**
     * Behaviour depends on the first operand: an iterable is searched for an equal element, a map
     * for a key, and a string for a substring. Any other value, including null, throws.
     */
    public static class IncludeCondition extends BinaryCondition {
        @Override
        protected boolean compareArgs(Object arg1, Object arg2) {
            if (arg1 instanceof Iterable) {
                Iterable<?> iter = (Iterable<?>) arg1;

                // A string needle is matched against the elements' toString forms, so a list of
                // Integers 1 and 2 includes "2". Other needles are compared as they are, so that
                // list includes Integer 2 but not Long 2.
                if (arg2 instanceof String) {
                    iter = Iterables.transform(iter, TO_STRING_CONVERTER);
                }
                return Iterables.contains(iter, arg2);
            } else if (arg1 instanceof Map) {
                // has_key
                return ((Map) arg1).containsKey(arg2);
            } else if (arg1 instanceof String) {
                // A null needle is never contained; anything else is matched through its toString,
                // so "abc123" includes Integer 12.
                if (arg2 == null) {
                    return false;
                } else {
                    return ((String) arg1).contains(arg2.toString());
                }
            } else  {
                throw new ConditionResolutionException("First argument is neither Iterable, map or string. Got: "+arg1);
            }
        }
    }

    /**
     * First argument is a string or an iterable of values,
     * Second may be string/number or array of strings or map from key to that
     * Third is the minimum length a match must have
     * <p>
     * It returns true if at least one needle is contained in a haystack.
     */
    public static class HashValIncludeCondition extends ConditionImpl {

        private static final Function<Object,String> TO_STRING = new Function<Object, String>() {
            @Override
            public String apply(Object input) {
                if (input == null) return null;
                return input.toString();
            }
        };
        /**
         * Depth limit for nested needle containers; reaching it counts as a match without looking
         * further.
         */
        private static final int MAX_RECURSIVE_CALLS = 20;

        /**
         * Short-circuit search used when no matches are recorded. Each needle that is neither null
         * nor a container matches when its toString is at least minLength long and is a substring
         * of the haystack. Nested maps and iterables are searched one level deeper.
         */
        private boolean resolveBoolean(final String haystack, Object needles, final int minLength,
                final int recCalls) {
            if (recCalls >= MAX_RECURSIVE_CALLS) {
                return true;
            }

            Iterable<?> iter = asIterable(needles);

            return Iterables.any(iter, new Predicate() {
                @Override
                public boolean apply(Object n) {
                    if (n == null) {
                        return false;
                    } else if (n instanceof Iterable || n instanceof Map) {
                        return resolveBoolean(haystack, n, minLength, recCalls + 1);
                    } else {
                        String needleStr = n.toString();
                        if (needleStr.length() < minLength) {
                            return false;
                        }
                        return haystack.contains(needleStr);
                    }
                }
            });
        }

        /**
         * Uses the same matching as the short-circuit variant, but checks every needle so that
         * each matching string is added to matchingValues. A subtree cut off by the depth limit
         * reports true without adding anything, so the result can be true with no recorded values.
         */
        private boolean resolveBooleanCacheMatching(final String haystack, Object needles, final int minLength,
                final int recCalls, ImmutableSet.Builder<Object> matchingValues) {
            if (recCalls >= MAX_RECURSIVE_CALLS) {
                return true;
            }

            boolean any = false;

            Iterable<?> iter = asIterable(needles);
            for (Object n : iter) {
                if (n == null) {
                    continue;
                }
                if (n instanceof Iterable || n instanceof Map) {
                    boolean res = resolveBooleanCacheMatching(haystack, n, minLength, recCalls + 1, matchingValues);
                    any = any || res;
                } else {
                    String needleStr = n.toString();
                    if (needleStr.length() < minLength) {
                        continue;
                    }
                    boolean res = haystack.contains(needleStr);
                    if (res) {
                        matchingValues.add(needleStr);
                        any = true;
                    }
                }
            }

            return any;
        }

        /**
         * Maps contribute their values and never their keys. Any other non-iterable needle value
         * throws, which happens only once a haystack is actually searched.
         */
        private Iterable asIterable(Object obj) {
            Iterable<?> iter;
            if (obj instanceof Map) {
                iter = ((Map) obj).values();
            } else if (obj instanceof Iterable) {
                iter = (Iterable<?>) obj;
            } else {
                throw new ConditionResolutionException("Second argument is not a map or an iterable. Got: "+obj);
            }
            return iter;
        }

        /**
         * A single value is treated as a one-element list. Each element becomes its toString, and
         * nulls and strings shorter than minLength are dropped lazily. With minLength 4, ["abc",
         * null, "abcd"] leaves only "abcd".
         */
        private Iterable<String> createHaystackIterable(Object haystack, final int minLength) {
            Iterable<?> it;
            if (!(haystack instanceof Iterable)) {
                it = ImmutableList.of(haystack);
            } else {
                it = (Iterable<?>) haystack;
            }
            return Iterables.filter(Iterables.transform(it, TO_STRING),
                    new Predicate<String>() {
                        @Override
                        public boolean apply(String input) {
                            return input != null && input.length() >= minLength;
                        }
                    });
        }

        /**
         * Operands are the haystacks, the needles and the minimum length. The length is resolved
         * before the null checks, so a bad length throws even when the other operands are null.
         */
        @Override
        public boolean resolveBoolean(BindingAccessorContext ctx, SimplifiedBindingAccessorsStore store) {
            checkArity(3);
            Object haystacks = arguments.get(0).resolve(ctx);
            final Object needles = arguments.get(1).resolve(ctx);
            final int mlen = arguments.get(2).resolveInt(ctx);

            if (haystacks == null || needles == null) {
                return false;
            }

            Iterable<String> haystackIt = createHaystackIterable(haystacks, mlen);
            ConditionArgument needlesArg = arguments.get(1);
            // Matches are collected only when a store was passed and the needles come directly
            // from an accessor, because that accessor becomes the store key.
            if (store != null && needlesArg instanceof BindingAccessorArgument) {
                // collect the matching needles so they can be stored for the binding accessor
                ImmutableSet.Builder<Object> matchingNeedles = new ImmutableSet.Builder<>();

                boolean res = false;

                for (String haytstackStr : haystackIt) {

                    // The call comes before the || so that every haystack is scanned and all
                    // matches are gathered, rather than stopping at the first hit.
                    res = resolveBooleanCacheMatching(haytstackStr, needles, mlen, 0, matchingNeedles) || res;
                }

                if (!res) {
                    return false;
                }

                // Example: with haystack "select * from users", needles {a: "users", b: "x"} and
                // length 3, "x" is too short and "users" matches, so {"users"} is stored under
                // cond_matched_values when the context is limitless.
                Set<Object> values = matchingNeedles.build();
                if (!values.isEmpty()) {
                    BindingAccessor ba = ((BindingAccessorArgument) needlesArg).bindingAccessor;
                    if (ctx.isLimitless()) {
                        store.put(ba, ImmutableMap.of("cond_matched_values", values));
                    }
                }
                return true;
            } else {
                // Without a store, the search stops at the first haystack that any needle matches.
                return Iterables.any(haystackIt, new Predicate<String>() {
                    @Override
                    public boolean apply(String haystack) {
                        return resolveBoolean(haystack, needles, mlen, 0);
                    }
                });
            }
        }
    }

    /**
     * Operands are a haystack, the needles and a minimum key length. It is true when some map key
     * found among the needles, at any nesting depth, exactly equals one of the haystack strings; a
     * substring is not enough.
     */
    public static class HashKeyIncludeCondition extends ConditionImpl {
        private static final int MAX_RECURSIVE_CALLS = 20;

        /**
         * Iterables are searched element by element, each one level deeper. In a map, a key that
         * is long enough and present in the haystack matches; otherwise a map or iterable value is
         * searched. Scalars and null give false. For haystack ["id", "name"], needles {"user":
         * {"name": 1}} and size 2, "user" misses, its map value is searched, and "name" matches.
         */
        protected boolean resolveBoolean(final Iterable<String> haystack, Object needles, final int minSize,
                final int recCalls) {
            if (recCalls >= MAX_RECURSIVE_CALLS) {
                return true;
            }

            if (needles instanceof Iterable) {
                return Iterables.any((Iterable<?>) needles, new Predicate() {
                    @Override
                    public boolean apply(Object n) {
                        return resolveBoolean(haystack, n, minSize, recCalls + 1);
                    }
                });
            } else if (!(needles instanceof Map)) {
                return false;
            } else {
                return Iterables.any(((Map<?, ?>) needles).entrySet(), new Predicate<Map.Entry<?, ?>>() {
                    @Override
                    public boolean apply(Map.Entry needleEntry) {
                        Object key = needleEntry.getKey();
                        Object v = needleEntry.getValue();

                        if (key == null) {
                            return false;
                        } else {
                            String stringKey = key.toString();
                            if (stringKey != null && stringKey.length() >= minSize &&
                                    Iterables.contains(haystack, stringKey)) {
                                return true;
                            } else if (v instanceof Iterable || v instanceof Map) {
                                return resolveBoolean(haystack, v, minSize, recCalls + 1);
                            } else {
                                return false;
                            }
                        }
                    }
                });
            }
        }

        @Override
        public boolean resolveBoolean(BindingAccessorContext ctx, SimplifiedBindingAccessorsStore store) {
            checkArity(3);
            Object haystack = arguments.get(0).resolve(ctx);
            Object needleMap = arguments.get(1).resolve(ctx);
            int minSize = arguments.get(2).resolveInt(ctx);

            // A null haystack gives false, while null needles still reach the search and give
            // false there.
            if (haystack == null) {
                return false;
            }
            Iterable<String> iter;
            // A scalar haystack becomes a one-element list of its toString, so "name" and ["name"]
            // behave the same.
            if (haystack instanceof Iterable) {
                iter = Iterables.transform((Iterable<?>) haystack, TO_STRING_CONVERTER);
            } else {
                iter = ImmutableList.of(haystack.toString());
            }
            iter = Iterables.transform(iter, TO_STRING_CONVERTER);
            return resolveBoolean(iter, needleMap, minSize, 0);
        }
    }

}
