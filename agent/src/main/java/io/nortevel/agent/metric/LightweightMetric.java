/*
 * A metric that can also take a bare double directly, without a MetricObservation.
 */
package io.nortevel.agent.metric;

public interface LightweightMetric extends Metric {
    public void update(double value) throws InvalidObservationDataTypeException;
}
