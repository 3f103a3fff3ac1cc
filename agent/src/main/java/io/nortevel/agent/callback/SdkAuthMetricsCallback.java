/*
 * Counts SDK login attempts as metric observations. Before the instrumented call runs, it reads a
 * success flag and a map of authentication keys from the arguments and records one observation
 * under a success or fail category. The observation key is a JSON string built from the keys and
 * the client IP, so equal key maps from the same IP give the same key. The keys are written
 * through SdkAuthKeysWrapper, whose serializer emits the map as a list of key-value pairs via
 * SafeTypesSerializer.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.json.SafeTypesSerializer;
import io.nortevel.agent.metric.MetricObservation;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonGenerator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonProcessingException;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.SerializerProvider;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.annotation.JsonSerialize;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ser.std.StdSerializer;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.io.IOException;
import java.util.Map;

public class SdkAuthMetricsCallback
        extends Callback.IgnoringSimplifiedbindingAccessorStore {

    /**
     * Shared by all instances; Jackson's ObjectMapper is safe to use from several threads for
     * serialization once configured.
     */
    private final static ObjectMapper MAPPER = new ObjectMapper();
    private final Logger logger = LoggerFactory.get(getClass());

    public SdkAuthMetricsCallback(
            Rule rule,
            Map<String, Object> ignored) {
        super(rule);
    }

    @Override
    protected boolean shouldPreRun() {
        return true;
    }

    @Override
    protected Map<String, Object> doPre(
            RuleExecutionContext executionCtx, CallContext.Enter callCtx) {
        // Argument 0 must be a non-null Boolean, since the cast unboxes it; argument 1 is treated
        // as a raw Map.
        boolean success = (boolean) callCtx.argumentAt(0);
        String category = success ? "sdk-login-success" : "sdk-login-fail";

        Map authKeys = (Map) callCtx.argumentAt(1);
        // A null or empty key map produces no observation.
        if (authKeys == null || authKeys.size() == 0) {
            logger.info("Ignoring authTrack call: empty authentication keys");
            return NO_ACTION;
        }

        String clientIp = executionCtx.getRequestContext().getRequest().getIP();

        // ImmutableMap.of rejects null values, so a null client IP throws NullPointerException
        // here. The order is fixed as keys first, then ip, which keeps the JSON key stable.
        Map<String, Object> obsKeyObj = ImmutableMap.of(
                "keys", new SdkAuthKeysWrapper(authKeys),
                "ip", clientIp);

        String metricKey;
        try {
            // The @JsonSerialize annotation on the wrapper makes the mapper use
            // SdkAuthKeysWrapperSerializer for the keys entry. Any serialization error drops the
            // observation with only a warning.
            metricKey = MAPPER.writeValueAsString(obsKeyObj);
        } catch (JsonProcessingException e) {
            logger.warn(e, "Error serializing auth keys of SDK call");
            return NO_ACTION;
        }

        MetricObservation obs =
                new MetricObservation(category, metricKey, 1);
        // Each call contributes a count of 1 under the chosen category and key.
        recordObservation(executionCtx, obs);

        return NO_ACTION;
    }

    @JsonSerialize(using = SdkAuthKeysWrapperSerializer.class)
    public static class SdkAuthKeysWrapper {
        /**
         * Holds the caller's map itself and reads it only when serialized.
         */
        private final Map<Object, Object> map;

        public SdkAuthKeysWrapper(@SuppressWarnings("rawtypes") Map map) {
            //noinspection unchecked
            this.map = map;
        }

    }

    public static class SdkAuthKeysWrapperSerializer
            extends StdSerializer<SdkAuthKeysWrapper> {

        private final StdSerializer<Object> safeTypesSerializer =
                new SafeTypesSerializer();

        protected SdkAuthKeysWrapperSerializer() {
            super(SdkAuthKeysWrapper.class);
        }

        @Override
        public void serialize (
                SdkAuthKeysWrapper value, JsonGenerator gen, SerializerProvider provider)
            throws IOException {
            // Lazily turns each entry into a two-element list [key, value], so the map is written
            // as a list of pairs rather than a JSON object, in the source map's iteration order.
            Iterable<Iterable<Object>> transform = Iterables.transform(
                    value.map.entrySet(),
                    new Function<Map.Entry<Object, Object>, Iterable<Object>>() {
                        @Override
                        public Iterable<Object> apply(Map.Entry<Object, Object> e) {
                            // ImmutableList.of rejects nulls, so a null key or value in the auth
                            // map throws NullPointerException while serializing.
                            return ImmutableList.of(e.getKey(), e.getValue());
                        }
                    });
            safeTypesSerializer.serialize(transform, gen, provider);
        }
    }
}
