package io.nortevel.examples;

import io.nortevel.stub.backend.BackendStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job "served rules": the rules of examples/rules/served/rules.json, served by the stand-in at
 * login, in two runs of the example application: one whose login features switch the signature
 * check off (features.rules_signature false), one with the check on. None of the rules carries a
 * valid signature; ua-forged carries one that no key of the agent made.
 */
class ServedRulesTest {

    static final File RULES = new File("rules/served/rules.json").getAbsoluteFile();

    static AgentRun unchecked;
    static AgentRun checked;

    @BeforeAll
    static void start() throws Exception {
        unchecked = new AgentRun(AgentRun.backend("{\"heartbeat_delay\":1,\"batch_size\":1,\"rules_signature\":false}")
                .rules(RULES));
        checked = new AgentRun(AgentRun.backend("{\"heartbeat_delay\":1,\"batch_size\":1}").rules(RULES));
        unchecked.awaitStarted(true);
        checked.awaitStarted(true);
    }

    @AfterAll
    static void stop() {
        for (AgentRun run : new AgentRun[]{unchecked, checked}) {
            run.close();
            run.backend.stop();
        }
    }

    @Test
    void withoutTheSignatureCheckServedRulesBlockAndAnInvalidCallbackIsReportedAlone() throws Exception {
        unchecked.waitFor("the rules' hooks", () -> unchecked.log().contains("Replacement instrument hook"));
        assertEquals("200", unchecked.request("/page/home", null, null, "User-Agent", "Mozilla/5.0")[0]);
        for (String agent : new String[]{"sqlmap", "nikto"}) {
            String[] response = unchecked.request("/page/home", null, null, "User-Agent", agent);
            assertEquals("403", response[0], response[1]);
        }
        assertTrue(Reports.attack(unchecked, "ua-served").contains("\"found\":\"sqlmap\""));
        assertTrue(Reports.attack(unchecked, "ua-forged").contains("\"found\":\"nikto\""));

        // the rule with a bad regexp is reported; the one of an unknown class does nothing
        Reports.received(unchecked, "the invalid callback", new String[]{"\"message\":\"Bad regexp: sqlmap(\""},
                "nortevel/v0/nortevel_exception", "nortevel/v0/batch");
        assertTrue(unchecked.log().contains("We have no callback class NoSuchCallback"));
    }

    @Test
    void withTheSignatureCheckUnsignedAndForgedRulesAreDroppedAndReported() throws Exception {
        String[] paths = {"nortevel/v0/nortevel_exception", "nortevel/v0/batch"};
        Reports.received(checked, "the unsigned rule's report",
                new String[]{"\"rule_name\":\"ua-served\",\"message\":\"Rule has no signatures\""}, paths);
        Reports.received(checked, "the forged rule's report",
                new String[]{"\"rule_name\":\"ua-forged\",\"message\":\"Signature mismatch\""}, paths);
        // the login's instrumentation_enable has run
        Reports.received(checked, "the rules' hooks", new String[]{"\"login\":{\"status\":true"}, "nortevel/v1/app-beat");
        for (String agent : new String[]{"sqlmap", "nikto"}) {
            String[] response = checked.request("/page/home", null, null, "User-Agent", agent);
            assertEquals("200", response[0], response[1]);
            assertEquals("page home\ndone\n", response[1]);
        }
        assertTrue(checked.backend.received("nortevel/v0/request_record").isEmpty());
    }
}
