/*
 * Keeps one entry per metric name, pairing each metric with the time its current sample began, and
 * turns the gathered data into MetricSample objects. A sample is finished when its period has
 * passed, when the metric is unregistered, when it is registered again with a new period, or when
 * a flush is asked for. An observation is routed by name to its entry, which first closes the
 * sample if the period has passed and then updates the metric. Finished samples gather in one
 * shared list that moveSamples swaps for a fresh one, so each sample is returned once. Times are
 * in milliseconds and periods are in seconds.
 */
package io.nortevel.agent.metric;

import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.util.JvmTime;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Holds metrics by name and buffers their finished samples until moveSamples hands them over.
 * It is used from the runner, JMX and request threads, so every public method is synchronized.
 */
public class MetricsService {

    private final Logger logger = LoggerFactory.get(getClass());
    private final JvmTime jvmTime;
    /**
     * Keyed by metric name, so a name maps to at most one entry; the entry's start is when its
     * sample in progress began.
     */
    private Map<String, MetricWithSampleStart> registeredMetrics = Maps.newHashMap();
    /**
     * Samples finished but not yet taken by moveSamples; the list is replaced, not cleared, when
     * handed over, so the returned list is not touched again here.
     */
    private List<MetricSample> storedSamples = Lists.newArrayList();

    public MetricsService(JvmTime jvmTime) {
        Preconditions.checkArgument(jvmTime != null);
        this.jvmTime = jvmTime;
    }

    public synchronized void registerMetric(Metric metric) throws MetricAlreadyExistsException {
        String name = metric.getName();

        // With the same name and the same class, the call is either a duplicate, which is ignored,
        // or a period change; a different class under the same name is rejected.
        MetricWithSampleStart registeredMetric = registeredMetrics.get(name);
        if (registeredMetric != null) {
            if (!registeredMetric.metric.getClass().equals(metric.getClass())) {
                throw new MetricAlreadyExistsException(registeredMetric.metric, metric);
            }
            if (registeredMetric.getPeriod() == metric.getPeriod()) {
                logger.debug("Ignored registration of metric %s because there is already one with the same name and type", metric);
                return;
            } else {
                logger.info("Got different period for metric %s. Currently the period is %d, but now asked to register it with period %d. Using the new value.", name, registeredMetric.getPeriod(), metric.getPeriod());
                // The old metric's data up to now is closed into a sample under the old period
                // before the put below replaces the entry.
                finishSample(registeredMetric, jvmTime.currentTimeMillis());
            }
        }

        logger.debug("Registering metric %s", metric);
        // A new entry starts a fresh sample now, so the new metric object takes the place of the
        // old instance.
        registeredMetrics.put(name, new MetricWithSampleStart(metric, jvmTime.currentTimeMillis()));
    }

    /**
     * The data gathered since the last sample is finished into a sample before the metric goes.
     * An unknown name is ignored.
     */
    public synchronized void unregisterMetric(String name) {
        MetricWithSampleStart metric = registeredMetrics.remove(name);
        if (metric == null) {
            return;
        }
        logger.debug("Unregistering metric %s", name);
        finishSample(metric, jvmTime.currentTimeMillis());
    }

    public synchronized void registerObservation(MetricObservation observation) throws InvalidObservationDataTypeException, NoSuchMetricException {
        String metricName = observation.category;
        MetricWithSampleStart metric = registeredMetrics.get(metricName);
        if (metric == null) {
            throw new NoSuchMetricException(metricName);
        }
        // The observation's own timestamp decides whether the period has passed, and it becomes
        // the finished sample's end time.
        long at = observation.time.getTime();
        // Example: with start 10000 and a period of 5 s the boundary is 15000; an observation at
        // 15001 finishes the sample first and then counts toward the next one, while one at 15000
        // still counts toward the current sample.
        if (metric.isPeriodPassed(at)) {
            finishSample(metric, at);
        }
        metric.update(observation);
    }

    /**
     * A value observed now, for a metric that takes raw values ({@link LightweightMetric}).
     */
    public synchronized void registerObservation(String metricName, double value) throws InvalidObservationDataTypeException, NoSuchMetricException {
        MetricWithSampleStart metric = registeredMetrics.get(metricName);
        if (metric == null) {
            throw new NoSuchMetricException(metricName);
        }
        if (!(metric.metric instanceof LightweightMetric)) {
            throw new InvalidObservationDataTypeException("Metric " + metricName
                    + " does not take raw values");
        }
        // A raw value carries no time, so the clock decides the period boundary here.
        long at = jvmTime.currentTimeMillis();
        if (metric.isPeriodPassed(at)) {
            finishSample(metric, at);
        }
        ((LightweightMetric) metric.metric).update(value);
    }

    public synchronized List<MetricSample> moveSamples(boolean flush, long at) {
        // Finishing samples of metrics whose period has passed, or of all metrics when flushing
        for (Map.Entry<String, MetricWithSampleStart> e : registeredMetrics.entrySet()) {
            MetricWithSampleStart metric = e.getValue();

            // Without flush only metrics past their period are finished; with flush every metric
            // is finished at the given time, even in mid-period.
            if (!(flush || metric.isPeriodPassed(at))) {
                continue;
            }

            finishSample(metric, at);
        }

        // Moving saved samples to return and preparing new instance of stored samples
        List<MetricSample> ret = storedSamples;
        storedSamples = Lists.newArrayList();

        return ret;
    }

    /**
     * The metric's data is taken, and so reset, even when it is empty; empty data creates no
     * sample and leaves start unchanged, so the next sample reaches back to the old start.
     */
    private void finishSample(MetricWithSampleStart metric, long at) {
        Map<String, ?> metricData = metric.finishSample();
        if (metricData.isEmpty()) {
            return;
        }

        MetricSample metricSample = new MetricSample(metric.metric, metric.start, at, metricData);
        // The next sample begins where this one ended, so consecutive samples of a metric join
        // with no gap.
        metric.start = at;

        storedSamples.add(metricSample);
    }

    public synchronized Collection<? extends Metric> getAllMetrics() {
        // A copy, so that callers can iterate it while other threads register metrics.
        return ImmutableList.copyOf(registeredMetrics.values());
    }

    /**
     * Metrics and pending samples are dropped without being finished, so data gathered since the
     * last sample is lost.
     */
    public synchronized void clear() {
        registeredMetrics.clear();
        storedSamples.clear();
    }

    /**
     * Every Metric method delegates to the wrapped metric, so getAllMetrics can return these
     * wrappers and callers use them as plain metrics.
     */
    public static class MetricWithSampleStart implements Metric {
        Metric metric;
        long start;

        MetricWithSampleStart(Metric metric, long start) {
            this.metric = metric;
            this.start = start;
        }

        @Override public String getName() {
            return metric.getName();
        }

        @Override public String getKind() {
            return metric.getKind();
        }

        @Override public int getPeriod() {
            return metric.getPeriod();
        }

        @Override public Optional<Rule> getRule() {
            return metric.getRule();
        }

        @Override public void update(MetricObservation observation) throws InvalidObservationDataTypeException {
            metric.update(observation);
        }

        @Override public Map<String, ?> finishSample() {
            return metric.finishSample();
        }

        /**
         * Strictly greater: a time exactly at start plus the period still belongs to the current
         * sample.
         */
        boolean isPeriodPassed(long at) {
            return start + getMilliPeriod() < at;
        }

        long getMilliPeriod() {
            // Converts seconds to milliseconds; the 1000L makes the product a long, so a large
            // period does not overflow int.
            return metric.getPeriod() * 1000L;
        }
    }
}
