/*
 * Evaluates a parsed expression against an instrumented call. resolve starts from the call's
 * receiver, passes each Part's result on to the next Part, and then runs the final value through
 * one Transformation. Parts read bean properties (falling back to public fields), read static
 * getters or fields, call no-argument methods, index lists, arrays and maps, supply literals, and
 * read '#' variables taken from the call, the rule data or the HTTP request. Transformations
 * either return the value unchanged, flatten nested containers into a set of map keys or leaf
 * values bounded by the context limits, or URI-decode the value's string form. Stateless variable
 * parts and transformations are shared singletons.
 */
package io.nortevel.agent.callback.ba;

import io.nortevel.agent.http.RequestUtils;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.base.Objects;
import io.nortevel.agent.relocated.com.google.common.base.Predicates;
import io.nortevel.agent.relocated.com.google.common.base.Throwables;
import io.nortevel.agent.relocated.com.google.common.collect.Collections2;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.agent.untyped.UntypedReference;
import io.nortevel.agent.util.SafeToStringWrapper;
import io.nortevel.agent.util.StrackTraceManipulation;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.beans.IntrospectionException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Resolves an expression by applying its parts in turn, starting from the
 * current instance, and then applying a transformation to the result.
 */
public class BindingAccessor {

    private static final Logger LOGGER = LoggerFactory.get(BindingAccessor.class);

    /**
     * Source text of the expression; equals and hashCode use only this field.
     */
    private final String expression;

    /**
     * Applied in list order. An empty list makes resolve return the receiver, after the
     * transformation.
     */
    private final List<Part> parts;

    private final Transformation transformation;

    /**
     * transformation must be non-null because resolve calls it unconditionally. Factory.forString
     * returns null for unknown names, so that result has to be checked before it gets here.
     */
    BindingAccessor(String expression, ImmutableList<Part> parts, Transformation transformation) {
        this.expression = expression;
        this.parts = parts;

        this.transformation = transformation;
    }

    /**
     * Threads one value through the parts. For example, [#args, index(0), property(name)] yields
     * the argument array, then its first element, then that element's name, before the
     * transformation runs.
     */
    public Object resolve(BindingAccessorContext ctx) throws BindingAccessorResolutionException {
        LOGGER.debug("Resolving %s", this);

        try {
            // The chain always starts at the receiver, even when the first part is a variable or
            // literal part that discards its input.
            Object obj = ctx.callContext.getThis();
            for (Part p: parts) {
                obj = p.resolve(obj, ctx);
            }
            Object res = transformation.transform(obj, ctx);

            // The guard avoids allocating the wrapper when debug output is off; the wrapper keeps
            // a failing toString on the result from breaking resolution.
            if (LOGGER.isDebug()) {
                LOGGER.debug("Result is %s", new SafeToStringWrapper(res));
            }
            return res;
        } catch (BindingAccessorResolutionException e) {
            throw e;
        } catch (Exception e) {
            throw new BindingAccessorResolutionException(e);
        }
    }

    public String getExpression() {
        return expression;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BindingAccessor that = (BindingAccessor) o;
        // Parts and transformation are ignored, so two accessors with the same text are equal
        // regardless of how they were built.
        return Objects.equal(expression, that.expression);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(expression);
    }

    /**
     * Receives the value produced by the previous part (the receiver for the first part) and
     * returns the value for the next one.
     */
    interface Part {
        Object resolve(Object before, BindingAccessorContext context)
                throws BindingAccessorResolutionException;
    }

    /**
     * Used for e.g. field and dictionary lookups by string key
     */
    static final class FieldPart implements Part {

        private final String fieldName;

        public FieldPart(String fieldName) {
            this.fieldName = fieldName;
        }

