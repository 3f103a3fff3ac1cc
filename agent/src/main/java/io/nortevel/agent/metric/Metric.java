/*
 * Contract for a named metric with a sampling period: observations are fed in through update, and
 * finishSample returns what has been gathered since the previous call. Jackson picks the
 * implementation from the kind property; only Average, Sum and Collect are listed, so only those
 * three can be created from JSON this way.
 */
package io.nortevel.agent.metric;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonSubTypes;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonTypeInfo;
import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.rule.Rule;

import java.util.Map;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property = "kind")
@JsonSubTypes({
  @JsonSubTypes.Type(value = AverageMetric.class, name = "Average"),
  @JsonSubTypes.Type(value = SumMetric.class, name = "Sum"),
  @JsonSubTypes.Type(value = CollectMetric.class, name = "Collect")
})
public interface Metric {

    public String getName();
    public String getKind();
    public int getPeriod();

    public Optional<Rule> getRule();

    public void update(MetricObservation observation) throws InvalidObservationDataTypeException;

    public Map<String, ?> finishSample();
}
