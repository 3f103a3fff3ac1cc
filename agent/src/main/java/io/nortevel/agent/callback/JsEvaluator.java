/*
 * Evaluates user JavaScript definitions and calls one named function in them with Java arguments,
 * using a script engine chosen once at construction and an adapter suited to that engine. Each
 * adapter rewrites a definition so its functions are stored under nortevel_<hash>_<name>, runs it
 * once per engine or bindings, and reuses it on later calls with the same hash and function name.
 * Engine and bindings pools keep concurrent calls apart, and a shared set of failed hashes makes
 * eval return null for definitions that already failed. The generic adapter passes arguments and
 * results as JSON strings, the Nashorn adapter passes raw Java objects, and the Graal adapter
 * wraps arguments in polyglot proxies and turns results back into lists and maps.
 */
package io.nortevel.agent.callback;

import com.oracle.truffle.js.scriptengine.GraalJSEngineFactory;
import com.oracle.truffle.js.scriptengine.GraalJSScriptEngine;

import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonProcessingException;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import io.nortevel.agent.relocated.com.google.common.base.Charsets;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.base.Throwables;
import io.nortevel.agent.relocated.com.google.common.cache.CacheBuilder;
import io.nortevel.agent.relocated.com.google.common.cache.CacheLoader;
import io.nortevel.agent.relocated.com.google.common.cache.LoadingCache;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;
import io.nortevel.agent.relocated.com.google.common.collect.Sets;
import io.nortevel.agent.relocated.com.google.common.io.Resources;
import io.nortevel.agent.relocated.com.google.common.primitives.Ints;
import io.nortevel.agent.relocated.com.google.common.primitives.Primitives;
import io.nortevel.agent.untyped.UntypedReference;
import io.nortevel.agent.util.NestedJar;
import java.io.nortevel.agent.instrumentation.boot.AbstractCallbackDispatcher;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URL;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.Proxy;
import org.graalvm.polyglot.proxy.ProxyArray;
import org.graalvm.polyglot.proxy.ProxyObject;

/**
 * One instance holds a single adapter for its whole life, and the choice between engine kinds is
 * never revisited after the constructor.
 */
public class JsEvaluator {

    private static final Logger LOGGER = LoggerFactory.get(JsEvaluator.class);

    /**
     * Hashes of definitions that failed, added by the generic adapter when running a definition
     * throws and by the Nashorn adapter when compiling throws; the Graal adapter adds nothing.
     * Entries are never removed, so a failed hash is skipped for the life of this evaluator. The
     * set is concurrent because eval may run on several threads at once.
     */
    private final Set<String> failedDefinitionHashes = Sets.newConcurrentHashSet();

    /**
     * Serializes arguments and parses results for the generic adapter, and is used by the Nashorn
     * adapter only to format its debug log line.
     */
    private final ObjectMapper objectMapper;

    private final JsEvaluatorAdapter adapter;

    /**
     * When true, createAdapter always picks the JSON-based generic adapter, even for Nashorn or
     * Graal.js factories.
     */
    private final boolean forceGenericAdapter;

    /**
     * Autoprobes for an engine and allows the engine-specific adapters.
     */
    public JsEvaluator() throws NoJavaScriptEngineException {
        this(false, null);
    }

    /**
     * A null engine means autoprobe; any other value is resolved by
     * getExplicitScriptEngineFactory, which throws NoJavaScriptEngineException for an unknown
     * name.
     */
    public JsEvaluator(boolean forceGenericAdapter, String engine)
            throws NoJavaScriptEngineException {
        objectMapper = new ObjectMapper();

        ScriptEngineManager manager = new ScriptEngineManager();

        // Must be assigned before createAdapter runs, because createAdapter reads it to pick the
        // adapter.
        this.forceGenericAdapter = forceGenericAdapter;

        ScriptEngineFactory factory = getAvailableScriptFactory(manager,
                engine);

        adapter = createAdapter(factory);
    }


    /**
     * Autoprobe prefers Graal.js over Nashorn, then the packaged Nashorn, then Rhino. With
     * factories [Nashorn 1.8.0_60, Graal.js] the result is Graal.js; with only Nashorn 1.8.0_40 on
     * Java 8 it is Rhino, because that Nashorn is rejected and 1.8 is below 15.
     */
    static ScriptEngineFactory getAvailableScriptFactory(
            ScriptEngineManager manager, String desiredEngine)
            throws NoJavaScriptEngineException {
        ScriptEngineFactory ret = null;
        List<ScriptEngineFactory> engineFactories = manager.getEngineFactories();
        if (desiredEngine == null) { // autoprobe
            for (ScriptEngineFactory fact : engineFactories) {
                // Only the first functional Nashorn is kept; a later one falls through to the
                // Graal check, fails it and leaves ret unchanged.
                if (isNashorn(fact) && isNashornFunctional(fact)) {
                    //There may be later for Graal.js further down
                    if (ret == null) {
                        ret = fact;
                        continue;
                    }
                }
                // Graal.js replaces any Nashorn picked earlier, and with several Graal.js
                // factories the last one wins.
                if (isGraal(fact)) {
                    ret = fact;
                }
            }

            // A null version, from a missing or unparsable property, skips the packaged Nashorn
            // and goes straight to Rhino.
            Double version = getJavaSpecificationversion();
            if (ret == null && version != null && version >= 15) {
                try {
                    // Any failure here is only logged, so autoprobe still ends with Rhino.
                    ret = loadNashornIoNortevel();
                } catch (Exception e) {
                    LOGGER.warn(e, "Could not load packaged nashorn");
                }
            }

            if (ret == null) {
                ret = RhinoLoader.getScriptEngineFactory();
            }
        } else {
            ret = getExplicitScriptEngineFactory(desiredEngine, engineFactories);
        }

        LOGGER.info("Using %s version %s implementing %s version %s, type %s",
                ret.getEngineName(), ret.getEngineVersion(),
                ret.getLanguageName(), ret.getLanguageVersion(),
                ret.getClass().getName());
        return ret;
    }

