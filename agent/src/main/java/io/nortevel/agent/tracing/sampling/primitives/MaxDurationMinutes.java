/*
 * Collects every call until a deadline fixed at construction, maxDuration minutes after the
 * instance was created, then refuses all later calls.
 */
package io.nortevel.agent.tracing.sampling.primitives;

import io.nortevel.agent.relocated.com.google.common.base.Objects;

public class MaxDurationMinutes implements Primitive {
    private final Double maxDuration;
    private final long timeEnd;

    public MaxDurationMinutes(Double maxDuration) {
        this.maxDuration = maxDuration;
        // Minutes become milliseconds and the fraction is truncated, so 0.5 gives 30000 ms; a null
        // maxDuration fails on unboxing.
        this.timeEnd = System.currentTimeMillis() + (long)(60000 * this.maxDuration);
    }

    @Override
    public boolean shouldCollect() {
        long now = System.currentTimeMillis();
        return now <= timeEnd;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MaxDurationMinutes that = (MaxDurationMinutes) o;
        // Equality looks only at maxDuration, so instances created at different times compare
        // equal even though their deadlines differ.
        return Objects.equal(maxDuration, that.maxDuration);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(maxDuration);
    }
}
