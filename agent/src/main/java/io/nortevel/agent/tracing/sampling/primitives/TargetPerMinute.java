/*
 * Collects at most targetCalls calls per wall-clock minute: the counter restarts when a call falls
 * in a later minute than the one recorded, and the method lock keeps counter and interval
 * consistent.
 */
package io.nortevel.agent.tracing.sampling.primitives;

import io.nortevel.agent.relocated.com.google.common.base.Objects;

public class TargetPerMinute implements Primitive {
    private final int targetCalls;
    private int counter;
    /**
     * Static, so shared by every instance.
     */
    private static long intervalInMs = 60000;
    private long startInterval;

    public TargetPerMinute(int targetCalls) {
        this.startInterval = 0;
        if(targetCalls<=0) {
            throw new IllegalArgumentException("TargetCalls value MUST be natural number.");
        }
        this.targetCalls = targetCalls;
        this.counter = 0;
    }

    @Override
    public synchronized boolean shouldCollect() {
        long now = System.currentTimeMillis();
        // Rounds down to the start of the current minute, e.g. now=125000 gives 120000; the
        // initial startInterval of 0 makes the first call reset.
        long curStartInterval = (now / intervalInMs)* intervalInMs;
        if (curStartInterval - startInterval >= intervalInMs) {
            counter = 0;
            startInterval = curStartInterval;
        }

        counter++;
        return (counter <= targetCalls);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TargetPerMinute that = (TargetPerMinute) o;
        return Objects.equal(targetCalls, that.targetCalls);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(targetCalls);
    }
}