    /**
     * Recognized names are embedded_rhino, embedded_nashorn, anything starting with
     * graal.js-debug, or any name listed by an installed factory's getNames.
     */
    private static ScriptEngineFactory getExplicitScriptEngineFactory(String desiredEngine,
                                                                      List<ScriptEngineFactory> engineFactories)
            throws NoJavaScriptEngineException {
        ScriptEngineFactory ret = null;
        if (desiredEngine.equals("embedded_rhino")) {
            ret = RhinoLoader.getScriptEngineFactory();
        } else if (desiredEngine.equals("embedded_nashorn")) {
            try {
                ret = loadNashornIoNortevel();
            } catch (ClassNotFoundException e) {
                throw new UndeclaredThrowableException(e);
            }
        } else if (desiredEngine.startsWith("graal.js-debug")) {
            //TODO: should we verify that this is indeed connected to a proper thing?
            String path = UUID.randomUUID().toString();

            // Builds a polyglot engine with the experimental inspect options enabled, suspend
            // turned on and a random UUID as the inspect path, so each call gets a distinct path.
            Engine engine = Engine.newBuilder().allowExperimentalOptions(true)
                    .option("inspect", "4242")
                    .option("inspect.Path", path)
                    .option("inspect.Suspend", "true")
                    .build();
            try {
                // The Graal.js factory is built on that engine through its declared constructor
                // taking an Engine, made accessible by reflection; unchecked failures are rethrown
                // as they are and checked ones are wrapped.
                Constructor<GraalJSEngineFactory> constructor =
                        GraalJSEngineFactory.class.getDeclaredConstructor(Engine.class);
                constructor.setAccessible(true);
                ret = constructor.newInstance(engine);
            } catch (Exception e) {
                Throwables.throwIfUnchecked(e);
                throw new UndeclaredThrowableException(e);
            }
        } else {
            // Collects every name seen so the error can list what was available; if several
            // factories carry the desired name, the last one wins.
            List<String> found = Lists.newArrayList();
            for (ScriptEngineFactory fact : engineFactories) {
                List<String> engineNames = fact.getNames();
                found.addAll(engineNames);
                if (engineNames.contains(desiredEngine)) {
                    ret = fact;
                }
            }

            if (ret == null) {
                throw new NoJavaScriptEngineException("Could not find engine "
                        + desiredEngine + ". Available names: " + found);
            }
        }
        return ret;
    }

    /**
     * Loads the packaged Nashorn reflectively, giving the loader a function that unpacks a named
     * dependency: name x maps to resource io/nortevel/agent/resources/x.jar_ unpacked as x.jar. IO
     * failures surface unchecked.
     */
    private static ScriptEngineFactory loadNashornIoNortevel() throws ClassNotFoundException {
        LOGGER.info("Will try to load embedded Nashorn");

        // The loader class is found by name at run time, so its absence surfaces as
        // ClassNotFoundException: the explicit embedded_nashorn path wraps it, while autoprobe
        // catches it and logs.
        return (ScriptEngineFactory) UntypedReference.invokeMethodStatic(
                Class.forName("io.nortevel.agent.nashorn.NashornLoader")
                , "getScriptEngineFactory"
                , new Class<?>[] {Function.class}
                , new Function<String, File>() {
                    @Override
                    public File apply(String name) {
                        String path = String.format("io/nortevel/agent/resources/%s.jar_", name);
                        try {
                            return NestedJar.unpackDependency(path, name + ".jar");
                        } catch (IOException e) {
                            throw new UndeclaredThrowableException(e);
                        }
                    }
                });
    }

    /**
     * Parses the specification version as a double, e.g. "1.8" gives 1.8 and "17" gives 17.0. A
     * missing property makes parseDouble throw a RuntimeException, which is logged, and null is
     * returned.
     */
    private static Double getJavaSpecificationversion() {
        Double ret = null;
        try {
            ret = Double.parseDouble(System.getProperty("java.specification.version"));
        } catch (RuntimeException rte) {
            LOGGER.warn(rte, "Error obtaining java specification version");
        }
        return ret;
    }

    /**
     * Given an ScriptEngineFactory tells whether it applies to a functional version
     * of nashorn. Versions 1.8.0_51 and below are considered not functional.
     */
    private static boolean isNashornFunctional(ScriptEngineFactory fact) {
        String engineVersion = fact.getEngineVersion();
        // e.g. 1.8.0_51
        Pattern p = Pattern.compile("1\\.8\\.0_(\\d+)");

        Matcher matcher = p.matcher(engineVersion);

        // Only versions of the exact form 1.8.0_N are judged: 1.8.0_51 gives false, 1.8.0_60 gives
        // true, and a version such as 11.0.2 does not match, so it gives true.
        if (matcher.matches()) {
            if (Integer.parseInt(matcher.group(1)) <= 51) {
                LOGGER.warn("On this runtime version, Nashorn is presumably not "
                        + "functional for our purposes. Falling back to the (slower) "
                        + "embedded Rhino. You are strongly encouraged to a more "
                        + "recent Java release in the 1.8 series.");

                return false;
            }
        }
        return true;
    }

    private static boolean isNashorn(ScriptEngineFactory fact) {
        // Case-insensitive substring match, so an engine name containing "Nashorn" in any case
        // counts.
        return fact.getEngineName().toLowerCase(Locale.ENGLISH).contains("nashorn");
    }

    private static boolean isGraal(ScriptEngineFactory fact) {
        // Exact, case-sensitive match on the engine name.
        return "Graal.js".equals(fact.getEngineName());
    }

