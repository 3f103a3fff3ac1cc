/*
 * Buffers agent events and hands them to a Session in batches, sending once the buffered size
 * reaches the maximum or when an event of a kind not seen within the staleness window arrives.
 * Event kinds are remembered as string keys in an expire-after-access cache. When a key expires,
 * its removal listener raises a flag, and the next tick uses that flag to flush the buffer.
 * postEvent and postMetricSamples fill the buffer, while drain and tick flush it from outside.
 */
package io.nortevel.agent.runner;

import io.nortevel.agent.event.Attack;
import io.nortevel.agent.event.Event;
import io.nortevel.agent.event.ExceptionEvent;
import io.nortevel.agent.event.RequestEvent;
import io.nortevel.agent.event.SignalEvent;
import io.nortevel.agent.event.NortevelException;
import io.nortevel.agent.metric.MetricSample;
import io.nortevel.agent.relocated.com.google.common.base.Joiner;
import io.nortevel.agent.relocated.com.google.common.base.Ticker;
import io.nortevel.agent.relocated.com.google.common.cache.Cache;
import io.nortevel.agent.relocated.com.google.common.cache.CacheBuilder;
import io.nortevel.agent.relocated.com.google.common.cache.RemovalListener;
import io.nortevel.agent.relocated.com.google.common.cache.RemovalNotification;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.relocated.com.google.common.collect.Sets;
import io.nortevel.agent.session.Session;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Batch ingestion event with the "max batch size or first time ever" strategy
 */
public class BatchDeliveryStrategy implements DeliveryStrategy {

    private final Logger logger = LoggerFactory.get(this.getClass());

    /**
     * Events waiting to be sent. The list is reused across batches and is emptied only by
     * postBatch.
     */
    private final List<Event> currentBatch;

    private final int maxBatchSize;
    /**
     * Keys of event kinds seen recently. An entry expires once it has gone unread for
     * maxStalenessSecs.
     */
    private final Cache<String, Boolean> seenEventKeys;
    /**
     * Set by the removal listener when any cache entry is removed, and cleared at the start of
     * each batch, so tick can tell whether a kind was forgotten since the last send.
     */
    private final AtomicBoolean forgotSinceLastBatch = new AtomicBoolean();

    /**
     * Weighted size of currentBatch: a metric-samples event counts once per sample, and any other
     * event counts as one.
     */
    private int curBatchSize;

    /*package*/ BatchDeliveryStrategy(int maxBatchSize, int maxStalenessSecs) {
        this(maxBatchSize, maxStalenessSecs, Ticker.systemTicker());
    }

    /*package*/ BatchDeliveryStrategy(int maxBatchSize, int maxStalenessSecs, Ticker ticker) {
        currentBatch = Lists.newArrayListWithCapacity(maxBatchSize);
        this.maxBatchSize = maxBatchSize;

        // Reads through getIfPresent count as access, so a kind that keeps arriving within the
        // window stays remembered and its events stay buffered.
        seenEventKeys = CacheBuilder.newBuilder()
                .expireAfterAccess(maxStalenessSecs, TimeUnit.SECONDS)
                .ticker(ticker)
                .removalListener(new RemovalListener<String, Object>() {
                    @Override
                    public void onRemoval(RemovalNotification<String, Object> rn) {
                        logger.debug("Forgetting we saw events with key %s",
                                rn.getKey());
                        forgotSinceLastBatch.set(true);
                    }
                })
                .build();
    }

    @Override
    public void postEvent(Session session, Event event) {
        currentBatch.add(event);
        if (event instanceof MetricSamplesIngestionEvent) {
            // Example: with maxBatchSize 100, one event carrying 150 samples makes curBatchSize at
            // least 150, so the check below sends at once.
            curBatchSize += ((MetricSamplesIngestionEvent)event).metricSamples
                    .size();
        } else {
            curBatchSize += 1;
        }

        if (isPostBatchNeeded(event)) {
            postBatch(session);
        }
    }

    @Override
    public void postMetricSamples(Session session, Collection<MetricSample> metricSamples) {
        // An empty collection adds no event, so it can never trigger a send by itself.
        if (metricSamples.isEmpty()) {
            return;
        }
        postEvent(session, new MetricSamplesIngestionEvent(metricSamples));
    }

    private void postBatch(Session session) {
        // Reset before sending so that only removals after this batch can make a later tick flush.
        forgotSinceLastBatch.set(false);
        session.postBatch(currentBatch);
        currentBatch.clear();
        curBatchSize = 0;
    }

    private boolean isPostBatchNeeded(Event event) {
        // When the batch is full, the event's key is neither looked up nor stored, so a new kind
        // arriving now will still trigger a send the next time it appears.
        if (curBatchSize >= maxBatchSize) {
            // We're out of space!
            logger.info("Max batch size reached; sending a batch");
            return true;
        }

        // Has this event already been seen?
        final String eventKey = calculateEventKey(event);
        // Example with maxBatchSize 3: the first ExceptionEvent of a class stores its key and
        // sends a batch of one, while a second of the same class finds the key and stays buffered.
        if (seenEventKeys.getIfPresent(eventKey) == null) {
            // This is the first time we see such an event (or it was cleared
            // in the cache). Send this batch right away.
            logger.debug("We don't recall seeing an event of type %s; sending a batch",
                    eventKey);
            seenEventKeys.put(eventKey, Boolean.TRUE);
            return true;

        } else {
            // With the current strategy, either the batch is full or there's
            // nothing to do.
            logger.debug("We've recently seen an event of type %s; " +
                            "no need to send batch",
                    eventKey);
            return false;
        }
    }

    // Builds the key used to remember which kinds of events were recently seen.
    private String calculateEventKey(Event event) {
        Set<String> parts = Sets.newHashSet();

        if (event instanceof ExceptionEvent) {
            return "rex-" + ((ExceptionEvent)event).getKlass();

        } else if (event instanceof RequestEvent) {
            RequestEvent reqEvent = (RequestEvent) event;
            // Duplicate rule names and exception classes collapse in the set, so a request's key
            // depends only on which distinct attacks and exceptions it carries.
            for (Attack attack : reqEvent.attacks) {
                parts.add("att-" + attack.getRuleName());
            }
            for (NortevelException exc : reqEvent.nortevelExceptions) {
                parts.add("rex-" + exc.getKlass());
            }

            return Joiner.on(',').join(parts);

        } else if (event instanceof MetricSamplesIngestionEvent) {
            return "metrics";

        } else if (event instanceof SignalEvent) {
            return "signal";

        } else {
            return "";
        }
    }

    @Override
    public void drain(Session session) {
        // Flushes whatever is buffered regardless of size or keys. An empty buffer sends nothing.
        if (currentBatch.isEmpty()) {
            return;
        }
        postBatch(session);
    }

    @Override
    public void tick(Session session) {
        // With nothing buffered there is nothing to force out, and the cache is not cleaned.
        if (currentBatch.isEmpty()) {
            return;
        }

        // Runs pending expirations so the removal listener can set the flag before it is read
        // below.
        seenEventKeys.cleanUp();
        if (! forgotSinceLastBatch.get()) {
            return;
        }

        logger.debug("Forgot at least an event type since last batch; " +
                "forcing a batch");
        postBatch(session);
    }
}
