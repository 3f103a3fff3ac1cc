/*
 * Two bounded queues feed the agent's processing loop: events go in through putEvent and come out
 * through waitForEvent, while metric observations build up separately until drainObservations
 * hands them to a callback. When either queue is full, it evicts its oldest entry instead of
 * rejecting the new one. Once the observation queue is more than half full, a single METRICS event
 * is put on the event queue so the consumer knows to drain observations. The volatile flag stops
 * later observations from queuing another such event until the next drain clears it.
 */
package io.nortevel.agent.runner;

import io.nortevel.agent.event.Event;
import io.nortevel.agent.event.SingletonEvent;
import io.nortevel.agent.metric.MetricObservation;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class NortevelQueues {

    /**
     * Used only by the two-argument constructor, and read by waitForEvent as a timeout in seconds.
     */
    private static final int DEFAULT_HEARTBEAT_DELAY = 300; // seconds


    private final BlockingQueue<Event> queue;
    /**
     * Declared with the evicting type rather than as a BlockingQueue, so the half-full check can
     * read its capacity field.
     */
    private final EvictingArrayBlockingQueue<MetricObservation> observationQueue;
    private int heartbeatDelay;

    /**
     * Set when a METRICS event is queued and cleared at the end of drainObservations, which allows
     * at most one pending METRICS request per drain cycle.
     */
    private volatile boolean metricsEventSinceLastDrain;

    public NortevelQueues(final int queueCapacity, final int observationQueueCapacity) {
        this(queueCapacity, observationQueueCapacity, DEFAULT_HEARTBEAT_DELAY);
    }

    public NortevelQueues(final int queueCapacity, final int observationQueueCapacity, int heartbeatDelay) {
        this.queue = new EvictingArrayBlockingQueue<Event>(
                queueCapacity);
        this.observationQueue = new EvictingArrayBlockingQueue<MetricObservation>(
                observationQueueCapacity);
        this.heartbeatDelay = heartbeatDelay;
    }

    public void putEvent(Event event) {
        Preconditions.checkArgument(event != null);
        queue.add(event);
    }

    public void putObservations(List<MetricObservation> observations) {
        for (MetricObservation mo : observations) {
            observationQueue.add(mo);
        }

        maybeAddMetricsProcessingEvent();
    }

    public void putObservation(MetricObservation obs) {
        observationQueue.add(obs);
        maybeAddMetricsProcessingEvent();
    }

    private void maybeAddMetricsProcessingEvent() {
        // Integer division sets the trigger point. With capacity 10 the test is size > 5, so the
        // sixth observation fires it. With capacity 7 the test is size > 3, so the fourth fires
        // it.
        if (observationQueue.size() > observationQueue.capacity / 2 && !metricsEventSinceLastDrain) {
            // queue is over half full: request processing of the observations once until next drain
            putEvent(SingletonEvent.METRICS);
            metricsEventSinceLastDrain = true;
        }
    }

    public void drainObservations(Function<MetricObservation, Void> function) {
        List<MetricObservation> observations =
                Lists.newArrayListWithCapacity(observationQueue.size());
        observationQueue.drainTo(observations);

        for (MetricObservation obs: observations) {
            function.apply(obs);
        }
        // Cleared only after every drained observation has been passed to the function.
        metricsEventSinceLastDrain = false;
    }

    /**
     * @return an event or null. Null may be returned after >= heartbeatDelay
     *         seconds of waiting
     * @throws InterruptedException
     */
    public Event waitForEvent() throws InterruptedException {
        // Blocks for up to heartbeatDelay seconds and returns null on timeout. A delay of 0
        // returns at once, with null when the queue is empty.
        return queue.poll(heartbeatDelay, TimeUnit.SECONDS);
    }

    public void setHeartbeatDelay(int heartbeatDelay) {
        Preconditions.checkArgument(heartbeatDelay >= 0);
        this.heartbeatDelay = heartbeatDelay;
    }

    /**
     * Clears the queues, does not add any events
     */
    public void clear() {
        this.queue.clear();
        this.observationQueue.clear();
    }

    /**
     * An ArrayBlockingQueue whose add makes room instead of failing when full. The super
     * constructor rejects a capacity below 1.
     */
    private static class EvictingArrayBlockingQueue<E> extends ArrayBlockingQueue<E> {

        private final int capacity;
        protected final Logger logger;

        public EvictingArrayBlockingQueue(int capacity) {
            super(capacity);
            this.capacity = capacity;
            this.logger = LoggerFactory.get(this.getClass());
        }

        @Override
        public boolean add(E e) {
            boolean added;
            // Each failed offer removes the head, which is the oldest element, and logs a warning
            // before retrying. The loop ends only once the element is in, so add always returns
            // true.
            do {
                added = offer(e);
                if (!added) {
                    poll();
                    logger.warn("Max queue size reached, removing an item");
                }
            } while (!added);

            return true;
        }
    }
}
