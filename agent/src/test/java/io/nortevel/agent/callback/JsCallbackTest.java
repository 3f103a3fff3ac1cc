package io.nortevel.agent.callback;

import io.nortevel.agent.metric.MetricObservation;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.TestRules;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rule JavaScript run by the engine JsEvaluator finds on this JVM: with no Nashorn or Graal.js, the
 * Rhino jars packed in the agent's resources.
 */
class JsCallbackTest {

    @Test
    void jsCallbackRecordsChainsAndObserves() {
        Rule rule = TestRules.parse("{`name`: `js`, `hookpoint`: {`klass`: `a.B`, `method`: `m`},"
                + "`data`: {`values`: [`evil`]},"
                + "`callbacks`: {"
                + "`pre`: [`#.args[0]`, `#.data['values'][0]`, `function pre(q, bad) {"
                + "    if (q.indexOf(bad) < 0) return {observations: [['js', 'seen', 1]]};"
                + "    return {call: 'check', data: q.toUpperCase()}; }`],"
                + "`check`: [`#.rv`, `function check(v) { return {status: 'raise', record: {found: v}}; }`]}}");
        assertInstanceOf(JsCallback.class, rule.callbacks);
        CallbackFixture fixture = new CallbackFixture(null);

        Map<String, Object> result = fixture.pre(rule, null, "some evil input");

        // the rule does not block, so the raise is dropped
        assertEquals("js", result.get("rule_name"));
        assertFalse(result.containsKey("status"));
        assertEquals(ImmutableMap.of("found", "SOME EVIL INPUT"), fixture.attacks().get(0).infos);

        fixture.pre(rule, null, "fine");
        MetricObservation observation = fixture.observations().get(0);
        assertEquals("js", observation.category);
        assertEquals("seen", observation.key);
        assertEquals(1, fixture.attacks().size());
    }

    @Test
    void nativeSqlCallbackHandsTheQueryToTheRuleJs() {
        Rule rule = TestRules.parse("{`name`: `sqli`, `attack_type`: `sql_injection`, `block`: true,"
                + "`hookpoint`: {`klass`: `a.B`, `method`: `m`, `callback_class`: `NativeSQLCallback`},"
                + "`callbacks`: {`pre`: [`#.args[0]`, `#.request_params | flat_values`,"
                + "  `io.nortevel.agent.callback.NativeSQLCallback::lastDatabaseProduct`, `function pre(sql, params, db) {"
                + "    for (var i = 0; i < params.length; i++) {"
                + "      if (/'/.test(params[i]) && sql.indexOf(params[i]) >= 0)"
                + "        return {status: 'pass-thru-raise', record: {found: params[i], db: db}};"
                + "    }"
                + "    return null; }`]}}");
        CallbackFixture fixture = new CallbackFixture("id=1%27+or+%271%27%3D%271&page=2");

        assertNull(fixture.pre(rule, new Object(), "select * from t where id='1'"));
        // calls nested in a checked one of the same attack type are not checked again
        assertTrue(fixture.pre(rule, new Object(), "select * from t where id='1' or '1'='1'").isEmpty());
        fixture.post(rule, null);
        // the nested call's post leaves the outer call in the group
        assertTrue(fixture.pre(rule, new Object(), "select * from t where id='1' or '1'='1'").isEmpty());
        fixture.post(rule, null);
        fixture.post(rule, null);
        // a blocking answer leaves the group: the blocked call gets no post
        Map<String, Object> result = fixture.pre(rule, new Object(), "select * from t where id='1' or '1'='1'");

        assertEquals("raise", result.get("status"));
        assertEquals(ImmutableMap.of("found", "1' or '1'='1", "db", "unknown"), fixture.attacks().get(0).infos);
        assertEquals(1, fixture.attacks().size());
    }
}
