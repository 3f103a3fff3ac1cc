/*
 * Parses one rule per callback class from a JSON template that uses backticks for quotes. Each
 * rule runs through a CallbackFixture whose request carries attack input, and the test checks
 * whether an attack was recorded and what its infos hold. The cases are user agent patterns, file
 * inclusion through a parameter, a shell environment variable, HQL injection checked across pre
 * and post, and escaping of reflected XSS in a returned string.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.TestRules;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Java callbacks of each family of attack, on a call made with a request that carries the
 * attack.
 */
class DetectingCallbacksTest {

    /**
     * The hookpoint a.B m matches the call name the fixture uses; more adds rule fields such as
     * data or block.
     */
    private static Rule rule(String callbackClass, String more) {
        return TestRules.parse("{`name`: `r`, `attack_type`: `t`, `hookpoint`: {`klass`: `a.B`, `method`: `m`,"
                + "`callback_class`: `" + callbackClass + "`}, " + more + "}");
    }

    /**
     * Reads the found entry from the infos of the first recorded attack.
     */
    private static Object found(CallbackFixture fixture) {
        return ((Map<?, ?>) fixture.attacks().get(0).infos).get("found");
    }

    @Test
    void userAgentMatchingThePatternsOfTheRule() {
        // The first pattern has no case_sensitive flag and still matches SQLMap/1.4 below; the
        // second, Nikto, is case sensitive.
        Rule rule = rule("UserAgentMatchesCallback", "`data`: {`values`: ["
                + "{`type`: `regexp`, `value`: `^sqlmap/`, `options`: [], `min_length`: 7},"
                + "{`type`: `regexp`, `value`: `Nikto`, `options`: [], `min_length`: 5, `case_sensitive`: true}]}");

        // None of these matches: nikto/2.1 differs in case from the case-sensitive Nikto, sqlmap
        // has no slash after it, and the Mozilla agent matches neither pattern.
        for (String ua : new String[]{"nikto/2.1", "sqlmap", "Mozilla/5.0"}) {
            CallbackFixture fixture = new CallbackFixture(null, ImmutableMap.of("User-agent", ua));
            fixture.pre(rule, null);
            assertTrue(fixture.attacks().isEmpty(), ua);
        }
        CallbackFixture fixture = new CallbackFixture(null, ImmutableMap.of("User-agent", "SQLMap/1.4"));
        // When an attack is found, pre returns a map naming the rule.
        assertEquals("r", fixture.pre(rule, null).get("rule_name"));
        assertEquals("^sqlmap/", found(fixture));
    }

    @Test
    void fileInclusionThroughAParameter() {
        Rule rule = rule("LFICallback", "`data`: {`values`: [2]}");

        CallbackFixture traversal = new CallbackFixture("file=..%2F..%2Fetc%2Fpasswd");
        // The parameter decodes to ../../etc/passwd, which the File path contains. The infos give
        // that parameter value as what and the whole path as found.
        traversal.pre(rule, null, "x", new File("/var/www/../../etc/passwd"));
        assertEquals(ImmutableMap.of("what", "../../etc/passwd", "found", "/var/www/../../etc/passwd"),
                traversal.attacks().get(0).infos);

        CallbackFixture absolute = new CallbackFixture("file=/etc/passwd");
        absolute.pre(rule, null, "x", "/etc/passwd");
        // The second path is not the parameter's value, so only the first call records an attack,
        // which gives a size of 1.
        absolute.pre(rule, null, "x", "/srv/etc/passwd");
        assertEquals(1, absolute.attacks().size());
    }

    @Test
    void shellEnvironmentOfAProcess() {
        // The backslashes are escaped once for Java and once for the JSON string, leaving the
        // pattern ^\(\s*\)\s*\{ that found reports.
        Rule rule = rule("ShellEnvironmentCallback", "`data`: {`values`: [`^\\\\(\\\\s*\\\\)\\\\s*\\\\{`]}");
        ProcessBuilder process = new ProcessBuilder("true");
        process.environment().put("EVIL", "() { :; }; /bin/id");
        CallbackFixture fixture = new CallbackFixture(null);

        // The ProcessBuilder is passed as the receiver, and its environment is what the callback
        // inspects.
        fixture.pre(rule, process);

        assertEquals(ImmutableMap.of("found", "^\\(\\s*\\)\\s*\\{", "variable_name", "EVIL",
                "variable_value", "() { :; }; /bin/id"), fixture.attacks().get(0).infos);
    }

    @Test
    void hqlInjectionCoveringSeveralTokens() {
        Rule rule = rule("HqlInjectionCallback", "`block`: false");
        CallbackFixture fixture = new CallbackFixture("name=x%27+or+%271%27%3D%271&other=users");

        // No parameter value appears in this query, so pre returns an empty map and post records
        // nothing.
        assertTrue(fixture.pre(rule, null, "from User u where u.name = 'x'").isEmpty());
        fixture.post(rule, null);
        assertTrue(fixture.attacks().isEmpty());
        // the value 'users' is in the query, but covers a single token
        fixture.pre(rule, null, "from users u where u.name = 'x' or '1'='1'");
        fixture.post(rule, null);

        Map<?, ?> infos = (Map<?, ?>) fixture.attacks().get(0).infos;
        assertEquals("hql", infos.get("db_type"));
        assertEquals("from users u where u.name = 'x' or '1'='1'", infos.get("sql_query"));
    }

    @Test
    void reflectedXssInAReturnedStringIsEscapedWhenTheRuleBlocks() {
        Rule rule = rule("ReturnedReflectedXSSCallback", "`block`: true, `data`: {`values`: [`<script`]}");
        // q decodes to <script>alert(1)</script> and n decodes to <b>.
        CallbackFixture fixture = new CallbackFixture("q=%3Cscript%3Ealert(1)%3C%2Fscript%3E&n=%3Cb%3E");

        Map<String, Object> result = fixture.post(rule, "<p>Hi <script>alert(1)</script> <b></p>");

        assertEquals("override", result.get("status"));
        // Only the reflected value that contains the pattern <script is escaped; the <b> from n is
        // left unchanged.
        assertEquals("<p>Hi &lt;script&gt;alert(1)&lt;/script&gt; <b></p>", result.get("new_return_value"));
        assertEquals("<script", found(fixture));
    }
}
