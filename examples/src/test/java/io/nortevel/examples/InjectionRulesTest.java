/*
 * Sends plain and injected inputs to the example servlets under the local rules of rules/injection
 * and checks each answer and each rule's report. One BackendStub with batch_size 1 and one
 * AgentRun, opened for the JDK's Xerces internals, serve all tests. start waits until the log
 * shows the FileInputStream hook. assertBlocked and assertPassed judge each answer from its
 * status, page text and trailing "done". reported polls the request_record and batch bodies for
 * the first body naming a rule, so the tests do not depend on each other's order.
 */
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
 * Jobs "detect, report and block" for SQL, HQL and Mongo injection, XXE, file inclusion and
 * shell environments: the local rules of examples/rules/injection in the example application. In
 * each family one rule blocks (the blocked page of the rule blocked-page, and the servlet does not
 * write its "done") and one only reports (the request goes through); both attacks reach the
 * stand-in with the rule's name and what was found.
 */
class InjectionRulesTest {

    /**
     * A quote-breaking tautology; it holds no double quotes, so it can be placed directly inside
     * the expected JSON text.
     */
    static final String SQL_ATTACK = "x' or '1'='1";
    static final String MONGO_ATTACK = "{\"$ne\":\"\"}";
    static final String XXE_ATTACK = "<?xml version=\"1.0\"?><!DOCTYPE r [<!ENTITY x SYSTEM \"file:///etc/hostname\">]>"
            + "<r>&x;</r>";

    static BackendStub backend;
    static AgentRun run;

    @BeforeAll
    static void start() throws Exception {
        backend = AgentRun.backend("{\"heartbeat_delay\":1,\"batch_size\":1}");
        run = new AgentRun(backend, "-Dnortevel.rules=" + new File("rules/injection").getAbsolutePath(),
                // XercesXXECallback reads the JDK's parser by reflection
                "--add-opens", "java.xml/com.sun.org.apache.xerces.internal.impl=ALL-UNNAMED",
                "--add-exports", "java.xml/com.sun.org.apache.xerces.internal.xni.parser=ALL-UNNAMED");
        run.awaitStarted(true);
        // the stand-in's instrumentation_enable at login hooks the rules
        run.waitFor("the rules' hooks", () -> run.log().contains("onTransformation(): class java.io.FileInputStream"));
    }

    @AfterAll
    static void stop() {
        run.close();
        backend.stop();
    }

    @Test
    void sqlInjectionIsBlockedOnJdbcAndReportedOnHibernateNativeQueries() throws Exception {
        assertPassed(run.request("/sql?name=apple", null, null), "items [apple]");
        assertBlocked(run.request("/sql?name=" + encode(SQL_ATTACK), null, null));
        // The reporting rule lets the query run, and the tautology returns both rows, apple and
        // pear.
        assertPassed(run.request("/sql?native=1&name=" + encode(SQL_ATTACK), null, null), "items [apple, pear]");

        // Both the blocking and the reporting rule must reach the backend with the injected value
        // and the h2 database type.
        for (String rule : new String[]{"sql-jdbc", "sql-hibernate-native"}) {
            String record = reported(rule);
            assertTrue(record.contains("\"found\":\"" + SQL_ATTACK + "\""), record);
            assertTrue(record.contains("\"db_type\":\"h2\""), record);
        }
    }

    @Test
    void hqlInjectionIsBlockedOrReported() throws Exception {
        assertBlocked(run.request("/hql?name=" + encode(SQL_ATTACK), null, null));
        assertPassed(run.request("/hql?typed=1&name=" + encode(SQL_ATTACK), null, null), "items [apple, pear]");

        for (String rule : new String[]{"hql", "hql-typed"}) {
            String record = reported(rule);
            // The report carries the HQL with the parameter already concatenated into it.
            assertTrue(record.contains("\"sql_query\":\"from Item i where i.name = '" + SQL_ATTACK + "'\""), record);
            // the tokens that the parameter covers are marked
            assertTrue(record.contains("{\"val\":\"or\",\"kind\":40,\"start\":\"1:32\",\"isInjection\":true}"), record);
        }
    }

