/*
 * Sets up the ReactiveWAF callback of a reactive rule, takes its hook for HttpServlet.service with
 * the fixture's context, and starts its reactive engine for the fixture's application and queues.
 * The hook's payload is then applied once to a service call, and the WAF data of each match shows
 * up in the attacks the fixture records. The test gets the hooks, starts the engine and only then
 * applies the payload.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.relocated.com.google.common.base.Suppliers;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.TestRules;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;
import io.nortevel.ecosystem.instrumentation.HookSpec;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A reactive rule, as EnableInstrumentationCommand sets it up: its hook publishes the request's
 * authorized addresses to the application's engine, and the WAF's matches become attacks.
 */
class ReactiveWAFTest {

    /**
     * The sqli rule has two conditions, one on the request parameters and one on the URI, and the
     * match below lists both. The backslashes are doubled for Java and again for JSON.
     */
    private static final String RULE = "{`name`: `waf`, `reactive`: {`authorized_addresses`: [`#.request_params`, `#.request_uri`]},"
            + "`hookpoint`: {`klass`: `javax.servlet.http.HttpServlet`, `method`: `service`, `callback_class`: `ReactiveWAF`},"
            + "`data`: {`values`: ["
            + "  {`id`: `sqli`, `conditions`: [{`addresses`: [`#.request_params`], `regex`: `(?i)union\\\\s+select`},"
            + "                                {`addresses`: [`#.request_uri`], `regex`: `^/app/`}]},"
            // #.client_ip is no authorized address, so the WAF never gets it
            + "  {`id`: `ip`, `conditions`: [{`addresses`: [`#.client_ip`], `regex`: `.`}]}]}}";

    /**
     * Each call parses a fresh rule and builds a fresh fixture, so the two runs share no state.
     */
    private static List<Map<?, ?>> runHook(String queryString) {
        Rule rule = TestRules.parse(RULE);
        ReactiveWAF waf = (ReactiveWAF) rule.callbacks;
        CallbackFixture fixture = new CallbackFixture(queryString);
        List<HookSpec> hooks = new ArrayList<>(waf.getHooks(Suppliers.ofInstance(fixture.ctx)));
        waf.initReactiveEngine(fixture.app, fixture.queues);

        // The rule yields exactly one hook, placed on HttpServlet.service.
        assertEquals(1, hooks.size());
        assertEquals("javax.servlet.http.HttpServlet", hooks.get(0).type);
        assertEquals("service", hooks.get(0).method);
        ((ExecutablePayload) hooks.get(0).payload).apply(new CallContext.Enter(null, "service", new Object[0]));

        // Collects the infos map of each recorded attack.
        List<Map<?, ?>> infos = new ArrayList<>();
        fixture.attacks().forEach(attack -> infos.add((Map<?, ?>) attack.infos));
        return infos;
    }

    @Test
    void wafMatchOfTheRequestIsRecordedWithItsResult() {
        // The query decodes to 1 UNION SELECT pass for the parameter address, while the URI
        // address resolves to /app/page plus the raw query.
        List<Map<?, ?>> attacks = runHook("id=1+UNION+SELECT+pass");

        assertEquals(1, attacks.size());
        WafData wafData = (WafData) attacks.get(0).get("waf_data");
        // Only the sqli rule matched, and each condition entry reports its address, its regex, the
        // value it resolved and the matched text.
        assertEquals(TestRules.json("[{`rule`:`sqli`,`filter`:["
                + "{`address`:`#.request_params`,`regex`:`(?i)union\\\\s+select`,"
                + "`resolved_value`:`1 UNION SELECT pass`,`match_status`:`UNION SELECT`},"
                + "{`address`:`#.request_uri`,`regex`:`^/app/`,"
                + "`resolved_value`:`/app/page?id=1+UNION+SELECT+pass`,`match_status`:`/app/`}]}]"), wafData.jsonData);

        // 1 union has no select after it, so the parameter condition fails and no attack is
        // recorded, even though the URI condition alone would match.
        assertTrue(runHook("id=1+union").isEmpty());
    }
}
