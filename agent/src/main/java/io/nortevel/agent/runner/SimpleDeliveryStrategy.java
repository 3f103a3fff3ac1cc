/*
 * Delivers each event to the session as soon as it is posted, picking the session call by the
 * event's runtime type. Metric samples are wrapped in one ingestion event and sent as a
 * single-element batch. Nothing is buffered, which is why drain and tick do nothing.
 */
package io.nortevel.agent.runner;

import io.nortevel.agent.event.Event;
import io.nortevel.agent.event.ExceptionEvent;
import io.nortevel.agent.event.RequestEvent;
import io.nortevel.agent.event.SignalEvent;
import io.nortevel.agent.metric.MetricSample;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.session.Session;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.Collection;

public class SimpleDeliveryStrategy implements DeliveryStrategy {

    private final Logger logger;

    public SimpleDeliveryStrategy() {
        this.logger = LoggerFactory.get(this.getClass());
    }


    public void postEvent(Session session, Event event) {
        // The instanceof checks run in this order, so an event that matches more than one type is
        // handled by the first branch that matches.
        if (event instanceof RequestEvent) {
            session.postRequestRecord((RequestEvent) event);
        } else if (event instanceof ExceptionEvent) {
            session.postException((ExceptionEvent) event);
        } else if (event instanceof SignalEvent) {
            // A signal (such as a request's trace) is posted as a single-element batch.
            session.postBatch(ImmutableList.<Event>of(event));
        } else {
            // Any other event type is dropped after this warning.
            logger.warn("Don't know how to handle event %s", event);
        }
    }

    public void postMetricSamples(Session session, Collection<MetricSample> metricSamples) {
        // The whole collection travels in one MetricSamplesIngestionEvent, so every call produces
        // exactly one batch no matter how many samples there are.
        session.postBatch(
                ImmutableList.<Event>of(new MetricSamplesIngestionEvent(metricSamples)));

    }

    /**
     * Nothing to flush, because postEvent and postMetricSamples hand everything to the session
     * straight away.
     */
    public void drain(Session session) {
        // no-op
    }

    public void tick(Session session) {
        // no-op
    }

}
