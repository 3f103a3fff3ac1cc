/*
 * Runs rule callbacks written in JavaScript. The definition maps method names to lists of strings
 * whose last element is JS code and whose earlier elements are binding accessor expressions, all
 * parsed once at construction into JsMethodCall objects. The pre, post and failing hooks run only
 * when the definition has a key of that name. Each run resolves the accessors, evaluates the code
 * with those values as arguments, and acts on the returned map. That map can record an attack,
 * record metric observations, return a status, or chain to another named method with a replaced
 * return value or replaced accessor expressions.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.callback.ba.BindingAccessor;
import io.nortevel.agent.callback.ba.BindingAccessorContext;
import io.nortevel.agent.callback.ba.BindingAccessorParser;
import io.nortevel.agent.callback.ba.BindingAccessorParsingException;
import io.nortevel.agent.callback.ba.BindingAccessorResolutionException;
import io.nortevel.agent.metric.MetricObservation;
import io.nortevel.agent.relocated.com.google.common.base.Charsets;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;
import io.nortevel.agent.relocated.com.google.common.hash.Hashing;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.rule.conditions.SimplifiedBindingAccessorsStore;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.logging.LoggerFactory;

import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

/**
 * A callback implemented in JavaScript.
 */
public class JsCallback extends Callback {


    /**
     * Shared by every instance; if no JavaScript engine can be created, class initialization
     * fails.
     */
    private static final JsEvaluator EVALUATOR;
    /**
     * @see JsCallback.JsMethodCall
     */
    protected final Map<String, JsCallback.JsMethodCall> methods;

    static {
        try {
            EVALUATOR = new JsEvaluator();
        } catch (NoJavaScriptEngineException e) {
            LoggerFactory.get(JsEvaluator.class).error(e, "Could not instantiation JavaScript evaluator");
            throw new UndeclaredThrowableException(e);
        }
    }

    public JsCallback(Rule rule, Map<String, Object> callbackDefinition) {
        super(rule);

        // transformEntries returns a lazy view; copying it into an ImmutableMap parses every
        // definition now, so a bad definition makes the constructor throw.
        Map<String, JsMethodCall> map = Maps.transformEntries(callbackDefinition,
                new Maps.EntryTransformer<String, Object, JsMethodCall>() {
                    @Override
                    public JsCallback.JsMethodCall transformEntry(String key, Object value) {
                        return createJsMethodCall(key, value);
                    }
                });
        methods = ImmutableMap.copyOf(map);
    }

    @Override
    protected boolean shouldPreRun() {
        // The hook runs only when the definition has a pre key; post and failing follow the same
        // rule with their own keys.
        return methods.containsKey("pre");
    }


    @Override
    protected Map<String, Object> doPre(RuleExecutionContext executionCtx, CallContext.Enter callCtx, SimplifiedBindingAccessorsStore store) {
        JsMethodCall jmc = methods.get("pre");
        return call(jmc, executionCtx, callCtx, store);
    }

    @Override
    protected boolean shouldPostRun() {
        return methods.containsKey("post");
    }

    @Override
    public Map<String, Object> doPost(RuleExecutionContext executionCtx, CallContext.Exit callCtx, SimplifiedBindingAccessorsStore store) {
        JsMethodCall jmc = methods.get("post");
        return call(jmc, executionCtx, callCtx, store);
    }

    @Override
    protected boolean shouldFailingRun() {
        return  methods.containsKey("failing");
    }

    @Override
    public Map<String, Object> doFailing(RuleExecutionContext executionCtx, CallContext.Exit callCtx, SimplifiedBindingAccessorsStore store) {
        JsMethodCall jmc = methods.get("failing");
        return call(jmc, executionCtx, callCtx, store);
    }

    /**
     * Requires a non-empty list of non-null strings. The last string is the JS code and the rest
     * are accessor expressions; for example, ["a", "b", code] gives two accessors. A one-element
     * list gives a method with no arguments.
     */
    private JsCallback.JsMethodCall createJsMethodCall(String method, Object obj) {
        if (obj == null) {
            throw new BadCallbackDefinition("Definition for method " + method + " is null");
        } else if (!(obj instanceof List)) {
            throw new BadCallbackDefinition(method + " definition is not a list. Class is " + obj.getClass() + ", value is " + obj);
        }

        List<?> l = (List<?>) obj;
        if (l.isEmpty()) {
            throw new BadCallbackDefinition(method + " definition is an empty list");
        }

        for (Object lelem : l) {
            if (lelem == null) {
                throw new BadCallbackDefinition("Method definition for " + method
                        + " should be a list of strings, but got a null as an element");
            } else if (!(lelem instanceof String)) {
                throw new BadCallbackDefinition("Method definition for " + method
                        + " should be a list of strings, but got an object of class " + lelem.getClass() + ", value " + lelem);
            }
        }

        // This subList is a view over the definition list, and bindingAccessorsFromStringList
        // copies it.
        @SuppressWarnings("unchecked") List<String> bindingAccessorsExpression = (List<String>) l.subList(0, l.size() - 1);
        String jsCode = (String) l.get(l.size() - 1);
        List<BindingAccessor> bindingAccessorsList = bindingAccessorsFromStringList(method, bindingAccessorsExpression);
        return new JsMethodCall(method, bindingAccessorsList, jsCode);
    }

