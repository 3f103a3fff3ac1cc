/*
 * Wraps a sequence of agent events as the body of a batch upload, readable through a public field
 * or getter, with a toString for logging.
 */
package io.nortevel.agent.backend;

import io.nortevel.agent.event.Event;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;

/**
 * Body for v0/batch; events are serialized in iteration order.
 */
public class BatchRequest {
    public Iterable<Event> batch;

    /**
     * Keeps the given iterable itself rather than a copy, so a null or later-changed batch shows
     * through unchanged.
     */
    public BatchRequest(Iterable<Event> batch) {
        this.batch = batch;
    }

    public Iterable<Event> getBatch() {
        return batch;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("batch", batch).toString();
    }
}