    /**
     * The Nashorn and Graal adapters each take one engine from the factory and share it, while the
     * generic adapter keeps the factory and creates engines on demand. None of them calls
     * prepareBindings here; their pools do so lazily at eval time, after the constructor has
     * assigned adapter, which prepareBindings calls go through.
     */
    private JsEvaluatorAdapter createAdapter(ScriptEngineFactory factory) {
        if (!forceGenericAdapter && isNashorn(factory)) {
            try {
                return new NashornAdapter(factory.getScriptEngine());
            } catch (ScriptException e) {
                throw new UndeclaredThrowableException(e);
            }
        } else if (!forceGenericAdapter && isGraal(factory)) {
            return new GraalAdapter(factory.getScriptEngine());
        } else {
            return new GenericJsEvaluatorAdapter(factory);
        }
    }

    /**
     * The hash alone decides reuse: once nortevel_<hash>_<func> exists in an engine or bindings,
     * later definitions text with the same hash is not evaluated there. A skipped call returns
     * null, the same value a function with no JSON result gives through the generic adapter.
     */
    public Object eval(String definitions, String func, String hash,
            Object... arguments) throws ScriptException {
        if (failedDefinitionHashes.contains(hash)) {
            LOGGER.debug("Skipping execution of %s for definition with hash %s " +
                    "because of previous definition failure", func, hash);
            return null;
        }
        return adapter.eval(definitions, func, hash, arguments);
    }

    /**
     * For func check and hash ab12 this gives nortevel_ab12_check; all adapters look the function up
     * under this name.
     */
    protected final String generateWrapperFuncName(String func, String hash) {
        return "nortevel_" + hash + '_' + func;
    }

    /**
     * Pools call prepareBindings on each engine or bindings they create, before it is handed out,
     * so eval can rely on whatever setup the adapter put there.
     */
    interface JsEvaluatorAdapter {
        Object eval(String definitions, String func, String hash,
                Object... arguments) throws ScriptException;

        void prepareBindings(ScriptEngine engine, Bindings bindings)
                throws ScriptException;
    }

    /**
     * Pools separate script engines, so that simultaneous evaluations
     * do not share an engine.
     */
    private class ScriptEnginePool {
        private final ScriptEngineFactory scriptEngineFactory;
        /**
         * Used as a stack through push and pollFirst, so the most recently returned engine, whose
         * definitions are most likely already loaded, is reused first. The pool has no size cap,
         * and engines are never discarded.
         */
        private final Deque<ScriptEngine> scriptEngines = new LinkedBlockingDeque<ScriptEngine>();

        private ScriptEnginePool(ScriptEngineFactory scriptEngineFactory) {
            this.scriptEngineFactory = scriptEngineFactory;
        }

        ScriptEngine borrow() throws ScriptException {
            // An empty pool gives null, and a fresh engine is created, so the number of engines
            // grows to the highest number of concurrent calls.
            ScriptEngine engine = scriptEngines.pollFirst();
            if (engine == null) {
                engine = scriptEngineFactory.getScriptEngine();
                Bindings bindings = engine.createBindings();
                // The new bindings become the engine scope before prepareBindings runs, so the
                // wrapper code lands where doEval later looks with getBindings(ENGINE_SCOPE).
                engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
                adapter.prepareBindings(engine, bindings);
            }
            return engine;
        }

        void giveBack(ScriptEngine engine) {
            scriptEngines.push(engine);
        }
    }

    /**
     * Hands out separate bindings on one shared engine, used by the Nashorn and Graal adapters;
     * each bindings is its own global scope, so definitions are loaded per bindings.
     */
    private class BindingsPool {
        private final ScriptEngine scriptEngine;

        // used as a stack: the most recently returned bindings are reused
        // first, as the js code is more likely to be already defined in them
        private final Deque<Bindings> bindingsStack = new LinkedBlockingDeque<Bindings>();

        private BindingsPool(ScriptEngine scriptEngine) {
            this.scriptEngine = scriptEngine;
        }

        Bindings borrow() throws ScriptException {
            Bindings bindings = bindingsStack.pollFirst();
            if (bindings == null) {
                bindings = scriptEngine.createBindings();
                // A new bindings gets the adapter's setup, such as the Nashorn auxiliary functions
                // or the Graal access flag, before its first use.
                adapter.prepareBindings(scriptEngine, bindings);
            }
            return bindings;
        }

        void giveBack(Bindings bindings) {
            bindingsStack.push(bindings);
        }
    }

    /**
     * Works with any JSR-223 engine by passing every argument and result across as a JSON string,
     * at the cost of a parse and serialize on each call.
     */
    private class GenericJsEvaluatorAdapter implements JsEvaluatorAdapter {
        /**
         * The JS code evaluated into each new engine's bindings. It defines
         * nortevel_json_wrap, which wraps a function so that its JSON input
         * arguments are parsed into JS objects and its return value is
         * serialized to JSON. This makes the JS user code cleaner, without
         * any special constructs.
         */
        private static final String JSON_WRAPPER_CODE =
                "function nortevel_json_wrap(func) {\n    return function json_wrapper() {\n        var decoded = [];\n        for (var i = 0; i < arguments.length; i++) {\n            decoded.push(JSON.parse(arguments[i]));\n        }\n        return JSON.stringify(func.apply(this, decoded));\n    }\n}\n";

        /**
         * The JS code wrapping each user definition. It iterates over
         * functions declared in the definition of a callback and acts as follows:
         *
         * - In the case the identifier name of the function begins with 'nortevel_',
         *   nothing is done.
         *
         * - In any other case, the function is wrapped so as to perform automatic
         *   JSON encoding and decoding, declared to 'nortevel_'hash'_'func rather
         *   to 'func' (where hash corresponds to the hash of the definition),
         *   and 'func' itself is set to undefined.
         */
        private static final String EVAL_DEF_WRAPPER =
                "(function() {\n" +
                "    this['%s'] = %s\n" +
                "}.bind(this))()\n\n" +

