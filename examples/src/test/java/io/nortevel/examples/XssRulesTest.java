package io.nortevel.examples;

import io.nortevel.stub.backend.BackendStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.URLEncoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job "reflected XSS": the rules of examples/rules/xss (they block: the page is written with the
 * reflected value HTML-escaped) and of examples/rules/xss-report.json (the same rules that only
 * report: the page is written as the application made it), each in its own run of the example
 * application, as two rules of one template engine share what they find in a request. Both report
 * the attack to the stand-in with the rule's name, the pattern found and the page text.
 */
class XssRulesTest {

    static final String ATTACK = "<script>alert(1)</script>";
    static final String ESCAPED = "&lt;script&gt;alert(1)&lt;/script&gt;";

    static BackendStub backend;
    static AgentRun blocking;
    static AgentRun reporting;

    @BeforeAll
    static void start() throws Exception {
        backend = AgentRun.backend("{\"heartbeat_delay\":1,\"batch_size\":1}");
        blocking = new AgentRun(backend, "-Dnortevel.rules=" + new File("rules/xss").getAbsolutePath());
        reporting = new AgentRun(backend, "-Dnortevel.rules=" + new File("rules/xss-report.json").getAbsolutePath());
        for (AgentRun run : new AgentRun[]{blocking, reporting}) {
            run.awaitStarted(true);
            run.waitFor("the rules' hooks", () -> run.log().contains("onTransformation(): class io.nortevel.examples.XssServlet"));
        }
    }

    @AfterAll
    static void stop() {
        blocking.close();
        reporting.close();
        backend.stop();
    }

    @Test
    void jspPrintIsEscapedOrReported() throws Exception {
        check("/greeting.jsp", "xss-jsp");
    }

    @Test
    void velocityAndFreeMarkerValuesAreEscapedOrReported() throws Exception {
        check("/xss/velocity", "xss-velocity");
        check("/xss/freemarker", "xss-freemarker");
    }

    @Test
    void thymeleafUnescapedTextIsEscapedOrReported() throws Exception {
        check("/xss/thymeleaf", "xss-thymeleaf");
    }

    @Test
    void gspExpressionIsEscapedOrReported() throws Exception {
        check("/xss/gsp", "xss-gsp");
    }

    @Test
    void returnedStringIsEscapedOrReported() throws Exception {
        check("/xss/returned", "xss-returned");
    }

    /** A harmless name passes; the attack is escaped by the blocking rule, kept by the other. */
    private static void check(String path, String rule) throws Exception {
        String query = "?name=" + URLEncoder.encode(ATTACK, "UTF-8");
        assertPage(blocking.request(path + "?name=Ann", null, null), "<p>Hello Ann</p>");
        assertPage(blocking.request(path + query, null, null), "<p>Hello " + ESCAPED + "</p>");
        assertPage(reporting.request(path + query, null, null), "<p>Hello " + ATTACK + "</p>");

        for (String name : new String[]{rule, rule + "-report"}) {
            String record = Reports.attack(blocking, name);
            assertTrue(record.contains("\"found\":\"<\\\\s*script\""), record);
            assertTrue(record.contains(ATTACK), record);
        }
    }

    private static void assertPage(String[] response, String text) {
        assertEquals("200", response[0], response[1]);
        assertTrue(response[1].contains(text) && response[1].endsWith("done\n"), response[1]);
    }
}
