/*
 * Checked exception whose message names the existing metric and describes both that metric and the
 * one that could not be registered.
 */
package io.nortevel.agent.metric;

public class MetricAlreadyExistsException extends Exception {
    public MetricAlreadyExistsException(Metric existingMetric, Metric newMetric) {
        super("A metric with name '" + existingMetric.getName() + "' already exists" +
                " and has a different type (" + existingMetric +  "). " +
                "Cannot register " + newMetric
        );
    }
}
