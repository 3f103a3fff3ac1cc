/*
 * Collects only the first n calls made to an instance and refuses every later one, using an atomic
 * counter instead of a lock.
 */
package io.nortevel.agent.tracing.sampling.primitives;

import io.nortevel.agent.relocated.com.google.common.base.Objects;

import java.util.concurrent.atomic.AtomicInteger;

public class MaxCalls implements Primitive {
    private final Integer n;
    private final AtomicInteger counter;

    public MaxCalls(Integer n) {
        if (n<=0) {
            throw new IllegalArgumentException("MaxCalls value MUST be natural number.");
        }
        this.n = n;
        this.counter = new AtomicInteger(0);
    }

    @Override
    public boolean shouldCollect() {
        // Past the limit the counter is left unchanged; below it, incrementAndGet alone decides,
        // so with n=2 the calls that draw values 1 and 2 return true and any that overshoot return
        // false.
        if (counter.get() >= n) {
            return false;
        }
        return counter.incrementAndGet() <= n;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MaxCalls maxCalls = (MaxCalls) o;
        return Objects.equal(n, maxCalls.n);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(n);
    }
}
