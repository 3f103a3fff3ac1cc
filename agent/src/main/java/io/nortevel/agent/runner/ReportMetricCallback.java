/*
 * Adapts metric reporting to a Function callback: each observation passed to apply is put on the
 * shared NortevelQueues, and null is returned because there is no result.
 */
package io.nortevel.agent.runner;

import io.nortevel.agent.metric.MetricObservation;
import io.nortevel.agent.relocated.com.google.common.base.Function;

public class ReportMetricCallback implements Function<MetricObservation, Void> {

    private final NortevelQueues queues;

    public ReportMetricCallback(NortevelQueues queues) {
        this.queues = queues;
    }

    @Override
    public Void apply(MetricObservation input) {
        queues.putObservation(input);
        return null;
    }
}
