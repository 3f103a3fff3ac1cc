package io.nortevel.examples;

import io.nortevel.stub.backend.BackendStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.URLEncoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs "rule JavaScript", "WAF" and "SDK logins": the rules of examples/rules/other in one run of
 * the example application: plain JS rules, JS rules of which only the outermost of a group runs
 * on a thread, reactive rules checked by the WAF, and the SDK's authTrack counted as a metric.
 */
class OtherRulesTest {

    static BackendStub backend;
    static AgentRun run;

    @BeforeAll
    static void start() throws Exception {
        backend = AgentRun.backend("{\"heartbeat_delay\":1,\"batch_size\":1}");
        run = new AgentRun(backend, "-Dnortevel.rules=" + new File("rules/other").getAbsolutePath());
        run.awaitStarted(true);
        run.waitFor("the rules' hooks", () -> run.log().contains("instrument hook : HookSpec{hook=io.nortevel.agent.HookPoints.blockedByNortevel}"));
    }

    @AfterAll
    static void stop() {
        run.close();
        backend.stop();
    }

    @Test
    void jsRulesBlockOrReportThePaths() throws Exception {
        assertBlocked(run.request("/page/.env", null, null));
        // the reporting rule lets the servlet answer
        assertEquals("404", run.request("/page/home.bak", null, null)[0]);

        assertTrue(Reports.attack(run, "js-dotfile").contains("\"found\":\"/page/.env\""));
        assertTrue(Reports.attack(run, "js-backup").contains("\"found\":\"/page/home.bak\""));
    }

    @Test
    void onlyTheOutermostJsRuleOfAGroupRuns() throws Exception {
        String host = "127.0.0.1;id";
        // Runtime.exec builds a ProcessBuilder: the reporting rule on exec runs, the blocking one
        // on the ProcessBuilder inside it does not
        assertPassed(run.request("/cmd?host=" + URLEncoder.encode(host, "UTF-8"), null, null), "exit 0");
        // each time: more requests than the container has idle threads, so a thread serves two
        for (int i = 0; i < 11; i++) {
            assertBlocked(run.request("/cmd?builder=1&host=" + URLEncoder.encode(host, "UTF-8"), null, null));
        }

        String record = Reports.attack(run, "cmd-exec");
        assertTrue(record.contains("\"found\":\"" + host + "\",\"command\":\"echo ping " + host + "\""), record);
        assertFalse(record.contains("cmd-process"), record);
        assertTrue(Reports.attack(run, "cmd-process").contains("\"argument\":\"" + host + "\""));
    }

    @Test
    void theWafBlocksOrReportsWhatItMatches() throws Exception {
        assertPassed(run.request("/page/home?id=1", null, null), "page home");
        assertBlocked(run.request("/page/home?id=" + URLEncoder.encode("1 UNION SELECT 1", "UTF-8"), null, null));
        assertEquals("404", run.request("/page/x.php", null, null)[0]);

        String record = Reports.attack(run, "waf-params");
        assertTrue(record.contains("\\\"rule\\\":\\\"waf-params-1\\\""), record);
        assertTrue(record.contains("\\\"resolved_value\\\":\\\"1 UNION SELECT 1\\\""), record);
        assertTrue(Reports.attack(run, "waf-path").contains("\\\"resolved_value\\\":\\\"/page/x.php\\\""));
    }

    @Test
    void sdkLoginsAreCountedByKeysAndAddress() throws Exception {
        assertPassed(run.request("/sdk?login=ok&user=ann", null, null), "authTrack");
        assertPassed(run.request("/sdk?login=no&user=bob", null, null), "authTrack");

        String key = "{\\\"keys\\\":[[\\\"email\\\",\\\"%s\\\"]],\\\"ip\\\":\\\"127.0.0.1\\\"}\":1.0},\"name\":\"%s\"";
        Reports.received(run, "the login metrics", new String[]{String.format(key, "ann", "sdk-login-success")},
                "nortevel/v1/app-beat");
        Reports.received(run, "the login metrics", new String[]{String.format(key, "bob", "sdk-login-fail")},
                "nortevel/v1/app-beat");
    }

    private static void assertBlocked(String[] response) {
        assertEquals("403", response[0], response[1]);
        assertTrue(response[1].contains("<h1>Request blocked</h1>"), response[1]);
        assertFalse(response[1].contains("done"), response[1]);
    }

    private static void assertPassed(String[] response, String text) {
        assertEquals("200", response[0], response[1]);
        assertTrue(response[1].contains(text) && response[1].endsWith("done\n"), response[1]);
    }
}
