/*
 * Decides to collect every nth call: a counter, guarded by the instance lock, rises on each call
 * and resets to zero when it reaches n.
 */
package io.nortevel.agent.tracing.sampling.primitives;

import io.nortevel.agent.relocated.com.google.common.base.Objects;

public class Calls implements Primitive {
    private final int n;
    private int counter;

    public Calls(int n) {
        if (n<=0) {
            throw new IllegalArgumentException("Calls value MUST be natural number.");
        }
        this.n = n;
        this.counter = 0;
    }

    @Override
    public synchronized boolean shouldCollect() {
        // With n=3, calls one and two return false and the third returns true and resets the
        // counter; n=1 collects every call.
        counter++;
        if (counter >= n) {
            counter = 0;
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Calls calls = (Calls) o;
        return Objects.equal(n, calls.n);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(n);
    }
}