                "Object.keys(this).forEach(function (name) {\n" +
                "    if (typeof this[name] === 'function' && !name.startsWith('nortevel_')) {\n" +
                "        this['nortevel_%s_' + name] = nortevel_json_wrap(this[name]);\n" +
                "        this[name] = undefined;\n" +
                "    }\n" +
                "}.bind(this));\n";

        private final ScriptEnginePool pool;

        GenericJsEvaluatorAdapter(ScriptEngineFactory engineFactory) {
            this.pool = new ScriptEnginePool(engineFactory);
        }

        @Override
        public Object eval(String definitions, String func, String hash, Object... arguments)
                throws ScriptException {
            // Each call gets an engine that no other concurrent call holds, and the finally
            // returns it even when evaluation throws, together with any definitions it has loaded.
            ScriptEngine engine = pool.borrow();

            try {
                return doEval(engine, definitions, func, hash, arguments);
            } finally {
                pool.giveBack(engine);
            }
        }

        protected Object doEval(
                ScriptEngine engine,
                String definitions,
                String func,
                String hash,
                Object... arguments
        )
                throws ScriptException {
            // Every argument is sent as its own JSON string, which nortevel_json_wrap parses back
            // with JSON.parse. Arguments Jackson cannot serialize fail here with a
            // RuntimeException, before any definition runs.
            Object[] wrappedArguments = convertToJson(arguments);

            String jsonWrapperFuncName = generateWrapperFuncName(func, hash);

            // Definitions are evaluated into the engine scope, so their renamed functions appear
            // in these bindings.
            Bindings binds = engine.getBindings(ScriptContext.ENGINE_SCOPE);

            if (!binds.containsKey(jsonWrapperFuncName)) {
                // modify name to handle quotes.
                String escapedFuncName = func.replaceAll("'", "\\'");
                // The placeholders take the function name, the definition text and the hash, in
                // that order. For func check and hash ab12 the definition is first stored as
                // this['check'], then every function in scope not starting with nortevel_, check
                // included, is JSON-wrapped and moved to nortevel_ab12_check, leaving check
                // undefined.
                definitions = String.format(EVAL_DEF_WRAPPER, escapedFuncName, definitions, hash);
                // If this throws, the hash is recorded as failed and later eval calls for it
                // return null without running anything.
                runDefinitions(engine, definitions, hash);
            }

            Object result;
            try {
                // Definitions without func leave nothing under the wrapper name, and the engine
                // throws NoSuchMethodException, which is rewrapped as a ScriptException like any
                // other non-script failure.
                result = ((Invocable) engine).invokeFunction(jsonWrapperFuncName,
                        wrappedArguments);
            } catch (NoSuchMethodException e) {
                throw new ScriptException(e);
            } catch (Exception e) {
                if (e instanceof ScriptException) {
                    throw (ScriptException) e;
                } else {
                    throw new ScriptException(e);
                }
            }

            LOGGER.debug("Result of executing JS func %s: %s", func, result);

            // The wrapped function returns JSON.stringify of the user result, e.g. {a:1} becomes
            // the string {"a":1}, which is parsed here into a Map a=1.
            return convertReturnValue(result);
        }

        private void runDefinitions(ScriptEngine engine, String definitions, String hash)
                throws ScriptException {
            try {
                engine.eval(definitions);
            } catch (Exception e) {
                failedDefinitionHashes.add(hash);
                if (e instanceof ScriptException) {
                    throw (ScriptException) e;
                } else {
                    throw new ScriptException(e);
                }
            }
        }

        /**
         * Maps each argument to its JSON text, e.g. "x" gives "\"x\"", null gives "null" and a map
         * a=1 gives {"a":1}; the output array keeps the input order and length.
         */
        private Object[] convertToJson(Object[] arguments) {
            Object[] wrappedArguments = new Object[arguments.length];
            for (int i = 0; i < arguments.length; i++) {
                wrappedArguments[i] = convertArgument(arguments[i]);
            }
            return wrappedArguments;
        }

        private String convertArgument(Object argument) {
            try {
                return objectMapper.writeValueAsString(argument);
            } catch (JsonProcessingException e) {
                throw new RuntimeException("Argument is not convertible to json", e);
            }
        }

        /**
         * Anything that is not a String, such as the undefined that JSON.stringify returns for
         * undefined, becomes null rather than an error; malformed JSON becomes a RuntimeException.
         */
        private Object convertReturnValue(Object value) {
            if (!(value instanceof String)) {
                return null;
            }
            try {
                return objectMapper.readValue((String) value, Object.class);
            } catch (IOException ioe) {
                throw new RuntimeException("Error converting return value from JSON",
                        ioe);
            }
        }

        @Override
        public void prepareBindings(ScriptEngine engine, Bindings binds) throws ScriptException {
            // Defines nortevel_json_wrap in the given bindings, which the definition wrapper calls
            // for every function it moves.
            engine.eval(JSON_WRAPPER_CODE, binds);
        }
    }