        @Override
        public Object resolve(Object before,
                              BindingAccessorContext context)
                throws BindingAccessorResolutionException {

            // Checked explicitly so a null link in the chain reports which name failed, instead of
            // an anonymous NullPointerException.
            if (before == null) {
                throw new BindingAccessorResolutionException(
                        "Can't get field '" + fieldName + "' of null value");
            }
            if (fieldName.length() == 0) {
                throw new BindingAccessorResolutionException("The field name is empty");
            }

            try {
                // Property lookup comes first. A RuntimeException whose root cause is an
                // IntrospectionException means there is no such property, and control falls
                // through to the field lookup. Other failures, such as a getter that throws, are
                // reported immediately.
                return UntypedReference.getProperty(before, fieldName);
            } catch (RuntimeException e) {
                if (!(Throwables.getRootCause(e) instanceof IntrospectionException)) {
                    throw new BindingAccessorResolutionException("Error getting property " + fieldName + " on " + new SafeToStringWrapper(before), e);
                }
            }

            // No such property: fall back to a public field
            Class<?> clazz = before.getClass();
            Field field = null;
            try  {
                // getField finds only public fields, inherited ones included. setAccessible lets
                // get succeed when a public field sits in a non-public class.
                field = clazz.getField(fieldName);
                field.setAccessible(true);
            } catch (NoSuchFieldException e) {
            }

            if (field == null) {
                throw new BindingAccessorResolutionException(
                        "No field or property named " + fieldName);
            }

            try {
                // Access failures are wrapped so callers see only the domain exception.
                return field.get(before);
            } catch (IllegalAccessException e) {
                throw new BindingAccessorResolutionException(e);
            }
        }

        @Override
        public String toString() {
            // Appears in the accessor's debug output, for example "property(name)".
            return "property(" + fieldName + ")";
        }
    }

    /**
     * Used for static lookups, via a static getter or else a public static field
     */
    static final class StaticVariablePart implements Part {

        private final String className;
        private final String fieldName;

        StaticVariablePart(String className, String fieldName) {
            this.className = className;
            this.fieldName = fieldName;
        }

        @Override
        public Object resolve(Object before,
                              BindingAccessorContext context)
                throws BindingAccessorResolutionException {

            Class<?> clazz;
            try {
                try {
                    // The agent's own class loader is tried first, then the application's. An
                    // error is raised only when both fail to find the class.
                    clazz = getClass().getClassLoader().loadClass(
                            className);
                } catch (ClassNotFoundException e) {
                    clazz = context.appClassLoader.loadClass(className);
                }
            } catch (ClassNotFoundException e) {
                throw new BindingAccessorResolutionException(e);
            }

            Method method = null;

            try {
                // Builds the JavaBean getter name by upper-casing the first letter, so "timeout"
                // becomes "getTimeout". getMethod sees only public methods, inherited ones
                // included.
                method = clazz.getMethod("get" + fieldName.substring(0, 1)
                        .toUpperCase(Locale.ENGLISH) + fieldName.substring(1));
            } catch (NoSuchMethodException e) {
            }
            if (method != null) {
                try {
                    method.setAccessible(true);
                    // invoke(null) only works for static methods. An instance getter with this
                    // name fails here and is reported as an error; the field lookup is not tried
                    // in that case.
                    return method.invoke(null);
                } catch (Exception e) {
                    throw new BindingAccessorResolutionException(
                            "Error calling (supposedly) static " + method, e);
                }
            }

            Field field;

            try {
                // Reached only when no getter exists. A public static field is required; a missing
                // one is wrapped as a resolution error.
                field = clazz.getField(fieldName);
            } catch (NoSuchFieldException e) {
                throw new BindingAccessorResolutionException(e);
            }
            try {

                field.setAccessible(true);
                // The null target is valid only because the field is static.
                return field.get(null);
            } catch (Exception e) {
                throw new BindingAccessorResolutionException(e);
            }

        }

        @Override
        public String toString() {
            return "static(" + className + ", " + fieldName + ")";
        }
    }

    /**
     * Used for calling a public no-argument method
     */
    static final class MethodCallPart implements Part {
        private final String methodName;

        MethodCallPart(String methodName) {
            this.methodName = methodName;
        }

        @Override
        public Object resolve(Object before, BindingAccessorContext context)
                throws BindingAccessorResolutionException {

            // A null input makes getClass throw; resolve in the outer class wraps that exception.
            // getMethod finds only public no-argument methods.
            Class<?> clazz = before.getClass();
            Method method;
            try  {
                method = clazz.getMethod(methodName);
            } catch (NoSuchMethodException e) {
                throw new BindingAccessorResolutionException(e);
            }

            try {
                // An exception thrown by the called method arrives as an InvocationTargetException
                // and is wrapped together with reflection failures.
                return method.invoke(before);
            } catch (Exception e) {
                 throw new BindingAccessorResolutionException(e);
            }
        }

        @Override
        public String toString() {
            return "method(" + methodName + ")";
        }
    }

