/*
 * Holds the agent's tunable settings as public mutable fields, each starting from a class default.
 * Holder keeps the current Features and a list of FeaturesAware listeners. updateFeatures swaps in
 * a new instance and pushes it to every listener, even when an earlier listener throws. The JMX
 * attribute list is the one field behind accessors, stored as an immutable copy.
 */
package io.nortevel.agent.session;

import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.List;

public class Features {

    private static final boolean DEFAULT_REQUEST_COMPRESSION = false;
    private static final boolean DEFAULT_RULES_SIGNATURE = true;
    private static final boolean DEFAULT_WHITELISTED_METRIC = true;
    private static final boolean DEFAULT_USE_SIGNALS = false;

    private static final int DEFAULT_PERFORMANCE_METRICS_PERIOD = 60;
    private static final int DEFAULT_CALL_COUNTS_METRICS_PERIOD = 60;

    private static final int DEFAULT_HEARTBEAT_DELAY = 60;
    private static final int DEFAULT_MAX_STALENESS = 300;
    /**
     * Along with the other constants above, these are used only as the starting values of the
     * public fields below.
     */
    private static final int DEFAULT_BATCH_SIZE = 60;

    private static final int DEFAULT_PERF_LEVEL = 0;
    private static final double DEFAULT_PERF_BASE = 2.0;
    private static final double DEFAULT_PERF_UNIT = 0.1;
    private static final double DEFAULT_PERF_PCT_BASE = 1.3;
    private static final double DEFAULT_PERF_PCT_UNIT = 1.0;

    private static final int DEFAULT_PERF_REQ_METRICS_MAX_REQS = 100;
    private static final int DEFAULT_PERF_REQ_METRICS_PERIOD = 60;
    private static final int DEFAULT_PERF_REQ_METRICS_MAX_SLOW_CALLS = 3;
    private static final int DEFAULT_PERF_REQ_METRICS_SLOW_CALL_THRESHOLD_MS = 200;

    /**
     * Listeners are stored in registration order and notified in that order. Registering the same
     * listener twice means it is notified twice.
     */
    public static class Holder {
        private final Logger logger = LoggerFactory.get(this.getClass());
        private List<FeaturesAware> listeners;
        private Features features;

        public Holder(Features features) {
            this.listeners = Lists.newArrayList();
            this.features = features;
        }

        public void addListener(FeaturesAware listener) {
            listeners.add(listener);
        }

        /**
         * Hands the current features to the listener at once, so it doesn't have to wait for the
         * next update. Plain addListener leaves it without a value until updateFeatures is called.
         */
        public void addListenerAndUpdate(FeaturesAware listener) {
            listeners.add(listener);
            listener.featuresUpdate(this.features);
        }

        public Features getFeatures() {
            return features;
        }

        public void updateFeatures(Features features) {
            logger.debug("Updating features. new: %s, old: %s", features, this.features);
            // The new features are stored before any listener is called, so a listener that reads
            // getFeatures sees the new value.
            this.features = features;
            RuntimeException saved = null;
            // Each listener is called even if an earlier one fails. A failure is logged, and after
            // the loop only the last RuntimeException is rethrown. For example, if listeners 1 and
            // 3 of 3 throw, all three are called, both errors are logged, and listener 3's
            // exception reaches the caller.
            for (FeaturesAware l : listeners) {
                try {
                    l.featuresUpdate(features);
                } catch (RuntimeException e) {
                    logger.warn(e, "Error delivering new features. Will be rethrown");
                    saved = e;
                }
            }
            if (saved != null) {
                throw saved;
            }
        }
    }

    /**
     * Implemented by components such as DeferredRequestEventSubmitterProducer that copy settings
     * out of each new Features instance.
     */
    public static interface FeaturesAware {
        void featuresUpdate(Features newFeatures);
    }

    public boolean requestCompression = DEFAULT_REQUEST_COMPRESSION;
    public boolean rulesSignature = DEFAULT_RULES_SIGNATURE;
    public boolean whitelistedMetric = DEFAULT_WHITELISTED_METRIC;
    public int performanceMetricsPeriod = DEFAULT_PERFORMANCE_METRICS_PERIOD;
    public int callCountsMetricsPeriod = DEFAULT_CALL_COUNTS_METRICS_PERIOD;

    public int heartbeatDelay = DEFAULT_HEARTBEAT_DELAY;
    public int maxStaleness = DEFAULT_MAX_STALENESS;
    public int batchSize = DEFAULT_BATCH_SIZE;

    public int perfLevel = DEFAULT_PERF_LEVEL;
    public double perfBase = DEFAULT_PERF_BASE;
    public double perfUnit = DEFAULT_PERF_UNIT;
    public double perfPctBase = DEFAULT_PERF_PCT_BASE;
    public double perfPctUnit = DEFAULT_PERF_PCT_UNIT;

    /**
     * Starts from the same default as performanceMetricsPeriod, 60, but is set on its own.
     */
    public int requestOvertimeMetricPeriod = DEFAULT_PERFORMANCE_METRICS_PERIOD;

    public int perfReqMetricsMaxReqs = DEFAULT_PERF_REQ_METRICS_MAX_REQS;
    public int perfReqMetricsPeriod = DEFAULT_PERF_REQ_METRICS_PERIOD;
    public int perfReqMetricsMaxSlowCalls = DEFAULT_PERF_REQ_METRICS_MAX_SLOW_CALLS;
    public int perfReqMetricsSlowCallThresholdMs = DEFAULT_PERF_REQ_METRICS_SLOW_CALL_THRESHOLD_MS;

    /**
     * Private so the only ways in are the setter's copy and the default empty list.
     */
    private ImmutableList<String> jmxAttributes = ImmutableList.of();

    public void setJmxAttributes(List<String> jmxAttributes) {
        // The copy keeps later changes to the caller's list from reaching this object.
        // ImmutableList.copyOf also rejects null elements.
        this.jmxAttributes = ImmutableList.copyOf(jmxAttributes);
    }

    public int jmxPeriod = 0;

    /**
     * Returns the immutable list itself, so callers cannot modify it.
     */
    public List<String> getJmxAttributes() {
        return jmxAttributes;
    }
    public boolean useSignals = DEFAULT_USE_SIGNALS;


    @Override
    public String toString() {
        // Used in Holder's debug log to show the new and old settings side by side.
        return MoreObjects.toStringHelper(this)
                .add("requestCompression", requestCompression)
                .add("rulesSignature", rulesSignature)
                .add("whitelistedMetric", whitelistedMetric)
                .add("performanceMetricsPeriod", performanceMetricsPeriod)
                .add("callCountsMetricsPeriod", callCountsMetricsPeriod)
                .add("heartbeatDelay", heartbeatDelay)
                .add("maxStaleness", maxStaleness)
                .add("batchSize", batchSize)
                .add("perfLevel", perfLevel)
                .add("perfBase", perfBase)
                .add("perfUnit", perfUnit)
                .add("perfPctBase", perfPctBase)
                .add("perfPctUnit", perfPctUnit)
                .add("perfReqMetricsMaxReqs", perfReqMetricsMaxReqs)
                .add("perfReqMetricsPeriod", perfReqMetricsPeriod)
                .add("perfReqMetricsMaxSlowCalls", perfReqMetricsMaxSlowCalls)
                .add("perfReqMetricsSlowCallThresholdMs", perfReqMetricsSlowCallThresholdMs)
                .add("jmxAttributes", jmxAttributes)
                .add("jmxPeriod", jmxPeriod)
                .add("useSignals", useSignals)
                .toString();
    }

}
