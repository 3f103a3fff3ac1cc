/*
 * Defines how HTTP requests and nested measured sections within them are timed, how an optional
 * per-request time budget is tracked, and how metric collection is switched on or off. Callers
 * bracket a request with startRequest and endRequest, and bracket work inside it with
 * startMeasurement and then endMeasurement or endCallbackMeasurement, passing back the id that the
 * start call returned.
 */
package io.nortevel.agent.performance;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.relocated.com.google.common.base.Function;

public interface PerformanceService {
    void startRequest(HttpReqContext ctx);

    void endRequest(HttpReqContext ctx);

    long startMeasurement(HttpReqContext ctx, String category);
    void endMeasurement(HttpReqContext ctx, long measureId);
    /**
     * Implementations may return null; a non-null result accepts an argument array.
     */
    Function<Object[], Void> endCallbackMeasurement(HttpReqContext ctx, long measureId, boolean passedPreconds);

    void setRequestBudget(long budgetNanos);

    boolean isRequestBudgetEnabled();
    long getRequestBudget();

    /** Gives the remaining budget in nano seconds */
    long getRemainingBudget(HttpReqContext reqContext);

    void enableMetrics(PerformanceSettings perfSettings);
    void disableMetrics();

    interface PerformanceSettings {
        boolean isBinnedMetrics();
        boolean isDetailedMetrics();
        int getMetricsPeriod();
        int getOvertimeMetricPeriod();
        double getFactor();
        double getBase();
        double getPercentFactor();
        double getPercentBase();
        long getRunnerThreadId();

        int getDetMaxReqs();
        int getDetPeriod();
        int getDetMaxSlowCalls();
        int getDetSlowCallThresholdMs();
    }
}