    /**
     * Used for list, array and map lookups by index or key
     */
    static final class IndexPart implements Part {

        /**
         * Must be an Integer for lists and arrays; for maps any key object works.
         */
        final Object index;

        IndexPart(Object index) {
            this.index = index;
        }

        @Override
        public Object resolve(Object before,
                              BindingAccessorContext context)
                throws BindingAccessorResolutionException {

            // Dispatch on whether `before` is a List, an array or a Map;
            // out-of-range indexes give null


            if (before instanceof List) {
                List<?> list = (List<?>) before;
                int intIndex = getIntIndex();
                // An out-of-range or negative index yields null rather than an error. For example,
                // index 5 on a three-element list gives null.
                return 0 <= intIndex && intIndex < list.size() ?
                        list.get(intIndex) : null;

            } else if (before.getClass().isArray()){
                int intIndex = getIntIndex();
                // Array.get also handles primitive arrays and boxes their elements, so int[] works
                // as well as Object[].
                return 0 <= intIndex && intIndex < Array.getLength(before) ?
                        Array.get(before, intIndex) : null;

            } else if (before instanceof Map) {
                // The raw index is used as the key, so an Integer 1 does not find a Long 1L key,
                // because Integer.equals(Long) is false.
                return ((Map<?, ?>)before).get(index);
            } else {
                throw new BindingAccessorResolutionException("Target of index " +
                        "fetching is no container that we support. " +
                        "Its class is: " + before.getClass());
            }
        }

        private int getIntIndex() throws BindingAccessorResolutionException {
            // Only Integer is accepted. A Long or String index is rejected for lists and arrays
            // even if its value would fit.
            if (index instanceof Integer) {
                return (Integer)index;
            } else {
                throw new BindingAccessorResolutionException(
                        "The index is not an integer, so we cannot look inside a list/array. Class was: " +
                                index.getClass());
            }
        }

        @Override
        public String toString() {
            return "index(" + index + ")";
        }

    }

    /**
     * Used for literal values in an expression; resolves to the literal
     * regardless of the previous value.
     */
    static final class LiteralPart implements Part {

        private final Object literal;

        LiteralPart(Object literal) {
            this.literal = literal;
        }

        @Override
        public Object resolve(Object before, BindingAccessorContext context)
                throws BindingAccessorResolutionException {

            // The previous value is ignored, so a literal restarts the chain with a fixed value.
            return literal;
        }

        @Override
        public String toString() {
            // Strings are quoted so the output tells the string '1' apart from the number 1.
            if (literal instanceof String) {
                return "literal('" + literal + "')";
            } else {
                return "literal(" + literal + ")";
            }
        }
    }

    /**
     * Supports #data, #rv, #args, #inst and the other request variables. The value
     * retrieved in this part is used as root in the lookup of the following parts.
     */
    abstract static class NortevelVariablePart implements Part {

        /**
         * Each variable part is stateless, so one instance serves every accessor.
         */
        private static final NortevelVariablePart DATA_SV_PART_INSTANCE = new DataSVPart();

        private static final NortevelVariablePart RETURN_VALUE_SV_PART_INSTANCE = new ReturnValueSVPart();

        private static final NortevelVariablePart ARGS_SV_PART_INSTANCE = new ArgsSVPart();

        private static final NortevelVariablePart THIS_SV_PART_INSTANCE = new ThisSVPart();

        private static final NortevelVariablePart CALL_STACK_SV_PART_INSTANCE = new CallStackSVPart();

        private static final NortevelVariablePart CLIENT_IP_SV_PART_INSTANCE = new ClientIPSVPart();

        private static final NortevelVariablePart REQUEST_URI_SV_PART_INSTANCE = new RequestURISVPart();

        private static final NortevelVariablePart REQUEST_PATH_SV_PART_INSTANCE = new RequestPathSVPart();

        private static final NortevelVariablePart REQUEST_PARAMS_SV_PART_INSTANCE = new RequestParamsSVPart();

        private static final NortevelVariablePart FILTERED_REQUEST_PARAMS_SV_PART_INSTANCE = new FilteredRequestParamsSVPart();

        private static final NortevelVariablePart BODY_SV_PART_INSTANCE = new BodySVPart();

