/*
 * Counts responses by HTTP status code without changing the call. After every instrumented call
 * returns or throws, it records one "http_code" observation whose key is the request's guessed
 * status code and whose value is 1. It is not time-budget sensitive, so it keeps counting even
 * when the request is over budget.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.metric.MetricObservation;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.util.Map;

public class CountHTTPCodesCallback extends Callback.IgnoringSimplifiedbindingAccessorStore {

    private static final String METRIC_CATEGORY = "http_code";

    public CountHTTPCodesCallback(Rule rule, Map<String, Object> ignored) {
        super(rule);
    }

    @Override
    protected boolean isTimeBudgetSensitive() {
        return false;
    }

    @Override
    protected boolean shouldPostRun() {
        return true;
    }

    @Override
    protected Map<String, Object> doPost(RuleExecutionContext executionCtx,
                                         CallContext.Exit callCtx) {
        // Example: a guessed status of 404 records the observation ("http_code", "404", 1).
        Integer status = executionCtx.getRequestContext().
                getGuessedStatusCode();

        recordObservation(executionCtx,
                new MetricObservation(METRIC_CATEGORY, status.toString(), 1));
        return NO_ACTION;
    }

    @Override
    protected boolean shouldFailingRun() {
        return true;
    }

    @Override
    protected Map<String, Object> doFailing(RuleExecutionContext executionCtx,
                                            CallContext.Exit callCtx) {
        // A failing call is counted exactly like a returning one.
        return doPost(executionCtx, callCtx);
    }
}
