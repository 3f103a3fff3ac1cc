/*
 * Implements PerformanceService with no effect: requests and measurements record nothing, budget
 * and metric settings are ignored, and budget queries report no limit. One shared instance is
 * returned by getInstance, and the private constructor prevents creating others.
 */
package io.nortevel.agent.performance;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.relocated.com.google.common.base.Function;

public class PerformanceServiceNoop implements PerformanceService {
    private static final PerformanceService INSTANCE = new PerformanceServiceNoop();

    private PerformanceServiceNoop() {
    }

    public static PerformanceService getInstance() {return INSTANCE;}

    @Override
    public void startRequest(HttpReqContext ctx) {}

    @Override
    public void endRequest(HttpReqContext ctx) {}

    @Override
    public long startMeasurement(HttpReqContext ctx, String category) {
        // Returns a constant id of 0; endMeasurement ignores every id, so callers only need to
        // pass it back.
        return 0L;
    }

    @Override
    public void endMeasurement(HttpReqContext ctx, long measureId) {}

    @Override
    public Function<Object[], Void> endCallbackMeasurement(HttpReqContext ctx, long measureId,
                                                           boolean passedPreconds) {
        // No slow-call function is ever produced, so callers must handle null, as they must for
        // the real implementation.
        return null;
    }

    @Override
    public void setRequestBudget(long budgetNanos) {}

    @Override
    public long getRequestBudget() {
        // Long.MAX_VALUE matches what the real implementation stores for a disabled budget.
        return Long.MAX_VALUE;
    }

    @Override
    public boolean isRequestBudgetEnabled() {
        return false;
    }

    @Override
    public long getRemainingBudget(HttpReqContext reqContext) {
        return Long.MAX_VALUE;
    }

    @Override
    public void enableMetrics(PerformanceSettings perfSettings) {
    }

    @Override
    public void disableMetrics() {
    }
}