        /**
         * Maps the identifier (without the '#') to its shared instance. An unknown name raises a
         * parsing exception rather than a resolution exception.
         */
        static NortevelVariablePart forIdentifier(String identifier) throws InvalidNortevelVariable {
            switch (identifier) {
                case "data":
                    return DATA_SV_PART_INSTANCE;
                case "rv":
                    return RETURN_VALUE_SV_PART_INSTANCE;
                case "args":
                    return ARGS_SV_PART_INSTANCE;
                case "inst":
                    return THIS_SV_PART_INSTANCE;
                case "caller":
                    return CALL_STACK_SV_PART_INSTANCE;
                case "client_ip":
                    return CLIENT_IP_SV_PART_INSTANCE;
                case "request_uri":
                    return REQUEST_URI_SV_PART_INSTANCE;
                case "request_path":
                    return REQUEST_PATH_SV_PART_INSTANCE;
                case "request_params":
                    return REQUEST_PARAMS_SV_PART_INSTANCE;
                case "filtered_request_params":
                    return FILTERED_REQUEST_PARAMS_SV_PART_INSTANCE;
                case "body":
                    return BODY_SV_PART_INSTANCE;
            }
            throw new InvalidNortevelVariable(identifier);
        }

        @Override
        public final Object resolve(Object before, BindingAccessorContext context)
                throws BindingAccessorResolutionException {
            // final, so every variable part discards its input; the variable's value becomes the
            // root for the parts that follow.
            return resolve(context);
        }

        protected abstract Object resolve(BindingAccessorContext context)
                throws BindingAccessorResolutionException;

        @Override
        public String toString() {
            // Derived from the class name, so DataSVPart prints as "#Data" and ReturnValueSVPart
            // as "#ReturnValue", not as the identifiers that forIdentifier accepts.
            return "#" + getClass().getSimpleName().replace("SVPart", "");
        }

        static final class DataSVPart extends NortevelVariablePart {
            @Override
            public Object resolve(BindingAccessorContext context) {
                return context.ruleData;
            }
        }

        static final class ReturnValueSVPart extends NortevelVariablePart {
            @Override
            public Object resolve(BindingAccessorContext context) {
                // Only exit contexts carry a return value; on method entry #rv resolves to null.
                return context.callContext.isExit() ?
                        context.callContext.asExit().getReturnValue() : null;
            }
        }

        static final class ArgsSVPart extends NortevelVariablePart {
            @Override
            public Object resolve(BindingAccessorContext context) {
                return context.callContext.getArguments();
            }
        }

        static final class ThisSVPart extends NortevelVariablePart {
            @Override
            public Object resolve(BindingAccessorContext context) {
                return context.callContext.getThis();
            }
        }

        static final class CallStackSVPart extends NortevelVariablePart {
            @Override
            public StackTraceElement[] resolve(BindingAccessorContext context) {
                // Captured when the accessor is resolved, so it shows the thread running the
                // callback. It is returned as an array, so index parts can pick individual frames.
                StackTraceElement[] ret = Thread.currentThread().getStackTrace();
                return StrackTraceManipulation.filterFrames(ret);
            }
        }

        static final class ClientIPSVPart extends NortevelVariablePart {
            @Override
            protected Object resolve(BindingAccessorContext context) {
                // Every request variable goes through context.getRequest, so it needs a request
                // context to be present.
                UntypedHttpServletRequest req = context.getRequest();
                return req.getIP();
            }
        }

        static final class RequestURISVPart extends NortevelVariablePart {
            @Override
            protected Object resolve(BindingAccessorContext context) {
                UntypedHttpServletRequest request = context.getRequest();
                String uriWithoutQS = request.getRequestURI();
                String queryString = request.getQueryString();
                // The '?' is added only when there is a query string. For example, "/a" with "x=1"
                // gives "/a?x=1", and "/a" with no query stays "/a".
                if (null == queryString) {
                    return uriWithoutQS;
                } else {
                    return uriWithoutQS + '?' + queryString;
                }

            }
        }

        static final class RequestPathSVPart extends NortevelVariablePart {
            @Override
            protected Object resolve(BindingAccessorContext context) {
                // Unlike #request_uri, this omits the query string.
                return context.getRequest().getRequestURI();
            }
        }

        static final class RequestParamsSVPart extends NortevelVariablePart {
            @Override
            protected Object resolve(BindingAccessorContext context) {
                UntypedHttpServletRequest req = context.getRequest();
                // Returns a map, so a following index part with a string key can select a single
                // parameter.
                return RequestUtils.getEnhancedParameters(req).asMap();
            }
        }

