package io.nortevel.examples;

import io.nortevel.stub.backend.BackendStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.File;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs "container detection and application discovery", "the backend session" and "requests",
 * on one run of the example application; the last test stops it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentSessionTest {

    static BackendStub backend;
    static AgentRun run;

    @BeforeAll
    static void start() throws Exception {
        // The JMX entry's first field, jvm_threads, is the name the first test looks for in the
        // beats.
        backend = AgentRun.backend("{\"heartbeat_delay\":1,\"batch_size\":1,"
                + "\"jmx_attributes\":[\"jvm_threads;java.lang:type=Threading;ThreadCount\"],\"jmx_period\":1}");
        // Going through a URI needs the resource to be a file on disk, not an entry inside a jar.
        File rule = new File(AgentSessionTest.class.getResource("/rules/request_seen.json").toURI());
        run = new AgentRun(backend, "-Dnortevel.rules=" + rule).awaitStarted(true);
    }

    @AfterAll
    static void stop() {
        run.close();
        backend.stop();
    }

    /**
     * Joins the bodies of all requests received on the path, one per line, so tests can search
     * them as a single text.
     */
    static String bodies(String path) {
        StringBuilder all = new StringBuilder();
        for (BackendStub.Received r : backend.received(path)) {
            all.append(r.body).append('\n');
        }
        return all.toString();
    }

    @Test
    @Order(1)
    void detectsTomcatAndStartsARunnerThatKeepsTheSession() {
        String log = run.log();
        assertTrue(log.contains("Found TomcatServlet"), log);
        assertTrue(log.contains("Found new application (ServletContextApplication{contextPath=})"), log);
        assertTrue(log.contains("Started Runner thread for app \"root\""), log);
        // Seeing heartbeatDelay=1 in the log shows that the login's features were applied; the
        // trailing comma keeps a value such as heartbeatDelay=10 from matching.
        run.waitFor("the login's features", () -> run.log().contains("heartbeatDelay=1,"));

        // Both commands are queued with no session filter; u-1 must come back in the beats, "not
        // implemented" must appear there for a command, and a dependency bundle must be uploaded.
        backend.queueCommand(null, "{\"name\":\"features_get\",\"uuid\":\"u-1\"}");
        backend.queueCommand(null, "{\"name\":\"get_bundle\",\"uuid\":\"u-2\"}");
        run.waitFor("the command result and a metric in the beats",
                () -> bodies("nortevel/v1/app-beat").contains("\"u-1\"")
                        && bodies("nortevel/v1/app-beat").contains("jvm_threads"));
        assertTrue(bodies("nortevel/v1/app-beat").contains("not implemented"));
        run.waitFor("the dependency bundle", () -> bodies("nortevel/v0/bundle").contains("\"dependencies\":[{\"name\""));
    }

    @Test
    @Order(2)
    void requestsAreSeenByTheAgentAndReachTheServletUnchanged() throws Exception {
        String[] answer = run.request("/echo?q=hello", "text/plain", "the body");
        assertEquals("200", answer[0]);
        // The answer shows that the servlet got the query parameter and the body as they were
        // sent.
        assertEquals("param q=hello\nbody the body\n", answer[1]);

        run.waitFor("the request's event", () -> !backend.received("nortevel/v0/request_record").isEmpty());
        // The first record is enough, because this is the first request the application gets in
        // this run.
        String event = backend.received("nortevel/v0/request_record").get(0).body;
        assertTrue(event.contains("\"rule_name\":\"request_seen\""), event);
        assertTrue(event.contains("\"client_ip\":\"127.0.0.1\""), event);
        assertTrue(event.contains("\"body\":\"the body"), event);
        assertTrue(event.contains("hello"), event);
    }

    @Test
    @Order(3)
    void a401DropsTheSessionAndTheRunnerLogsInAgain() {
        // After the sessions expire, the test expects a beat answered 401, a second login, and
        // then beats answered 200.
        backend.expireSessions();
        run.waitFor("a second login", () -> backend.received("nortevel/v1/app-login").size() >= 2);
        List<BackendStub.Received> beats = backend.received("nortevel/v1/app-beat");
        assertTrue(beats.stream().anyMatch(b -> b.status == 401));
        // Beats counted so far are skipped, so only beats sent after the new login can satisfy the
        // last wait.
        int after = beats.size();
        run.waitFor("beats of the new session", () -> backend.received("nortevel/v1/app-beat").stream()
                .skip(after).anyMatch(b -> b.status == 200));
    }

    @Test
    @Order(4)
    void stoppingTheApplicationStopsTheRunnerAndLogsOut() throws Exception {
        // stopApplication waits for the process to exit, so the log and the logout request are
        // complete before they are checked.
        run.stopApplication();
        String log = run.log();
        assertTrue(log.contains("Detected teardown of application"), log);
        assertTrue(log.contains("Thread nortevel-runner-root exited"), log);
        assertEquals(200, backend.received("nortevel/v0/app-logout").get(0).status);
    }
}