    @Test
    void mongoInjectionIsBlockedWhenTheQueryIsBuiltAndReportedOnCount() throws Exception {
        assertPassed(run.request("/mongo?name=" + encode("\"apple\""), null, null), "query {\"name\": \"apple\"}");
        assertBlocked(run.request("/mongo?name=" + encode(MONGO_ATTACK), null, null));
        // The count still reaches the servlet's "count failed: no server" answer, since only the
        // rule's report is expected there.
        assertPassed(run.request("/mongo?count=1&name=" + encode(MONGO_ATTACK), null, null), "count failed: no server");

        for (String rule : new String[]{"mongo-find", "mongo-count"}) {
            assertTrue(reported(rule).contains("\"found\":\"{\\\"$ne\\\":\\\"\\\"}\""), rule);
        }
    }

    @Test
    void xxeIsBlockedInTheJdkParserAndReportedInWoodstox() throws Exception {
        assertPassed(run.request("/xml", "application/xml", "<r>hello</r>"), "text hello");
        assertBlocked(run.request("/xml", "application/xml", XXE_ATTACK));
        assertPassed(run.request("/xml?parser=woodstox", "application/xml", XXE_ATTACK), "text ");

        assertTrue(reported("xxe-jdk").contains("\"found\":\"file:///etc/hostname\""));
        assertTrue(reported("xxe-woodstox").contains("\"found\":\"file:/etc/hostname\""));
    }

    @Test
    void fileInclusionIsBlockedAndAShellEnvironmentReported() throws Exception {
        // Enough "../" steps to climb to the root from any working directory.
        String traversal = "../../../../../../../../../../etc/hostname";
        assertPassed(run.request("/file?name=hello.txt", null, null), "read hello");
        assertBlocked(run.request("/file?name=" + encode(traversal), null, null));
        // The servlet passes the env parameter as the variable GREETING, per the reported
        // variable_name; the process still exits 0.
        assertPassed(run.request("/run?env=" + encode("() { :; }; echo pwned"), null, null), "exit 0");
        assertPassed(run.request("/run", null, null), "exit 0");

        assertTrue(reported("lfi").contains("\"what\":\"" + traversal + "\""));
        String record = reported("shell-env");
        assertTrue(record.contains("\"variable_name\":\"GREETING\",\"variable_value\":\"() { :; }; echo pwned\""), record);
    }

    private static String encode(String value) throws Exception {
        // Form encoding, e.g. a space becomes "+" and "'" becomes "%27".
        return URLEncoder.encode(value, "UTF-8");
    }

    /** The blocked page answered, and the servlet code after the hooked call did not run. */
    private static void assertBlocked(String[] response) {
        // The body is the failure message, so a wrong status shows the page.
        assertEquals("403", response[0], response[1]);
        assertTrue(response[1].contains("<h1>Request blocked</h1>"), response[1]);
        assertFalse(response[1].contains("done"), response[1]);
    }

    private static void assertPassed(String[] response, String text) {
        assertEquals("200", response[0], response[1]);
        // Ending in "done\n" shows the servlet ran past the hooked call.
        assertTrue(response[1].contains(text) && response[1].endsWith("done\n"), response[1]);
    }

    /** The body of the request record (or batch) that carries an attack of the rule. */
    private static String reported(String rule) {
        // One-element array, because the lambda can only capture effectively final variables;
        // request_record is searched before batch.
        String[] record = new String[1];
        run.waitFor("the attack of " + rule, () -> {
            for (String path : new String[]{"nortevel/v0/request_record", "nortevel/v0/batch"}) {
                for (BackendStub.Received received : backend.received(path)) {
                    if (received.body.contains("\"rule_name\":\"" + rule + "\"")) {
                        record[0] = received.body;
                        return true;
                    }
                }
            }
            return false;
        });
        return record[0];
    }
}
