/*
 * Adds up the numeric data of observations per key within a sample, and hands over the totals as
 * the sample's data when the sample finishes.
 */
package io.nortevel.agent.metric;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonCreator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;

import java.util.Map;

public class SumMetric extends AbstractMetric {
    /**
     * Running totals per observation key for the sample in progress; a key seen for the first time
     * starts from 0.
     */
    private Map<String, Double> sums = Maps.newHashMap();

    @JsonCreator
    public SumMetric(@JsonProperty(value = "name", required = true) String name,
                     @JsonProperty("period") int period) {
        super(name, period);
    }

    @Override
    public void update(MetricObservation observation) throws InvalidObservationDataTypeException {
        Double currentSum = sums.get(observation.key);
        if (currentSum == null) {
            currentSum = 0.;
        }
        // Null or non-numeric data is rejected before the map changes, so a bad observation leaves
        // the sums as they were.
        if (!(observation.data instanceof Number)) {
            throw new InvalidObservationDataTypeException("Observation data type is " +
                    (observation.data == null ? null : observation.data.getClass()) +
                    ", expected a number. Value is " + observation.data);
        }
        Number n = (Number) observation.data;
        // Example: values 2 and 3.5 for one key give a sum of 5.5; every Number type is added as a
        // double.
        sums.put(observation.key, currentSum + n.doubleValue());
    }

    @Override
    public Map<String, Double> finishSample() {
        // The map is handed out and replaced, so the next sample starts empty, and an empty map
        // tells MetricsService to record no sample.
        Map<String, Double> ret = sums;
        sums = Maps.newHashMap();
        return ret;
    }
}
