/*
 * Serializes each kind of signal the agent sends and reads the JSON back as a tree to check the
 * ingestion schema's names and values. The kinds covered are attack, exception, agent message,
 * metric sample and request trace. The writer comes from a ScrubbingMapper that wraps the
 * ingestion mapper with a scrubber for fields named password, replaced by R, so scrubbing is
 * checked in the same pass. A password at the first level of an attack's infos is kept, while one
 * nested deeper, or in the request's query parameters, becomes R. Reading uses the plain mapper,
 * so the tree shows exactly what the writer produced.
 */
package io.nortevel.agent.backend.ingestion;

import io.nortevel.agent.backend.AgentMessage;
import io.nortevel.agent.event.Attack;
import io.nortevel.agent.event.ExceptionEvent;
import io.nortevel.agent.event.NortevelException;
import io.nortevel.agent.event.RequestEvent;
import io.nortevel.agent.event.SdkMethodCall;
import io.nortevel.agent.framework.FakeHttpRequests;
import io.nortevel.agent.json.DefaultScrubber;
import io.nortevel.agent.json.ObjectMapperProducer;
import io.nortevel.agent.json.ScrubbingMapper;
import io.nortevel.agent.metric.MetricObservation;
import io.nortevel.agent.metric.MetricSample;
import io.nortevel.agent.metric.SumMetric;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JsonNode;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectWriter;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.util.SystemInformation;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The JSON that the ingestion mapper writes for each kind of signal, through a scrubbing writer
 * as the ingestion backend service uses it.
 */
class IngestionSerializersTest {

    /**
     * Used only for reading back; all writing goes through the scrubbing writer below.
     */
    private final ObjectMapper mapper =
            ObjectMapperProducer.createObjectMapperForIngestion(new SystemInformation());
    /**
     * Only fields named password are scrubbed, and each becomes the string R, which is the value
     * the assertions compare against.
     */
    private final ObjectWriter writer = new ScrubbingMapper(mapper, DefaultScrubber.builder()
            .scrubField("password").replacementValue("R").build()).getObjectWriter();

    /**
     * Writes through the scrubbing writer and parses the string again, so each assertion navigates
     * the emitted JSON rather than the Java object.
     */
    private JsonNode write(Object value) throws IOException {
        return mapper.readTree(writer.writeValueAsString(value));
    }

    @Test
    void signalsAreWrittenInTheIngestionSchema() throws Exception {
        // The rule's fields are set directly; its name, attack type and block flag reappear in the
        // attack's payload and signal name.
        Rule rule = new Rule();
        rule.name = "r1";
        rule.attackType = "sqli";
        rule.block = true;
        rule.setPayload(ImmutableList.of("rule"));
        // The password appears both at the top of infos and inside a nested map, so a single
        // attack shows how scrubbing depends on depth.
        Attack attack = new Attack(rule, ImmutableMap.of("password", "top",
                "nested", ImmutableMap.of("password", "deep")), "pack1");

        JsonNode json = write(attack);
        // An attack is a point signal whose name appends the attack type to sq.agent.attack., so
        // sqli gives sq.agent.attack.sqli.
        assertEquals("point", json.path("type").asText());
        assertEquals("sq.agent.attack.sqli", json.path("signal_name").asText());
        // Infrastructure data is written under location_infra.infra, here with agent type java.
        assertEquals("java", json.path("location_infra").path("infra").path("agent_type").asText());
        JsonNode payload = json.path("payload");
        assertEquals("r1", payload.path("rule_name").asText());
        assertEquals("pack1", payload.path("rulespack_id").asText());
        assertTrue(payload.path("block").asBoolean());
        // keys of the first level of infos are safe, deeper ones are scrubbed
        assertEquals("top", payload.path("infos").path("password").asText());
        assertEquals("R", payload.path("infos").path("nested").path("password").asText());
        // The backtrace is written as frames, each with a class_name field.
        assertTrue(payload.path("backtrace").path(0).has("class_name"));

        // written at the root, where the Event type id applies
        json = write(ExceptionEvent.builder(new IllegalStateException("boom", new IOException("io")))
                .rule("r1", "pack1").build());
        // Even written as a root value, the ingestion mapper adds no event_type discriminator.
        assertFalse(json.has("event_type"));
        assertEquals("sq.agent.exception", json.path("signal_name").asText());
        // The class is written fully qualified, and the cause is nested under causing with its own
        // klass.
        assertEquals("java.lang.IllegalStateException", json.path("payload").path("klass").asText());
        assertEquals("boom", json.path("payload").path("message").asText());
        assertEquals("java.io.IOException", json.path("payload").path("causing").path("klass").asText());

        json = write(new AgentMessage("warn", "check the JVM arguments"));
        // The message level becomes the suffix of the signal name: warn gives
        // sq.agent.message.warn.
        assertEquals("sq.agent.message.warn", json.path("signal_name").asText());
        assertEquals("check the JVM arguments", json.path("payload").path("message").asText());

        json = write(new MetricSample(new SumMetric("calls", 60), 1_000L, 61_000L,
                ImmutableMap.of("k", 3.0)));
        assertEquals("sq.agent.metric.calls", json.path("signal_name").asText());
        // The time is the end of the window, not its start: 61000 ms after the epoch is 00:01:01
        // UTC.
        assertEquals("1970-01-01T00:01:01Z", json.path("time").asText());
        assertEquals(3.0, json.path("payload").path("observation").path("k").asDouble());

        // A POST to /app/login whose query string holds a password and x. It reuses the attack
        // above and adds one exception, no observations and one track call named signup.
        RequestEvent requestEvent = new RequestEvent(FakeHttpRequests.context("POST", "/app/login",
                "password=secret&x=1", ImmutableMap.of("User-Agent", "ua/1")), "pack1",
                ImmutableList.of(attack),
                ImmutableList.of(new NortevelException(new IllegalArgumentException("bad"))),
                ImmutableList.<MetricObservation>of(),
                ImmutableList.<SdkMethodCall>of(new SdkMethodCall.Track("signup",
                        ImmutableMap.of("plan", "pro"), null, null)));
        json = write(requestEvent);
        assertFalse(json.has("event_type"));
        assertEquals("trace", json.path("type").asText());
        JsonNode request = json.path("context").path("request");
        assertEquals("/app/login", request.path("path").asText());
        assertEquals("POST", request.path("verb").asText());
        // Headers are written as an array of name and value pairs rather than as an object.
        assertEquals("[\"User-Agent\",\"ua/1\"]", request.path("headers").path(0).toString());
        // The password in the parsed query is below the first level, so it is scrubbed to R, while
        // x keeps its value 1.
        assertEquals("R", request.path("parameters").path("query").path("password").asText());
        assertEquals("1", request.path("parameters").path("query").path("x").asText());
        // The actor IP comes from the IP discovery strategy that FakeHttpRequests puts in the
        // application data.
        assertEquals("192.0.2.7", json.path("actor").path("ip_addresses").path(0).asText());
        JsonNode data = json.path("data");
        // 1 attack + 1 exception + 1 track call = 3; the empty observation list adds nothing.
        assertEquals(3, data.size());
        assertEquals("sq.agent.attack.sqli", data.path(0).path("signal_name").asText());
        assertEquals("java.lang.IllegalArgumentException",
                data.path(1).path("payload").path("klass").asText());
        // A track call's signal name is the event name itself, with no sq.agent prefix.
        assertEquals("signup", data.path(2).path("signal_name").asText());
        assertEquals("pro", data.path(2).path("payload").path("properties").path("plan").asText());
    }
}
