package io.nortevel.agent.runner;

import io.nortevel.agent.event.Event;
import io.nortevel.agent.metric.MetricSample;
import io.nortevel.agent.relocated.com.google.common.collect.ForwardingCollection;
import io.nortevel.agent.session.Session;

import java.util.Collection;

public interface DeliveryStrategy {

    /**
     * Post an ingestion event to the Nortevel backend.
     *
     * @param event the event to transmit
     */
    void postEvent(Session session, Event event);

    /**
     * Drain remaining elements from event channel to session.
     */
    void drain(Session session);

    /**
     * One time pass.
     */
    void tick(Session session);

    /**
     * Only samples are given here; the implementation wraps them in one event.
     */
    void postMetricSamples(Session session, Collection<MetricSample> metricSamples);

    /**
     * Delegating to metricSamples lets this event be used as a collection. The batch strategy
     * counts it as metricSamples.size() items.
     */
    class MetricSamplesIngestionEvent extends ForwardingCollection<MetricSample>
            implements Event {
        public final Collection<MetricSample> metricSamples;

        public MetricSamplesIngestionEvent(Collection<MetricSample> metricSamples) {
            this.metricSamples = metricSamples;
        }

        @Override
        protected Collection<MetricSample> delegate() {
            return metricSamples;
        }
    }
}