    /**
     * Unwraps a cache ExecutionException: a RuntimeException cause is rethrown as it is, a
     * ScriptException cause is returned for the caller to throw, and any other cause makes it
     * throw UndeclaredThrowableException around the original exception.
     */
    private ScriptException extractScriptExceptionOrThrow(Exception e) {
        Throwable cause = e.getCause();

        if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
        } else if (cause instanceof ScriptException) {
            return (ScriptException) cause;
        } else {
            throw new UndeclaredThrowableException(e);
        }
    }

    /**
     * Parameter types of JSObject.call, taking the this-object and the argument array, which are
     * looked up by reflection because the JSObject class is resolved at run time.
     */
    private static final Class<?>[] NASHORN_JSOBJECT_CALL_PARAMETER_TYPES =
            {Object.class, Object[].class};

    /**
     * Shares one Nashorn engine across calls, giving each concurrent call its own bindings.
     * Definitions are compiled once per distinct wrapped text through the cache and then evaluated
     * into each bindings that needs them, and arguments are passed to the function as raw Java
     * objects with no JSON step.
     */
    private class NashornAdapter implements JsEvaluatorAdapter {
        /**
         * Same scheme as the generic wrapper, but functions are wrapped with nortevel_nashorn_wrap,
         * which must already be defined in the bindings it runs in; prepareBindings evaluates the
         * auxiliary script into each new bindings for that.
         */
        static final String EVAL_DEF_WRAPPER = "(function() {\n" +
            "    this['%s'] = %s\n" +
            "}.bind(this))()\n" +

            "Object.keys(this).forEach(function (name) {\n" +
            "    if (typeof this[name] === 'function' && !name.startsWith('nortevel_')) {\n" +
            "        this['nortevel_%s_' + name] = nortevel_nashorn_wrap(this[name]);\n" +
            "        this[name] = undefined;\n" +
            "    }\n" +
            "}.bind(this));\n";

        /**
         * Compiled auxiliary script that defines nortevel_nashorn_wrap; prepareBindings evaluates
         * it into each new bindings.
         */
        final CompiledScript auxFunctions;
        final ScriptEngine scriptEngine;
        final BindingsPool bindingsPool;
        final Class<?> jsObjectClass;
        /**
         * Compiled scripts keyed by their full source text, holding both the auxiliary script and
         * every wrapped definition.
         */
        final LoadingCache<String, CompiledScript> compiledScriptCache;

        NashornAdapter(ScriptEngine scriptEngine) throws ScriptException {
            this.scriptEngine = scriptEngine;

            // Created first because the auxiliary script below is compiled through it.
            this.compiledScriptCache = createCompiledScriptCache();

            URL stream = getClass().getClassLoader().getResource(
                "io/nortevel/agent/callback/nashorn_aux_funcs.js");

            // A missing resource fails construction with a NullPointerException carrying this
            // message.
            Preconditions.checkNotNull(stream, "Expected to find nashorn_aux_funcs.js");

            try {
                String auxFunctionsStr = Resources.toString(stream, Charsets.UTF_8);
                // Compiling through the cache makes the auxiliary script take up one of its
                // entries, so it can be evicted like any definition; the compiled instance is kept
                // in this field regardless.
                auxFunctions = compiledScriptCache.get(auxFunctionsStr);
            } catch (IOException e) {
                throw new UndeclaredThrowableException(e);
            } catch (ExecutionException e) {
                throw extractScriptExceptionOrThrow(e);
            }
            bindingsPool = new BindingsPool(scriptEngine);

            try {
                // The packaged Nashorn is relocated under io.nortevel, so its JSObject has a
                // different name. Loading through the engine's own class loader gives the same
                // Class its function objects implement, which the reflective call below needs.
                if (scriptEngine.getClass().getName().startsWith("io.nortevel.")) {
                    jsObjectClass = scriptEngine.getClass().getClassLoader()
                            .loadClass("io.nortevel.nashorn.api.scripting.JSObject");
                } else {
                    jsObjectClass = scriptEngine.getClass().getClassLoader()
                            .loadClass("jdk.nashorn.api.scripting.JSObject");
                }
            } catch (ClassNotFoundException nfe) {
                throw new UndeclaredThrowableException(nfe);
            }

            // Runs after every field is set, so a failure here still fails the whole constructor.
            prepareNashorn();
        }

        /**
         * Evaluates in the engine's default context, not in any pooled bindings, so nothing
         * defined here is visible to callbacks.
         */
        private void prepareNashorn() throws ScriptException {
            // prime Nashorn with a first evaluation
            scriptEngine.eval("(function() {}).bind(this)");

        }

        @Override
        public Object eval(String definitions, String func, String hash, Object... arguments)
                throws ScriptException {
            // Each concurrent call holds its own bindings, and the finally returns it even on
            // failure, with its loaded definitions, for reuse.
            Bindings binds = bindingsPool.borrow();

            try {
                return doEval(binds, definitions, func, hash, arguments);
            } finally {
                bindingsPool.giveBack(binds);
            }
        }

        protected Object doEval(Bindings binds, String definitions, String func,
                String hash, Object... arguments)
                throws ScriptException {

            Object jsFunc = getOrDefineFunction(binds, definitions, func, hash);

            // Calls JSObject.call with a null this-object and the raw arguments as the argument
            // array; the result is returned unchanged, so callers may receive engine-specific
            // objects.
            Object result = UntypedReference.invokeMethod(jsObjectClass,
                "call", NASHORN_JSOBJECT_CALL_PARAMETER_TYPES, jsFunc, null, arguments);

            // The JSON round trip only formats the debug message; if it fails, the raw result is
            // logged, and the returned value is never affected.
            if (LOGGER.isDebug()) {
                Object transfResult = result;
                try {
                    transfResult = objectMapper.writeValueAsString(transfResult);
                    transfResult = objectMapper.readValue((String) transfResult, Object.class);
                } catch (RuntimeException | IOException e) {
                    //NOOP
                }

                LOGGER.debug("Result of executing JS func %s: %s", func, transfResult);
            }

            return result;
        }

        private Object getOrDefineFunction(Bindings binds, String definitions, String func,
                String hash)
                throws ScriptException {
            String funcName = generateWrapperFuncName(func, hash);

            // Null means this bindings has not run the definition yet, even if another bindings
            // from the pool already has.
            Object jsFunc = binds.get(funcName);

            if (jsFunc == null) {
                // modify name to handle quotes.
                String escapedFuncName = func.replaceAll("'", "\\'");
                definitions = String.format(EVAL_DEF_WRAPPER, escapedFuncName, definitions, hash);

                CompiledScript compiledScript;
                try {
                    // The key is the full wrapped text, which embeds func and hash, so the same
                    // definitions called through two different function names compile twice. Only
                    // compile failures mark the hash as failed; an exception from
                    // compiledScript.eval below propagates without marking it.
                    compiledScript = compiledScriptCache.get(definitions);
                } catch (ExecutionException e) {
                    failedDefinitionHashes.add(hash);

                    throw extractScriptExceptionOrThrow(e);
                }

                compiledScript.eval(binds);


                jsFunc = binds.get(funcName);

                // The definition ran but produced no function named func, so nothing was moved to
                // the wrapper name.
                if (jsFunc == null) {
                    throw new ScriptException("function " + funcName + " not found, "
                        + "possible definition doesn't include the function '" + func + "'. "
                        + "Key set in bindings is " + binds.keySet());
                }
            }
            return jsFunc;
        }

        /**
         * Guava evicts entries once more than 500 are held. The loader pairs each pause with a
         * resume in finally, so the dispatcher is resumed even when compile throws.
         */
        private LoadingCache<String, CompiledScript> createCompiledScriptCache() {
            return CacheBuilder.newBuilder()
                    .maximumSize(500)
                    .initialCapacity(100)
                    .build(new CacheLoader<String, CompiledScript>() {
                        @Override
                        public CompiledScript load(String code)
                                throws Exception {
                            try {
                                AbstractCallbackDispatcher.instancePauseDispatcher();
                                return ((Compilable) scriptEngine).compile(code);
                            } finally {
                                AbstractCallbackDispatcher.instanceResumeDispatcher();
                            }
                        }
                    });
        }

        @Override
        public void prepareBindings(ScriptEngine engine, Bindings binds)
                throws ScriptException {
            // Any engine other than this adapter's own fails with IllegalStateException, since the
            // compiled auxiliary script belongs to that engine.
            Preconditions.checkState(engine == scriptEngine);

            auxFunctions.eval(binds);
        }
    }

    /**
     * Renames the user's functions without JSON wrapping, passes arguments as polyglot proxies
     * that JavaScript can read like objects and arrays, and converts the returned Value into Java
     * lists, maps and plain values.
     */
    private class GraalAdapter implements JsEvaluatorAdapter {
        /**
         * Same layout as the other wrappers, but each function is moved as it is, with no wrapping
         * call.
         */
        final static String EVAL_DEF_WRAPPER = "(function() {\n" +
                "    this['%s'] = %s\n" +
                "}.bind(this))()\n" +

                "Object.keys(this).forEach(function (name) {\n" +
                "    if (typeof this[name] === 'function' && !name.startsWith('nortevel_')) {\n" +
                "        this['nortevel_%s_' + name] = this[name];\n" +
                "        this[name] = undefined;\n" +
                "    }\n" +
                "}.bind(this));\n";
        private final GraalJSScriptEngine graalJSScriptEngine;
        private final BindingsPool bindingsPool;
        /**
         * Public getContext of the Graal.js bindings class, used to reach the polyglot Context
         * behind each bindings.
         */
        private final Method getContextMeth;

        public GraalAdapter(ScriptEngine scriptEngine) {
            graalJSScriptEngine = (GraalJSScriptEngine) scriptEngine;

            bindingsPool = new BindingsPool(scriptEngine);
            getContextMeth = extractGetContextMethod(scriptEngine);
        }

        /**
         * Construction fails with a RuntimeException unless the engine-scope bindings class has
         * the simple name GraalJSBindings; the method is resolved once here and reused for every
         * bindings from the pool.
         */
        private Method extractGetContextMethod(ScriptEngine scriptEngine) {
            Bindings bindings = scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE);
            Class<? extends Bindings> aClass = bindings.getClass();

            if (!"GraalJSBindings".equals(aClass.getSimpleName())) {
                throw new RuntimeException("Expected bindings class to be GraalJSBindings; " +
                    "instead we got " + aClass.getName());
            }

            try {
                Method getContext = aClass.getMethod("getContext");
                getContext.setAccessible(true);
                return getContext;
            } catch (NoSuchMethodException e) {
                throw new UndeclaredThrowableException(e);
            }
        }

        @Override
        public Object eval(String definitions, String func, String hash, Object... arguments)
                throws ScriptException {
            Bindings binds = bindingsPool.borrow();

            try {
                return doEval(binds, definitions, func, hash, arguments);
            } finally {
                bindingsPool.giveBack(binds);
            }
        }

        protected Object doEval(Bindings binds, String definitions, String func, String hash,
                                Object... arguments) throws ScriptException {
            String funcName = generateWrapperFuncName(func, hash);
            // Looks up the renamed function in this bindings' context; null means its definition
            // has not run here yet.
            Value jsFunc = fetchJsFunc(binds, funcName);

            if (jsFunc == null) {
                // modify name to handle quotes.
                String escapedFuncName = func.replaceAll("'", "\\'");
                definitions = String.format(EVAL_DEF_WRAPPER, escapedFuncName, definitions, hash);
                // A failure here propagates without recording the hash as failed, so the next call
                // with that hash tries the definition again.
                graalJSScriptEngine.eval(definitions, binds);


                jsFunc = fetchJsFunc(binds, funcName);

                if (jsFunc == null) {
                    throw new ScriptException("function " + funcName + " not found, "
                            + "possible definition doesn't include the function '" + func + "'. "
                            + "Key set in bindings is " + binds.keySet());
                }
            }

            // Each argument is proxied separately, e.g. a String passes through unchanged, an int
            // array becomes PrimitiveJavaProxyArray and null stays null.
            Object[] wrappedArgs = new Object[arguments.length];
            for (int i = 0; i < wrappedArgs.length; i++) {
                wrappedArgs[i] = GraalProxy.create(arguments[i]);
            }

            Value res = jsFunc.execute(wrappedArgs);

            // The Value is converted into plain Java types before it is returned, so no polyglot
            // Value is handed to the caller.
            return ValueConverter.convert(res);
        }

        private Value fetchJsFunc(Bindings binds, String funcName) {
            try {
                // The member is read from the polyglot context's js bindings rather than through
                // Bindings.get, so the function comes back as a Value that can be executed
                // directly.
                Context ctx = (Context) getContextMeth.invoke(binds);
                Value func = ctx.getBindings("js").getMember(funcName);

                // Value.getMember gives null for a missing member, which callers read as the
                // definition not having run yet.
                if (func == null) {
                    return null;
                }

                // A member that exists but cannot be executed is an error rather than a missing
                // function, so the caller does not try the definition again.
                if (!func.canExecute()) {
                    throw new IllegalStateException(funcName + " is not executable");
                }

                return func;
            } catch (IllegalAccessException|InvocationTargetException e) {
                throw new UndeclaredThrowableException(e);
            }
        }

        @Override
        public void prepareBindings(ScriptEngine engine, Bindings bindings)
                throws ScriptException {
            // Graal.js's script engine reads this key as a context option, so it is put into each
            // bindings when that bindings is created, before its context is used.
            bindings.put("polyglot.js.allowAllAccess", true);
        }
    }

    /**
     * Proxies are built lazily: create wraps only the top value, and nested values are wrapped
     * when JavaScript reads them.
     */
    private static class GraalProxy implements Proxy {
        static Object create(Object obj) {
            if (obj == null) {
                return null;
            }

            Class<?> clazz = obj.getClass();

            // Boxed primitives, including Character, and any CharSequence pass through as they
            // are, e.g. Integer 5 or a String.
            if (Primitives.isWrapperType(clazz) || obj instanceof CharSequence) {
                return obj;
            }

            if (clazz.isArray()) {
                // Object arrays are indexed directly, while primitive arrays go through
                // reflection, which boxes each element.
                if (obj instanceof  Object[]) {
                    return new JavaArrayProxyArray((Object[]) obj);
                } else {
                    return new PrimitiveJavaProxyArray(obj);
                }
            }

            if (obj instanceof Map) {
                return new MapProxyObject((Map) obj);
            }

            if (obj instanceof List) {
                return new ListProxyArray((List) obj);
            }

            // Iterables that are not lists are copied into a list once, here, so JavaScript sees a
            // snapshot and can read it by index.
            if (obj instanceof Iterable) {
                List<?> items = Lists.newArrayList((Iterable) obj);

                return new ListProxyArray(items);
            }

            // Any other object is exposed through its JavaBean read properties.
            return new JavaObjectProxyObject(obj);
        }

        static class MapProxyObject implements ProxyObject {
            private final Map<?, ?> map;

            MapProxyObject(Map<?, ?> map) {
                this.map = map;
            }

            @Override
            public Object getMember(String key) {
                // Values are wrapped when read, so nested maps or lists also become proxies.
                return create(map.get(key));
            }

            @Override
            public Object getMemberKeys() {
                // Only String keys are listed, e.g. a map with keys "a" and 2 shows JavaScript
                // only "a".
                ImmutableList.Builder<String> listBuilder = new ImmutableList.Builder<String>();

                for (Object k: map.keySet()) {
                    if (k instanceof String) {
                        listBuilder.add((String) k);
                    }
                }

                return listBuilder.build();
            }

            @Override
            public boolean hasMember(String key) {
                return map.containsKey(key);
            }

            @Override
            public void putMember(String key, Value value) {
                // Proxies are read-only; any write from JavaScript fails with
                // UnsupportedOperationException.
                throw new UnsupportedOperationException();
            }
        }

        static class JavaObjectProxyObject implements ProxyObject {
            private final Object object;
            private final Map<String, PropertyDescriptor> properties;

            JavaObjectProxyObject(Object obj) {
                this.object = obj;

                ImmutableMap.Builder<String, PropertyDescriptor> builder;
                builder = ImmutableMap.builder();
                try {
                    // Introspection stops at Object, so getClass does not show up as a class
                    // property; e.g. getName() gives a property name.
                    PropertyDescriptor[] descrs =
                        Introspector.getBeanInfo(obj.getClass(), Object.class)
                            .getPropertyDescriptors();
                    for (PropertyDescriptor descriptor : descrs) {
                        builder.put(descriptor.getName(), descriptor);
                    }
                    this.properties = builder.build();
                } catch (IntrospectionException e) {
                    throw new UndeclaredThrowableException(e);
                }
            }

            @Override
            public Object getMember(String key) {
                if (!properties.containsKey(key)) {
                    return null;
                }

                PropertyDescriptor propertyDescriptor = properties.get(key);
                Method readMethod = propertyDescriptor.getReadMethod();

                // A property with only a setter has no read method and reads as null.
                if (readMethod == null) {
                    return null;
                }

                try {
                    Object res = readMethod.invoke(object);

                    // Property values are wrapped again, so nested beans and collections become
                    // proxies too.
                    return create(res);
                } catch (IllegalAccessException|InvocationTargetException e) {
                    throw new UndeclaredThrowableException(e);
                }
            }

            @Override
            public Object getMemberKeys() {
                // Gives the property names in the map's order, the same keys that hasMember
                // accepts.
                String[] res = new String[properties.size()];

                int i = 0;
                for (String name: properties.keySet()) {
                    res[i++] = name;
                }

                return res;
            }

            @Override
            public boolean hasMember(String key) {
                return properties.containsKey(key);
            }

            @Override
            public void putMember(String key, Value value) {
                throw new UnsupportedOperationException();
            }
        }

        /**
         * Supplies member keys for the array-like proxies as decimal strings, e.g. limit 3 gives
         * "0", "1", "2", and null outside that range.
         */
        static class RangeArray implements ProxyArray {
            private final int limit;

            RangeArray(int limit) {
                this.limit = limit;
            }

            @Override
            public String get(long index) {
                if (index < 0 || index >= limit) {
                    return null;
                }

                return Long.toString(index);
            }

            @Override
            public void set(long index, Value value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public long getSize() {
                return limit;
            }
        }

        /**
         * Exposes an Object array both as a JavaScript array and as an object whose keys are the
         * index strings.
         */
        static class JavaArrayProxyArray implements ProxyArray, ProxyObject {
            private final Object[] array;

            JavaArrayProxyArray(Object[] array) {
                this.array = array;
            }

            @Override
            public Object get(long index) {
                if (index > Integer.MAX_VALUE
                    || index < 0) {
                    return new ArrayIndexOutOfBoundsException();
                }

                return create(array[(int) index]);
            }

            @Override
            public void set(long index, Value value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public long getSize() {
                return array.length;
            }

            @Override
            public Object getMember(String key) {
                // Keys that are not decimal integers, e.g. "length" or "x", read as null; "1"
                // reads element 1.
                Integer integer = Ints.tryParse(key);

                if (integer == null) {
                    return null;
                }

                return get(integer);
            }

            @Override
            public Object getMemberKeys() {
                return new RangeArray(array.length);
            }

            @Override
            public boolean hasMember(String key) {
                Integer integer = Ints.tryParse(key);

                if (integer == null) {
                    return false;
                }

                // Only keys that parse to an index inside the array count as members, e.g. "2" on
                // a length-3 array but not "3".
                return integer >= 0 && integer < array.length;
            }

            @Override
            public void putMember(String key, Value value) {
                throw new UnsupportedOperationException();
            }
        }

        static class PrimitiveJavaProxyArray implements ProxyArray, ProxyObject {
            private final Object array;

            PrimitiveJavaProxyArray(Object array) {
                this.array = array;
            }


            @Override
            public Object get(long index) {
                if (index > Integer.MAX_VALUE
                        || index < 0) {
                    return new ArrayIndexOutOfBoundsException();
                }

                // Array.get boxes the element, e.g. int 7 becomes Integer 7, which create passes
                // through unchanged.
                return create(Array.get(array, (int) index));
            }

            @Override
            public void set(long index, Value value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public long getSize() {
                return Array.getLength(array);
            }

            @Override
            public Object getMember(String key) {
                Integer integer = Ints.tryParse(key);

                if (integer == null) {
                    return null;
                }

                return get(integer);
            }

            @Override
            public Object getMemberKeys() {
                // Keys are "0" up to length minus one, read from the array's current length.
                return new RangeArray(Array.getLength(array));
            }

            @Override
            public boolean hasMember(String key) {
                Integer integer = Ints.tryParse(key);

                if (integer == null) {
                    return false;
                }

                return integer >= 0 && integer < Array.getLength(array);
            }

            @Override
            public void putMember(String key, Value value) {
                throw new UnsupportedOperationException();
            }
        }

        /**
         * Exposes a List like an array, reading elements through list.get when JavaScript asks for
         * them.
         */
        private static class ListProxyArray implements ProxyArray, ProxyObject {
            private final List<?> list;

            private ListProxyArray(List<?> list) {
                this.list = list;
            }

            @Override
            public Object get(long index) {
                if (index > Integer.MAX_VALUE
                        || index < 0) {
                    return new ArrayIndexOutOfBoundsException();
                }

                // Reads go straight to the backing list, so JavaScript sees any change made to the
                // list after the proxy was built.
                return create(list.get((int) index));
            }

            @Override
            public void set(long index, Value value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public long getSize() {
                return list.size();
            }

            @Override
            public Object getMember(String key) {
                Integer integer = Ints.tryParse(key);

                if (integer == null) {
                    return null;
                }

                return get(integer);
            }

            @Override
            public Object getMemberKeys() {
                return new RangeArray(list.size());
            }

            @Override
            public boolean hasMember(String key) {
                Integer integer = Ints.tryParse(key);

                if (integer == null) {
                    return false;
                }

                // Bounds are checked against the list's current size on each call.
                return integer >= 0 && integer < list.size();
            }

            @Override
            public void putMember(String key, Value value) {
                throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * Converts a Graal result recursively into null, List, LinkedHashMap or a plain host value.
     */
    private static class ValueConverter {
        static Object convert(Value value) {
            if (value == null || value.isNull()) {
                return null;
            }

            // Arrays are tested before members, because JavaScript arrays also have members; e.g.
            // [1,{a:2}] becomes a list of 1 and a map a=2.
            if (value.hasArrayElements()) {
                long arraySize = value.getArraySize();
                List<Object> list = Lists.newArrayListWithCapacity((int) arraySize);

                for (long i = 0; i < arraySize; i++) {
                    Value arrayElement = value.getArrayElement(i);
                    list.add(convert(arrayElement));
                }

                return list;
            }

            if (value.hasMembers()) {
                // A LinkedHashMap keeps the member order the Value reports.
                Map<String, Object> map = Maps.newLinkedHashMap();

                Set<String> memberKeys = value.getMemberKeys();
                for (String k: memberKeys) {
                    Value member = value.getMember(k);
                    map.put(k, convert(member));
                }

                return map;
            }

            // Remaining values, such as numbers, strings and booleans, are mapped to their default
            // Java host types.
            return value.as(Object.class);
        }
    }
}