    /**
     * Parses each expression in order; a parse failure becomes a BadCallbackDefinition naming the
     * method. Lists.transform is lazy, so parsing actually happens inside copyOf.
     */
    private List<BindingAccessor> bindingAccessorsFromStringList(final String method, List<String> list) {
        // parse the ba expressions
        Function<Object, BindingAccessor> strToBa = new Function<Object, BindingAccessor>() {
            @Override
            public BindingAccessor apply(Object input) {
                try {
                    return BindingAccessorParser.parse((String) input);
                } catch (BindingAccessorParsingException e) {
                    throw new BadCallbackDefinition("Invalid ba (method " + method + ")", e);
                }
            }
        };
        List<BindingAccessor> bindingAccessorsList = Lists.transform(list, strToBa);
        return ImmutableList.copyOf(bindingAccessorsList);
    }

    /**
     * Evaluates one method and then acts on its result. A null result means no status. "record"
     * and "observations" are handled first. Without "call", the map is returned as the status,
     * with rule_name added to a copy when the status is raise. With "call", the named method runs
     * recursively, optionally with a new return value from "data" or new accessor expressions from
     * "args".
     */
    private Map<String, Object> call(JsMethodCall jmc, RuleExecutionContext executionCtx, CallContext callCtx, SimplifiedBindingAccessorsStore store) {
        BindingAccessorContext bindingAccessorContext = createBindingAccessorContext(executionCtx, callCtx);
        // The holder lets the catch blocks report the arguments that were resolved before a
        // failure in evaluation; it stays null if resolution itself fails.
        ResolvedBasHolder resolvedBasHolder = new ResolvedBasHolder();
        try {
            Map<String, Object> result = jmc.call(bindingAccessorContext, store, resolvedBasHolder);
            if (result == null) {
                // no status
                return null;
            }

            if (result.get("record") != null) {
                recordAttack(executionCtx, result.get("record"));
            }
            if (result.get("observations") != null) {
                recordJsProvidedObservations(executionCtx, result.get("observations"));
            }

            if (result.get("call") ==  null) {
                if ("raise".equals(result.get("status"))) {
                    // The copy leaves the script's own map unchanged while adding the rule name.
                    Map<String, Object> resultWithRuleName = Maps.newHashMap();
                    resultWithRuleName.putAll(result);
                    resultWithRuleName.put("rule_name", rule.name);
                    return resultWithRuleName;
                }
                return result;
            }

            String methodToCall = (String) result.get("call");
            JsMethodCall newMethodCall = methods.get(methodToCall);
            // Chaining to a name missing from the definition fails, and the error names both the
            // target and the calling method.
            if (newMethodCall == null) {
                throw new CallbackExecutionException(methodToCall, resolvedBasHolder.resolvedBas,
                        "Cannot chain call to " + methodToCall + ": no such method (from " + jmc.method + ")");
            }

            // containsKey is used, so a "data" key whose value is null still replaces the return
            // value with null.
            boolean overrideReturnValue = result.containsKey("data");
            boolean overrideArguments = result.containsKey("args");
            CallContext newCallContext = overrideReturnValue ? callCtx.withNewReturnValue(result.get("data"))
                    : callCtx;
            if (overrideArguments) {
                // The new expressions keep the target's JS code and must match its accessor count;
                // otherwise a ScriptException is thrown and then wrapped below.
                newMethodCall = newMethodCall.withNewBindingAccessors(
                        bindingAccessorsFromStringList(
                                methodToCall + " (args override)",
                                convertArrayIntoList(result.get("args"))));
            }
            // Every step of a chain uses the same store, and the records and observations from
            // each step are all kept.
            return call(newMethodCall, executionCtx, newCallContext, store);
        } catch (CallbackExecutionException e) {
            // Rethrown unchanged so that failures from a chained step are not wrapped twice.
            throw e;
        } catch (Exception e) {
            // Any other failure is wrapped with this method's name and whatever arguments had been
            // resolved.
            throw new CallbackExecutionException(jmc.method, resolvedBasHolder.resolvedBas, e);
        }
    }

