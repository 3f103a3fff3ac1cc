/*
 * Detects query injection in MongoDB driver calls by pairing the call's filter text with request
 * parameter values that are complete JSON objects. doPre asks the shared suspicious-parameter
 * cache for such values. If there are any, it asks the concrete subclass for the filter text. It
 * stores both in a per-thread MongoCallbackContext and then hands over to the JavaScript callback,
 * which can read them through the static getContext. The three subclasses differ only in where the
 * filter sits among the call's arguments.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.http.RequestUtils;
import io.nortevel.agent.relocated.com.blogspot.mydailyjava.weaklockfree.DetachedThreadLocal;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonFactory;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonParser;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonToken;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.rule.conditions.SimplifiedBindingAccessorsStore;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.agent.untyped.UntypedReference;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.io.IOException;
import java.util.Map;

public abstract class MongoInjectionCallback extends JsCallback {

    /**
     * Static, so all Mongo variants share one per-request cache of JSON-object parameter values.
     */
    private static final SuspiciousParameters.SuspiciousParametersCache SUSPICIOUS_PARAMETERS_CACHE =
            new SuspiciousParameters.SuspiciousParametersCache();

    private static final SuspiciousParameters.SuspiciousParametersCalculator SUSPICIOUS_PARAMETERS_CALCULATOR =
            new SuspiciousParamForMongoInjectionCalculator();

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * The factory of a shared ObjectMapper is used only to create streaming parsers in the
     * calculator below.
     */
    private static final JsonFactory JSON_FACTORY = OBJECT_MAPPER.getFactory();

    /**
     * Holds one context per thread so the JS callback invoked from doPre on the same thread can
     * fetch the filter and parameter values.
     */
    private static final DetachedThreadLocal<MongoCallbackContext> CONTEXT =
            new DetachedThreadLocal<>(DetachedThreadLocal.Cleaner.INLINE);

    private final SuspiciousParameters suspiciousParameters;

    public MongoInjectionCallback(Rule rule, Map<String, Object> callbackDefinition) {
        super(rule, callbackDefinition);
        this.suspiciousParameters = new SuspiciousParameters(SUSPICIOUS_PARAMETERS_CACHE,
                SUSPICIOUS_PARAMETERS_CALCULATOR);
    }

    /**
     * Returns the value last set on the calling thread by doPre.
     */
    public static MongoCallbackContext getContext() {
        return CONTEXT.get();
    }

    @Override
    protected Map<String, Object> doPre(RuleExecutionContext executionCtx,
                                        CallContext.Enter callCtx,
                                        SimplifiedBindingAccessorsStore store) {
        SuspiciousParameters.SuspiciousParametersSet suspiciousParamValues =
                suspiciousParameters.getSuspiciousParamValues(executionCtx);
        // Without any JSON-object parameter there is nothing for the JS side to compare, so it is
        // not called.
        if (suspiciousParamValues.isEmpty()) {
            return NO_ACTION;
        }

        String jsonFilter = getJsonFilter(callCtx);

        if (jsonFilter == null) {
            logger.debug("No json filter, skipping");
            return NO_ACTION;
        }

        // The context is set only here, immediately before the JS callback runs; early returns
        // above leave the thread's previous value in place.
        CONTEXT.set(new MongoCallbackContext(jsonFilter, suspiciousParamValues));

        // The JS callback's decision is returned unchanged.
        return super.doPre(executionCtx, callCtx, store);
    }

    /**
     * Returns the filter as text, or null when the call carries no usable filter, which makes
     * doPre skip the check.
     */
    protected abstract String getJsonFilter(CallContext callCtx);

    public static final class CommandVariantCallback extends MongoInjectionCallback {

        public CommandVariantCallback(Rule rule, Map<String, Object> callbackDefinition) {
            super(rule, callbackDefinition);
        }

        @Override
        protected String getJsonFilter(CallContext callCtx) {
            // The command document is expected as the second argument.
            if (callCtx.getArguments().length < 2) {
                return null;
            }
            // org.bson.BsonDocument
            Object request = callCtx.argumentAt(1);
            // Looks up the "filter" key through a reflective get on the object viewed as an
            // org.bson.BsonDocument.
            Object filter = new UntypedBsonDocument(request).get("filter");
            if (filter == null) {
                return null;
            }
            return filter.toString();
        }
    }

    public static final class QueryVariantCallback extends MongoInjectionCallback {

        public QueryVariantCallback(Rule rule, Map<String, Object> callbackDefinition) {
            super(rule, callbackDefinition);
        }

        @Override
        protected String getJsonFilter(CallContext callCtx) {
            // Here the second argument itself is the filter, and its toString supplies the text.
            if (callCtx.getArguments().length < 2) {
                return null;
            }
            Object filter = callCtx.argumentAt(1);
            if (filter == null) {
                return null;
            }
            return filter.toString();
        }
    }

    public static final class CommandObjectVariantCallback extends MongoInjectionCallback {

        public CommandObjectVariantCallback(Rule rule, Map<String, Object> callbackDefinition) {
            super(rule, callbackDefinition);
        }

        @Override
        protected String getJsonFilter(CallContext callCtx) {
            // The request object is expected as the third argument.
            if (callCtx.getArguments().length < 3) {
                return null;
            }
            Object commandObject = callCtx.argumentAt(2);
            // Types are checked by class name through UntypedReference, so the driver classes need
            // not be on the agent's classpath.
            if (!UntypedReference.isInstanceOf(commandObject, "com.mongodb.bulk.UpdateRequest")
                    && !UntypedReference.isInstanceOf(commandObject, "com.mongodb.bulk.DeleteRequest")) {
                logger.debug("Third argument is neither of type UpdateRequest nor DeleteRequest");
                return null;
            }

            // Reads the request's "filter" property reflectively; a null filter skips the check.
            Object filter = new UntypedReference(commandObject)
                    .getProperty("filter");
            if (filter == null) {
                return null;
            }
            return filter.toString();
        }
    }

    /**
     * Per-thread data handed over to the JS callback.
     */
    public static final class MongoCallbackContext {
        /**
         * Public mutable fields read directly by the JS side.
         */
        public String filterQuery;
        public Iterable<String> jsonLikeParamValues;

        public MongoCallbackContext(String filterQuery, Iterable<String> jsonLikeParamValues) {
            this.filterQuery = filterQuery;
            this.jsonLikeParamValues = jsonLikeParamValues;
        }
    }

    /**
     * Parameter-type signature for the reflective get(Object) call.
     */
    private static final Class<?>[] OBJECT_CLASS_ARRAY = { Object.class };

    private static final class UntypedBsonDocument extends UntypedReference {

        UntypedBsonDocument(Object object) {
            super(object, "org.bson.BsonDocument");
        }

        /**
         * Invokes get(Object) on the wrapped document and returns whatever it returns, including
         * null when the key is missing.
         */
        Object get(Object key) {
            return invokeMethod("get", OBJECT_CLASS_ARRAY, key);
        }

    }

    private static final class SuspiciousParamForMongoInjectionCalculator
            implements
            SuspiciousParameters.SuspiciousParametersCalculator {
        @Override
        public Iterable<String> apply(UntypedHttpServletRequest input) {
            return Iterables.filter(RequestUtils.getFlattenedParameterValues(input),
                    new Predicate<String>() {
                        @Override
                        public boolean apply(String input) {
                            // Keeps a value only if its first token opens an object and the parser
                            // reaches the end without an error; for example "{\"$ne\":1}" is kept,
                            // "[1]" and "abc" are dropped, and the truncated "{\"a\":" fails with
                            // an IOException and is dropped.
                            JsonParser parser = null;
                            try {
                                // only JSON objects are of interest
                                parser = JSON_FACTORY.createParser(input);
                                JsonToken firstToken = parser.nextToken();
                                if (firstToken != JsonToken.START_OBJECT) {
                                    return false;
                                }
                                // read till the end to ensure that JSON is valid
                                //noinspection StatementWithEmptyBody
                                while (parser.nextToken() != null) {
                                }
                                return true;
                            } catch (IOException e) {
                                return false;
                            } finally {
                                // The parser is closed on every path; a failure while closing is
                                // ignored so it cannot change the result.
                                try {
                                    if (parser != null) {
                                        parser.close();
                                    }
                                } catch (IOException e) {
                                    // do nothing
                                }
                            }
                        }
                    });
        }
    }
}
