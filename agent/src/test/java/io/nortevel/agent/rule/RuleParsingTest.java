/*
 * Checks how rule JSON becomes Rule objects, both from a local file through RuleSet.loadLocalRules
 * and from a string through TestRules.parseList with an error reporter. RULES holds seven rules in
 * backquoted JSON: a short callback class name, a full one, JS callbacks, an unknown class, a
 * class that is not a callback, bad data and a disabled rule. The tests assert which callback each
 * parsed rule ends up with, and which failures get reported.
 */
package io.nortevel.agent.rule;

import io.nortevel.agent.callback.BadCallbackDefinition;
import io.nortevel.agent.callback.InvalidCallback;
import io.nortevel.agent.callback.JsCallback;
import io.nortevel.agent.callback.LFICallback;
import io.nortevel.agent.callback.UnknownCallback;
import io.nortevel.agent.callback.UserAgentMatchesCallback;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A rule file becomes rules with their callbacks, as the local rules and the backend's rules are read.
 */
class RuleParsingTest {

    /**
     * TestRules.json turns each backquote into a double quote, which keeps the quoting readable
     * inside a Java string.
     */
    private static final String RULES = "["
            + "{`name`: `ua`, `agent_version`: `x`, `hookpoint`: {`klass`: `a.B`, `method`: `m`,"
            + "   `callback_class`: `UserAgentMatchesCallback`}, `data`: {`values`: [`sqlmap`]}},"
            + "{`name`: `lfi`, `block`: true, `hookpoint`: {`klass`: `a.B`, `method`: `m`,"
            + "   `callback_class`: `io.nortevel.agent.callback.LFICallback`}, `data`: {`values`: [1]}},"
            + "{`name`: `js`, `hookpoint`: {`klass`: `a.B`, `method`: `m`},"
            + "   `callbacks`: {`pre`: [`#.args[0]`, `function pre(a) { return null; }`]}},"
            + "{`name`: `unknown`, `hookpoint`: {`klass`: `a.B`, `method`: `m`, `callback_class`: `NoSuchCallback`}},"
            + "{`name`: `not_a_callback`, `hookpoint`: {`klass`: `a.B`, `method`: `m`, `callback_class`: `java.lang.String`}},"
            + "{`name`: `bad`, `hookpoint`: {`klass`: `a.B`, `method`: `m`, `callback_class`: `UserAgentMatchesCallback`},"
            + "   `data`: {`values`: `not a list`}},"
            + "{`name`: `off`, `enabled`: false, `hookpoint`: {`klass`: `a.B`, `method`: `m`}}"
            + "]";

    @Test
    void localRulesFileBecomesEnabledRulesWithTheirCallbacks(@TempDir File dir) throws Exception {
        File file = new File(dir, "rules.json");
        Files.write(file.toPath(), TestRules.json(RULES).getBytes(StandardCharsets.UTF_8));

        RuleSet ruleSet = RuleSet.loadLocalRules(file);

        // Rules loaded from a local file carry the pack id "local".
        assertEquals("local", ruleSet.getPackId());
        List<Rule> rules = new ArrayList<>();
        Iterables.addAll(rules, ruleSet.getRules());
        // Seven rules go in and six come out. The rule with enabled false is dropped, so indexes 0
        // to 5 follow the file order of the rest.
        assertEquals(6, rules.size());
        // The short name "UserAgentMatchesCallback" resolves just as the full name does for
        // LFICallback.
        assertInstanceOf(UserAgentMatchesCallback.class, rules.get(0).callbacks);
        // rawData keeps keys such as agent_version that the rule itself does not use.
        assertEquals("x", rules.get(0).rawData.get("agent_version").asText());
        assertInstanceOf(LFICallback.class, rules.get(1).callbacks);
        assertTrue(rules.get(1).block);
        // A rule with no callback_class but with a callbacks map gets a JsCallback.
        assertInstanceOf(JsCallback.class, rules.get(2).callbacks);
        // Both a class that does not exist and java.lang.String, which exists but is not a
        // callback, give UnknownCallback.
        assertInstanceOf(UnknownCallback.class, rules.get(3).callbacks);
        assertInstanceOf(UnknownCallback.class, rules.get(4).callbacks);
        // data.values being text rather than a list gives InvalidCallback.
        assertInstanceOf(InvalidCallback.class, rules.get(5).callbacks);
    }

    @Test
    void badCallbackDefinitionIsReportedAndGivesAnInvalidCallback() {
        List<Exception> reported = new ArrayList<>();

        List<Rule> rules = TestRules.parseList(RULES, reported::add);

        assertInstanceOf(InvalidCallback.class, rules.get(5).callbacks);
        // Only the bad definition is reported. The unknown class and java.lang.String are not.
        assertEquals(1, reported.size());
        assertInstanceOf(BadCallbackDefinition.class, reported.get(0));
    }
}
