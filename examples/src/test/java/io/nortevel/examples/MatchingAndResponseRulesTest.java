package io.nortevel.examples;

import io.nortevel.stub.backend.BackendStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs "scanners" and "responses": the rules of examples/rules/response on the agent's own hook
 * points (request start and end, response body start and end, the blocked response) in one run
 * of the example application: User-Agent patterns, pages not found, status codes counted, the
 * rule's blocked page or redirect, inserted response headers, rules on the response body.
 */
class MatchingAndResponseRulesTest {

    static BackendStub backend;
    static AgentRun run;

    @BeforeAll
    static void start() throws Exception {
        backend = AgentRun.backend("{\"heartbeat_delay\":1,\"batch_size\":1}");
        run = new AgentRun(backend, "-Dnortevel.rules=" + new File("rules/response").getAbsolutePath());
        run.awaitStarted(true);
        run.waitFor("the rules' hooks", () -> run.log().contains("instrument hook : HookSpec{hook=io.nortevel.agent.HookPoints.blockedByNortevel}"));
    }

    @AfterAll
    static void stop() {
        run.close();
        backend.stop();
    }

    @Test
    void userAgentsMatchingAPatternAreBlockedOrReported() throws Exception {
        assertPassed(run.request("/page/home", null, null, "User-Agent", "Mozilla/5.0"));
        assertBlocked(run.request("/page/home", null, null, "User-Agent", "sqlmap/1.7"));
        // the reporting rule's pattern is case-sensitive
        assertPassed(run.request("/page/home", null, null, "User-Agent", "nikto/2.5"));
        assertPassed(run.request("/page/home", null, null, "User-Agent", "Nikto/2.5"));

        assertTrue(Reports.attack(run, "ua-block").contains("\"found\":\"sqlmap\""));
        String record = Reports.attack(run, "ua-report");
        assertTrue(record.contains("\"found\":\"^Nikto/\""), record);
        assertFalse(record.contains("nikto/2.5"), record);
    }

    @Test
    void pagesNotFoundAreReportedExceptMissingImages() throws Exception {
        assertEquals("404", run.request("/page/logo.png", null, null)[0]);
        assertEquals("404", run.request("/page/admin.php", null, null, "User-Agent", "scanner")[0]);

        String record = Reports.attack(run, "not-found", "/page/admin.php");
        assertTrue(record.contains("{\"path\":\"/page/admin.php\",\"ua\":\"scanner\",\"verb\":\"GET\",\"host\":\"127.0.0.1\"}"), record);
        for (String path : new String[]{"nortevel/v0/request_record", "nortevel/v0/batch"}) {
            for (BackendStub.Received received : backend.received(path)) {
                assertFalse(received.body.contains("logo.png"), received.body);
            }
        }
    }

    @Test
    void statusCodesAreCountedInTheMetricsOrInTheAttacksRecord() throws Exception {
        run.request("/page/home", null, null);
        run.request("/page/favicon.ico", null, null);
        // a request without attack counts in the metric of the beat
        Reports.received(run, "the 200 metric", new String[]{"\"name\":\"http_code\"", "\"200\":"}, "nortevel/v1/app-beat");
        Reports.received(run, "the 404 metric", new String[]{"\"name\":\"http_code\"", "\"404\":"}, "nortevel/v1/app-beat");
        // one with an attack in the record that carries the attack
        run.request("/page/home", null, null, "User-Agent", "sqlmap/1.0");
        Reports.attack(run, "ua-block", "sqlmap/1.0", "{\"category\":\"http_code\",\"key\":\"403\",\"value\":1");
    }

    @Test
    void aBlockedRequestGetsTheRulesPageOrRedirect() throws Exception {
        assertBlocked(run.request("/page/home", null, null, "User-Agent", "sqlmap"));
        String[] redirected = run.request("/page/moved", null, null, "User-Agent", "sqlmap");
        assertEquals("303", redirected[0], redirected[1]);
        assertTrue(redirected[2].contains("Location: /page/home\n"), redirected[2]);
        assertFalse(redirected[1].contains("done"), redirected[1]);
    }

    @Test
    void responseHeadersAreInserted() throws Exception {
        String[] response = run.request("/page/home", null, null);
        assertPassed(response);
        assertTrue(response[2].contains("X-Frame-Options: SAMEORIGIN\n"), response[2]);
    }

    @Test
    void rulesRunWhenTheResponseBodyStartsAndEnds() throws Exception {
        String[] response = run.request("/page/moved", null, null);
        assertEquals("page moved\ndone\n", response[1]);
        assertTrue(response[2].contains("X-Body-Written: yes\n"), response[2]);
        // the servlet leaves the writer open: the body ends with the request
        assertTrue(Reports.attack(run, "body-write-end").contains("\"ended\":\"/page/moved\""));
        // a page not found writes no body of its own
        response = run.request("/page/logo.png", null, null);
        assertFalse(response[2].contains("X-Body-Written"), response[2]);
    }

    /** The blocked page with the rule's status, and the servlet did not run. */
    private static void assertBlocked(String[] response) {
        assertEquals("403", response[0], response[1]);
        assertTrue(response[1].contains("<h1>Request blocked</h1>"), response[1]);
        assertFalse(response[1].contains("done"), response[1]);
    }

    private static void assertPassed(String[] response) {
        assertEquals("200", response[0], response[1]);
        assertEquals("page home\ndone\n", response[1]);
    }
}