    /**
     * Each observation must be a list of 3 or 4 items: the first two are cast to String and the
     * third is the observed value. Any other size throws, and call wraps that as a callback
     * failure.
     */
    private void recordJsProvidedObservations(RuleExecutionContext ctx, Object observations) throws Exception {
        Iterable<List<?>> observationsIterable = convertArrayIntoList(observations);
        for (Object innerObj : observationsIterable) {
            List<?> obs = convertArrayIntoList(innerObj);
            if (obs.size() == 3 || obs.size() == 4) {
                MetricObservation metricObservation = new MetricObservation((String) obs.get(0), (String) obs.get(1), obs.get(2));
                recordObservation(ctx, metricObservation);
            } else {
                // wrong number of items
                throw new IllegalArgumentException("Bad observation (wrong no. items): " + obs);
            }
        }
    }


    /**
     * Accepts a java.util.List, or a Nashorn ScriptObjectMirror converted through its to(Class)
     * method called by reflection; anything else throws. A null input fails at getClass.
     */
    private List convertArrayIntoList(Object obj) throws Exception {
        if (obj instanceof List) {
            return (List) obj;
        }

        // special handling for Nashorn script objects
        if (obj.getClass().getName().endsWith(".nashorn.api.scripting.ScriptObjectMirror")) {
            Method m = obj.getClass().getMethod("to", Class.class);
            return (List) m.invoke(obj, List.class);
        }

        throw new IllegalArgumentException("Don't know how to turn " + obj + " into an iterable");
    }


    /**
     * For enter calls, returns the pre method's resolved arguments; exit calls yield an empty
     * array. A resolution failure becomes a one-element array that holds the error message.
     */
    @Override
    protected Object[] extractArgsForSlowCall(RuleExecutionContext executionCtx, CallContext callCtx, SimplifiedBindingAccessorsStore store) {
        if (!callCtx.isEnter()) {
            return new Object[0];
        }
        JsMethodCall jmc = methods.get("pre");
        BindingAccessorContext bindingAccessorContext = createBindingAccessorContext(executionCtx, callCtx);
        try {
            return jmc.resolveBas(bindingAccessorContext, store);
        } catch (BindingAccessorResolutionException e) {
            return new Object[]{"error resolving bas: " + e.getMessage()};
        }
    }

    /**
     * Holds one method's name, its accessors and its code; the fields are final, and a changed
     * accessor list produces a new instance.
     */
    private static class JsMethodCall {
        private final String method;
        private final List<BindingAccessor> bindingAccessors;
        private final String jsCode;
        private final String jsCodeHash;

        JsMethodCall(String method, List<BindingAccessor> bindingAccessors, String jsCode) {
            this.method = method;
            this.bindingAccessors = bindingAccessors;
            this.jsCode = jsCode;
            // The MD5 of the code, taken over its ISO-8859-1 bytes, is passed to the evaluator
            // along with the code and the method name.
            jsCodeHash = Hashing.md5().hashString(jsCode, Charsets.ISO_8859_1).toString();
        }

        public JsCallback.JsMethodCall withNewBindingAccessors(List<BindingAccessor> newBAs) throws ScriptException {
            if (newBAs.size() != bindingAccessors.size()) {
                throw new ScriptException("The number of arguments cannot be changed in a chained JS method call");
            }
            return new JsMethodCall(method, newBAs, jsCode);
        }

        /**
         * Resolves the arguments, stores them in the holder before evaluation, and then runs the
         * code. A null result passes through; any result that is not a Map throws a
         * ScriptException.
         */
        Map<String, Object> call(BindingAccessorContext context, SimplifiedBindingAccessorsStore store, ResolvedBasHolder resolvedBasHolder) throws BindingAccessorResolutionException, NoSuchMethodException, ScriptException {
            Object[] arguments = resolveBas(context, store);
            resolvedBasHolder.resolvedBas = arguments;
            Object eval = EVALUATOR.eval(jsCode, method, jsCodeHash, arguments);
            if (eval == null) {
                return null;
            }
            if (eval instanceof Map) {
                @SuppressWarnings({"unchecked"}) Map<String, Object> m = (Map<String, Object>) eval;
                return m;
            } else {
                throw new ScriptException("The JS function did not return a map. It returned instead an object of class "
                        + eval.getClass() + ": " + eval);
            }
        }

        /**
         * Values are in accessor order. A value present in the store takes precedence over
         * resolving from the context, and a null store means every accessor is resolved from the
         * context.
         */
        private Object[] resolveBas(BindingAccessorContext context, SimplifiedBindingAccessorsStore store) throws BindingAccessorResolutionException {
            Object[] arguments = new Object[bindingAccessors.size()];
            int i = 0;
            for (BindingAccessor acc : bindingAccessors) {
                Optional<Object> stored;
                if (store != null && (stored = store.get(acc)).isPresent()) {
                    arguments[i++] = stored.get();
                } else {
                    arguments[i++] = acc.resolve(context);
                }


            }
            return arguments;
        }


    }

    /**
     * A mutable holder that JsMethodCall.call fills, so that error reports in JsCallback.call can
     * include the resolved arguments.
     */
    private static class ResolvedBasHolder {
        Object[] resolvedBas;
    }
}
