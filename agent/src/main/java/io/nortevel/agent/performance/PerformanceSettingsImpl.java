/*
 * Every getter reads the Features fields at call time instead of copying them, so the answers
 * follow whatever that object holds when asked. Only the runner thread id is fixed at
 * construction. Apart from the two level checks, values are passed through unchanged.
 */
package io.nortevel.agent.performance;

import io.nortevel.agent.session.Features;

/**
 * The performance settings of the features received from the backend. The performance level is a
 * bit set: 1 turns on the binned metrics, 4 the detailed (request-level) metrics.
 */
public class PerformanceSettingsImpl implements PerformanceService.PerformanceSettings {
    /**
     * Bit masks tested against perfLevel. For example, 5 (1|4) turns on both kinds of metrics, 4
     * turns on only the detailed ones, and 2 turns on neither, because bit 2 is never tested.
     */
    private static final int PERF_LEVEL_BINNED = 1;
    private static final int PERF_LEVEL_DETAILED = 4;

    private final Features features;
    private final long runnerThreadId;

    /**
     * @param runnerThreadId the thread whose CPU time the thread CPU metric reads
     */
    public PerformanceSettingsImpl(Features features, long runnerThreadId) {
        this.features = features;
        this.runnerThreadId = runnerThreadId;
    }

    @Override
    public boolean isBinnedMetrics() {
        // The two flags are independent. A level of 1 gives true here and false from
        // isDetailedMetrics.
        return (features.perfLevel & PERF_LEVEL_BINNED) != 0;
    }

    @Override
    public boolean isDetailedMetrics() {
        return (features.perfLevel & PERF_LEVEL_DETAILED) != 0;
    }

    @Override
    public int getMetricsPeriod() {
        return features.performanceMetricsPeriod;
    }

    @Override
    public int getOvertimeMetricPeriod() {
        return features.requestOvertimeMetricPeriod;
    }

    @Override
    public double getFactor() {
        return features.perfUnit;
    }

    @Override
    public double getBase() {
        return features.perfBase;
    }

    @Override
    public double getPercentFactor() {
        return features.perfPctUnit;
    }

    @Override
    public double getPercentBase() {
        return features.perfPctBase;
    }

    @Override
    public long getRunnerThreadId() {
        return runnerThreadId;
    }

    @Override
    public int getDetMaxReqs() {
        return features.perfReqMetricsMaxReqs;
    }

    @Override
    public int getDetPeriod() {
        return features.perfReqMetricsPeriod;
    }

    @Override
    public int getDetMaxSlowCalls() {
        return features.perfReqMetricsMaxSlowCalls;
    }

    @Override
    public int getDetSlowCallThresholdMs() {
        return features.perfReqMetricsSlowCallThresholdMs;
    }
}