        static final class FilteredRequestParamsSVPart extends NortevelVariablePart {
            @Override
            protected Object resolve(BindingAccessorContext context) {
                UntypedHttpServletRequest req = context.getRequest();
                return RequestUtils.getUnflattenedParametersNoCookies(req);
            }
        }

        static final class BodySVPart extends NortevelVariablePart {
            @Override
            protected Object resolve(BindingAccessorContext context) throws BindingAccessorResolutionException {
                // Reads the request through reqContext directly, which returns the same request
                // that getRequest would.
                return context.reqContext.getRequest().getStoredBody();
            }
        }

    }

    /**
     * Thrown when an expression refers to an unknown nortevel variable.
     */
    static final class InvalidNortevelVariable extends BindingAccessorParsingException {
        public InvalidNortevelVariable(String identifier) {
            super("No such nortevel variable: #." + identifier);
        }
    }

    interface Transformation {

        /**
         * The context supplies the limits and, for URI decoding, the request.
         */
        Object transform(Object object, BindingAccessorContext context);

        class Factory {

            private static final Transformation IDENTITY_INSTANCE = new IdentityTransformation();

            private static final Transformation FLAT_KEYS_INSTANCE = new FlatKeysTransformation();

            private static final Transformation FLAT_VALUES_INSTANCE = new FlatValuesTransformation();

            private static final Transformation URI_DECODE_INSTANCE = new URIDecodeTransformation();

            /**
             * Matching is exact and case-sensitive. An unknown name returns null rather than
             * throwing.
             */
            static Transformation forString(String s) {
                if (s.equals("identity")) {
                    return IDENTITY_INSTANCE;
                }

                if (s.equals("flat_keys")) {
                    return FLAT_KEYS_INSTANCE;
                }

                if (s.equals("flat_values")) {
                    return FLAT_VALUES_INSTANCE;
                }

                if (s.equals("uri_decode")) {
                    return URI_DECODE_INSTANCE;
                }


                return null;
            }
        }

        /**
         * Adapter for transformations that need no context. The two-argument form is final and
         * simply drops the context.
         */
        abstract class IgnoringContext implements Transformation {

            @Override
            public final Object transform(Object object, BindingAccessorContext context) {
                return transform(object);
            }

            protected abstract Object transform(Object object);
        }
    }

    static final class FlatKeysTransformation implements Transformation {
        @Override
        public Object transform(Object object, BindingAccessorContext context) {
            if (object == null) return null;

            BindingAccessorLimits limits = context.limits;
            // Depth-first traversal using an explicit stack, so deep nesting cannot overflow the
            // call stack.
            Stack<Object> toSee = new Stack<>();
            // We hash objects using System.identityHashCode()
            // because collections, maps and arrays
            // might be infinitely recursive data structures and hashCode
            // and equals might not work here.
            Map<Object, Object> seen = new IdentityHashMap<>();

            // A HashSet, so a key that appears in several maps is counted once.
            Set<Object> keys = new HashSet<>();

            toSee.push(object);
            while (!toSee.isEmpty()) {
                Object cur = toSee.pop();

                // The identity check skips containers already visited, which stops cycles and
                // repeated work on shared sub-structures.
                if (seen.containsKey(cur)) continue;
                seen.put(cur, null);

                // Collections and arrays are only descended into. Non-container leaves contribute
                // nothing, because only map keys are collected.
                if (cur instanceof Collection) {
                    toSee.addAll(Collections2.filter((Collection<?>) cur, Predicates.notNull()));
                } else if (cur.getClass().isArray()) {
                    int length = Array.getLength(cur);

                    for (int i = 0; i < length; ++i) {
                        Object arrayElement = Array.get(cur, i);
                        if (arrayElement != null) {
                            toSee.add(arrayElement);
                        }
                    }
                } else if (cur instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) cur;

                    Set<?> newKeys = map.keySet();
                    int resultSize = keys.size();

                    // With room for every new key, all are added. Otherwise only the remaining
                    // room is filled: with maxElements 10, 8 keys already collected and a 5-key
                    // map, 2 keys are added and traversal stops.
                    if (limits.maxElements - resultSize >= newKeys.size()) {
                        keys.addAll(newKeys);
                    } else {
                        // When the set is already full, nothing is added, but the break below
                        // still runs.
                        if (limits.maxElements - resultSize > 0) {
                            long left = limits.maxElements - resultSize;
                            Iterator<?> iterator = newKeys.iterator();
                            for (long l = 0; l < left; ++l) {
                                keys.add(iterator.next());
                            }
                        }
                        // Ends the whole traversal, not just this map. Containers still on the
                        // stack are abandoned.
                        break;
                    }

                    // Values are pushed so that maps nested inside them also give up their keys.
                    toSee.addAll(Collections2.filter(map.values(), Predicates.notNull()));
                }
            }

