/*
 * Before the instrumented call runs, this checks the request's User-agent header against the
 * callback's patterns. On a match it records an attack carrying the matched pattern and returns a
 * raise action. A request without the header, or one that matches no pattern, gets no action.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.util.Map;

public class UserAgentMatchesCallback extends MatcherCallback {
    public UserAgentMatchesCallback(Rule rule, Map<String, Object> parameters) {
        super(rule, false);
    }

    @Override
    protected boolean shouldPreRun() {
        return true;
    }

    @Override
    protected Map<String, Object> doPre(
            RuleExecutionContext executionCtx, CallContext.Enter callCtx) {

        HttpReqContext requestContext = executionCtx.getRequestContext();

        String userAgent = requestContext.getRequest().getHeader("User-agent");
        if (userAgent == null) {
            logger.debug("No user agent header for this request");
            return NO_ACTION;
        }

        // A non-null result is the pattern that matched, and null means none did, so only a match
        // reaches the attack branch.
        String pattern = getMatchingPattern(userAgent, executionCtx.getPerformanceService(), requestContext);
        if (pattern != null) {
            logger.info("User agent %s matches pattern %s", userAgent, pattern);
            // The matched pattern, not the header value, goes into the attack details under the
            // key "found".
            recordAttack(executionCtx, ImmutableMap.of("found", (Object) pattern));
            return action("raise");
        }

        return NO_ACTION;
    }
}
