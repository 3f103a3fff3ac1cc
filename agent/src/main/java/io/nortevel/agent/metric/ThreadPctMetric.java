/*
 * Samples one thread's CPU time on each finishSample call, turns the CPU time used since the
 * previous sample into a percentage of elapsed wall-clock time, and feeds that single value into
 * an inner BinningMetric whose finished sample is returned. The first call only records a baseline
 * and returns an empty map, and values cannot be pushed in through update.
 */
package io.nortevel.agent.metric;

import io.nortevel.agent.relocated.com.google.common.base.Objects;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;

import io.nortevel.agent.util.JvmTime;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Map;

/**
 * A thread percentage metric will register values based on a thread CPU usage percentage
 */
public final class ThreadPctMetric extends AbstractMetric {


    private final JvmTime jvmTime;
    private final long threadId;
    /**
     * Zero means no baseline has been taken yet, and finishSample uses it to detect its first
     * call.
     */
    private double lastFlushMillis;
    private double lastCpuTimeNanos;
    private final BinningMetric innerBinningMetric;

    public ThreadPctMetric(String name, int period, double base, double factor, long threadId, JvmTime jvmTime) {
        super(name, period);
        this.innerBinningMetric = new BinningMetric(name, period, base, factor);
        this.jvmTime = jvmTime;
        this.threadId = threadId;
    }

    @Override
    public void update(MetricObservation observation) {
        throw new UnsupportedOperationException("should never be called");
    }

    @Override
    public Map<String, ?> finishSample() {
        if (lastFlushMillis == 0) {
            // first time we do a sample; we need to initialize with existing values
            long initialCpuTimeNanos = getNewCpuTimeNanos();
            // -1 is the marker from getNewCpuTimeNanos that the JVM cannot report thread CPU time,
            // so the baseline then starts from 0.
            lastCpuTimeNanos = initialCpuTimeNanos == -1 ? 0 : initialCpuTimeNanos;
            lastFlushMillis = jvmTime.currentTimeMillis();
            return ImmutableMap.of();
        }
        long newCpuTimeNanos = getNewCpuTimeNanos();
        if (newCpuTimeNanos == -1) {
            // thread CPU time is not supported; reset and skip this sample
            lastCpuTimeNanos = 0;
            return ImmutableMap.of();
        }
        long now = jvmTime.currentTimeMillis();
        // CPU time is in nanoseconds, elapsed time in milliseconds
        double cpuTimePct = 100 * (newCpuTimeNanos - lastCpuTimeNanos) / (1_000_000 * (now - lastFlushMillis));
        lastFlushMillis = now;
        lastCpuTimeNanos = newCpuTimeNanos;
        try {
            innerBinningMetric.update(cpuTimePct);
        } catch (InvalidObservationDataTypeException e) {
            // The checked exception is wrapped because finishSample does not declare it.
            throw new UndeclaredThrowableException(e);
        }
        return innerBinningMetric.finishSample();
    }

    /**
     * Returns -1 instead of propagating when jvmTime reports thread CPU time as unsupported.
     */
    private long getNewCpuTimeNanos() {
        try {
            return jvmTime.getCpuTimeNanos(threadId);
        } catch (UnsupportedOperationException e) {
            return -1;
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ThreadPctMetric that = (ThreadPctMetric) o;

        // Equality and hash include the baseline fields, so two instances compare equal only when
        // their last samples were taken at the same moments.
        return threadId == that.threadId &&
                Double.compare(that.lastFlushMillis, lastFlushMillis) == 0 &&
                Double.compare(that.lastCpuTimeNanos, lastCpuTimeNanos) == 0 &&
                Objects.equal(jvmTime, that.jvmTime) &&
                Objects.equal(innerBinningMetric, that.innerBinningMetric);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(jvmTime, threadId, lastFlushMillis, lastCpuTimeNanos, innerBinningMetric);
    }
}