            return keys;
        }

        @Override
        public String toString() {
            return "flat_keys()";
        }
    }

    private static final class FlatValuesTransformation implements Transformation {

        @Override
        public Object transform(Object object, BindingAccessorContext context) {
            if (object == null) return null;

            BindingAccessorLimits limits = context.limits;
            // push and pop work at the head while add and addAll append at the tail, so children
            // queue behind earlier entries. The order only matters for which values survive when
            // the limit cuts traversal short.
            Deque<Object> toSee = new ArrayDeque<>();

            // We hash objects using System.identityHashCode()
            // because collections, maps and arrays
            // might be infinitely recursive data structures and hashCode
            // and equals might not work here.
            Map<Object, Object> seen = new IdentityHashMap<>();

            // A set, so equal leaf values found in different places are counted once.
            Set<Object> values = new HashSet<>();

            toSee.push(object);
            while (!toSee.isEmpty()) {
                Object cur = toSee.pop();

                // Same identity-based cycle guard as in the key flattening.
                if (seen.containsKey(cur)) continue;
                seen.put(cur, null);

                if (cur instanceof Collection) {
                    toSee.addAll(Collections2.filter((Collection<?>) cur, Predicates.notNull()));
                } else if (cur.getClass().isArray()) {
                    int length = Array.getLength(cur);

                    for (int i = 0; i < length; ++i) {
                        Object arrayVal = Array.get(cur, i);
                        if (arrayVal != null) {
                            toSee.add(arrayVal);
                        }
                    }
                } else if (cur instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) cur;

                    // Map keys are ignored here; only values are followed.
                    toSee.addAll(Collections2.filter(map.values(), Predicates.notNull()));
                } else if (null == cur) {
                    // ignore nulls in leaves too
                } else {
                    // A leaf is anything that is not a collection, array or map, strings and boxed
                    // numbers included.
                    values.add(cur);
                    // Stops once the set reaches the limit. With maxElements 3, the fourth
                    // distinct leaf is never visited.
                    if (values.size() >= limits.maxElements) {
                        break;
                    }
                }
            }

            return values;
        }

        @Override
        public String toString() {
            return "flat_values()";
        }

    }

    static final class IdentityTransformation extends Transformation.IgnoringContext {

        @Override
        public Object transform(Object object) {
            // Returns the value unchanged. toString in the outer class recognises this instance by
            // reference.
            return object;
        }

        @Override
        public String toString() {
            return "identity()";
        }
    }

    static final class URIDecodeTransformation implements Transformation {

        @Override
        public Object transform(Object object, BindingAccessorContext context) {
            if (object == null) {
                return null;
            }

            BindingAccessorLimits limits = context.limits;
            // Any non-null value is decoded through its toString form.
            String str = object.toString();

            // Nothing to decode and too long: just truncate.
            if (!str.contains("%") && str.length() > limits.maxStringLength) {
                // For example, with maxStringLength 5, "abcdefg" becomes "abcde" without any
                // decoding.
                return str.substring(0, limits.maxStringLength);
            }

            UntypedHttpServletRequest request = context.getRequest();
            // The charset comes from the current request, so this transformation needs a request
            // context.
            Charset charset = request.getURIEncoding();
            // The length limit is passed on so the decoded result is also bounded.
            return RequestUtils.decodeString(str, charset, false, limits.maxStringLength);
        }

        @Override
        public String toString() {
            return "uri_decode()";
        }
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
                .add("parts", parts);
        // The compare is by reference against the identity singleton, which keeps debug output
        // short in the common case.
        if (transformation != Transformation.Factory.IDENTITY_INSTANCE) {
            helper.add("transformation", transformation);
        }
        return helper.toString();
    }
}
