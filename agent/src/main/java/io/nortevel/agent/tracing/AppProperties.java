/*
 * Holds one application's tracing settings: a tracing-id prefix and its own SamplingManager. It
 * also forwards signals to NortevelQueues by wrapping each one in a SignalEvent.
 */
package io.nortevel.agent.tracing;

import io.nortevel.agent.event.SignalEvent;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.Signal;
import io.nortevel.agent.runner.NortevelQueues;
import io.nortevel.agent.tracing.sampling.SamplingManager;

public class AppProperties {
    private final NortevelQueues nortevelQueues;

    /**
     * Volatile, so a prefix set on one thread is seen by request threads calling
     * getTracingIdPrefix without any locking.
     */
    private volatile String tracingPrefix;

    private final SamplingManager samplingManager = new SamplingManager();

    public AppProperties(NortevelQueues nortevelQueues) {
        this.nortevelQueues = nortevelQueues;
    }

    public String getTracingIdPrefix() {
        return tracingPrefix;
    }

    public SamplingManager getSamplingManager() {
        return samplingManager;
    }

    public void setTracingPrefix(String tracingPrefix) {
        this.tracingPrefix = tracingPrefix;
    }

    public void submitSignal(Signal signal) {
        nortevelQueues.putEvent(new SignalEvent(signal));
    }
}
