/*
 * Keeps a running sum and count per observation key and reports each key's mean at the end of a
 * sample. update adds a numeric observation to its key's totals; finishSample returns sum divided
 * by count for each key and swaps in fresh maps for the next sample.
 */
package io.nortevel.agent.metric;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonCreator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.base.Objects;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;

import java.util.Map;

/**
 * An Average Metric updates with the new value by averaging with existing value
 * This should only be used for continuous data. Only numbers can be averaged
 */
public final class AverageMetric extends AbstractMetric {
    /**
     * Keys are always added to sums and counts together, so every key in sums has a count of at
     * least 1 and the division in finishSample never divides by zero.
     */
    private Map<String, Double> sums = Maps.newHashMap();
    private Map<String, Long> counts = Maps.newHashMap();

    @JsonCreator
    public AverageMetric(@JsonProperty(value = "name", required = true) String name, @JsonProperty(value = "period") int period) {
        super(name, period);
        resetState();
    }

    @Override
    public void update(MetricObservation observation) throws InvalidObservationDataTypeException {
        Double currentSum = sums.get(observation.key);
        Long currentCount = counts.get(observation.key);
        if (currentSum == null) {
            currentSum = 0d;
        }
        if (currentCount == null) {
            currentCount = 0L;
        }
        // The type check comes before any put, so a rejected observation, for example a String,
        // leaves both maps unchanged.
        if (!(observation.data instanceof Number)) {
            throw new InvalidObservationDataTypeException(
                    "Observation data type is " + (observation.data.getClass()) + ", expected a number. Value is " + (observation.data));
        }
        Number n = (Number) observation.data;
        // Example: values 2 and 4 under key "a" leave a sum of 6.0 and a count of 2.
        sums.put(observation.key, currentSum + n.doubleValue());
        counts.put(observation.key, currentCount + 1L);
    }

    @Override
    public Map<String, Double> finishSample() {
        if (sums.isEmpty()) {
            return ImmutableMap.of();
        }
        // the returned map is a lazy view, so keep the counts of this sample
        final Map<String, Long> sampleCounts = counts;
        // The means are computed from sums when the map is read; continuing the example, "a" reads
        // as 6.0 / 2 = 3.0.
        Map<String, Double> ret = Maps.transformEntries(sums, new Maps.EntryTransformer<String, Double, Double>() {
            @Override
            public Double transformEntry(String key, Double sum) {
                return sum / sampleCounts.get(key);
            }
        });
        // resetState assigns new maps instead of clearing the old ones, so the sums and
        // sampleCounts behind the returned view stay as they were.
        resetState();
        return ret;
    }

    private void resetState() {
        sums = Maps.newHashMap();
        counts = Maps.newHashMap();

    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use only the name and period, so two instances compare equal
        // whatever they have accumulated.
        if (this == o) return true;
        if (!(o instanceof AverageMetric)) return false;
        AverageMetric that = (AverageMetric) o;
        return Objects.equal(getName(), that.getName()) &&
                Objects.equal(getPeriod(), that.getPeriod());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getName(), getPeriod());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", getName()).add("period", getPeriod())
                .add("sums", sums).add("counts", counts).toString();
    }
}
