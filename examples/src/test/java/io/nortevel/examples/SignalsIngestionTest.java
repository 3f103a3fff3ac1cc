package io.nortevel.examples;

import io.nortevel.stub.backend.BackendStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job "signals ingestion": with features.use_signals, attacks, agent exceptions, metrics and agent
 * messages are posted as signals to the ingestion URL, and an authentication failure there drops
 * the session; once use_signals is switched off, the legacy paths are used again.
 */
class SignalsIngestionTest {

    static final String FEATURES = "{\"heartbeat_delay\":2,\"batch_size\":1,%s"
            + "\"jmx_attributes\":[\"jvm_threads;java.lang:type=Threading;ThreadCount\"],\"jmx_period\":1}";

    static BackendStub backend;

    @BeforeAll
    static void startBackend() throws Exception {
        backend = AgentRun.backend(String.format(FEATURES, "\"use_signals\":true,"));
    }

    @AfterAll
    static void stopBackend() {
        backend.stop();
    }

    /** What was received on the path with the given status, bodies one per line. */
    static String bodies(String path, int status) {
        return backend.received(path).stream().filter(r -> r.status == status)
                .map(r -> r.body).collect(Collectors.joining("\n"));
    }

    @Test
    void eventsAreSignalsUntilUseSignalsIsOffAndAnIngestionAuthFailureDropsTheSession() throws Exception {
        File rules = new File("rules/signals/attack-and-error.json").getAbsoluteFile();
        String otherAgent = null;
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.contains("byte-buddy-agent")) {
                otherAgent = entry;
            }
        }
        // a second -javaagent makes the agent send a message at start
        try (AgentRun run = new AgentRun(backend, "-javaagent:" + otherAgent, "-Dnortevel.rules=" + rules,
                "-Dnortevel.use_signals_for_global_events=true").awaitStarted(true)) {
            run.waitFor("signals on", () -> run.log().contains("Signals feature: useSignals=true"));
            assertEquals("200", run.request("/echo?x=1", null, null)[0]);
            run.waitFor("the attack, the rule's exception and a metric as signals", () ->
                    bodies("ingestion/signals", 200).contains("\"rule_name\":\"signals-attack\"")
                            && bodies("ingestion/signals", 200).contains("\"rule_name\":\"signals-error\"")
                            && bodies("ingestion/batches", 200).contains("\"signal_name\":\"sq.agent.metric.jvm_threads\""));
            for (BackendStub.Received r : backend.received("ingestion/signals")) {
                // the agent message at start is session-less
                boolean message = r.body.contains("Nortevel should be at the end of the list");
                assertEquals(message, r.header("X-Session-Key") == null, r.body);
                assertEquals(message ? AgentRun.TOKEN : null, r.header("X-Api-Key"), r.body);
            }
            assertTrue(bodies("ingestion/signals", 200).contains("Nortevel should be at the end of the list"));
            assertTrue(backend.received("nortevel/v0/request_record").isEmpty());
            assertTrue(backend.received("nortevel/v0/nortevel_exception").isEmpty());
            assertTrue(backend.received("nortevel/v0/agent_message").isEmpty());
            assertFalse(bodies("nortevel/v1/app-beat", 200).contains("jvm_threads"));

            // right after a beat, so that the next signal meets the expired session first
            int beats = backend.received("nortevel/v1/app-beat").size();
            run.waitFor("a beat", () -> backend.received("nortevel/v1/app-beat").size() > beats);
            backend.expireSessions();
            run.request("/echo?x=2", null, null);
            run.waitFor("a second login", () -> backend.received("nortevel/v1/app-login").size() >= 2);
            assertFalse(bodies("ingestion/signals", 401).isEmpty());
            assertTrue(run.log().contains("Found an authentication exception. Dropping the session"), run.log());

            backend.queueCommand(null, "{\"name\":\"features_change\",\"uuid\":\"legacy\",\"params\":["
                    + String.format(FEATURES, "\"use_signals\":false,") + "]}");
            run.waitFor("signals off", () -> run.log().contains("Signals feature: useSignals=false"));
            run.request("/echo?x=3", null, null);
            run.waitFor("the legacy request record and exception", () ->
                    !backend.received("nortevel/v0/request_record").isEmpty()
                            && !backend.received("nortevel/v0/nortevel_exception").isEmpty());
        }
    }
}
