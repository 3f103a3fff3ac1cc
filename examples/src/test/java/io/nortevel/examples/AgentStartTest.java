/*
 * Starts the example application with the agent under different JVM options and checks three
 * things: the agent's log, the application's answers and what the shared BackendStub received. The
 * backend is created once in startBackend with a 1 s heartbeat and stopped in stopBackend. Each
 * test opens its own AgentRun in try-with-resources, so every run is closed before the next one
 * starts. Because the backend keeps everything sent to it across tests, a test that waits for a
 * new request first counts what is already there.
 */
package io.nortevel.examples;

import io.nortevel.stub.backend.BackendStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job "start": Entrypoint.premain in the application's JVM.
 */
class AgentStartTest {

    /**
     * Shared by every test; its received lists only grow, which is why
     * logsInWithoutLocalRulesWhenARulesFileHoldsNull compares against a count taken before its
     * run.
     */
    static BackendStub backend;

    @BeforeAll
    static void startBackend() throws Exception {
        backend = AgentRun.backend("{\"heartbeat_delay\":1}");
    }

    @AfterAll
    static void stopBackend() {
        backend.stop();
    }

    @Test
    void startsAtTheConfiguredLevelWithTheDispatcherOnTheBootstrapLoader() throws Exception {
        // With log_level=info no line may carry " DEBUG "; the second run below omits the option
        // and expects DEBUG lines, which makes the two runs a contrast.
        try (AgentRun run = new AgentRun(backend, "-Dnortevel.log_level=info")) {
            run.awaitStarted(true);
            // request answers an array whose element 0 is the HTTP status as text; the application
            // must serve whether or not the agent started.
            assertEquals("200", run.request("/echo?x=1", null, null)[0]);
            String log = run.log();
            assertTrue(log.contains("Nortevel Agent logging initialized. Agent version 1.0.0"), log);
            assertTrue(log.contains("Installing framework"), log);
            assertFalse(log.contains(" DEBUG "), log);
            assertFalse(log.contains("Failed to install dispatcher") || log.contains("Unable to get callback dispatcher"), log);
        }
        try (AgentRun run = new AgentRun(backend)) {
            run.awaitStarted(true);
            String log = run.log();
            assertTrue(log.contains("DEBUG io.nortevel.agent.Entrypoint: Finished premain"), log);
            // hooks run: the dispatcher on the bootstrap loader reached the agent's payloads
            assertTrue(log.contains("ExecutablePayloadCallbackDispatcher: >> "), log);
        }
    }

    @Test
    void abortsWithoutTokenOrWhenDisabled() throws Exception {
        // The property is set to an empty value; the application still answers 200 while the agent
        // refuses to install.
        try (AgentRun run = new AgentRun(backend, "-Dnortevel.token=")) {
            run.awaitStarted(false);
            assertEquals("200", run.request("/echo", null, null)[0]);
            String log = run.log();
            assertTrue(log.contains("Nortevel agent requires a token to be provided"), log);
            assertTrue(log.contains("Invalid agent setup detected, aborting agent startup"), log);
            assertFalse(log.contains("Installing framework"), log);
        }
        try (AgentRun run = new AgentRun(backend, "-Dnortevel.disable=true")) {
            run.awaitStarted(false);
            String log = run.log();
            assertTrue(log.contains("Nortevel agent is disabled"), log);
            assertFalse(log.contains("Installing framework"), log);
        }
    }

    @Test
    void logsInWithoutLocalRulesWhenARulesFileHoldsNull(@TempDir File rules) throws Exception {
        // The rules directory holds a single file whose JSON content is null, so the agent cannot
        // read local rules yet must still log in.
        Files.write(new File(rules, "null.json").toPath(), "null".getBytes(StandardCharsets.UTF_8));
        // Login count before the run; the wait below is satisfied only by one more login than
        // this.
        int logins = backend.received("nortevel/v1/app-login").size();
        try (AgentRun run = new AgentRun(backend, "-Dnortevel.rules=" + rules).awaitStarted(false)) {
            run.waitFor("the agent's login", () -> backend.received("nortevel/v1/app-login").size() > logins);
            assertTrue(run.log().contains("Could not read local rules from " + rules), run.log());
        }
    }

    @Test
    void reportsAnAgentThatIsNotLast() throws Exception {
        String otherAgent = null;
        // Looks for the byte-buddy-agent jar on the test's own classpath; if several entries
        // match, the last one wins.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.contains("byte-buddy-agent")) {
                otherAgent = entry;
            }
        }
        // The extra -javaagent option is what should make the agent report that it is not the last
        // agent.
        try (AgentRun run = new AgentRun(backend, "-javaagent:" + otherAgent)) {
            run.awaitStarted(false);
            run.waitFor("the agent message", () -> !backend.received("nortevel/v0/agent_message").isEmpty());
            BackendStub.Received message = backend.received("nortevel/v0/agent_message").get(0);
            // The agent message must carry the token in the X-Api-Key header.
            assertEquals(AgentRun.TOKEN, message.header("X-Api-Key"));
            assertTrue(message.body.contains("Nortevel should be at the end of the list"), message.body);
            assertTrue(run.log().contains("Nortevel agent is expected to be at the last agent of JVM parameters"));
        }
    }
}
