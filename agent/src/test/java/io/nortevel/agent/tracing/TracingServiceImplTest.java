/*
 * Drives the Ecosystem hook payloads by hand, in the order an instrumented request would reach
 * them, and checks that one trace lands in NortevelQueues. A proxied Framework returns the same
 * application and request context on every call, so each hook sees one request. requestStart runs
 * once before any sampling scope exists to show nothing is traced, then again after the "*" scope
 * is enabled; a Jedis connect exit and requestEnd follow, and the trace is read back as JSON.
 */
package io.nortevel.agent.tracing;

import io.nortevel.agent.Application;
import io.nortevel.agent.event.SignalEvent;
import io.nortevel.agent.framework.AbstractApplication;
import io.nortevel.agent.framework.FakeHttpRequests;
import io.nortevel.agent.framework.Framework;
import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.json.ObjectMapperProducer;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JsonNode;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.runner.NortevelQueues;
import io.nortevel.agent.tracing.sampling.SamplingScope;
import io.nortevel.agent.util.SystemInformation;
import io.nortevel.ecosystem.Ecosystem;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;
import io.nortevel.ecosystem.instrumentation.HookSpec;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * A traced request: the ecosystem hooks run as the instrumentation runs them, and the request's
 * signals reach the application's queue as one trace at the end of the request.
 */
class TracingServiceImplTest {

    /** The field layout of a Jedis 2.x connection. */
    static class JedisConnection {
        /**
         * Passed as the target of the Jedis connect exit; only a host field is given, and the
         * resulting client signal reports transport redis.
         */
        String host = "localhost";
    }

    @Test
    void signalsOfARequestAreCommittedAsOneTrace() throws Exception {
        final Application app = new AbstractApplication("/app", getClass().getClassLoader()) {
        };
        // The tracing identifier header carries prefix front, which shows up in the server signal;
        // the client signal takes the application's prefix app1 instead.
        final HttpReqContext ctx = FakeHttpRequests.context("GET", "/app/page", null,
                ImmutableMap.of("X-Nortevel-Tracing-Identifier",
                        "front.0f8fad5b-d9cb-469f-a165-70867728950e"));
        // Any other Framework method returns null.
        Framework framework = (Framework) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Framework.class}, (proxy, m, args) ->
                        m.getName().equals("getCurrentApplication") ? app
                                : m.getName().equals("getCurrentReqContext") ? ctx : null);
        TracingServiceImpl tracingService = new TracingServiceImpl(framework);
        NortevelQueues queues = new NortevelQueues(10, 10);
        // AppProperties holds the queues the trace is committed to and the sampling manager that
        // decides whether a request is traced.
        AppProperties appProperties = new AppProperties(queues);
        tracingService.registerAppProperties(app, appProperties);
        Map<String, HookSpec> hooks = new HashMap<>();
        for (HookSpec spec : new Ecosystem(tracingService).getHookSpecs()) {
            // Keys join the hooked type and method with a space, matching the strings passed to
            // run.
            hooks.put(spec.type + " " + spec.method, spec);
        }

        // The request context is the only argument; the same CallContext serves both requestStart
        // runs.
        CallContext requestStart = new CallContext.Enter(null, "", new Object[]{ctx});
        run(hooks, "io.nortevel.agent.HookPoints requestStart", requestStart);
        // nothing is traced before tracing is enabled
        assertNull(ctx.propGet("requestTrace"));

        ObjectMapper mapper =
                ObjectMapperProducer.createObjectMapperForIngestion(new SystemInformation());
        appProperties.setTracingPrefix("app1");
        // One empty sampling line under "*" enables tracing for every scope, which the second
        // requestStart relies on.
        appProperties.getSamplingManager().updateSamplingScope("*", mapper.readValue(
                "{\"enabled\":true,\"sampling\":[{}]}", SamplingScope.class));
        run(hooks, "io.nortevel.agent.HookPoints requestStart", requestStart);
        run(hooks, "redis.clients.jedis.Connection connect",
                new CallContext.Exit(new JedisConnection(), "", new Object[0], null, null));
        run(hooks, "io.nortevel.agent.HookPoints requestEnd",
                new CallContext.Exit(null, "", new Object[]{ctx}, null, null));

        // waitForEvent returns the trace committed at requestEnd; it is reserialized with the
        // ingestion mapper to check the field names as they are sent.
        JsonNode trace = mapper.readTree(mapper.writeValueAsString((SignalEvent) queues.waitForEvent()));
        assertEquals("trace", trace.path("type").asText());
        assertEquals("GET", trace.path("context").path("request").path("verb").asText());
        // The address comes from the request context that FakeHttpRequests built.
        assertEquals("192.0.2.7", trace.path("actor").path("ip_addresses").path(0).asText());
        // data index 0 is the server signal of the request, index 1 the client signal of the Jedis
        // connect, in the order the hooks ran.
        JsonNode server = trace.path("data").path(0).path("payload");
        assertEquals("front", server.path("tracing_identifier").path("prefix").asText());
        JsonNode client = trace.path("data").path(1).path("payload");
        assertEquals("redis", client.path("transport").asText());
        assertEquals("app1", client.path("tracing_identifier").path("prefix").asText());
    }

    /**
     * Throws NullPointerException if the key names no hook.
     */
    private static void run(Map<String, HookSpec> hooks, String hook, CallContext callContext) {
        ((ExecutablePayload) hooks.get(hook).payload).apply(callContext);
    }
}
